/*
 * Shows a general prompt dialog from R.layout.dialog_common_layout, configured through
 * DialogAdapter keys and sized from PopularizeConst. The overridden show() runs the inherited
 * show(), then applies optional close strips, a title, one or two buttons, text sizes and
 * boldness. It also computes the panel and button-row sizes. A static reference to the most
 * recently shown instance lets dismissLastDialog() close it from any caller.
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
 * 普通弹窗
 * 
 */
public class SimplePromptDialog extends AbstractDialog {

	/**
	 * Set at the end of show() and cleared by dismissLastDialog(); shared by all instances.
	 */
	private static SimplePromptDialog lastDialog;

	public SimplePromptDialog(Context context, DialogAdapter adapter) {
		super(context, R.layout.dialog_common_layout);
		if (adapter != null) {
			setDialogAdapter(adapter);
		}
	}

	/**
	 * Does nothing unless the last shown dialog still has a commonDialog; otherwise it dismisses
	 * it and drops the reference, so a second call does nothing.
	 */
	public static void dismissLastDialog() {
		if (lastDialog != null && lastDialog.commonDialog != null) {
			lastDialog.dismiss();
			lastDialog = null;
		}
	}

	@Override
	protected void show() {
		super.show();
		boolean isLandscape = dialogAdapter.getBoolean("isLandscape");
		LayoutParams params = viewHolder.findViewById(R.id.rl_dialog_content).getLayoutParams();
		View llButtons = viewHolder.findViewById(R.id.ll_buttons);
		TextView tvInfo = (TextView) viewHolder.findViewById(R.id.tv_prompt_info);
		View viewAboveButton = viewHolder.findViewById(R.id.view_above_button);
		viewAboveButton.setBackgroundColor(Color.TRANSPARENT);
		View viewBelowButton = viewHolder.findViewById(R.id.view_below_button);
		viewBelowButton.setBackgroundColor(Color.TRANSPARENT);
		// The transparent strips close the dialog only when closeEnabled is true; otherwise they
		// get no listener here.
		if (dialogAdapter.getBoolean("closeEnabled")) {
			viewAboveButton.setOnClickListener(closeListener);
			viewBelowButton.setOnClickListener(closeListener);
		}
		
		TextView tvLeft = (TextView) viewHolder.findViewById(R.id.tv_left_button);
		TextView tvRight = (TextView) viewHolder.findViewById(R.id.tv_right_button);
		
		tvLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, 46 * X_DENSITY);
		
		// Height is 0.52 of the width by default and 0.62 when hasTitle adds the title row: a
		// 960px-wide panel gets 499 or 595.
		float heightRatio = 0.52f;
		if (dialogAdapter.getBoolean("hasTitle")) {
			heightRatio = 0.62f;
			TextView tvTitle = (TextView) viewHolder.findViewById(R.id.tv_dialog_title);
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 46 * X_DENSITY);
		    // promptTitle is optional; without it the visible title keeps the layout's own text.
		    if (dialogAdapter.containsKey("promptTitle")) {
			    tvTitle.setText(dialogAdapter.getString("promptTitle"));
		    }
		}
		
		if (dialogAdapter.getBoolean("hideOneButton")) {
			tvRight.setVisibility(View.GONE);
			tvLeft.setBackgroundResource(R.drawable.rect_blbr_corner);
		}else {
			// rightButtonSize and promptSize default to 46 and are multiplied by X_DENSITY, so an
			// adapter value of 40 gives 40px at 1920 width.
			int rightButtonSize = 46;
			if (dialogAdapter.containsKey("rightButtonSize")) {
				rightButtonSize = dialogAdapter.getInt("rightButtonSize");
			}
			tvRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, rightButtonSize * X_DENSITY);
			// A literal rightCommand string wins over the rightCommandRid resource id; the left
			// button and message use the same rule with leftCommand/leftCommandRid and
			// prompt/promptRId.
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
		// Landscape takes half the longer screen side, portrait 80% of the shorter; 1920x1080
		// gives 960 or 864.
		if (isLandscape) {
			params.width = (int) (SCREEN_WIDTH * 0.5f);
		} else {
			params.width = (int) (SCREEN_HEIGHT * 0.8f);
		}
		// The title decision above must come first, because it sets heightRatio.
		params.height = (int) (params.width * heightRatio);
		// Button row: 8% of the longer side or 13% of the shorter, 153px or 140px at 1920x1080.
		if (isLandscape) {
			buttonsParams.height = (int) (SCREEN_WIDTH * 0.08f);
		} else {
			buttonsParams.height = (int) (SCREEN_HEIGHT * 0.13f);
		}
		
		if (dialogAdapter.containsKey("leftColor")) {
			tvLeft.setTextColor(dialogAdapter.getInt("leftColor"));
		}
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
		int promptSize = 46;
		if (dialogAdapter.containsKey("promptSize")) {
			promptSize = dialogAdapter.getInt("promptSize");
		}
		tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, promptSize * X_DENSITY);
		// Bold needs fontBold both present and true; it applies to the message and both buttons,
		// including a hidden right one.
		if (dialogAdapter.containsKey("fontBold") && dialogAdapter.getBoolean("fontBold")) {
			tvInfo.getPaint().setFakeBoldText(true);
			tvLeft.getPaint().setFakeBoldText(true);
			tvRight.getPaint().setFakeBoldText(true);
		}
		// The left button runs onLeftClick when an adapter exists, then dismisses; the right
		// button was wired the same way above, only when it is shown.
		tvLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialogAdapter != null) {
					dialogAdapter.onLeftClick();
				}
				dismiss();
			}
		});
		// Recorded only after setup completes; a newer dialog replaces the reference without
		// dismissing the older one.
		lastDialog = this;
	}
}
