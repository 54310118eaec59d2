/*
 * Shows one image from a list, lets the user page through the list, and passes the shown image on
 * to save, share, crop or set as wallpaper. For list entries that need fetching, a worker thread
 * downloads the image into a cache folder and posts messages to the main-thread handler. In those
 * messages, arg1 of 1 carries a progress percentage, and any other value carries the local path to
 * decode and show. When the list came from the display screen, its entries are posted straight to
 * the handler as paths, with no download. Cropping runs in a separate activity that writes to one
 * shared temp file, and its result under request code 2 is set as the wallpaper. The handler, the
 * listeners and the back key all share field state: imagePath, position, isNoPic and the
 * full-screen flag.
 */
package com.valsania.Lamborghini.activity;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsania.Lamborghini.R;
import com.valsania.Lamborghini.ads.AdsActivitySetWP;
import com.valsania.Lamborghini.corp.activity.CropImageActivity;
import uk.co.senab.photoview.PhotoViewAttacher;
import uk.co.senab.photoview.PhotoViewAttacher.OnMatrixChangedListener;
import uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener;
import com.valsania.Lamborghini.utils.AppConstants;
import com.valsania.Lamborghini.utils.CreateOrFindCacheDir;
import com.valsania.Lamborghini.utils.ImageUrlMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

/**
 * 该页面负责壁纸的下载，裁剪，设置<br/>
 * 当该页面接收到的数据来自首页时，将不会直接下载图片，因为已经接收到的数据已经足够下载时的所需<br/>
 * 那么换而言之，当接收到的数据来自首页时，可能就只需用做展示用了<br/>
 * 裁剪后的图片保存在缓存目录中的临时文件里
 */
public class HDWSetWallpaperActivity extends AdsActivitySetWP {

	//Widgets
	private ImageView 			imgWallpaperSrc 			= null;
	
	/**
	 * The normal-mode top bar; full-screen mode hides it and the action buttons below.
	 */
	private RelativeLayout 		relLayoutNavigation 		= null;
	private ImageButton 		imgBtnBack 					= null;
	private ImageButton 		imgBtnSetWallpaper 			= null;
	private ImageButton 		imgBtnShare 				= null;
	private ImageButton 		imgBtnSave 					= null;
	
	/**
	 * Entry button for full screen, and the bar with three scale-mode buttons that is visible only
	 * in full screen.
	 */
	private ImageButton 		imgBtnFullScreen 			= null;
	private RelativeLayout 		relLayoutNavFullScreen 		= null;
	private ImageButton 		imgBtnRScreen 				= null;
	private ImageButton 		imgBtnHScreen 				= null;
	private ImageButton 		imgBtnVScreen 				= null;
	
	/**
	 * The exit button for full screen, plus the next and previous selector used to page through
	 * arrList.
	 */
	private ImageButton 		imgBtnNoFullScreen 			= null;
	private RelativeLayout 		relLayoutSelector 			= null;
	private ImageButton 		imgBtnNext 					= null;
	private ImageButton 		imgBtnPrevious 				= null;
	
	/**
	 * The size label and the loading overlay, which holds the percentage text and a cancel button.
	 * The plain view is a cover laid over the image while an entry loads.
	 */
	private TextView 			tvImageSizeInfo 			= null;
	private LinearLayout		linLayoutInfo				= null;
	private TextView 			tvProgressRate 				= null;
	private Button 				btnCancle 					= null;
	private View 				view 						= null;
	
	/**
	 * Menu of wallpaper options, opened by imgBtnSetWallpaper. It closes on cover touches, the
	 * back key, paging, or any returning activity.
	 */
	private LinearLayout 		linLayoutSetWallpaperChoose = null;
	private ImageButton 		imgBtnHorizontalScreenModel = null;
	private Button 				btnScrollModle 				= null;
	private Button 				btnSystemSet 				= null;
	
	/**
	 * Rebuilt by the handler for each image shown; the scale-mode buttons act on the current
	 * instance.
	 */
	private PhotoViewAttacher 	mAttacher = null;
	
