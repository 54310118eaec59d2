/*
 * Robolectric tests of the catalogue screen and the list parser, run against a local HTTP server
 * that Host.serve starts for each test and that ROOT_URL is pointed at. ROOT and BRIGHT are the
 * names that the root list and its Bright category show. The tests drive taps and Back through
 * Host, then run the main looper until the worker thread's result has arrived.
 */
package com.valsania.Lamborghini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.valsania.Lamborghini.activity.HDWCategoryActivity;
import com.valsania.Lamborghini.activity.HDWSetWallpaperActivity;
import com.valsania.Lamborghini.utils.AppConstants;
import com.valsania.Lamborghini.utils.MyXmlPullParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	private static final List<String> ROOT = Arrays.asList("Bright", "red.jpg", "blue.jpg");
	private static final List<String> BRIGHT = Arrays.asList("yellow.jpg", "green.jpg");

	private HttpServer server;
	private String base;

	@Before
	public void serve() throws Exception {
		server = Host.serve();
		// The root's folder, with no trailing slash, from which the expected picture and list URLs
		// are built.
		base = AppConstants.ROOT_URL.substring(0, AppConstants.ROOT_URL.lastIndexOf("/"));
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Asserting the root list first gives each test a known list to start from.
	 */
	private static HDWCategoryActivity launch() throws Exception {
		HDWCategoryActivity activity = Host.launcher();
		assertEquals(ROOT, Host.names(activity));
		return activity;
	}

	@Test
	public void categoryOpensItsListAndBackReturnsThenLeaves() throws Exception {
		HDWCategoryActivity activity = launch();
		Host.tap(activity, 0);
		// The list loads asynchronously, and await gives up quietly after about five seconds, so
		// the following assertEquals is what reports a list that never came.
		Host.await(() -> Host.names(activity).equals(BRIGHT));
		assertEquals(BRIGHT, Host.names(activity));

		Host.pressBack(activity);
		Host.await(() -> Host.names(activity).equals(ROOT));
		assertEquals(ROOT, Host.names(activity));
		// The first Back reloads the root from the history and keeps the screen open.
		assertFalse(activity.isFinishing());

		Host.pressBack(activity);
		// With no history left, Back falls through to the default handling, which finishes the
		// activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pictureOpensSetWallpaperWithThePictureUrlsOfTheList() throws Exception {
		HDWCategoryActivity activity = launch();
		// Row 2 is blue.jpg; the category row Bright is left out of the picture list, so the
		// position passed on is 1, not 2.
		Host.tap(activity, 2);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(HDWSetWallpaperActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Arrays.asList(base + "/red.jpg", base + "/blue.jpg"), intent.getStringArrayListExtra("data"));
		assertEquals(1, intent.getIntExtra("position", -1));
	}

	@Test
	public void noAnswerAtTheRootShowsTheNotice() throws Exception {
		// With the server stopped before launch the parser returns null, so a notice appears and
		// no adapter is ever set, which names reports as an empty list.
		server.stop(0);
		HDWCategoryActivity activity = Robolectric.buildActivity(HDWCategoryActivity.class).setup().get();
		Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.info_network_terrible), ShadowToast.getTextOfLatestToast());
		assertEquals(0, Host.names(activity).size());
	}

	@Test
	public void parserTakesPicUrlFromCoverImgElseNameAndKeepsTheHistory() {
		// The history is static, so it is cleared to start the parser checks from an empty
		// history.
		MyXmlPullParser.recordUrl.clear();
		List<Map<String, Object>> root = MyXmlPullParser.parser(AppConstants.ROOT_URL, "UTF-8");
		// The category record's picUrl points into bright/, while a picture record's picUrl sits
		// beside the root list.
		assertEquals(base + "/bright/yellow.jpg", root.get(0).get("picUrl"));
		assertEquals(base + "/red.jpg", root.get(1).get("picUrl"));
		assertFalse(MyXmlPullParser.hasPreviousUrl());

		assertEquals(2, MyXmlPullParser.parser(base + "/bright/bright.xml", "UTF-8").size());
		// These asserts fix the history rules: a failed read returns null and is not recorded,
		// getTheLastUrl returns bright.xml, and getNowUrl then returns the root.
		assertNull(MyXmlPullParser.parser(base + "/missing.xml", "UTF-8"));
		assertTrue(MyXmlPullParser.hasPreviousUrl());
		assertEquals(base + "/bright/bright.xml", MyXmlPullParser.getTheLastUrl());
		assertEquals(AppConstants.ROOT_URL, MyXmlPullParser.getNowUrl());
	}
}
