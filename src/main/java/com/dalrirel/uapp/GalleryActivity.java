/*
 * Shows a full-screen, swipeable set of images from a JSON object passed as a string under
 * P_JSONARRAY, whose "images" array holds objects with "url", "title" and "desc". onCreate
 * inflates one view per image up front and keeps them in imagesShuzu. MyAdapter hands those same
 * views to the ViewPager. Every page change calls setCurrentText to update the "n/total" counter
 * and the caption.
 */
package com.dalrirel.uapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dalrirel.helper.ImgHelper;
import com.dalrirel.helper.UActionBar;
import com.dalrirel.utils.DensityHelper;
import com.dalrirel.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivity extends Activity implements View.OnClickListener {
	
	
	String TAG = GalleryActivity.class.getSimpleName();
	public static final String P_JSONARRAY = "json_arr_data";
	public static final String P_CUR_ITEM  = "current_selected_item";
	public static final String P_LEFT_TITLE = "left_title";
	private TextView titleV,descV,pageState;
	private JSONObject mSpecItem; 
	private ViewPager mViewPager;
	private View[] imagesShuzu;
	private int mCurrent = 0;
	private JSONArray images;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, so the action bar can
		// overlay the images.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_gallery);

        // Reads the same key as P_LEFT_TITLE, spelled out.
        String name  = getIntent().getStringExtra("left_title");
        UActionBar uActionBar = new UActionBar(getActionBar());
        uActionBar.hideMiddle();
		uActionBar.hideBackground();
		uActionBar.getViewById(R.id.caction_back_holder).setOnClickListener(this);
		uActionBar.show(UActionBar.BACK);
		uActionBar.setLeftTitle(name);
		uActionBar.getViewById(R.id.caction_left_title).setBackgroundColor(Color.TRANSPARENT);
		uActionBar.getHolderView().setBackgroundColor(Color.BLACK);

		titleV 		= (TextView)findViewById(R.id.gallery_image_title);
		descV 		= (TextView)findViewById(R.id.gallery_image_desc);
		pageState 	= (TextView)findViewById(R.id.gallery_pagestate);
		
		Intent intent = getIntent();
		
		mCurrent      = intent.getIntExtra(P_CUR_ITEM, 0);
		
		mViewPager = (ViewPager)findViewById(R.id.viewer);
		
		try {
			// If the extra cannot be parsed or has no "images" array, the catch block skips
			// everything below, and the pager never gets an adapter.
			mSpecItem = new JSONObject(intent.getStringExtra(P_JSONARRAY));
			images = mSpecItem.getJSONArray("images");
			Log.i(TAG, "jsonarray...:"+images);
			if(images != null){
			imagesShuzu= new View[images.length()];}
			for(int i=0;i<images.length();i++){
				//循环遍历生成imageview到ViewPage里面
				View view  = LayoutInflater.from(this).inflate(R.layout.activity_gallery_item_image, null);
				NetworkImageView networkImageView = (NetworkImageView)view.findViewById(R.id.gallery_image);
				// Asks for an image sized to the display width and loads it through the
				// application's shared Volley image loader.
				networkImageView.setImageUrl(ImgHelper.genImgUrl(images.getJSONObject(i).getString("url"),
						DensityHelper.getDisplay().getWidth()),
						BaseApplication.getUtilVolley().getImageLoader());
				// Each page view gets its index as its id.
				view.setId(i);
				imagesShuzu[i] = view;
			}
			mViewPager.setAdapter(new MyAdapter());
			mViewPager.setCurrentItem(mCurrent);
			// Called directly because the page listener is attached after setCurrentItem and does
			// not report the starting page.
			setCurrentText(mCurrent);
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					
					setCurrentText(position);
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}
				@Override
				public void onPageScrollStateChanged(int state) {
					
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	private void setCurrentText(int position){
		// For example, position 0 of five images shows "1/5". Both fields are read before either
		// is set, so an image missing "title" or "desc" leaves the previous caption in place.
		pageState.setText((position+1)+"/"+imagesShuzu.length);
		try {
			String title = images.getJSONObject(position).getString("title");
			String desc = images.getJSONObject(position).getString("desc");
			titleV.setText(title);
			descV.setText(desc);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so no menu entries appear.
		return true;
	}

	public class MyAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			// The page count is fixed by the number of views built in onCreate.
			return imagesShuzu.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
            return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is only detached from the container; it stays in imagesShuzu so
			// instantiateItem can add it back when the user swipes back.
			container.removeView((View)object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Reuses the prebuilt view rather than inflating a new one; this works because
			// destroyItem detached it, and a view can have only one parent.
			View view = imagesShuzu[position];
			container.addView(view);
			return view;
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.caction_back_holder:
				finish();
				break;
		}
	}
}