	//ImageView Zoom Properties
	private boolean 			isFullScreenModle 			= false;
	/**
	 * Flips on each tap in full screen. While true, the next tap hides the full-screen bars; while
	 * false, the next tap shows them.
	 */
	private boolean 			isFistTouchScreen 			= true;
	private boolean 			isMove 						= false;
	
	private float 				oldDistance 				= 0.0F;
	private PointF 				lastPoint   				= new PointF();
	/**
	 * Pixel size of the last decoded bitmap, shown in tvImageSizeInfo as, for example, "1920 x
	 * 1080".
	 */
	private float 				drawableWidth 				= 0.0F;
	private float 				drawableHeight 				= 0.0F;
	
	private boolean 			isSingleTouchModle 			= false;
	
	/**
	 * Local file of the image now shown. It is set by downLoadFile (saved or cache path), by the
	 * handler, and by save after the file is moved.
	 */
	private String 				imagePath 					= null;
	/**
	 * Entries to page through: URLs to download, or local paths when isDisplayActivitySendTheData
	 * is true.
	 */
	private ArrayList<String> 	arrList 					= null;
	private int 				position 					= 0;
	private boolean 			isDisplayActivitySendTheData= false;
	/**
	 * Stays true until a bitmap decodes; set, share, save and both full-screen buttons check it
	 * first.
	 */
	private boolean 			isNoPic 					= true;
	
	//Other Properties
	private Thread 				downLoadThread 				= null;
	/**
	 * One fixed cache file, reused for every crop: CropImageActivity writes into it and
	 * mySetWallpaper reads from it.
	 */
	private File 				tempFile 					= null;
	
