package com.valsania.Lamborghini.utils;

public class AppConstants {

	/** Downloaded pictures and the crop result are cached here. */
	public static String TEMP_DIR = null;
	/** Saved pictures are moved here. */
	public static String DOWNLOAD_DIR = null;

	/**
	 * These stay zero until something sets them. The crop test expects output of SCREEN_WIDTH*2 x
	 * SCREEN_HEIGHT.
	 */
	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HEIGHT = 0;

	/** The catalogue's root list, read by the launcher screen. */
	public static String ROOT_URL = "http://127.0.0.1:8080/index.xml";
}
