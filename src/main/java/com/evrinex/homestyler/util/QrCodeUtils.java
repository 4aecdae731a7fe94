/*
 * Builds QR code bitmaps with ZXing and can paint a smaller image over the centre. encodeQrCode
 * turns the bit matrix into pixels, and generateQrCodeWithLogo adds the overlay only when both
 * bitmaps exist, so a failed encode returns null.
 */
package com.evrinex.homestyler.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public class QrCodeUtils {

	/**
	 * 生成带图片的二维码。
	 * @param data 二维码内容。
	 * @param width 二维码的长宽。
	 * @param height 二维码的高宽。
	 * @param overlay 二维码中间位置要填充的图片。
	 * @return 二维码图片。
	 */
	public static Bitmap generateQrCodeWithLogo(String data, int width, int height, Bitmap overlay) {
		Bitmap qrCode = encodeQrCode(data, width, height);
		if (overlay != null && qrCode != null)
			qrCode = overlayBitmap(qrCode, overlay);
		return qrCode;
	}
	/**
	 * 生成二维码。
	 * @param data 二维码内容。
	 * @param width 二维码的长宽。
	 * @param height 二维码的高宽。
	 * @return 二维码图片。
	 */
	private static Bitmap encodeQrCode(String data, int width, int height) {
		Bitmap bitmap = null;
		QRCodeWriter writer = new QRCodeWriter();
		Map<EncodeHintType, String> hints = new HashMap<EncodeHintType, String>();
		// UTF-8 lets non-ASCII content be encoded.
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		try {
			BitMatrix matrix = writer.encode(data, BarcodeFormat.QR_CODE, width, height, hints);
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; ++y) {
				for (int x = 0; x < width; ++x) {
					// Set modules become 0 and others opaque white; RGB_565 has no alpha, so 0
					// shows as black.
					if (matrix.get(x, y))
						pixels[y * width + x] = 0;
					else
						pixels[y * width + x] = 0xffffffff;
				}
			}
			bitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	private static Bitmap overlayBitmap(Bitmap bottom, Bitmap top) {
		int bottomWidth = bottom.getWidth();
		int bottomHeight = bottom.getHeight();
		int topWidth = top.getWidth();
		int topHeight = top.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(bottomWidth, bottomHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(bottom, 0, 0, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);

		float ratio = 1;
		// Halves the overlay until both sides fit in a quarter of the code. For a 300×300 logo on
		// a 400×400 code, each side must be at most 100, so the ratio goes 1, 2, 4 and the scale
		// is 0.25.
		while (topWidth / ratio > bottomWidth / 4 || topHeight / ratio > bottomHeight / 4)
			ratio *= 2;
		float scale = 1 / ratio;
		// Scaling about the centre keeps the overlay centred: a 300 px image drawn at 50 maps to
		// 162.5 through 237.5 on a 400 px code, centred on 200.
		canvas.scale(scale, scale, bottomWidth / 2, bottomHeight / 2);
		canvas.drawBitmap(top, (bottomWidth - topWidth)/2, (bottomHeight - topHeight)/2, null);
		canvas.restore();
		return bitmap;
	}
}
