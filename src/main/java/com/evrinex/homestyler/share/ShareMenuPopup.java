/*
 * Shows four share buttons for one URL and routes each tap: the two WeChat buttons send a webpage
 * through WeChatHelper, the QR button opens a QrCodePopup, and the more button opens a SharePopup
 * listing other apps. The share data is captured in the constructor and read in onClick, and every
 * tap closes this menu afterwards.
 */
package com.evrinex.homestyler.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.AppUtils2;

public class ShareMenuPopup extends PopupWindow implements View.OnClickListener {

	//views
	private View contentView;
	private Activity activity;

	//data to be shared
	private String url;
	private String title;
	private String description;
	private Bitmap thumbnail;
	private String imageUrl;

	/**
	 * @param activity
	 * @param url the share url that will be embedded in link, qr code and wechat native share component
	 * @param title the share title used in the wechat native share component
     * @param description	the share description used in the wechat native share component
	 * @param thumbnail the image thumbnail bitmap
	 */
	public ShareMenuPopup(Activity activity, String url, String title, String description, Bitmap thumbnail) {
		super(activity);

		//get injected params
		this.activity = activity;
		this.url = url;
		this.title = title;
		this.description = description;
		this.thumbnail = thumbnail;
		
		//create view
		LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.popwindow_share, null);
		
		//click listeners
		((TextView) contentView.findViewById(R.id.bt_weixin)).setOnClickListener(this);
		((TextView) contentView.findViewById(R.id.bt_friends)).setOnClickListener(this);
		((TextView) contentView.findViewById(R.id.bt_qrcode)).setOnClickListener(this);
		((TextView) contentView.findViewById(R.id.bt_more)).setOnClickListener(this);

		setContentView(contentView);

		// Width follows the layout, while height is fixed at 182 dp converted to pixels.
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(AppUtils2.dpToPx(activity, 182));
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setOutsideTouchable(true);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_weixin:
			// isWeChatAvailable reads WeChatHelper's static api, so WeChatHelper.getApi must have
			// been called before any WeChat button is tapped.
			if (!WeChatHelper.isWeChatAvailable(activity)) {
				Toast.makeText(activity, R.string.weixinsuggest, Toast.LENGTH_LONG).show();
			}
			else if (thumbnail != null) {
				// true picks the chat session scene and false the timeline; without a thumbnail
				// nothing is sent and no message is shown.
				WeChatHelper.shareWebpage(true, this.url, this.title, this.description, this.thumbnail);
			}
			break;
		case R.id.bt_friends:
			if (!WeChatHelper.isWeChatAvailable(activity)) {
				Toast.makeText(activity, R.string.weixinsuggest, Toast.LENGTH_LONG).show();
			}
			else if (thumbnail != null) {
				WeChatHelper.shareWebpage(false, this.url, this.title, this.description, this.thumbnail);
			}
			break;
		case R.id.bt_qrcode:
			// The in-memory thumbnail is preferred; imageUrl is used only when it is non-empty,
			// and with neither no QR popup appears.
			if (thumbnail != null) {
				QrCodePopup qrcode = new QrCodePopup(activity, thumbnail, url);
				qrcode.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			}
			else if(TextUtils.isEmpty(imageUrl) == false) {
				QrCodePopup qrcode = new QrCodePopup(activity, imageUrl, url);
				qrcode.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);	
			}
			break;
		case R.id.bt_more:
			// The intent built from the URL is handed to SharePopup, which lists every other app
			// that can handle it.
			SharePopup share = new SharePopup(activity, AppUtils2.createWeChatShareIntent(url));
			share.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			break;
		default:
			break;
		}

		// Runs after every branch, including unknown ids, so the menu closes after any tap.
		dismiss();

	}
}
