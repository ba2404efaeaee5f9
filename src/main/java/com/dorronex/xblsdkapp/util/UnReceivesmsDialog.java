/*
 * Shows a single-button notice in R.layout.dialog_common_layout with a fixed message in which the
 * quoted account name is a tappable link. Tapping that name copies it to the clipboard, asks
 * DialogFactory for a SimplePromptDialog explaining the copy, and dismisses this dialog. The one
 * button and the transparent strips around it use the inherited closeListener. show() reads
 * nothing from the adapter.
 */
package com.dorronex.xblsdkapp.util;

import static com.dorronex.xblsdkapp.util.PopularizeConst.X_DENSITY;

import android.content.Context;
import android.graphics.Color;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.dorronex.xblsdkapp.R;

/**
 * 收不到验证码提示对话框
 * 
 */
public class UnReceivesmsDialog extends AbstractDialog {

	public UnReceivesmsDialog(Context context, DialogAdapter adapter) {
		super(context, R.layout.dialog_common_layout);
		if (adapter != null) {
			setDialogAdapter(adapter);
		}
	}


	@Override
	protected void show() {
		super.show();
		LayoutParams params = viewHolder.findViewById(R.id.rl_dialog_content).getLayoutParams();
		View llButtons = viewHolder.findViewById(R.id.ll_buttons);
		TextView tvInfo = (TextView) viewHolder.findViewById(R.id.tv_prompt_info);
		View viewAboveButton = viewHolder.findViewById(R.id.view_above_button);
		viewAboveButton.setBackgroundColor(Color.TRANSPARENT);
		View viewBelowButton = viewHolder.findViewById(R.id.view_below_button);
		viewBelowButton.setBackgroundColor(Color.TRANSPARENT);
		
		viewAboveButton.setOnClickListener(closeListener);
		viewBelowButton.setOnClickListener(closeListener);

		TextView tvLeft = (TextView) viewHolder.findViewById(R.id.tv_left_button);
		TextView tvRight = (TextView) viewHolder.findViewById(R.id.tv_right_button);
		// Text sizes here are 10 * X_DENSITY px, i.e. 10px on a 1920-wide screen.
		tvLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10 * X_DENSITY);
		// The right button is hidden outright and the left one takes the rect_blbr_corner
		// background.
		tvRight.setVisibility(View.GONE);
		tvLeft.setBackgroundResource(R.drawable.rect_blbr_corner);


		LayoutParams buttonsParams = llButtons.getLayoutParams();
		params.width = (int) (X_DENSITY * 0.8f);
		params.height = (int) (params.width * 0.52f);
		buttonsParams.height = (int) (X_DENSITY * 0.13);

		tvLeft.setText("好");
		
		String msg = "如果您长时间收不到验证码，请微信添加公众号\"乐乐熊\"联系我们。";
		SpannableString message = new SpannableString(msg);
		// indexOf and lastIndexOf find the two escaped straight quotes around the account name in
		// msg.
		int start = msg.indexOf("\"");
		int end = msg.lastIndexOf("\"");
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the android.text ClipboardManager to put the account name on the clipboard
				// before the follow-up prompt is requested.
				ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText("乐乐熊");
				
				// The follow-up prompt sets closeEnabled and hideOneButton and passes literal
				// leftCommand and prompt strings, so it needs no resource ids; this dialog is
				// dismissed only afterwards.
				DialogFactory.showSimplePromptDialog(
						mContext,
						new DialogAdapter().putParameter("closeEnabled",
								true).putParameter("hideOneButton", true)
								.putParameter("leftCommand", "知道了")
								.putParameter("prompt", "已复制“乐乐熊”到剪切板\n打开微信，粘贴搜索公众号可完成关注"));
				
				UnReceivesmsDialog.this.dismiss();
			}
			
		};
		// 只有引号中的公众号名可点击，引号本身不包含在内
		message.setSpan(new Clickable(listener), start + 1, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvInfo.setText(message);
		// LinkMovementMethod routes taps on the text to the ClickableSpan; the transparent
		// highlight color removes the tap highlight behind the link.
		tvInfo.setMovementMethod(LinkMovementMethod.getInstance());
		tvInfo.setHighlightColor(mContext.getResources().getColor(R.color.transparent));
		
		

		tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10 * X_DENSITY);

		// The button only closes; no adapter callback is made.
		tvLeft.setOnClickListener(closeListener);
	}
	
	/**
	 * Adapts an OnClickListener to a ClickableSpan: both declare onClick(View), so the one method
	 * serves either role and forwards to the wrapped listener.
	 */
	class Clickable extends ClickableSpan implements OnClickListener {
        private final OnClickListener mListener;
        public Clickable(OnClickListener listener) {
            mListener = listener;
        }
        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }
        @Override        
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.clearShadowLayer();
            ds.setColor(Color.parseColor("#0085a6"));
        }
    }
}
