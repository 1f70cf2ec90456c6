/*
 * Encodes a bitmap to JPEG bytes in memory; JPEG stores no alpha channel, so transparency is not
 * kept.
 */
package com.valvalio.android.sjbtj.ui;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

	/** JPEG at quality 100, as MySnsActivity.bitmap2Bytes. */
	public static byte[] bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}
}
