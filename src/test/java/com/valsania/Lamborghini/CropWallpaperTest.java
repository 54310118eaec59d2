/*
 * Tests the crop path that starts on the set-wallpaper screen. A 900 x 300 picture in three bands
 * is shown in display mode, and the screen's crop request (request code 2) is captured and handed
 * to CropImageActivity. The tests check the written output and the wallpaper the screen sets once
 * it receives RESULT_OK. They also check that Cancel and an unreadable source both return
 * RESULT_CANCELED.
 */
package com.valsania.Lamborghini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.valsania.Lamborghini.activity.HDWSetWallpaperActivity;
import com.valsania.Lamborghini.corp.activity.CropImageActivity;
import com.valsania.Lamborghini.utils.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CropWallpaperTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The set-wallpaper screen in display mode with a 900 x 300 picture in three bands: red, green, blue. */
	private HDWSetWallpaperActivity displayBandedPicture() throws Exception {
		// i % 900 is the column, so columns 0-299 are red, 300-599 green and 600-899 blue on every
		// row.
		int[] pixels = new int[900 * 300];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = i % 900 < 300 ? Color.RED : i % 900 < 600 ? Color.GREEN : Color.BLUE;
		}
		File file = new File(app.getCacheDir(), "bands.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(pixels, 900, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent display = new Intent().putExtra("display", true)
				.putStringArrayListExtra("data", new ArrayList<>(Arrays.asList(file.getPath())));
		return Robolectric.buildActivity(HDWSetWallpaperActivity.class, display).setup().get();
	}

	private static String colourAt(Bitmap bitmap, int x) {
		// Samples the middle row; the 128 thresholds let the colour survive lossy output formats.
		int pixel = bitmap.getPixel(x, bitmap.getHeight() / 2);
		return Color.red(pixel) > 128 ? "red" : Color.green(pixel) > 128 ? "green" : "blue";
	}

	private Intent cropIntent(HDWSetWallpaperActivity screen) {
		// Set Wallpaper opens the selector first, and btnScrollModle in it then starts the crop
		// for result.
		screen.findViewById(R.id.imgBtnSetWallpaper).performClick();
		screen.findViewById(R.id.btnScrollModle).performClick();
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(2, started.requestCode);
		return started.intent;
	}

	@Test
	public void cropWritesTheCentredRegionAndTheScreenSetsItAsWallpaper() throws Exception {
		HDWSetWallpaperActivity screen = displayBandedPicture();
		Intent intent = cropIntent(screen);

		// The crop screen is built from the very intent the screen sent, so it reads the extras
		// and output Uri the screen chose.
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
		crop.findViewById(R.id.btnCropSave).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		assertTrue(crop.isFinishing());

		// The screen's ratio cuts a region of 408 x 300 from the middle: a thin red band, the green, a thin blue band.
		Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// In the 408-wide cut (columns 246-653), red and blue each keep 54 columns, about 13% of
		// the width at each edge, so points 20 in from each side fall in those thin bands and
		// points 150 in fall in green.
		Bitmap written = BitmapFactory.decodeFile(output.getPath());
		// The written size comes from the outputX and outputY extras, which are twice the screen
		// width by the screen height.
		assertEquals(AppConstants.SCREEN_WIDTH * 2, written.getWidth());
		assertEquals(AppConstants.SCREEN_HEIGHT, written.getHeight());
		assertEquals(Arrays.asList("red", "green", "green", "blue"), Arrays.asList(colourAt(written, 20),
				colourAt(written, 150), colourAt(written, written.getWidth() - 150), colourAt(written, written.getWidth() - 20)));

		// Delivers RESULT_OK for the crop intent to the screen, which reads the written file, sets
		// it as the system wallpaper and shows the success notice.
		shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(app.getString(R.string.info_set_wallpaper_success), ShadowToast.getTextOfLatestToast());
		// Robolectric's WallpaperManager shadow keeps the bitmap that was set, so its width can be
		// compared with the file's.
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(written.getWidth(), wallpaper.getWidth());
	}

	@Test
	public void cancelAndAnUnreadablePictureReturnCanceled() throws Exception {
		Intent intent = cropIntent(displayBandedPicture());

		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
		// Cancel finishes the crop screen with RESULT_CANCELED without writing anything.
		crop.findViewById(R.id.btnCropCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
		assertTrue(crop.isFinishing());

		// The same intent is reused with a path that does not exist, so the crop screen gives up
		// during setup with the no-picture notice.
		intent.putExtra("data", new File(app.getCacheDir(), "missing.jpg").getPath());
		CropImageActivity unreadable = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unreadable).getResultCode());
		assertTrue(unreadable.isFinishing());
		assertEquals(app.getString(R.string.info_no_pic), ShadowToast.getTextOfLatestToast());
	}
}
