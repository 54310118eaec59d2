package com.valsania.Lamborghini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valsania.Lamborghini.activity.HDWCategoryActivity;
import com.valsania.Lamborghini.utils.AppConstants;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Joins the tests to the stand-in server and to the screens' worker threads. */
final class Host {

	/** Serves stubs/wallpapers on a free port and points the app's root address at it. */
	static HttpServer serve() throws IOException {
		// Port 0 lets the system pick a free port, so tests don't clash with StartApp's fixed
		// 8080.
		HttpServer server = WallpaperServer.start(0);
		// This must run before a launcher is built, because its onCreate reads ROOT_URL.
		AppConstants.ROOT_URL = WallpaperServer.rootUrl(server);
		return server;
	}

	/** Runs the main looper, where the worker threads post their results, until the condition holds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 s. A timeout returns silently, so callers assert
		// afterwards.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			// Messages posted by worker threads wait on the paused main looper until it is idled.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Starts the launcher and waits for the root list. */
	static HDWCategoryActivity launcher() throws InterruptedException {
		HDWCategoryActivity launcher = Robolectric.buildActivity(HDWCategoryActivity.class).setup().get();
		await(() -> names(launcher).size() > 0);
		return launcher;
	}

	/** A tap on a record of the list. */
	static void tap(ListActivity activity, int position) {
		// The view is passed as null because onListItemClick uses only the position.
		activity.getListView().performItemClick(null, position, position);
	}

	/** The names that the list shows, as the user reads them. */
	static List<String> names(ListActivity activity) {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = activity.getListAdapter();
		// With no adapter, before the first list or after a failed root fetch, the result is an
		// empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			names.add(((TextView) adapter.getView(i, null, activity.getListView())).getText().toString());
		}
		return names;
	}

	static void pressBack(Activity activity) {
		// Both key events are needed, because Activity calls onBackPressed on the key up that
		// follows a tracked key down.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
