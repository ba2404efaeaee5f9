/*
 * Base for full-screen dialogs. The constructor builds an AlertDialog with a translucent
 * background and wires back-key and dismiss handling, and subclasses call show to inflate the
 * given layout as content. The view's tag works as a "showing" flag so that dismiss acts only
 * once, and an optional DialogAdapter is told about close clicks and dismissal. After dismissal
 * the dialog, window and context are cleared, so each instance can be used only once.
 */
package com.dorronex.xblliteracy.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dorronex.xblliteracyutil.R;
import com.dorronex.xblsdkapp.util.DialogAdapter;

public abstract class AbstractDialog {

    protected Context mContext;
    protected AlertDialog commonDialog;
    protected View viewHolder;
    protected DialogAdapter dialogAdapter;
    private int mLayoutId;
    private Window mWindow;

    public AbstractDialog(Context context, int layoutId) {
        mContext = context;
        mLayoutId = layoutId;
        commonDialog = new AlertDialog.Builder(mContext).create();
        mWindow = commonDialog.getWindow();
        mWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                .FLAG_FULLSCREEN);
        mWindow.setBackgroundDrawableResource(R.color.transl2);
        commonDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back closes the dialog the same way as the close button and reports
                // onCloseClick; returning true consumes the key, so the default cancel does not
                // run.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    if (null != dialogAdapter) {
                        dialogAdapter.onCloseClick();
                    }
                    return true;
                }
                return false;
            }
        });

        commonDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (null != dialogAdapter) {
                    dialogAdapter.onDismissDialog();
                }
                // Dropping these references makes the instance single-use; calling show after this
                // fails on the null dialog.
                mWindow = null;
                commonDialog = null;
                mContext = null;
            }
        });
    }


    public void setDialogAdapter(DialogAdapter listener) {
        this.dialogAdapter = listener;
    }

    protected void dismiss() {
        // The tag set in show blocks a second dismiss, for example back key then close click;
        // calling this before show fails because viewHolder is still null.
        if (viewHolder.getTag() == null) return;
        viewHolder.setTag(null);
        commonDialog.dismiss();
    }

    /**
     * Subclasses attach this to their close views.
     */
    protected View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            if (null != dialogAdapter) {
                dialogAdapter.onCloseClick();
            }
        }
    };

    protected void show() {
        commonDialog.show();
        mWindow.setGravity(Gravity.CENTER);
        mWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The layout is inflated after commonDialog.show, so every show builds a new view.
        viewHolder = View.inflate(mContext, mLayoutId, null);
        commonDialog.setContentView(viewHolder);
        // a non-null tag marks the dialog as showing
        viewHolder.setTag(1);
    }


}
