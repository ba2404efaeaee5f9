/*
 * Shows a prompt dialog inflated from R.layout.downloadfile and configured from key–value entries
 * in its DialogAdapter. After the inherited show() runs, the overridden show() looks up the
 * content panel, button row, title, message and two buttons through viewHolder. It sizes them from
 * the PopularizeConst screen values, fills texts and colors from adapter keys, and wires clicks.
 * Each button calls its adapter callback and then dismisses the dialog. Taps on the transparent
 * strips around the buttons go to the inherited closeListener.
 */
package com.dorronex.xblsdkapp.util;

import static com.dorronex.xblsdkapp.util.PopularizeConst.SCREEN_HEIGHT;
import static com.dorronex.xblsdkapp.util.PopularizeConst.SCREEN_WIDTH;
import static com.dorronex.xblsdkapp.util.PopularizeConst.X_DENSITY;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.dorronex.xblsdkapp.R;

/**
 * 下载文件对话框
 * 
 */
public class DownloadFileDialog extends AbstractDialog {

	public DownloadFileDialog(Context context, DialogAdapter adapter) {
		super(context, R.layout.downloadfile);
		if (adapter != null) {
			setDialogAdapter(adapter);
		}
	}

	@Override
	protected void show() {
		super.show();
		// isLandscape comes from the adapter, not from PopularizeConst.isLandscapeScreen, and
		// chooses which screen side the panel width and button-row height are taken from below.
		boolean isLandscape = dialogAdapter.getBoolean("isLandscape");
		LayoutParams params = viewHolder.findViewById(R.id.rl_dialog_content).getLayoutParams();
		View llButtons = viewHolder.findViewById(R.id.ll_buttons);
		TextView tvTitle = (TextView) viewHolder.findViewById(R.id.tv_prompt_title);
		TextView tvInfo = (TextView) viewHolder.findViewById(R.id.tv_prompt_info);
		View viewAboveButton = viewHolder.findViewById(R.id.view_above_button);
		// Both strips above and below the buttons are made transparent and given the inherited
		// closeListener, so taps there take the close path instead of a button callback.
		viewAboveButton.setBackgroundColor(Color.TRANSPARENT);
		View viewBelowButton = viewHolder.findViewById(R.id.view_below_button);
		viewBelowButton.setBackgroundColor(Color.TRANSPARENT);
		viewAboveButton.setOnClickListener(closeListener);
		viewBelowButton.setOnClickListener(closeListener);

		TextView tvLeft = (TextView) viewHolder.findViewById(R.id.tv_left_button);
		TextView tvRight = (TextView) viewHolder.findViewById(R.id.tv_right_button);

		// Text sizes are raw pixels scaled by X_DENSITY (screen width / 1920): 46 gives 46px on a
		// 1920-wide screen and about 30.7px on a 1280-wide one.
		tvLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, 46 * X_DENSITY);
		boolean hideOneButton = dialogAdapter.getBoolean("hideOneButton");
		// With hideOneButton only the left button remains, taking the rect_blbr_corner background,
		// and the right button's text, color and size are not set.
		if (hideOneButton) {
			tvRight.setVisibility(View.GONE);
			tvLeft.setBackgroundResource(R.drawable.rect_blbr_corner);
		}else {

			tvRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, 46 * X_DENSITY);
			// A literal rightCommand string wins; otherwise rightCommandRid is read as a string
			// resource id.
			if (dialogAdapter.containsKey("rightCommand")) {
				tvRight.setText(dialogAdapter.getString("rightCommand"));
			} else {
				tvRight.setText(mContext.getString(dialogAdapter.getInt("rightCommandRid")));
			}
			if (dialogAdapter.containsKey("rightColor")) {
				tvRight.setTextColor(dialogAdapter.getInt("rightColor"));
			}
			tvRight.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (dialogAdapter != null) {
						dialogAdapter.onRightClick();
					}
					dismiss();
				}
			});
		}
		LayoutParams buttonsParams = llButtons.getLayoutParams();
		// Width is half of SCREEN_WIDTH (the longer side) in landscape and 80% of SCREEN_HEIGHT
		// (the shorter side) in portrait; on 1920x1080 that is 960px or 864px.
		if (isLandscape) {
			params.width = (int) (SCREEN_WIDTH * 0.5f);
		} else {
			params.width = (int) (SCREEN_HEIGHT * 0.8f);
		}
		// Height is fixed at 0.62 of the width, e.g. 960 * 0.62 = 595.2, truncated to 595.
		params.height = (int) (params.width * 0.62f);
		// Button row: 1920 * 0.08 = 153 in landscape, 1080 * 0.13 = 140 in portrait, both
		// truncated.
		if (isLandscape) {
			buttonsParams.height = (int) (SCREEN_WIDTH * 0.08f);
		} else {
			buttonsParams.height = (int) (SCREEN_HEIGHT * 0.13f);
		}
		if (dialogAdapter.containsKey("leftColor")) {
			tvLeft.setTextColor(dialogAdapter.getInt("leftColor"));
		}
		// Same precedence as the right button: leftCommand over leftCommandRid, and likewise
		// prompt over promptRId for the message.
		if (dialogAdapter.containsKey("leftCommand")) {
			tvLeft.setText(dialogAdapter.getString("leftCommand"));
		} else {
			tvLeft.setText(mContext.getString(dialogAdapter.getInt("leftCommandRid")));
		}
		if (dialogAdapter.containsKey("prompt")) {
			tvInfo.setText(dialogAdapter.getString("prompt"));
		} else {
			tvInfo.setText(mContext.getString(dialogAdapter.getInt("promptRId")));
		}
		// Without promptTitle the title keeps the layout's own text but is still made visible.
		if (dialogAdapter.containsKey("promptTitle")) {
			tvTitle.setText(dialogAdapter.getString("promptTitle"));
		}
		tvTitle.setVisibility(View.VISIBLE);
		
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 46 * X_DENSITY);
		tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * X_DENSITY);
		//对话框标题加粗
		tvTitle.getPaint().setFakeBoldText(true);
		// The left button calls onLeftClick when an adapter exists and then dismisses; the right
		// button follows the same pattern with onRightClick.
		tvLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialogAdapter != null) {
					dialogAdapter.onLeftClick();
				}
				dismiss();
			}
		});
		tvRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialogAdapter != null) {
					dialogAdapter.onRightClick();
				}
				dismiss();
			}
		});
	}
}
