/*
 * Captures the current window as a bitmap and stores bitmaps as JPEG files in the app's private
 * storage.
 */
package com.valvalio.android.sjbtj.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.valvalio.android.sjbtj.UserCenterFragment;

import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.DebugLog;

public class BitmapUtils {

	/** Draws the whole window (decor view) into a bitmap. */
	public static Bitmap takeScreenShot(Activity activity) {
		return UserCenterFragment.loadBitmapFromView(activity.getWindow().getDecorView(), true);
	}

	/** Saves the picture as fileName.jpg in the app's own files and returns its JPEG bytes. */
	public static byte[] savePic(Activity activity, Bitmap bitmap, String fileName) {
		byte[] bytes = BitmapUtil.bitmap2Bytes(bitmap);
		FileOutputStream out = null;
		try {
			// ".jpg" is appended to fileName, and MODE_PRIVATE replaces any earlier file of that
			// name.
			out = activity.openFileOutput(fileName + ".jpg", Context.MODE_PRIVATE);
			out.write(bytes);
		} catch (IOException e) {
			DebugLog.printThrowable(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					DebugLog.printThrowable(e);
				}
			}
		}
		// The bytes come back even when writing failed; the failure is only logged.
		return bytes;
	}
}
