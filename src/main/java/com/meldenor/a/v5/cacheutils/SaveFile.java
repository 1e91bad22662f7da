/*
 * Writes a JsonNode through the shared Jackson mapper to basePath + relDir + fileName. It creates
 * the directory first and returns true only when no IOException was raised.
 */
package com.meldenor.a.v5.cacheutils;

import com.meldenor.a.v5.utils.JsonUtils;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.io.File;
import java.io.IOException;

import org.codehaus.jackson.JsonNode;

/**
 * Writes json files under basePath, where LoadFile reads them.
 */
public class SaveFile {
	private String basePath;

	public SaveFile(String basePath) {
		this.basePath = basePath;
	}

	public boolean saveJsonFile(String relDir, String fileName, JsonNode json) {
		boolean result = false;
		try {
			File dir = new File(basePath + relDir);
			// The mkdirs result is not checked; a directory that could not be made makes
			// writeValue throw, and false is returned.
			dir.mkdirs();
			JsonUtils.mapper().writeValue(new File(dir, fileName), json);
			result = true;
		} catch (IOException e) {
			MeldenorLog.Log(e);
		}
		return result;
	}
}
