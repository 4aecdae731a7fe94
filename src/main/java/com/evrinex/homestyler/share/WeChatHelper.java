/*
 * Wraps the WeChat open SDK in static methods: getApi creates and registers one shared IWXAPI,
 * shareWebpage sends a webpage message to the chat session or the timeline, and isWeChatAvailable
 * checks whether the app can be used. The last two read the static api directly, so getApi must
 * run before either is called.
 */
package com.evrinex.homestyler.share;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public final class WeChatHelper {
	
	private static IWXAPI api;
	private static boolean registered = false;
	
	private WeChatHelper() {
		
	}
	
	/**
	 * The null check is repeated inside the lock so concurrent first callers create one instance,
	 * and the registered flag keeps registerApp to a single call.
	 */
	public static IWXAPI getApi(Context context) {
		if(null == api) {
			synchronized (WeChatHelper.class) {
				if(null == api) {
					api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
					if (false == registered) {
						api.registerApp("YOUR_WECHAT_APP_ID");
						registered = true;
					}
				}
			}
		}
		
		return api;
	}
	
	
	public static void shareWebpage(boolean toFriends, String url, String title, String description, Bitmap thumbnail) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		Bitmap thumb = null;
		if (thumbnail != null) {
			// The thumbnail is scaled to 100 by 100 pixels regardless of its aspect ratio, then
			// the scaled copy is turned into PNG bytes and recycled.
			thumb = Bitmap.createScaledBitmap(thumbnail, 100, 100, true);
		}
		msg.thumbData = thumb != null ? compressToBytes(thumb, true) : null;
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The id is the type followed by the current milliseconds, e.g. "webpage" and 1234 give
		// "webpage1234".
		req.transaction = createTransactionId("webpage");
		req.message = msg;
		// toFriends picks the chat session scene; false posts to the timeline.
		req.scene = toFriends ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
	}
	
	private static String createTransactionId(String type) {
		return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	private static byte[] compressToBytes(Bitmap thumb, boolean recycle) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect on the output.
		thumb.compress(Bitmap.CompressFormat.PNG, 100, baos);
		if(recycle)
			thumb.recycle();
		byte[] bytes = baos.toByteArray();
		try {
			// Closing a ByteArrayOutputStream has no effect; any exception is only printed, and
			// the bytes are returned either way.
			baos.close();	
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return bytes;
	}
	
	public static boolean isWeChatAvailable(Context context) {
		boolean available = true;
		// The package manager is asked only when the SDK reports WeChat missing or too old, and
		// the result is false only when that lookup fails, so an installed but older WeChat still
		// counts as available.
		if(api.isWXAppInstalled() == false || api.getWXAppSupportAPI() < com.tencent.mm.opensdk.constants.Build.MIN_SDK_INT) {
			boolean installed = true;
			try {
				PackageManager pm = context.getPackageManager();	
				pm.getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
			}
			catch(Exception e) {
				installed = false;
			}
			
			//if the wechat not installed, suggest to install
			if(installed == false) {
				available = false;
			}
		}
		
		return available;
	}
}
