package com.valsania.Lamborghini.utils;

import android.app.Application;

import java.io.File;

public class CreateOrFindCacheDir {

	/**
	 * Both folders lie in the app's own external storage, on one volume, so that a picture can be
	 * moved from the cache to the download folder with renameTo.
	 */
	public static void init(Application application) {
		// This must run before any screen reads TEMP_DIR or DOWNLOAD_DIR, because both are null
		// until then.
		AppConstants.TEMP_DIR 		= findDir(application.getExternalCacheDir());
		AppConstants.DOWNLOAD_DIR 	= findDir(application.getExternalFilesDir(null));
	}

	private static String findDir(File dir) {
		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
