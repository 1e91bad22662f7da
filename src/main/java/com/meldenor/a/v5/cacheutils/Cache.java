/*
 * Static helpers for files kept under Config.fileStorageFullPath plus a relative dir: turning a
 * url into a file name, testing whether a file exists, decoding an image scaled to a height, and
 * deleting a tree. The base path and relDir are joined by plain string concatenation, so any
 * separators must already be in those strings.
 */
package com.meldenor.a.v5.cacheutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meldenor.a.v5.pojo.Config;

import java.io.File;

/**
 * The files cached under Config.fileStorageFullPath, each named by the last part of its url.
 */
public class Cache {

	public static String getFilenameFromUrlString(String url) {
		if (url == null) {
			return null;
		}
		String name = url;
		// Drops the query before taking the last path segment, e.g. "a/b/c.png?x=1" gives "c.png";
		// a string with no slash is returned whole, since lastIndexOf gives -1.
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		return name.substring(name.lastIndexOf('/') + 1);
	}

	public static boolean exists(String relDir, String item) {
		return new File(Config.fileStorageFullPath + relDir, item).exists();
	}

	public static Bitmap getBitmapFromSDCard(Context context, String relDir, String fileName, int size) {
		if (fileName == null) {
			return null;
		}
		File file = new File(Config.fileStorageFullPath + relDir, fileName);
		// size is in dp and is multiplied by screen density, e.g. 50 at density 1.5 gives a
		// 75-pixel height; getBitmapFromCacheFile takes its size as pixels as is.
		return scale(BitmapFactory.decodeFile(file.getPath()), (int) (size * context.getResources().getDisplayMetrics().density));
	}

	public static Bitmap getBitmapFromCacheFile(File file, int size) {
		return scale(BitmapFactory.decodeFile(file.getPath()), size);
	}

	private static Bitmap scale(Bitmap bitmap, int height) {
		if (bitmap == null) {
			return bitmap;
		}
		// Keeps the aspect ratio with integer arithmetic, e.g. 300x200 scaled to height 100 gives
		// 300*100/200 = 150; Math.max keeps very narrow results at least 1 pixel wide.
		int width = bitmap.getWidth() * height / bitmap.getHeight();
		return Bitmap.createScaledBitmap(bitmap, Math.max(width, 1), height, true);
	}

	public static boolean deleteRecursively(String absPath) {
		return deleteRecursively(new File(absPath));
	}

	private static boolean deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children go first because File.delete fails on a non-empty directory; only the
				// outcome for the root itself is returned.
				deleteRecursively(child);
			}
		}
		return file.delete();
	}
}
