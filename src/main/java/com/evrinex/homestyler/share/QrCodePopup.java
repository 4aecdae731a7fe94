/*
 * Builds a popup that shows a picture beside a QR code for a URL, with the picture given as a
 * Bitmap or as an image URL loaded by Glide. Both constructors inflate popwindow_qrcode, draw the
 * code into the qrcode view and size the window to 390 by 204 dp.
 */
package com.evrinex.homestyler.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.QrCodeUtils;
import com.bumptech.glide.Glide;

public class  QrCodePopup extends PopupWindow {

	public QrCodePopup(Context context, Bitmap pic, String url) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.popwindow_qrcode, null);
		
		ImageView pic_img = (ImageView) view.findViewById(R.id.pic);
		ImageView qrcode_img = (ImageView) view.findViewById(R.id.qrcode);
		
		Bitmap logo = null;
		// The code image is generated at 123 by 118 dp converted to pixels, with a null logo
		// passed.
		Bitmap qrcode = QrCodeUtils.generateQrCodeWithLogo(url, AppUtils2.dpToPx(context, 123), AppUtils2.dpToPx(context, 118), logo);		
		qrcode_img.setImageBitmap(qrcode);
		
		pic_img.setImageBitmap(pic);

		setContentView(view);

		setWidth(AppUtils2.dpToPx(context, 390));
		setHeight(AppUtils2.dpToPx(context, 204));
		setFocusable(true);
		// Transparent so only the inflated layout shows; with setFocusable and setOutsideTouchable
		// a tap outside or the back key closes the popup.
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setOutsideTouchable(true);
		setAnimationStyle(R.style.AnimBottom);

	}
	
	public QrCodePopup(Context context, String pic_url, String url) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.popwindow_qrcode, null);
		
		ImageView pic_img = (ImageView) view.findViewById(R.id.pic);
		ImageView qrcode_img = (ImageView) view.findViewById(R.id.qrcode);
		
		Bitmap logo = null;
		
		Bitmap qrcode = QrCodeUtils.generateQrCodeWithLogo(url, AppUtils2.dpToPx(context, 123), AppUtils2.dpToPx(context, 118), logo);
		qrcode_img.setImageBitmap(qrcode);
		
		// Glide loads the picture in the background, so it can appear after the popup is already
		// showing.
		Glide.with(context).load(pic_url).into(pic_img);

		setContentView(view);

		setWidth(AppUtils2.dpToPx(context, 390));
		setHeight(AppUtils2.dpToPx(context, 204));
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setOutsideTouchable(true);
		setAnimationStyle(R.style.AnimBottom);

	}
	

}