	/**
	 * Created during construction on the main thread, so messages posted from the download thread
	 * run on the UI thread, where views may be touched.
	 */
	private Handler 			handler 					= new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			
			// arg1 of 1 means progress, with arg2 holding 0 to 100. A message with arg1 left at
			// its default 0, as initData and paging post for display data, counts as finished.
			if(msg.arg1 == 1){
				tvProgressRate.setText(msg.arg2+"%");
			}else{
				//下载完成，转换屏幕状态为就绪态
				imagePath = (String) msg.obj;
				// decodeFile returns null for a missing or undecodable file, which leads to the
				// isNoPic branch below.
				Bitmap srcBmp = BitmapFactory.decodeFile(imagePath);
				imgWallpaperSrc.setImageBitmap(srcBmp);
				
				// A new attacher is built for every image shown, so the scale-mode buttons act on
				// the current one. Until the first image arrives isNoPic keeps full screen, and with
				// it those buttons, shut.
				mAttacher = new PhotoViewAttacher(imgWallpaperSrc);
				mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
				mAttacher.setOnPhotoTapListener(new PhotoTapListener());
				mAttacher.setScaleType(ScaleType.CENTER);
				
				if(srcBmp!=null){
					isNoPic = false;
					drawableWidth  = srcBmp.getWidth();
					drawableHeight = srcBmp.getHeight();
					tvImageSizeInfo.setText((int)drawableWidth + " x " + (int)drawableHeight);
				}else{
					isNoPic = true;
					Toast.makeText(HDWSetWallpaperActivity.this, R.string.info_network_terrible, Toast.LENGTH_SHORT).show();
				}
				
				// Removes the loading cover and overlay, and puts the wait text back ready for the
				// next load.
				view.setVisibility(View.GONE);
				linLayoutInfo.setVisibility(View.GONE);
				tvProgressRate.setText(R.string.wait);
			}
			super.handleMessage(msg);
		};
	};
	
	/**
	 * The list, position and source flag are saved so a recreated activity can restore them.
	 * initData reads the intent only when nothing was restored.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("imagePath", imagePath);
		outState.putStringArrayList("arrList", arrList);
		outState.putBoolean("isDisplayActivitySendTheData", isDisplayActivitySendTheData);
		outState.putInt("position", position);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView below, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Run before the temp file path below is built from AppConstants.TEMP_DIR.
		CreateOrFindCacheDir.init(getApplication());
		// Restored values win over the intent, because initData reads the intent only while
		// arrList is still null.
		if(savedInstanceState != null){
			imagePath 					= savedInstanceState.getString("imagePath");
			arrList 					= savedInstanceState.getStringArrayList("arrList");
			isDisplayActivitySendTheData= savedInstanceState.getBoolean("isDisplayActivitySendTheData");
			position 					= savedInstanceState.getInt("position");
		}
		
		// Created empty if missing, so the crop output Uri names an existing file; a failure to
		// create is only printed.
		String tempFilePath = AppConstants.TEMP_DIR+"/"+"tempFile.jpg";
		tempFile = new File(tempFilePath);
		if(!tempFile.exists()){
			try {
				tempFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setContentView(R.layout.set_wallpaper);
		
		@SuppressWarnings("deprecation")
		Display display = getWindowManager().getDefaultDisplay();
		// Stored in shared constants that size the crop and the wallpaper. For example, a 720 x
		// 1280 screen yields 1440 x 1280 for both.
		AppConstants.SCREEN_WIDTH  = display.getWidth();
		AppConstants.SCREEN_HEIGHT = display.getHeight();
		
		// Order matters: initData sets imgBtnSave visibility, so findView must run first, and the
		// listeners need the views too.
		findView();
		initData();
		setListener();
	}
	
	private void findView() {
		imgWallpaperSrc 			= (ImageView) findViewById(R.id.imgWallpaperSrc);
		relLayoutNavigation 		= (RelativeLayout) findViewById(R.id.relLayoutNavigation);
		imgBtnBack 					= (ImageButton) findViewById(R.id.imgBtnBack);
		imgBtnSetWallpaper 			= (ImageButton) findViewById(R.id.imgBtnSetWallpaper);
		imgBtnShare 				= (ImageButton) findViewById(R.id.imgBtnShare);
		imgBtnSave 					= (ImageButton) findViewById(R.id.imgBtnSave);
		
		imgBtnFullScreen 			= (ImageButton) findViewById(R.id.imgBtnFullScreen);
		relLayoutNavFullScreen 		= (RelativeLayout) findViewById(R.id.relLayoutNavFullScreen);
		imgBtnRScreen 				= (ImageButton) findViewById(R.id.imgBtnRScreen);
		imgBtnHScreen 				= (ImageButton) findViewById(R.id.imgBtnHScreen);
		imgBtnVScreen 				= (ImageButton) findViewById(R.id.imgBtnVScreen);
		
		imgBtnNoFullScreen 			= (ImageButton) findViewById(R.id.imgBtnNoFullScreen);
		// Full-screen bar starts hidden; imgBtnFullScreen reveals it.
		relLayoutNavFullScreen.setVisibility(View.GONE);
		
		relLayoutSelector 			= (RelativeLayout) findViewById(R.id.relLayoutSelector);
		imgBtnNext 					= (ImageButton) findViewById(R.id.imgBtnNext);
		imgBtnPrevious 				= (ImageButton) findViewById(R.id.imgBtnPrevious);
		
		tvImageSizeInfo 			= (TextView) findViewById(R.id.tvImageSizeInfo);
		linLayoutInfo 				= (LinearLayout) findViewById(R.id.linLayoutInfo);
		tvProgressRate 				= (TextView) findViewById(R.id.tvProgressRate);
		btnCancle 					= (Button) findViewById(R.id.btnCancle);
		view 						= findViewById(R.id.view);
		
		linLayoutSetWallpaperChoose = (LinearLayout) findViewById(R.id.linLayoutSetWallpaperChoose);
		imgBtnHorizontalScreenModel = (ImageButton) findViewById(R.id.imgBtnHorizontalScreenModel);
		btnScrollModle 				= (Button) findViewById(R.id.btnScrollModle);
		btnSystemSet 				= (Button) findViewById(R.id.btnSystemSet);
		// Wallpaper menu starts hidden until imgBtnSetWallpaper is tapped with a picture loaded.
		linLayoutSetWallpaperChoose.setVisibility(View.GONE);
	}
	
	private void initData() {
		Intent intent = getIntent();
		if(intent != null && arrList == null){
			arrList 					= intent.getStringArrayListExtra("data");
			position 					= intent.getIntExtra("position", 0);
			isDisplayActivitySendTheData= intent.getBooleanExtra("display", false);
		}
		
		// Display data is already local, so the path is posted directly and the save button stays
		// hidden for this source.
		if(isDisplayActivitySendTheData){
			//转换导航条中的部件状态
			imgBtnSave.setVisibility(View.GONE);
			
			Message msg = new Message();
			msg.obj = arrList.get(position);
			handler.sendMessage(msg);
		}else if((arrList!=null) && (!arrList.isEmpty())){
			imgBtnSave.setVisibility(View.VISIBLE);
			downLoadThread = new MyDownLoadThread(position);
			// Priority 8 sits between Thread.NORM_PRIORITY (5) and MAX_PRIORITY (10).
			downLoadThread.setPriority(8);
			downLoadThread.start();
		}
	}
	
	private void setListener() {
		// While a download thread is alive, the cover returns true and so consumes touches.
		// Otherwise a touch closes the wallpaper menu and returns false, letting the event pass
		// on.
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean flag = false;
				if(downLoadThread != null && downLoadThread.isAlive()){
					flag = true;
				}else{
					if(linLayoutSetWallpaperChoose.getVisibility() == View.VISIBLE){
						linLayoutSetWallpaperChoose.setVisibility(View.GONE);
					}
				}
				return flag;
			}
		});
		
		imgBtnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		imgBtnSetWallpaper.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isNoPic){
					Toast.makeText(HDWSetWallpaperActivity.this, R.string.info_no_pic, Toast.LENGTH_LONG).show();
				}else{
					linLayoutSetWallpaperChoose.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Both menu choices open the crop screen at twice the screen width by the screen height; a
		// 720 x 1280 screen gives aspect and output 1440 x 1280. The result comes back under
		// request code 2.
		imgBtnHorizontalScreenModel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cropPicture(imagePath, AppConstants.SCREEN_WIDTH*2, AppConstants.SCREEN_HEIGHT, AppConstants.SCREEN_WIDTH*2, AppConstants.SCREEN_HEIGHT);
			}
		});
		
		btnScrollModle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cropPicture(imagePath, AppConstants.SCREEN_WIDTH*2, AppConstants.SCREEN_HEIGHT, AppConstants.SCREEN_WIDTH*2, AppConstants.SCREEN_HEIGHT);
			}
		});
		
		// Hands the file to the system's attach-data chooser. Request code 1 keeps
		// onActivityResult from applying a wallpaper itself.
		btnSystemSet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				File file = new File(imagePath);
				if(file.exists()){
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(Uri.fromFile(file), "image/*");
					intent.putExtra("mimeType", "image/*");
					startActivityForResult(intent, 1);
				}
			}
		});
		
		imgBtnShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isNoPic){
					Toast.makeText(HDWSetWallpaperActivity.this, R.string.info_no_pic, Toast.LENGTH_LONG).show();
				}else{
					File file = new File(imagePath);
					if (file.exists()) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/*");
						intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.txt_share_default));
						intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.txt_share_default));
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Request code 1 as well, so returning from sharing only closes the
						// wallpaper menu.
						startActivityForResult(Intent.createChooser(intent, getString(R.string.txt_choose_share_app)), 1);
					}
				}
			}
		});
		
		imgBtnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isNoPic){
					Toast.makeText(HDWSetWallpaperActivity.this, R.string.info_no_pic, Toast.LENGTH_LONG).show();
				}else{
					// renameTo moves the cached file out of TEMP_DIR, so imagePath then names the saved file.
					File localFile = new File(AppConstants.DOWNLOAD_DIR+"/"+ImageUrlMethod.getImageName(arrList.get(position)));
					// If a file of that name already exists in DOWNLOAD_DIR, nothing is moved;
					// imagePath is pointed at it and success is shown.
					if(!localFile.exists()){
						File file = new File(imagePath);
						if(!file.exists() || !file.renameTo(localFile)){
							Toast.makeText(HDWSetWallpaperActivity.this, R.string.info_save_failed, Toast.LENGTH_SHORT).show();
							return;
						}
					}
					imagePath = localFile.getPath();
					Toast.makeText(HDWSetWallpaperActivity.this, R.string.info_save_successful, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		imgBtnFullScreen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isNoPic){
					Toast.makeText(HDWSetWallpaperActivity.this, R.string.info_no_pic, Toast.LENGTH_LONG).show();
				}else{
					// Set before the bars are hidden; the image tap listener and the back key read
					// it to decide what to toggle or restore.
					isFullScreenModle = true;
					
					linLayoutInfo.setVisibility(View.GONE);
					
					relLayoutNavigation.setVisibility(View.GONE);
					linLayoutSetWallpaperChoose.setVisibility(View.GONE);
					tvImageSizeInfo.setVisibility(View.GONE);
					imgBtnSetWallpaper.setVisibility(View.GONE);
					imgBtnShare.setVisibility(View.GONE);
					imgBtnSave.setVisibility(View.GONE);
					
					relLayoutNavFullScreen.setVisibility(View.VISIBLE);
				}
			}
		});
		
		imgBtnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(linLayoutSetWallpaperChoose.getVisibility() == View.VISIBLE){
					linLayoutSetWallpaperChoose.setVisibility(View.GONE);
				}
				
				// Last valid index is size-1. With 5 entries at position 4, 4 < 5 holds, so the
				// toast shows and position stays.
				if(arrList.size()-1 < (position+1)){
					Toast.makeText(HDWSetWallpaperActivity.this, R.string.info_is_already_last_one, Toast.LENGTH_SHORT).show();
				}else{
					// The cover and overlay return before loading, and the handler hides them
					// again on the finishing message.
					view.setVisibility(View.VISIBLE);
					linLayoutInfo.setVisibility(View.VISIBLE);
					position++;
					
					if(isDisplayActivitySendTheData){
						Message msg = new Message();
						msg.obj = arrList.get(position);
						handler.sendMessage(msg);
					}else{
						// A new thread is made for the new position, since a Thread object can be
						// started only once.
						downLoadThread = new MyDownLoadThread(position);
						downLoadThread.setPriority(8);
						downLoadThread.start();
					}
				}
			}
		});
		
		imgBtnPrevious.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(linLayoutSetWallpaperChoose.getVisibility() == View.VISIBLE){
					linLayoutSetWallpaperChoose.setVisibility(View.GONE);
				}
				
				// At position 0, the check 0-1 < 0 holds, so the first entry stays shown.
				if((position-1) < 0){
					Toast.makeText(HDWSetWallpaperActivity.this, R.string.info_is_already_frist_one, Toast.LENGTH_SHORT).show();
				}else{
					view.setVisibility(View.VISIBLE);
					linLayoutInfo.setVisibility(View.VISIBLE);
					position--;
					
					if(isDisplayActivitySendTheData){
						Message msg = new Message();
						msg.obj = arrList.get(position);
						handler.sendMessage(msg);
					}else{
						downLoadThread = new MyDownLoadThread(position);
						downLoadThread.setPriority(8);
						downLoadThread.start();
					}
				}
			}
		});
		
		// Reached through PhotoTapListener. It acts only in full screen, hiding or showing the
		// selector and the full-screen bar on alternate taps.
		imgWallpaperSrc.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("setOnClickListener");
				if(isFullScreenModle){
					if(isFistTouchScreen){
						relLayoutSelector.setVisibility(View.GONE);
						relLayoutNavFullScreen.setVisibility(View.GONE);
					}else{
						relLayoutSelector.setVisibility(View.VISIBLE);
						relLayoutNavFullScreen.setVisibility(View.VISIBLE);
					}
					isFistTouchScreen = !isFistTouchScreen;
				}
			}
		});
		
		// The three full-screen buttons change how the current attacher fits the image. CENTER
		// keeps the original pixel size, CENTER_INSIDE scales down to show the whole image, and
		// CENTER_CROP fills the view and cuts off the edges.
		imgBtnRScreen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mAttacher.setScaleType(ScaleType.CENTER);
			}
		});
		
		imgBtnHScreen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mAttacher.setScaleType(ScaleType.CENTER_INSIDE);
			}
		});
		
		imgBtnVScreen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mAttacher.setScaleType(ScaleType.CENTER_CROP);
			}
		});
		
		// Restores the normal-mode bar and actions; save comes back only when the list was
		// downloaded, matching initData.
		imgBtnNoFullScreen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isNoPic){
					Toast.makeText(HDWSetWallpaperActivity.this, R.string.info_no_pic, Toast.LENGTH_LONG).show();
				}else{
					isFullScreenModle = false;
					
					relLayoutNavigation.setVisibility(View.VISIBLE);
					tvImageSizeInfo.setVisibility(View.VISIBLE);
					imgBtnSetWallpaper.setVisibility(View.VISIBLE);
					imgBtnShare.setVisibility(View.VISIBLE);
					if(!isDisplayActivitySendTheData){
						imgBtnSave.setVisibility(View.VISIBLE);
					}
					
					relLayoutNavFullScreen.setVisibility(View.GONE);
				}
			}
		});
		
		btnCancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the field is cleared and the overlay hidden; the thread keeps running, and
				// its final message still updates the image. With the field null, the cover no
				// longer consumes touches.
				if(downLoadThread != null && downLoadThread.isAlive()){
					downLoadThread = null;
				}
				linLayoutInfo.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Euclidean distance between two points; (0,0) and (3,4) give 5.
	 */
	private float calculateDistance(float x1, float y1, float x2, float y2){
		return (float) Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2));
	}
	
	/**
	 * Runs on the download thread. It looks first for a saved copy in DOWNLOAD_DIR, then for a
	 * cached copy, and only then fetches from the network. Each path ends by posting the file path
	 * to the handler.
	 */
	private void downLoadFile(String strUrl, String cacheFilePath){
		InputStream in = null;
		FileOutputStream out = null;
		String imageName = ImageUrlMethod.getImageName(strUrl);
		imagePath = AppConstants.DOWNLOAD_DIR+"/"+imageName;
		File localCacheFileDir = new File(imagePath);
		// A saved copy is posted at once; this branch skips the network block and its finally.
		if(localCacheFileDir.exists()){
			//已下载过，直接显示
			Message msg = new Message();
			msg.arg1 = 2;
			msg.obj = imagePath;
			handler.sendMessage(msg);
		}else{
			imagePath = cacheFilePath+"/"+imageName;
			
			File file = new File(imagePath);
			
			try {
				// A cached file from an earlier visit skips the request, and the finally below
				// still posts its path.
				if(!file.exists()){
					URL url = new URL(strUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setDoInput(true);
					conn.setDoOutput(false);
					// Connect and read each give up after 5 seconds, which ends in one of the
					// catch blocks below.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setRequestMethod("GET");
					
					in = conn.getInputStream();
					out = new FileOutputStream(imagePath);
					
					int totalSize = conn.getContentLength();
					int nowSize = 0;
					// Reads 1 KB at a time, posting one progress message per chunk.
					byte buffer[] = new byte[1024];
					int len;
					while((len = in.read(buffer)) != -1){
						out.write(buffer, 0, len);
						nowSize += len;
						
						Message msg = new Message();
						msg.arg1 = 1;
						// Percentage of bytes received so far, e.g. 51200 of 204800 bytes gives
						// 25. If the server sends no length, getContentLength() returns -1 and no
						// percentage is sent.
						if(totalSize > 0){
							msg.arg2 = (nowSize*100)/totalSize;
							handler.sendMessage(msg);
						}
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
				// A download cut off midway leaves no partial file, so the next visit fetches it again.
				file.delete();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				file.delete();
			} finally{
				try {
					// Flushed and closed before the final message, so the file is complete on disk
					// when the handler decodes it.
					if(out != null){
						out.flush();
						out.close();
					}
					if(in != null){
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Sent from finally, so the handler always leaves the progress overlay, even when
				// the download failed or was never started. On failure the path names a missing
				// file, and decodeFile then returns null, which sets isNoPic.
				Message msg = new Message();
				msg.arg1 = 2;
				msg.obj = imagePath;
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first leaves full screen, then closes the wallpaper menu, and only then falls to
		// the default handling. Returning true marks the key as consumed.
		boolean flag = true;
		
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(isFullScreenModle){
				isFullScreenModle = !isFullScreenModle;
				relLayoutNavigation.setVisibility(View.VISIBLE);
				tvImageSizeInfo.setVisibility(View.VISIBLE);
				relLayoutSelector.setVisibility(View.VISIBLE);
				imgBtnSetWallpaper.setVisibility(View.VISIBLE);
				imgBtnShare.setVisibility(View.VISIBLE);
				if(!isDisplayActivitySendTheData){
					imgBtnSave.setVisibility(View.VISIBLE);
				}
				relLayoutNavFullScreen.setVisibility(View.GONE);
			}else{
				
				if(linLayoutSetWallpaperChoose.getVisibility() == View.VISIBLE){
					linLayoutSetWallpaperChoose.setVisibility(View.GONE);
				}else{
					flag = super.onKeyDown(keyCode, event);
				}
			}
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every returning activity closes the wallpaper menu, whether crop, share or attach-data.
		if(linLayoutSetWallpaperChoose.getVisibility() == View.VISIBLE){
			linLayoutSetWallpaperChoose.setVisibility(View.GONE);
		}
		
		// Only a successful crop (code 2) is applied, read from the temp file the crop screen
		// wrote; code 1 results stop here.
		if (resultCode == Activity.RESULT_OK && requestCode == 2) {
			mySetWallpaper(tempFile.getAbsolutePath());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Sets the wallpaper from a file, showing a success toast or, on any exception, the failure
	 * text.
	 */
	private void mySetWallpaper(String filePath){
		String strMsg = getString(R.string.info_set_wallpaper_fail);
		try {
			WallpaperManager wallpaperManager = (WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE);
			// Asks for a wallpaper twice the screen width, matching the crop size; 720 x 1280
			// gives 1440 x 1280.
			wallpaperManager.suggestDesiredDimensions(AppConstants.SCREEN_WIDTH*2, AppConstants.SCREEN_HEIGHT);
			// try-with-resources closes the stream even when setStream throws.
			try (FileInputStream in = new FileInputStream(filePath)) {
				wallpaperManager.setStream(in);
			}
			strMsg = getString(R.string.info_set_wallpaper_success);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Toast.makeText(this, strMsg, Toast.LENGTH_SHORT).show();
	}
	
    /** 
     * 裁剪图片方法实现
     */  
	public void cropPicture(String imagePath, int aspectX, int aspectY, int outputX, int ouputY) {  
		// The source path and sizes travel as extras. return-data false, together with
		// EXTRA_OUTPUT set to tempFile, asks for the result in that file, which onActivityResult
		// reads under request code 2.
		Intent intent = new Intent(this, CropImageActivity.class);  
        Bundle extras = new Bundle();  
        extras.putString("data", imagePath);  
        extras.putInt("aspectX", aspectX);
        extras.putInt("aspectY", aspectY);
        extras.putInt("outputX", outputX);
        extras.putInt("outputY", ouputY);
        extras.putBoolean("return-data", false);  
        extras.putParcelable(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        extras.putString("outputFormat", Bitmap.CompressFormat.JPEG.toString());  
        intent.putExtras(extras);  
        startActivityForResult(intent, 2);  
    }  
	
	/**
	 * Registered on each new attacher; its callback body is empty.
	 */
	private class MatrixChangeListener implements OnMatrixChangedListener {
		@Override
		public void onMatrixChanged(RectF rect) {
		}
	}
	
	/**
	 * Registered on each attacher so that taps on the picture reach the view's click listener.
	 */
	private class PhotoTapListener implements OnPhotoTapListener{
		@Override
		public void onPhotoTap(View view, float x, float y) {
			// The attacher takes every touch of the picture, so its tap is handed on to the click.
			imgWallpaperSrc.performClick();
		}
	}
	
	/**
	 * Keeps its own copy of position from creation, so later paging does not change which entry
	 * this thread loads.
	 */
	class MyDownLoadThread extends Thread{
		int position = 0;
		public MyDownLoadThread(int position){
			this.position = position;
		}
		
		@Override
		public void run() {
			// Downloads into TEMP_DIR; downLoadFile then posts the result to the handler on the
			// main thread.
			downLoadFile(arrList.get(position), AppConstants.TEMP_DIR);
			// This thread was built with no Runnable, so Thread.run has nothing more to do.
			super.run();
		}
	}
}
