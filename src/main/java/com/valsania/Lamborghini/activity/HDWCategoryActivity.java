/*
 * Fetches a catalogue list on a worker thread and shows the name of each record. loadList runs
 * MyXmlPullParser.parser off the main thread and posts the result to handler, which either shows a
 * network notice (on null) or replaces data and the adapter. A category tap loads that category's
 * file from the folder of the parser's current URL. A picture tap collects the picUrl of every
 * non-category record and opens HDWSetWallpaperActivity at the tapped picture. Back reloads the
 * parser's previous URL while one exists; otherwise it leaves.
 */
package com.valsania.Lamborghini.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.valsania.Lamborghini.R;
import com.valsania.Lamborghini.utils.AppConstants;
import com.valsania.Lamborghini.utils.MyXmlPullParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The start of the app: lists the records of one catalogue list by name. A category opens its own
 * list, a picture opens the set-wallpaper screen, and Back returns to the list before.
 */
public class HDWCategoryActivity extends ListActivity {

	/**
	 * The records now on screen, set only by the handler on the main thread; tap positions index
	 * into it, so it must stay in step with the adapter.
	 */
	private List<Map<String,Object>> data = null;

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch the list view.
	 */
	private Handler handler = new Handler(){
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// A null result leaves the old list and data in place.
			if(msg.obj == null){
				Toast.makeText(HDWCategoryActivity.this, R.string.info_network_terrible, Toast.LENGTH_SHORT).show();
			}else{
				data = (List<Map<String,Object>>) msg.obj;
				setListAdapter(new SimpleAdapter(HDWCategoryActivity.this, data, android.R.layout.simple_list_item_1,
						new String[]{"name"}, new int[]{android.R.id.text1}));
			}
		}
	};

	public static void printTime(String step) {
		System.out.println(step + ": " + System.currentTimeMillis());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// recordUrl is static and outlives the activity, so clearing it keeps Back from returning
		// to lists read by an earlier launch.
		MyXmlPullParser.recordUrl.clear();
		loadList(AppConstants.ROOT_URL);
	}

	private void loadList(final String url) {
		new Thread(){
			@Override
			public void run() {
				// The network read and parse run off the main thread; obj carries the records or
				// null.
				handler.sendMessage(handler.obtainMessage(0, MyXmlPullParser.parser(url, "UTF-8")));
			}
		}.start();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Map<String,Object> item = data.get(position);
		if("category".equals(item.get("type"))){
			String nowUrl = MyXmlPullParser.getNowUrl();
			loadList(nowUrl.substring(0, nowUrl.lastIndexOf("/")) + "/" + item.get("category"));
			return;
		}
		ArrayList<String> picUrls = new ArrayList<String>();
		int picPosition = 0;
		// picPosition counts pictures only, not list rows, and the match is by identity; for rows
		// Bright, red, blue a tap on blue gives picUrls [red, blue] and picPosition 1.
		for(Map<String,Object> record : data){
			if(record == item){
				picPosition = picUrls.size();
			}
			if(!"category".equals(record.get("type"))){
				picUrls.add((String) record.get("picUrl"));
			}
		}
		Intent intent = new Intent(this, HDWSetWallpaperActivity.class);
		intent.putStringArrayListExtra("data", picUrls);
		intent.putExtra("position", picPosition);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		if(MyXmlPullParser.hasPreviousUrl()){
			loadList(MyXmlPullParser.getTheLastUrl());
		}else{
			super.onBackPressed();
		}
	}
}
