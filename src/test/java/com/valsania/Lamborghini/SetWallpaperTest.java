/*
 * Robolectric tests of HDWSetWallpaperActivity, started either from the launcher's intent or from
 * a hand-built one, against the local HTTP server. Downloads run on the screen's downLoadThread,
 * and each step waits until the progress panel linLayoutInfo is hidden, which marks a finished
 * load. RED and BLUE are the size labels the screen shows for red.jpg and blue.jpg. The tests
 * cover progress text, the ends of the list, full screen, save, share and set-as, display mode,
 * cancelled, failed and cut-off downloads, and recreation.
 */
package com.valsania.Lamborghini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valsania.Lamborghini.activity.HDWCategoryActivity;
import com.valsania.Lamborghini.activity.HDWSetWallpaperActivity;
import com.valsania.Lamborghini.utils.AppConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

@RunWith(RobolectricTestRunner.class)
public class SetWallpaperTest {

	/**
	 * Width x height labels of the two server pictures.
	 */
	private static final String RED = "480 x 320", BLUE = "320 x 480";

	private HttpServer server;
	private String base;
	private HDWSetWallpaperActivity screen;

	@Before
	public void serve() throws Exception {
		server = Host.serve();
		base = AppConstants.ROOT_URL.substring(0, AppConstants.ROOT_URL.lastIndexOf("/"));
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** The screen as the launcher opens it for a tap on a record of the root list, created but not yet shown. */
	private ActivityController<HDWSetWallpaperActivity> fromLauncher(int record) throws Exception {
		HDWCategoryActivity launcher = Host.launcher();
		Host.tap(launcher, record);
		// Record 1 is red.jpg, so the screen gets [red, blue] at position 0; it is resumed but not
		// made visible, so a test can attach watchers before the picture is shown.
		return Robolectric.buildActivity(HDWSetWallpaperActivity.class, shadowOf(launcher).getNextStartedActivity()).create().start().resume();
	}

	private void show(ActivityController<HDWSetWallpaperActivity> controller) throws Exception {
		// visible() attaches the views to a window, which touch dispatch and view sizes need.
		screen = controller.visible().get();
		awaitPicture();
	}

	/** Waits until the handler has taken the download's result and hidden the progress panel. */
	private void awaitPicture() throws Exception {
		// Since await never fails, a load that does not end shows up as a failed assertion
		// afterwards.
		Host.await(() -> view(R.id.linLayoutInfo).getVisibility() == View.GONE);
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * The clicks run in order and the wait comes last, because Next, Previous and the scale
	 * buttons may start a new load.
	 */
	private void click(int... ids) throws Exception {
		for (int id : ids) {
			view(id).performClick();
		}
		awaitPicture();
	}

	private String string(int id) {
		return screen.getString(id);
	}

	private void tapPicture() {
		View picture = view(R.id.imgWallpaperSrc);
		long now = SystemClock.uptimeMillis();
		// Sends DOWN then UP at the centre, then advances the clock past the double-tap timeout so
		// that the tap is reported as a single tap.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			picture.dispatchTouchEvent(MotionEvent.obtain(now, now, action, picture.getWidth() / 2f, picture.getHeight() / 2f, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	@Test
	public void openShowsTheProgressAndTheSizeAndNextAndPreviousWalkTheList() throws Exception {
		ActivityController<HDWSetWallpaperActivity> controller = fromLauncher(1);
		List<String> progress = new ArrayList<>();
		((TextView) controller.get().findViewById(R.id.tvProgressRate)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) { progress.add(s.toString()); }
		});
		show(controller);
		assertTrue(progress.toString(), progress.contains("100%"));
		assertEquals(string(R.string.wait), text(R.id.tvProgressRate));
		assertEquals(RED, text(R.id.tvImageSizeInfo));

		// Previous on the first picture and Next on the last one only show a notice; the two Next
		// and Previous steps in between move from red to blue and back.
		click(R.id.imgBtnPrevious);
		assertEquals(string(R.string.info_is_already_frist_one), ShadowToast.getTextOfLatestToast());
		click(R.id.imgBtnNext);
		assertEquals(BLUE, text(R.id.tvImageSizeInfo));
		click(R.id.imgBtnNext);
		assertEquals(string(R.string.info_is_already_last_one), ShadowToast.getTextOfLatestToast());
		click(R.id.imgBtnPrevious);
		assertEquals(RED, text(R.id.tvImageSizeInfo));
	}

	@Test
	public void fullScreenScalesAndATapOnThePictureTogglesItsControls() throws Exception {
		show(fromLauncher(1));
		click(R.id.imgBtnFullScreen);
		assertEquals(View.GONE, view(R.id.relLayoutNavigation).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.relLayoutNavFullScreen).getVisibility());

		// mAttacher is private, so it is read by reflection to check the scale type each button
		// applies.
		PhotoViewAttacher attacher = ReflectionHelpers.getField(screen, "mAttacher");
		int[] buttons = {R.id.imgBtnRScreen, R.id.imgBtnHScreen, R.id.imgBtnVScreen};
		ScaleType[] types = {ScaleType.CENTER, ScaleType.CENTER_INSIDE, ScaleType.CENTER_CROP};
		// V, H and R set CENTER_CROP, CENTER_INSIDE and CENTER in that order.
		for (int i = 2; i >= 0; i--) {
			click(buttons[i]);
			assertEquals(types[i], attacher.getScaleType());
		}

		// Each tap flips the selector and the full-screen bar together: the first hides them and
		// the second shows them again.
		tapPicture();
		assertEquals(View.GONE, view(R.id.relLayoutSelector).getVisibility());
		assertEquals(View.GONE, view(R.id.relLayoutNavFullScreen).getVisibility());
		tapPicture();
		assertEquals(View.VISIBLE, view(R.id.relLayoutSelector).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.relLayoutNavFullScreen).getVisibility());

