/*
 * Reads and copies files bundled in the app's assets. A text asset becomes a UTF-8 string, and
 * each topic folder under the assets "topics" folder is copied, file by file, into local storage
 * under that topic's storage directory. copyFile is the stream pump both paths use, and
 * deleteRecursively removes a directory tree. The two public entry points log an IOException
 * instead of throwing it.
 */
package com.meldenor.a.v5.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Topic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.protocol.HttpContext;

public class AssetsUtils {
	static final String TAG = "AssetsUtils";

	/**
	 * The text of an asset file, or null if it can't be read.
	 */
	public static String getStringFromAssets(String assetName, Context context) {
		String result = null;
		try {
			InputStream is = context.getAssets().open(assetName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyFile(is, out);
			is.close();
			result = out.toString("UTF-8");
		} catch (IOException e) {
			MeldenorLog.Log("e", TAG, "getStringFromAssets " + assetName, context, e);
		}
		return result;
	}

	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		// read returns -1 only at the end of the stream, and each pass writes just the bytes that
		// read returned, so a last chunk of 100 bytes writes 100 bytes, not 8192.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Children are deleted before the directory itself, since File.delete fails on a non-empty
	 * directory; only the top file's result is returned.
	 */
	public static boolean deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		return file.delete();
	}

	/**
	 * Copies the topics shipped in assets (topics/<id>/...) to the local file storage,
	 * where the topics' files are looked for first.
	 */
	public static void CopyAssets(Context context, HttpContext httpContext, DatabaseHelper helper) {
		AssetManager assets = context.getAssets();
		try {
			for (String topicId : assets.list("topics")) {
				String dir = Topic.getFileStorageDirForTopic(topicId);
				// The storage directory minus its last character names the asset folder, while the
				// full directory, appended to Config.fileStorageFullPath, names the target.
				copyAssetFolder(assets, dir.substring(0, dir.length() - 1), new File(Config.fileStorageFullPath + dir));
			}
		} catch (IOException e) {
			MeldenorLog.Log("e", TAG, "CopyAssets", context, e);
		}
	}

	private static void copyAssetFolder(AssetManager assets, String assetPath, File target) throws IOException {
		String[] children = assets.list(assetPath);
		// AssetManager.list gives an empty array for a plain file, so an empty listing is copied
		// as a file, after creating its parent directories; otherwise each child is copied
		// recursively.
		if (children.length == 0) {
			target.getParentFile().mkdirs();
			InputStream in = assets.open(assetPath);
			OutputStream out = new FileOutputStream(target);
			copyFile(in, out);
			in.close();
			out.close();
		} else {
			for (String child : children) {
				copyAssetFolder(assets, assetPath + "/" + child, new File(target, child));
			}
		}
	}
}
