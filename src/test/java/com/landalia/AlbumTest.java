/*
 * Writes real files at the paths CommonUtils gives for screenshots and recordings, each with a
 * chosen modification time. It then drives the album tab and ImageSeeActivity over those files.
 * Most tests start with openAlbum, which signs in, stores two devices, writes three files and
 * leaves home on the album tab. The helpers rows and tapRow read from and click the RecyclerView
 * held in that home field. Two tests instead reach the album after the live view or the panorama
 * playback has saved files, and check that those files show up.
 */
package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.landalia.activity.ImageSeeActivity;
import com.landalia.activity.MainActivity;
import com.landalia.data.Contact;
import com.landalia.global.AppConstants;
import com.landalia.util.CommonUtils;
import com.p2p.core.P2PManager;
import com.soldedex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The album tab and the picture viewer over screenshots and recordings saved where the live view
 * saves them.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest extends TestSupport {

    /**
     * These are built when the test object is created, before any sign-in. openAlbum saves them to
     * the database later.
     */
    private final Contact porch = contact("1000001", "Porch", "1");
    private final Contact garage = contact("1000002", "Garage", "2");
    private File porchShot;
    private File garageShot;
    private File porchVideo;
    private MainActivity home;

    private static long time(String text) throws Exception {
        // The text is parsed with the US locale in the JVM's default time zone. So "2026-03-15
        // 00:00" is local midnight, which is what the date picker's max date is compared against.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(text).getTime();
    }

    private static File shot(Contact c, String when) throws Exception {
        File file = new File(CommonUtils.getScreenshotPath(c, 0));
        FileOutputStream out = new FileOutputStream(file);
        // An 8x8 JPEG is written so that the file decodes as a real picture. The time is set only
        // after close, because a later write would change it again.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        file.setLastModified(time(when));
        Thread.sleep(2);
        return file;
    }

    private static File video(Contact c, String when) throws Exception {
        File file = new File(CommonUtils.getRecordFilePath(AppConstants.accountId, c));
        FileOutputStream out = new FileOutputStream(file);
        // A recording only needs to exist with its name and time. Its 64 zero bytes are never
        // checked here.
        out.write(new byte[64]);
        out.close();
        file.setLastModified(time(when));
        return file;
    }

    /** Three saved files, and home on its album tab. */
    private void openAlbum() throws Exception {
        signIn("album-union");
        store(porch, garage);
        // The times put porchVideo newest, then garageShot, then porchShot. That gives the
        // newest-first order checked below, and it puts two files on 15 March for the day filter.
        porchShot = shot(porch, "2026-03-07 10:00");
        garageShot = shot(garage, "2026-03-15 10:00");
        porchVideo = video(porch, "2026-03-15 12:00");
        home = home();
        click(home, R.id.btn_tab_album);
    }

    private List<String> rows() {
        return texts(home.findViewById(R.id.recyclerView));
    }

    private void pickDate(int year, int month, int day) {
        click(home, R.id.tv_filte_time);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The helper takes a month from 1 to 12, while updateDate takes a 0-based month, hence
        // month - 1.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void tapRow(String name) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recyclerView);
        // Only rows currently laid out as children are searched. A name that is scrolled out of
        // view fails with the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(name)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void albumListsNewestFirstFiltersByDayAndDeviceAndDeletesSelected() throws Exception {
        openAlbum();
        List<String> rows = rows();
        // A lower index in the collected texts means the row comes earlier. So video, then garage
        // shot, then porch shot: newest first.
        assertTrue(rows.toString(), rows.indexOf(porchVideo.getName()) < rows.indexOf(garageShot.getName()));
        assertTrue(rows.indexOf(garageShot.getName()) < rows.indexOf(porchShot.getName()));

        // This switch turns filtering on. It is switched off again before the select-all step.
        click(home, R.id.stv_filte_image);
        click(home, R.id.tv_filte_time);
        // the picker goes up to the newest file's day
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The newest file is porchVideo on 15 March, so the limit is that day's local midnight,
        // not the file's 12:00.
        assertEquals(time("2026-03-15 00:00"), picker.getDatePicker().getMaxDate());
        picker.dismiss();

        pickDate(2026, 3, 8);
        // 8 March has no files, so a toast shows the day as MM-dd with the no-capture text. The
        // list is not emptied.
        assertEquals("03-08 " + app.getString(R.string.no_captrue), ShadowToast.getTextOfLatestToast());
        // With the texts divided by three per row, this expects all three rows to stay listed.
        assertEquals(3, rows().size() / 3);

        pickDate(2026, 3, 15);
        // Once a day with files is picked, the filter label shows it in yyyy-MM-dd form.
        assertEquals("2026-03-15", ((TextView) home.findViewById(R.id.tv_filte_time)).getText().toString());
        rows = rows();
        assertTrue(rows.contains(porchVideo.getName()) && rows.contains(garageShot.getName()));
        assertFalse(rows.contains(porchShot.getName()));

        // the device filter adds to the day filter
        click(home, R.id.tv_filte_device);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView devices = (ListView) popup.getContentView().findViewById(R.id.lv_album_devices);
        assertEquals("All devices", devices.getAdapter().getItem(0));
        assertEquals("Garage", devices.getAdapter().getItem(1));
        // The arguments are position 1 and id 1, that is Garage. Combined with the 15 March day
        // filter, only the garage shot is left.
        devices.performItemClick(null, 1, 1);
        idle();
        rows = rows();
        assertTrue(rows.contains(garageShot.getName()));
        assertFalse(rows.contains(porchVideo.getName()));

        // filter off, select all, delete
        click(home, R.id.stv_filte_image);
        // The label reads Cancel only after the second tap. That state is what the delete below
        // acts on.
        click(home, R.id.chat_selall);
        click(home, R.id.chat_selall);
        assertEquals("Cancel", ((TextView) home.findViewById(R.id.chat_selall)).getText().toString());
        click(home, R.id.rl_screenshot_alldelete);
        // Deleting removes the files from disk, not only the rows. With no file left, the empty
        // view takes the place of the content.
        assertFalse(porchShot.exists() || garageShot.exists() || porchVideo.exists());
        assertEquals(View.VISIBLE, home.findViewById(R.id.l_no_pictrue).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.rl_content).getVisibility());
    }

    @Test
    public void viewerShowsTheFileDeletesItAndPlaysVideo() throws Exception {
        openAlbum();
        // In newest-first order the garage shot is the second of three files, hence "2/3" in the
        // viewer.
        tapRow(garageShot.getName());
        ImageSeeActivity viewer = startNext(ImageSeeActivity.class);
        List<String> texts = texts(viewer);
        assertTrue(texts.toString(), texts.contains("Garage") && texts.contains("ID: 1000002") && texts.contains("2/3"));

        click(viewer, R.id.iv_share);
        // The popup is told apart only by its class's simple name. It is dismissed so that it is
        // not taken for a later popup.
        assertEquals("SharePopup", shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getClass().getSimpleName());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        click(viewer, R.id.iv_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm2_confirm).performClick();
        idle();
        assertFalse(garageShot.exists());
        // the labels follow to the next file, and the album drops the deleted one
        texts = texts(viewer);
        // After the delete the viewer stays at position 2 of the two files left. That position now
        // holds the porch shot, so both labels change.
        assertTrue(texts.toString(), texts.contains("Porch") && texts.contains("2/2"));
        assertFalse(rows().contains(garageShot.getName()));

        ((android.support.v4.view.ViewPager) viewer.findViewById(R.id.viewer)).setCurrentItem(0);
        idle();
        View play = null;
        for (View v : viewer.findViewById(R.id.viewer).getTouchables()) {
            if (v instanceof TextView && "Play".equals(((TextView) v).getText().toString())) play = v;
        }
        play.performClick();
        idle();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.vv_play).getVisibility());
        // While a video plays, the delete button is hidden.
        assertEquals(View.GONE, viewer.findViewById(R.id.iv_delete).getVisibility());
    }

    @Test
    public void albumShowsWhatTheLiveViewJustSaved() throws Exception {
        signIn("album-live");
        // One panorama device and one of type 0 make the first row open PanoramaActivity and the
        // second open MonitorActivity. Each of the two live screens can then save a recording.
        storeDevice("7012", PANORAMA, true);
        storeDevice("7013", 0, true);
        home = home();
        // The album is shown once before anything is saved. The final check therefore covers an
        // album that had already been loaded.
        click(home, R.id.btn_tab_album);
        click(home, R.id.btn_tab_devices);
        ListView devices = (ListView) home.findViewById(R.id.lv_devices);
        shadowOf(devices).performItemClick(0);
        final PanoramaActivity live = startNext(PanoramaActivity.class);
        click(live, R.id.iv_p_screenshot);
        // Waiting for the capture thumbnail ensures the screenshot was taken before recording
        // starts.
        await(new Check() {
            public boolean ok() {
                return live.findViewById(R.id.iv_capture_thumb) != null;
            }
        });
        sleep(510); // the record button ignores taps closer than 500 ms
        click(live, R.id.iv_p_video);
        click(live, R.id.back_btn);
        shadowOf(devices).performItemClick(1);
        MonitorActivity monitor = startNext(MonitorActivity.class);
        click(monitor, R.id.iv_monitor_record);
        click(monitor, R.id.iv_monitor_back);

        click(home, R.id.btn_tab_album);
        List<String> rows = rows();
        assertTrue(rows.toString(), rows.contains(app.getString(R.string.picture)));
        // One video is expected from each live screen, so the count is 2.
        assertEquals(2, Collections.frequency(rows, app.getString(R.string.video)));
    }

    @Test
    public void albumShowsWhatThePanoramaPlaybackJustSaved() throws Exception {
        signIn("album-playback");
        storeDevice("7014", PANORAMA, true);
        // This gives the device one recording for the playback screen to play.
        P2PManager.getInstance().addRecording("7014", "rec-0800.av");
        home = home();
        click(home, R.id.btn_tab_album);
        click(home, R.id.btn_tab_devices);
        // Taps the playback button in the first device row instead of the row itself.
        tapRow(home, 0, R.id.btn_device_playback);
        awaitStarted();
        PanormaPlayBackActivity playback = startNext(PanormaPlayBackActivity.class);
        click(playback, R.id.screen_shot);
        await(new Check() {
            public boolean ok() {
                return toast().startsWith("Screenshot saved to /");
            }
        });
        // The first tap starts recording and the second stops it. The toast then names where the
        // file was saved.
        click(playback, R.id.playback_recoder);
        click(playback, R.id.playback_recoder);
        assertTrue(toast(), toast().startsWith("Recording saved to /"));
        click(playback, R.id.iv_back);

        click(home, R.id.btn_tab_album);
        List<String> rows = rows();
        // Exactly one picture and one video from this one playback session.
        assertEquals(rows.toString(), 1, Collections.frequency(rows, app.getString(R.string.picture)));
        assertEquals(1, Collections.frequency(rows, app.getString(R.string.video)));
    }

    @Test
    public void viewerOpensAFileItsOwnScanLeavesOut() throws Exception {
        openAlbum();
        // a file time of 0 gives the day 1970-01-01, which the viewer's scan drops
        porchShot.setLastModified(0);
        tapRow(porchShot.getName());
        ImageSeeActivity viewer = startNext(ImageSeeActivity.class);
        // The viewer still counts three files and shows the tapped one as "1/3". In newest-first
        // order that file would have been third.
        assertTrue(texts(viewer).contains("1/3"));
    }

    @Test
    public void aPictureGoneFromDiskKeepsItsRowWithoutAPicture() throws Exception {
        openAlbum();
        // The file is gone from disk while its row is still bound to it.
        assertTrue(garageShot.delete());
        // the filter switch on and off binds the rows again
        click(home, R.id.stv_filte_image);
        click(home, R.id.stv_filte_image);
        // After the rows are bound again, the missing file's name is still listed.
        assertTrue(rows().contains(garageShot.getName()));
    }
}
