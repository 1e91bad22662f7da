/*
 * Reads and writes JSON and plain strings as files in the app's private storage, and pulls typed
 * values out of Jackson nodes with defaults for missing or JSON-null nodes. All JSON parsing goes
 * through one shared ObjectMapper that is created on first use. The load methods return null when
 * the file cannot be read, and the save methods log errors instead of throwing them, so callers
 * must check for null.
 */
package com.meldenor.a.v5.utils;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class JsonUtils {
	
	/**
	 * Shared mapper built lazily by mapper(); the lazy creation has no locking.
	 */
	static ObjectMapper mapper = null;
	
	public static final JsonNode fromString(String s) {
		JsonNode jsonNode = null;
		ObjectMapper mapper = mapper();
		try {
			jsonNode = mapper.readValue(s, JsonNode.class);
		} catch (Exception ex) {
			// A parse failure is logged and the method returns null.
			MeldenorLog.Log(ex);
		}
		
		return jsonNode;
	}
	
	public static final ObjectMapper mapper() {
		if (mapper == null) {
			mapper = new ObjectMapper();
		}
		// Runs on every call, so JSON with fields that the target type lacks still maps and does
		// not fail.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper;
	}

	public static final JsonNode loadJsonFile(String filename, Context context) {
		JsonNode ret=null;
		try {			
			FileInputStream fis = context.openFileInput(filename);
			// The private file is decoded as UTF-8, the same encoding saveJsonFile writes.
			ret = mapper().readValue(new InputStreamReader(fis, "UTF-8"), JsonNode.class);
			fis.close();
		} catch (Exception e) {
			//fall back to the bundled asset
			try {			
				
				// Any failure above, including a missing private file, falls back to the bundled
				// asset of the same name; a missing asset leaves ret null without logging.
				ret = mapper().readValue(context.getAssets().open(filename), JsonNode.class);					
			}
			catch (FileNotFoundException ex) {
				//not bundled either
			}
			catch (Exception ex2) {
				Log.e("" + context,"Error in JsonUtils:loadJsonFile:" + ex2.getMessage());
				ret=null;
			}
		}
		return ret;
	}
	
	static String[] existingFiles;
	
	public static final String loadString(String filename, Context context) {
		String s=null;

		existingFiles = context.fileList();
		try {			
			FileInputStream fis = context.openFileInput(filename);
			InputStreamReader isr = new InputStreamReader(fis);
			// The buffer is sized by available(), and the loop stops once read returns 0 when the
			// buffer is full, or -1 at end of stream. With 10 bytes available, at most 10 chars
			// are read.
			char[] inputBuffer = new char [fis.available()];
			int length = 0, read;
			while ((read = isr.read(inputBuffer, length, inputBuffer.length - length)) > 0) {
				length += read;
			}
			s = new String(inputBuffer, 0, length);
			isr.close();
			
		} catch (FileNotFoundException e) {
			//a missing file is expected; null is returned
		}
		catch (Exception e) {
			Log.e("" + context,"Error in JsonUtils:loadString:" + e.getMessage());
			s=null;
		}
		return s;
	}
	
	public static final void saveJsonFile(String filename,JsonNode jsonNode, Context context) {
		try {
			// MODE_PRIVATE replaces any earlier file of the same name.
			OutputStream out = context.openFileOutput(filename,Context.MODE_PRIVATE);
			PrintWriter jsonFileWriter = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
			jsonFileWriter.append(jsonNode.toString());
			jsonFileWriter.close();
		}
		catch (Exception ex) {
			Log.e("" + context,"Error in JsonUtils:saveJsonFile:" + ex.getMessage());
		}
	}

	public static final void saveString(String filename,String toSave, Context context) {
		try {
			FileOutputStream fos = context.openFileOutput(filename,Context.MODE_PRIVATE);
			// Encodes with the platform default charset, which the default-charset reader in
			// loadString matches.
			fos.write(toSave.getBytes());
			fos.close();
		}
		catch (Exception ex) {
			Log.e("" + context,"Error in JsonUtils:saveString:" + ex.getMessage());
		}
	}
	
	public static final void deleteAllCacheFiles(Context context) {
		// Deletes every file in the app's private files directory, including JSON saved by
		// saveJsonFile.
		String[] files = context.fileList();
		for (String file :files) {
			context.deleteFile(file);
		}
	}
	
	public static final String toString(JsonNode jsonNode) {
		//gets a nullsafe text value
		return (jsonNode!=null && !jsonNode.isNull()?jsonNode.getTextValue():null);
	}
	
	public static final int toInt(JsonNode jsonNode, int defaultvalue) {
		//gets a nullsafe int value
		return (jsonNode!=null && !jsonNode.isNull()?jsonNode.getIntValue():defaultvalue);
	}
	
	public static final int toInt(JsonNode jsonNode) {//overloading
		// Returns -1 for a missing or JSON-null node.
		return toInt(jsonNode, -1);
	}

	
	public static final Boolean toBoolean(JsonNode jsonNode) {
		//gets a nullsafe boolean value
		return (jsonNode!=null && !jsonNode.isNull()?jsonNode.getBooleanValue():false);
	}
	
	public static final double toDouble(JsonNode jsonNode) {
		//gets a nullsafe double value
		return (jsonNode!=null && !jsonNode.isNull()?jsonNode.getDoubleValue():-1);
	}
}
