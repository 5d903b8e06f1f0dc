/*
 * Shows local photos and videos as a swipeable pager that opens on the record passed in the
 * intent, with the contact name, ID, file size and position shown for the current page. onCreate
 * reads that record and an optional filter. initViews builds recList from the filter results or a
 * disk scan, groups it by date newest first and hands it to the pager adapter. Page changes,
 * deletion and video playback keep currentRec, recList and the button visibility in step, and each
 * calls updateContactInfo to refresh the labels.
 */
package com.landalia.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.share.facebook.FacebookShare;
import com.soldedex.R;
import com.landalia.data.Contact;
import com.landalia.entity.FilterOption;
import com.landalia.entity.LocalRec;
import com.landalia.global.ContactCache;
import com.landalia.util.LocalRecLoader;
import com.landalia.util.ToastUtil;
import com.landalia.util.CommonUtils;
import com.landalia.widget.ConfirmDialog2;
import com.landalia.widget.SharePopup;
import com.lib.scaleimage.PhotoViewAdapter;
import com.lib.scaleimage.PhotoViewPagerImpl;
import com.lib.scaleimage.PhotoViewListener;
import com.p2p.core.analytics.EventReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageSeeActivity extends BaseActivity implements View.OnClickListener, PhotoViewAdapter.OnVideoClickListener, PhotoViewListener {

	private ImageView backButton;
	private ImageView shareButton;
	private ImageView deleteButton;
	/**
	 * The record on screen; it is replaced on every page change and after a delete, and share,
	 * delete and the info labels all read it.
	 */
	private LocalRec currentRec;
	/**
	 * sortRecsByDate replaces this with a fresh list, so later adds and removals here never touch
	 * the filter's own result list.
	 */
	private List<LocalRec> recList = new ArrayList<LocalRec>();

	private Intent intent;
	private RelativeLayout contentLayout;
	/**
	 * Follows the pager's selected page; currentPosition below is set only once, in onCreate.
	 */
	private int currentIndex = 0;
	private PhotoViewPagerImpl viewPager;
	private PhotoViewAdapter adapter;
	private VideoView videoView;
	private TextView progressView;
	private int currentPosition = 0;
	private Context context;
	private ConfirmDialog2 deleteDialog;
	private FilterOption filterOption;
	private TextView contactNameView;
	private TextView contactIdView;
	private TextView fileSizeView;
    private ImageView backgroundView ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_imagegallay);

		context = this;
		intent = getIntent();
		// loadRecList() puts this record into recList if the scan or filter left it out.
		currentRec = (LocalRec) intent.getSerializableExtra("localrec");
		filterOption = (FilterOption) intent.getSerializableExtra("filterOption");
		initViews();

		currentPosition = indexOfCurrent();
		updateContactInfo(currentPosition);
	}

	private Contact loadContact(int position) {
		Contact contact ;
		// Position 0 is looked up by currentRec rather than by recList's first entry.
		if(position == 0){
			contact = ContactCache.getInstance().getContact(currentRec.getContactId());
		}else{
			contact = ContactCache.getInstance().getContact(recList.get(position).getContactId());
		}

		// A cached contact with an empty contactId counts as no contact, so updateContactInfo
		// falls back to the record's own id.
		if(contact == null || TextUtils.isEmpty(contact.contactId))
			return null ;

		return contact;
	}

	public void initViews() {

        backgroundView = (ImageView) findViewById(R.id.iv_bg);
		contactNameView = (TextView) findViewById(R.id.tv_imagegallay_contactname);
		contactIdView = (TextView) findViewById(R.id.tv_imagegallay_contactid);
		fileSizeView = (TextView) findViewById(R.id.tv_imagegallay_filesize);

		progressView = (TextView) findViewById(R.id.tv_imagegallay_curprogress);

		contentLayout = (RelativeLayout) findViewById(R.id.rl_content);
		backButton = (ImageView) findViewById(R.id.iv_back);
		backButton.setOnClickListener(this);

		deleteButton = (ImageView) findViewById(R.id.iv_delete);
		deleteButton.setOnClickListener(this);

		shareButton = (ImageView) findViewById(R.id.iv_share);

		if (!CommonUtils.isShareEnabled()) {
			shareButton.setVisibility(View.GONE);
		}

		shareButton.setOnClickListener(this);

		// Must run before the adapter is built, since the adapter is handed recList.
		loadRecList();

		adapter = new PhotoViewAdapter(context, recList, true);
		adapter.setPhotoViewListener(this);
		adapter.setOnVideoClickListener(this);
		viewPager = (PhotoViewPagerImpl) findViewById(R.id.viewer);
		viewPager.setOffscreenPageLimit(1);
		viewPager.setAdapter(adapter);
		// The opening page is chosen before the page listener is attached, so onPageSelected does
		// not run for it; the share check at the end of this method and onCreate's
		// updateContactInfo set it up instead.
		viewPager.setCurrentItem(indexOfCurrent());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentIndex = position;
				currentRec = recList.get(position);

                updateContactInfo(currentIndex);

				if (currentRec.type == LocalRec.Type.TypeVideo) {
					hideShareButton();
				} else {
					showShareButtonIfAllowed();
				}

				// Any video from the previous page is paused and hidden on every page change.
				stopVideo();

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Pages are redrawn only once a swipe settles.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					adapter.notifyDataSetChanged();

				}
			}
		});

		// Found only after the page listener is attached, which is why stopVideo checks for null.
		videoView = (VideoView) findViewById(R.id.vv_play);

		if (currentRec.type == LocalRec.Type.TypeVideo) {
			hideShareButton();
		} else {
			showShareButtonIfAllowed();
		}

	}

	private void stopVideo() {
		if (videoView != null) {
			if (videoView.isPlaying()) {
				videoView.pause();
			}
			if (videoView.getVisibility() == View.VISIBLE) {
				videoView.setVisibility(View.GONE);
			}
			// The delete button is hidden while a video plays and comes back here.
			deleteButton.setVisibility(View.VISIBLE);
			adapter.setVideoPlaying(false);
		}
	}

	/**
	 * Linear search by equals; it returns -1 when currentRec is not in recList, which
	 * updateContactInfo would show as 0/n.
	 */
	public int indexOfCurrent() {
		for (int i = 0; i < recList.size(); i++) {
			if (recList.get(i).equals(currentRec)) {
				return i;
			}
		}
		return -1;
	}

	private void loadRecList() {
		// A filter with no results is treated like no filter, so the full scan is shown.
		if (filterOption == null || filterOption.getFilterResults().size() == 0) {
			recList = scanLocalRecs();
		} else {
			recList = filterOption.getFilterResults();
		}
		sortRecsByDate(recList);
		// Inserting at index 0 after sorting puts a record outside the scanned or filtered set
		// ahead of all the date groups.
		if (!recList.contains(currentRec)) recList.add(0, currentRec);
	}

	/**
	 * Walks the dates newest first and, for each one, collects the matching records in their
	 * existing order; records dated B, A, B with B later than A come out as the first B, the
	 * second B, then A. Each record lands once because the date list has no repeats.
	 */
	private void sortRecsByDate(List<LocalRec> list) {
		List<LocalRec> tmp = new ArrayList<LocalRec>();
		List<String> days = getSortedDates(list);

		for (int i = 0; i < days.size(); i++) {
			String curDay = days.get(i);
			for (int j = 0; j < list.size(); j++) {
				LocalRec rec = list.get(j);
				if (rec.recDate.equals(curDay)) {
					tmp.add(rec);
				}
			}

		}
		// The result goes to the field, not back into the list passed in.
		recList = tmp;
	}

	/**
	 * Collects every video before any image and drops records dated 1970-01-01, the Unix epoch;
	 * because sortRecsByDate keeps the order within a day, videos stay ahead of images on the same
	 * date.
	 */
	public List<LocalRec> scanLocalRecs() {
		List<LocalRec> list = new ArrayList<LocalRec>();
		// video
		List<File> videoFiles = LocalRecLoader.getVideoFiles();
		List<File> imageFiles = LocalRecLoader.getImageFiles();
		for (int i = 0; i < videoFiles.size(); i++) {
			LocalRec rec = LocalRecLoader.toLocalRec(videoFiles.get(i), LocalRec.Type.TypeVideo);
			if (!rec.recDate.equals("1970-01-01")) {
				list.add(rec);
			}
		}
		// image
		for (int i = 0; i < imageFiles.size(); i++) {
			LocalRec rec = LocalRecLoader.toLocalRec(imageFiles.get(i), LocalRec.Type.TypeImage);
			if (!rec.recDate.equals("1970-01-01")) {
				list.add(rec);
			}
		}
		return list;
	}

	/**
	 * Collects each distinct recDate once, then sorts them newest first; for yyyy-MM-dd strings
	 * like the one scanLocalRecs tests, plain string order matches date order.
	 */
	public List<String> getSortedDates(List<LocalRec> list) {
		List<String> tmp = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			LocalRec rec = list.get(i);
			String date = rec.getRecDate();
			if (!tmp.contains(date)) {
				tmp.add(date);
			}
		}

		// newest date first
		Collections.sort(tmp, new Comparator<Object>() {
			public int compare(Object arg0, Object arg1) {
				String date1 = (String) arg0;
				String date2 = (String) arg1;
				// Reverses compareTo, so the larger string sorts first.
				return date1.compareTo(date2) > 0 ? -1 : date1.compareTo(date2) < 0 ? 1 : 0;
			}
		});
		return tmp;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public int getPageId() {
		return 54;
	}

	public void closeSelf() {
		finish();
	}

	@Override
	public void onExit() {
		closeSelf();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;

		case R.id.iv_share:
			EventReporter.onEvent(context, "pictureShare", "picture Sharing");
			shareRecord();
			break;

		case R.id.iv_delete:
			showDeleteDialog();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is also handed to the FacebookShare singleton.
		FacebookShare.getInstance().onActivityResult(this, requestCode, resultCode, data);
	}

	private void shareRecord() {
		// Only images can be shared; a video gets a toast instead.
		if (currentRec.type == LocalRec.Type.TypeImage) {
			SharePopup popup = new SharePopup(context);
			// 分享图片的地址
			popup.imagePath = currentRec.file.getPath();
			popup.showAtLocation(contentLayout, Gravity.BOTTOM, 0, 0);
		} else if (currentRec.type == LocalRec.Type.TypeVideo) {
			ToastUtil.show(context, R.string.share_type_not_support);
		}
	}

	public void showDeleteDialog() {
		deleteDialog = new ConfirmDialog2(context);
		deleteDialog.setTitle(R.string.sure_to_delete);
		deleteDialog.setCancelListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();
			}

		});
		deleteDialog.setConfirmListener(new View.OnClickListener() {
			boolean isLastItem = false;

			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();
				// Checked before the record is removed, while its index still refers to the full
				// list.
				if (indexOfCurrent() == recList.size() - 1) {
					isLastItem = true;
				}
				if (currentRec.type == LocalRec.Type.TypeImage) {
					currentRec.file.delete();
				} else if (currentRec.type == LocalRec.Type.TypeVideo) {
					if (currentRec != null && currentRec.file != null) {
						currentRec.file.delete();
					}
				}
				// Broadcasts the deleted record so receivers of this action can update.
				Intent i = new Intent("com.soldedex.PHOTO_NEED_REFRESH");
				i.putExtra("currentLocalRec", currentRec);
				context.sendBroadcast(i);
				// Taken before removal; once the record is removed, the next record slides into
				// this index.
				int position = indexOfCurrent();

				recList.remove(currentRec);
				adapter.notifyDataSetChanged();
				// An empty list closes the screen.
				if (recList.size() == 0) {
					shareButton.setVisibility(View.GONE);
					deleteButton.setVisibility(View.GONE);
					finish();
				} else {
					// Deleting the last page wraps to the first page; otherwise the record now at
					// the same index becomes current, so deleting index 1 of three shows what was
					// index 2.
					if (isLastItem) {
						viewPager.setCurrentItem(0);
						currentRec = recList.get(0);
					} else {
						currentRec = recList.get(position);
					}
					updateContactInfo(indexOfCurrent());
					if (currentRec.type == LocalRec.Type.TypeVideo) {
						hideShareButton();
					} else {
						showShareButtonIfAllowed();
					}
				}
			}
		});
		deleteDialog.show();
	}

	@Override
	public void playVideo(File file) {

		// A tap while the video view is already showing is ignored.
		if (videoView.getVisibility() != View.VISIBLE) {
			adapter.setVideoPlaying(true);
			adapter.notifyDataSetChanged();
			videoView.setVisibility(View.VISIBLE);
			videoView.setMediaController(new MediaController(this));
			deleteButton.setVisibility(View.GONE);

			videoView.setVideoURI(Uri.parse(file.getPath()));

			// Errors and normal completion both go through stopVideo, so the delete button and the
			// pager return to their still state.
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					stopVideo();
					adapter.notifyDataSetChanged();
					return false;
				}
			});
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopVideo();
					adapter.notifyDataSetChanged();
				}
			});
			videoView.start();
		}
	}

	public void hideShareButton() {
		shareButton.setVisibility(View.GONE);
	}

	public void showShareButtonIfAllowed() {

		if (!CommonUtils.isShareEnabled()) {

			shareButton.setVisibility(View.GONE);
		} else {
			shareButton.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Prefers the cached contact's name and device ID; without one, the record's contactId fills
     * both lines, and if that is empty too the old text stays.
     */
    private void updateContactInfo(int position) {
        Contact contact = loadContact(position);
        if(contact !=null){
            contactNameView.setText(contact.contactName);
            contactIdView.setText("ID: " + contact.getDeviceId());

            onImagePath(currentRec.getFile().getAbsolutePath());
        }else {
            String contactId =  currentRec.getContactId() ;
            if(!TextUtils.isEmpty(contactId)){
                contactNameView.setText(contactId);
                contactIdView.setText("ID: " + contactId);
            }
        }

        fileSizeView.setText(currentRec.getFileSize());
        // The integer addition runs before the string join, so position 2 of 5 shows 3/5.
        progressView.setText(position + 1 + "/" + recList.size());
    }

    // Does nothing with the path.
    private void onImagePath(String absolutePath) {

    }

}
