/*
 * Shows a large prompt dialog with a title, a close icon and a scroll area into which callers add
 * their own content view. addContent wires any tx_know, tx_try_again and tx_try_wire views found
 * in that content. Each of them closes the dialog, and the two retry views first call the matching
 * OnRetryListener method. setConnectFailVisibility toggles one fixed text line in the layout by a
 * state number.
 */
package com.landalia.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.soldedex.R;

/**
 * 大的提示框,用于提示设备连不上时建议
 * 
 */
public class LargePromptDialog extends BaseDialog {

	private Context context;
	private ImageView closeButton;
	private ScrollView contentScroll;
	private TextView titleText;
	private OnRetryListener listener;
	/**
	 * Keeps the last title passed to setTitleText alongside the view text.
	 */
	String title = "";

	public LargePromptDialog(Context mContext, int theme) {
		super(mContext, theme);
		setContentView(R.layout.dialog_prompt_large);
		bindViews();
	}

	public LargePromptDialog(Context mContext) {
		this(mContext, R.style.dialog);
		context = mContext;

	}

	public void bindViews() {
		closeButton = (ImageView) findViewById(R.id.iv_close);
		contentScroll = (ScrollView) findViewById(R.id.l_content);
		titleText = (TextView) findViewById(R.id.tx_title);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setTitleText(String text) {
		title = text;
		titleText.setText(text);
	}

	public void setListener(OnRetryListener listener) {
		this.listener = listener;
	}

	public void setConnectFailVisibility(int state) {
		TextView textView = (TextView) findViewById(R.id.tx_connect_fail3);
		// State 1 or 2 hides the line; any other value, including 0, shows it.
		if (state == 1 || state == 2) {
			textView.setVisibility(View.GONE);
		} else
			textView.setVisibility(View.VISIBLE);
	}

	public void addContent(View view) {
		// The view goes straight into the ScrollView, which accepts only one direct child, so
		// addContent is meant to be called once per dialog.
		contentScroll.addView(view);
		TextView knowBtn = (TextView) view.findViewById(R.id.tx_know);
		if (knowBtn != null) {
			knowBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		TextView tryAgainBtn = (TextView) view.findViewById(R.id.tx_try_again);
		if (tryAgainBtn != null) {
			tryAgainBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Retry calls the listener before dismissing, so setListener must be called
					// before either retry view is tapped.
					listener.onRetry();
					dismiss();
				}
			});
		}
		TextView tryWireBtn = (TextView) view.findViewById(R.id.tx_try_wire);
		if (tryWireBtn != null) {
			tryWireBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					listener.onWireRetry();
					dismiss();
				}
			});
		}
	}

	public interface OnRetryListener {
		void onRetry();

		void onWireRetry();
	}

}
