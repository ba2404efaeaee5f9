/*
 * Base for full-screen dialogs whose content is inflated from a layout id each time show is
 * called. The AlertDialog is created in the constructor. show inflates and installs the layout and
 * tags the root view as showing, and dismiss clears that tag before closing, so repeated dismiss
 * calls close the dialog once. The Back key and closeListener both dismiss and then notify the
 * DialogAdapter's onCloseClick; dismissal notifies onDismissDialog and then drops the dialog,
 * window and context.
 */
package com.dorronex.xblsdkapp.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dorronex.xblsdkapp.R;

abstract public class AbstractDialog {
    protected AlertDialog commonDialog;
    protected View viewHolder;

    protected Context mContext;
    private int mLayoutId;
    protected DialogAdapter dialogAdapter;
    private Window mWindow;

    public AbstractDialog(Context context, int layoutid) {
        mContext = context;
        mLayoutId = layoutid;
        commonDialog = new AlertDialog.Builder(mContext).create();
        mWindow = commonDialog.getWindow();
        mWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mWindow.setBackgroundDrawableResource(R.color.transl2);
        commonDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    if (dialogAdapter != null) {
                        dialogAdapter.onCloseClick();
                    }
                    // Returning true consumes Back, so the dialog's default cancel does not also
                    // run.
                    return true;
                }
                return false;
            }

        });

        commonDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dialogAdapter != null) {
                    dialogAdapter.onDismissDialog();
                }

                // 释放内存，并处理内存泄露
                mWindow = null;
                // After this the instance cannot be shown again, because show dereferences
                // commonDialog and mWindow.
                commonDialog = null;
                mContext = null;
            }
        });
    }

    public void setDialogAdapter(DialogAdapter listener) {
        dialogAdapter = listener;
    }

    protected View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
            if (dialogAdapter != null) {
                dialogAdapter.onCloseClick();
            }
        }
    };

    protected void dismiss() {
        // Must follow show, since before it viewHolder is null; a null tag means the dialog was
        // already dismissed.
        if (viewHolder.getTag() == null) {
            return;
        }
        viewHolder.setTag(null);
        commonDialog.dismiss();
    }

    protected void show() {
        commonDialog.show();
        mWindow.setGravity(Gravity.CENTER);
        mWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        viewHolder = View.inflate(mContext, mLayoutId, null);
        // Content is set after show, once AlertDialog has built its own layout, so ours replaces
        // that layout rather than being replaced by it.
        commonDialog.setContentView(viewHolder);
        viewHolder.setTag(1); // 标识已经显示
    }
}
