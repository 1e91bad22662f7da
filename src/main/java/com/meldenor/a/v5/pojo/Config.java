/*
 * Holds app-wide static settings: the database file name, the API base URL that the loaders use,
 * and a bundle and storage paths left unset here.
 */
package com.meldenor.a.v5.pojo;

public class Config{
	public static String dbName = "pathway.sqlite";
	public static String apiUrl = "http://app-server.example/";
	public static Bundle bundle;
	public static String externalStorageDirectory;
	public static String fileStorageFullPath;	
	public static String fileStoragePath;	
	public static boolean creatingEmbeddedContents = false;
}