		click(R.id.imgBtnNoFullScreen);
		assertEquals(View.VISIBLE, view(R.id.relLayoutNavigation).getVisibility());
		assertEquals(View.GONE, view(R.id.relLayoutNavFullScreen).getVisibility());
		// Back in full screen only leaves full screen; the screen stays open.
		click(R.id.imgBtnFullScreen);
		Host.pressBack(screen);
		assertEquals(View.VISIBLE, view(R.id.relLayoutNavigation).getVisibility());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void saveMovesThePictureAndShareAndSetAsThenSendTheSavedFile() throws Exception {
		show(fromLauncher(1));
		// Save moves the cached download, so the file appears in DOWNLOAD_DIR and is gone from
		// TEMP_DIR.
		click(R.id.imgBtnSave);
		assertEquals(string(R.string.info_save_successful), ShadowToast.getTextOfLatestToast());
		File saved = new File(AppConstants.DOWNLOAD_DIR, "red.jpg");
		assertTrue(saved.exists());
		assertFalse(new File(AppConstants.TEMP_DIR, "red.jpg").exists());

		click(R.id.imgBtnShare);
		// Share starts a chooser that wraps an ACTION_SEND carrying the saved file as
		// EXTRA_STREAM.
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// The system option in the Set Wallpaper selector sends ACTION_ATTACH_DATA with the saved
		// file as data.
		click(R.id.imgBtnSetWallpaper, R.id.btnSystemSet);
		Intent setAs = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
		assertEquals(Uri.fromFile(saved), setAs.getData());

		click(R.id.imgBtnNext);
		// delete() returning true proves blue.jpg was cached; removing it makes the following Save
		// fail with the failed notice.
		assertTrue(new File(AppConstants.TEMP_DIR, "blue.jpg").delete());
		click(R.id.imgBtnSave);
		assertEquals(string(R.string.info_save_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void displayModeShowsLocalPicturesAtOnceWithoutSave() throws Exception {
		// Display mode takes local paths, relative to the working directory, shows the size at
		// once without waiting, hides Save and never creates a download thread.
		ArrayList<String> local = new ArrayList<>(Arrays.asList(new File("stubs/wallpapers/red.jpg").getAbsolutePath(),
				new File("stubs/wallpapers/blue.jpg").getAbsolutePath()));
		screen = Robolectric.buildActivity(HDWSetWallpaperActivity.class,
				new Intent().putExtra("display", true).putStringArrayListExtra("data", local)).setup().get();
		assertEquals(RED, text(R.id.tvImageSizeInfo));
		assertEquals(View.GONE, view(R.id.imgBtnSave).getVisibility());
		click(R.id.imgBtnNext);
		assertEquals(BLUE, text(R.id.tvImageSizeInfo));
		assertNull(ReflectionHelpers.getField(screen, "downLoadThread"));
	}

	@Test
	public void cancelDuringTheFirstDownloadHidesThePanelAndFullScreenWaitsForAPicture() throws Exception {
		// The download thread is captured before Cancel so the test can join it at the end and the
		// thread does not run past the test.
		screen = fromLauncher(1).get();
		Thread download = ReflectionHelpers.getField(screen, "downLoadThread");
		view(R.id.btnCancle).performClick();
		assertEquals(View.GONE, view(R.id.linLayoutInfo).getVisibility());
		// With no picture loaded yet, Full Screen shows the no-picture notice and the full-screen
		// bar stays hidden.
		view(R.id.imgBtnFullScreen).performClick();
		assertEquals(string(R.string.info_no_pic), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, view(R.id.relLayoutNavFullScreen).getVisibility());
		download.join();
	}

	@Test
	public void aFailedDownloadAnswersNoPicUntilAGoodPictureArrives() throws Exception {
		// The first URL answers 404, so the network notice appears; then each of the four buttons
		// shows one no-picture notice and none of them starts an activity.
		show(Robolectric.buildActivity(HDWSetWallpaperActivity.class, new Intent().putStringArrayListExtra("data",
				new ArrayList<>(Arrays.asList(base + "/missing.jpg", base + "/red.jpg")))).create().start().resume());
		assertEquals(string(R.string.info_network_terrible), ShadowToast.getTextOfLatestToast());
		int shown = ShadowToast.shownToastCount();
		click(R.id.imgBtnSetWallpaper, R.id.imgBtnShare, R.id.imgBtnSave, R.id.imgBtnFullScreen);
		assertEquals(shown + 4, ShadowToast.shownToastCount());
		assertEquals(string(R.string.info_no_pic), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Next loads red.jpg, after which Full Screen works and the size label is filled in.
		click(R.id.imgBtnNext);
		click(R.id.imgBtnFullScreen);
		assertEquals(RED, text(R.id.tvImageSizeInfo));
		assertEquals(View.VISIBLE, view(R.id.relLayoutNavFullScreen).getVisibility());
	}

	@Test
	public void aDownloadCutOffMidwayLeavesNoPartialPictureInTheCache() throws Exception {
		byte[] red = Files.readAllBytes(Paths.get("stubs/wallpapers/red.jpg"));
		// Answers 200 with length 0 (chunked), writes half of the picture and throws, so the
		// client sees the connection drop partway through the body.
		server.createContext("/cut/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(red, 0, red.length / 2);
			exchange.getResponseBody().flush();
			throw new IOException("the connection drops");
		});
		// Only create() is run; joining the download thread then lets the test check the cache
		// without any UI.
		screen = Robolectric.buildActivity(HDWSetWallpaperActivity.class, new Intent().putStringArrayListExtra("data",
				new ArrayList<>(Arrays.asList(base + "/cut/red.jpg")))).create().get();
		((Thread) ReflectionHelpers.getField(screen, "downLoadThread")).join();
		assertFalse(new File(AppConstants.TEMP_DIR, "red.jpg").exists());
	}

	@Test
	public void aRecreatedScreenKeepsItsPicture() throws Exception {
		ActivityController<HDWSetWallpaperActivity> controller = fromLauncher(1);
		show(controller);
		click(R.id.imgBtnNext);
		// After Next shows blue, recreating the screen must keep blue rather than return to the
		// launcher's position 0.
		show(controller.recreate());
		assertEquals(BLUE, text(R.id.tvImageSizeInfo));
	}
}
