/*
 * Decodes the image file named by the "data" extra, cuts the largest centred region of ratio
 * aspectX:aspectY, scales it to outputX by outputY and shows the result. Save compresses that
 * bitmap at quality 100, in the format named by "outputFormat", to the path of the EXTRA_OUTPUT
 * Uri and returns RESULT_OK. Cancel returns RESULT_CANCELED, and so does an unreadable source,
 * which also shows a notice.
 */
package com.valsania.Lamborghini.corp.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.valsania.Lamborghini.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the crop it will make: the largest region of ratio aspectX:aspectY centred in the picture
 * at "data", scaled to outputX x outputY. Save writes it in "outputFormat" to EXTRA_OUTPUT.
 */
public class CropImageActivity extends Activity {

	/**
	 * Kept in a field because the Save listener reads it after onCreate has returned.
	 */
	private Bitmap cropBmp = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);

		final Bundle extras = getIntent().getExtras();
		Bitmap srcBmp = BitmapFactory.decodeFile(extras.getString("data"));
		// decodeFile gives null for a missing file or one that is not an image, so the screen
		// finishes at once with RESULT_CANCELED.
		if(srcBmp == null){
			Toast.makeText(this, R.string.info_no_pic, Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		int aspectX = extras.getInt("aspectX");
		int aspectY = extras.getInt("aspectY");
		int width  = srcBmp.getWidth();
		int height = srcBmp.getHeight();
		// Cross-multiplying compares the source ratio with the target without division; for 900 x
		// 300 and 4:3, 2700 > 1200, so width becomes 300*4/3 = 400 and the left edge becomes
		// (900-400)/2 = 250.
		if(width * aspectY > height * aspectX){
			width = height * aspectX / aspectY;
		}else{
			height = width * aspectY / aspectX;
		}
		Bitmap regionBmp = Bitmap.createBitmap(srcBmp, (srcBmp.getWidth()-width)/2, (srcBmp.getHeight()-height)/2, width, height);
		cropBmp = Bitmap.createScaledBitmap(regionBmp, extras.getInt("outputX"), extras.getInt("outputY"), true);
		((ImageView) findViewById(R.id.imgCrop)).setImageBitmap(cropBmp);

		findViewById(R.id.btnCropSave).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri output = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
				try {
					FileOutputStream out = new FileOutputStream(output.getPath());
					// outputFormat must be the name of a CompressFormat constant such as "PNG" or
					// "JPEG".
					cropBmp.compress(Bitmap.CompressFormat.valueOf(extras.getString("outputFormat")), 100, out);
					out.close();
					// RESULT_OK is set only once the write and close have succeeded; on an
					// IOException the screen still finishes without setting it.
					setResult(RESULT_OK);
				} catch (IOException e) {
					e.printStackTrace();
				}
				finish();
			}
		});

		findViewById(R.id.btnCropCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
