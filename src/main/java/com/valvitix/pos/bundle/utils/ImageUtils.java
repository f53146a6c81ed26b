package com.valvitix.pos.bundle.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Decodes camera photos at a reduced size and writes them back as JPEG.
 */
public final class ImageUtils {

	private static final int JPEG_QUALITY = 80;

	private ImageUtils() {
	}

	/**
	 * Decodes with the largest power-of-two sample size that still leaves the bitmap at least
	 * reqWidth by reqHeight. Returns null when the file can't be decoded.
	 */
	public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/** A thumbnail of exactly width by height, cut from the middle of the photo. */
	public static Bitmap loadThumbnail(String path, int width, int height) {
		return ThumbnailUtils.extractThumbnail(decodeSampledBitmap(path, width, height), width, height);
	}

	public static byte[] toByteArray(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		return out.toByteArray();
	}

	/** Writes the bitmap as JPEG to path and returns that file. */
	public static File saveBitmap(Bitmap bitmap, String path) throws IOException {
		File file = new File(path);
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		} finally {
			out.close();
		}
		return file;
	}
}
