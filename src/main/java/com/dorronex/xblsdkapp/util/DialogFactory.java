/*
 * Creates each dialog around its adapter and shows it at once. The dialog is returned so the
 * caller can keep it and dismiss it later.
 */
package com.dorronex.xblsdkapp.util;

import android.content.Context;

/**
 * 创建并显示对话框
 */
public class DialogFactory {

    /** 普通提示框(一或两个按钮) */
    public static SimplePromptDialog showSimplePromptDialog(Context context, DialogAdapter adapter) {
        SimplePromptDialog dialog = new SimplePromptDialog(context, adapter);
        dialog.show();
        return dialog;
    }

    /** 下载文件确认框 */
    public static DownloadFileDialog showDownloadfileDialog(Context context, DialogAdapter adapter) {
        DownloadFileDialog dialog = new DownloadFileDialog(context, adapter);
        dialog.show();
        return dialog;
    }
}
