package com.meldenor.a.v5.cacheutils;

import android.content.Context;

import com.meldenor.a.v5.utils.JsonUtils;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.codehaus.jackson.JsonNode;

/**
 * Reads the json files SaveFile wrote under basePath, falling back to the same file in the assets.
 */
public class LoadFile {
	private String basePath;
	private Context context;

	public LoadFile(String basePath, Context context) {
		this.basePath = basePath;
		this.context = context;
	}

	/**
	 * @return the parsed file, or null if it is neither stored nor in the assets
	 */
	public JsonNode loadJsonFile(String relDir, String fileName) {
		JsonNode result = null;
		try {
			File file = new File(basePath + relDir, fileName);
			if (file.exists()) {
				result = JsonUtils.mapper().readValue(file, JsonNode.class);
			} else {
				result = JsonUtils.mapper().readValue(context.getAssets().open(relDir + fileName), JsonNode.class);
			}
		} catch (FileNotFoundException e) {
			// not stored and not bundled
		} catch (IOException e) {
			MeldenorLog.Log(e);
		}
		return result;
	}
}
