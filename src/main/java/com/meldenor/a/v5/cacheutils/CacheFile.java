package com.meldenor.a.v5.cacheutils;

import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.utils.AssetsUtils;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a url into a storage dir (relative to Config.fileStorageFullPath, or absolute),
 * under the name Cache.getFilenameFromUrlString gives it.
 */
public class CacheFile {
	private File dir;
	private File file;

	public CacheFile(String placeToStore) {
		dir = new File(placeToStore);
		if (!dir.isAbsolute()) {
			dir = new File(Config.fileStorageFullPath + placeToStore);
		}
	}

	public boolean get(String url) {
		return get(url, false);
	}

	/**
	 * @param overwrite - download again even if the file is already cached
	 * @return true if the file is cached
	 */
	public boolean get(String url, boolean overwrite) {
		file = new File(dir, Cache.getFilenameFromUrlString(url));
		if (file.exists() && !overwrite) {
			return true;
		}
		dir.mkdirs();
		for (int attempt = 0; attempt < Constants.cacheFileAttempts; attempt++) {
			File part = new File(dir, file.getName() + ".part");
			try {
				InputStream in = new URL(url).openStream();
				OutputStream out = new FileOutputStream(part);
				AssetsUtils.copyFile(in, out);
				out.close();
				in.close();
				return part.renameTo(file);
			} catch (IOException e) {
				MeldenorLog.Log("e", "CacheFile", "get " + url, null, e);
				part.delete();
			}
		}
		return false;
	}

	public File getFile() {
		return file;
	}
}
