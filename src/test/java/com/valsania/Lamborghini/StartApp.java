package com.valsania.Lamborghini;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host: serves stubs/wallpapers at the default root address, starts the
 * launcher activity that the manifest names, and prints what it lists. Run with
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The fixed port 8080 matches the default ROOT_URL, which this test leaves unchanged.
		// Starting fails if the port is taken.
		HttpServer server = WallpaperServer.start(8080);
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			// The launcher is found through the manifest's MAIN and LAUNCHER entry, not by class
			// name.
			ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
			Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
			ListActivity activity = (ListActivity) Robolectric.buildActivity(type, main).setup().get();
			// This waits for either a list or the network toast. On a timeout it prints an empty
			// list.
			Host.await(() -> activity.getListAdapter() != null || ShadowToast.getTextOfLatestToast() != null);
			System.out.println(launcher.activityInfo.name + " lists: " + Host.names(activity));
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println(launcher.activityInfo.name + " says: " + ShadowToast.getTextOfLatestToast());
			}
		} finally {
			// Stopping in finally frees port 8080 even when the launch throws.
			server.stop(0);
		}
	}
}
