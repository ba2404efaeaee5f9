/*
 * Shares content to WeChat through the Tencent OpenSDK using one lazily created IWXAPI kept in a
 * static field. Both share methods call getWXApi, build a WXMediaMessage (an image with a
 * thumbnail, or a web page with an optional thumbnail), wrap it in a SendMessageToWX.Req and send
 * it. A scene argument of 0 targets a chat session and any other value the timeline.
 * PopularizeConst.WEIXIN_APPID must be set before the first call, because the API is created and
 * registered only once with that id.
 */
package com.dorronex.xblsdkapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class WxUtil {

	private static IWXAPI wxapi;
	
	/**
	 * Built from the application context so the cached instance does not hold the caller's
	 * Context; later calls return it unchanged.
	 */
	public static IWXAPI getWXApi(Context cxt){
		if(wxapi == null){
			wxapi = WXAPIFactory.createWXAPI(cxt.getApplicationContext(), PopularizeConst.WEIXIN_APPID,true);
			wxapi.registerApp(PopularizeConst.WEIXIN_APPID);
		}

		return wxapi;
	}
	

	/**
	 * 分享本地图片
	 * **/
	public static void wxImageShare(Context cxt, int type, String path){

		getWXApi(cxt);
		if(wxapi == null)
			return;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();  
			// The first decode reads only outWidth/outHeight; the thumbnail fits 300px on the
			// longer side, e.g. 1200x800 gives 300x200 and 600x1200 gives 150x300.
			options.inJustDecodeBounds = true; 
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// 只读取图片尺寸，用于计算缩略图大小
			BitmapFactory.decodeFile(path, options);  
			options.inJustDecodeBounds = false;  
			final float THUMBNAIL_SIZE = 300;
			int width = 0, height = 0;
			if(options.outWidth < options.outHeight){
				width = (int) (THUMBNAIL_SIZE/options.outHeight * options.outWidth);
				height = (int) THUMBNAIL_SIZE;
			}else{
				width = (int) THUMBNAIL_SIZE;
				height = (int) (THUMBNAIL_SIZE/options.outWidth * options.outHeight);
			}

			// The second pass decodes the full image for WXImageObject.
			FileInputStream fis = new FileInputStream(new File(path));
			Bitmap bmp = BitmapFactory.decodeStream(fis);
			fis.close();

			WXImageObject imgObj = new WXImageObject(bmp);
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			// The full bitmap is recycled only after both the image object and the scaled
			// thumbnail were built from it.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, width, height, true);
			bmp.recycle();
			msg.setThumbImage(thumbBmp);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.message = msg;
			req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
			wxapi.sendReq(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	
	/**
	 * 分享网页
	 * **/
	public static void wechatShare(Context cxt, int flag, String title, String content, String imgpath, String url) {
		
		getWXApi(cxt);
		if(wxapi == null)
			return;
		
		Bitmap bp_thum = null;
		try {
			// The thumbnail is optional: an empty path or a read error leaves bp_thum null and the
			// page is shared without one.
			if(!TextUtils.isEmpty(imgpath)) {
				FileInputStream fis = new FileInputStream(new File(imgpath));
				bp_thum = BitmapFactory.decodeStream(fis);
				fis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		WXWebpageObject webpage = new WXWebpageObject();
		// An empty url leaves webpageUrl unset.
		if(!TextUtils.isEmpty(url))
			webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = content;
		
		if(bp_thum != null){
			// Scaled to 72x72; the APP_ICON_RID icon is used only if scaling returns null.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bp_thum, 72, 72, true);
			if(thumbBmp == null){
				thumbBmp = BitmapFactory.decodeResource(cxt.getResources(), PopularizeConst.APP_ICON_RID);
			}
			msg.setThumbImage(thumbBmp);
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		if(flag == 0)
			req.scene = SendMessageToWX.Req.WXSceneSession;
		else
			req.scene = SendMessageToWX.Req.WXSceneTimeline;

		wxapi.sendReq(req);
	}

}
