/*
 * Shows a swipeable image viewer whose first page is always a default drawable, followed by one
 * network-loaded image for each entry of a JSON array passed in the launching Intent. onCreate
 * reads the Intent extras, sets up the action bar with the passed name, finds the widgets, then
 * builds the pages and the pager adapter, in that order, because each step uses fields filled by
 * the one before. Below the pager a counter shows "position/total", and the title and desc of the
 * JSON entry that matches the selected page.
 */
package com.dalrirel.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.dalrirel.helper.ImgHelper;
import com.dalrirel.helper.UActionBar;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.StaticArg;
import com.dalrirel.ui.FontTextView;
import com.dalrirel.utils.DensityHelper;
import com.dalrirel.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ViewPagerWithNumber extends Activity implements OnClickListener{
	private JSONArray major_images;
	private ViewPager viewPager;
	private FontTextView text_num;
	private FontTextView text_title;
	private FontTextView text_description;
	private List<ImageView> views = new ArrayList<ImageView>();
	private int currentPosition;
	private String TAG = "ViewPagerWithNumber";
	private String mName;
	private RelativeLayout viewpager_layout;
	private ProgressBar progressBar;
	private int topImageWidth;
	private int topImageHeight;
	private android.view.ViewGroup.LayoutParams imageParams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The overlay feature has to be requested before setContentView, since Android rejects
		// window feature requests once content has been added.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.viewpage_withnumber);
	
		getIntentData();
		initActionBar();
		initwidget();
		setWidgetAction();
		
	}

	private void initActionBar() {
		UActionBar actionBar = new UActionBar(getActionBar());
		actionBar.hideMiddle();
		actionBar.hideBackground();
		actionBar.show(UActionBar.BACK);
		actionBar.setLeftTitle(mName);
		actionBar.getViewById(R.id.caction_back_holder).setOnClickListener(this);
		actionBar.getHolderView().setBackgroundColor(Color.BLACK);
	}


	private void initwidget() {

		viewpager_layout = (RelativeLayout) findViewById(R.id.viewpager_layout);
		viewPager = (ViewPager) viewpager_layout.findViewById(R.id.viewpager);
		text_num = (FontTextView) viewpager_layout.findViewById(R.id.num);
		progressBar = (ProgressBar) viewpager_layout.findViewById(R.id.progress);
		text_title = (FontTextView) findViewById(R.id.text_title);
		text_description = (FontTextView) findViewById(R.id.text_description);

	}

	private void getIntentData() {
		Intent intent = this.getIntent();
		// The position counts the default page, so 0 selects the default image and 1 selects the
		// first JSON entry.
		currentPosition = intent.getIntExtra("currentPosition", 0);
		try {
			mName =  intent.getStringExtra("mName");
			// If parsing throws, major_images stays null and setWidgetAction builds only the
			// default page.
			major_images = new JSONArray(intent.getStringExtra("major_images"));
			Log.i(TAG, "major_images.." + major_images);
		} catch (JSONException e) {
			e.printStackTrace();
		} 

	}

	private void setWidgetAction() {
		// 为了维持图片的等比例缩放，这里算出图片的高度，然后与宽度构成一个不变的比例
		topImageWidth = DensityHelper.getDisplay().getWidth();
		// The height keeps a 1080:768 ratio to the screen width, using integer division, so a
		// 720-pixel-wide display gives 720 * 768 / 1080 = 512.
		topImageHeight = topImageWidth * 768 / 1080;
		// These params are shared by every page image, so all pages get the same full-width,
		// fixed-height size.
		imageParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				topImageHeight);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				topImageHeight);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		viewpager_layout.setLayoutParams(params);
		progressBar.setVisibility(View.VISIBLE); 
		// Emptying the list first keeps pages from piling up if this method runs again.
		if (views.size() > 0) {
			views.removeAll(views);
		}
		// 先放置默认图片到第一张
		ImageView image_default = new ImageView(this);
		image_default.setImageDrawable(StaticArg.getDrawable());
		image_default.setScaleType(ScaleType.CENTER_CROP);
		image_default.setLayoutParams(imageParams);
		views.add(image_default);
		if (major_images == null) {
			Log.i(TAG,"此时只有一张轮播图。。。。");
		}else {
			// An entry with no "url" throws inside the try and is skipped, so it adds no page.
			for (int i = 0; i < major_images.length(); i++) {
				NetworkImageView image = new NetworkImageView(this);
				try {
					// The image URL is built for the screen width and loaded through the
					// application's shared Volley image loader.
					image.setImageUrl(
							ImgHelper.genImgUrl(
									major_images.getJSONObject(i).getString("url"),
											DensityHelper.getDisplay().getWidth()),
							BaseApplication.getUtilVolley().getImageLoader());
				image.setScaleType(ScaleType.CENTER_CROP);
				image.setLayoutParams(imageParams);
				views.add(image);
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
		}

		// The adapter hands out the prebuilt ImageViews from views instead of creating new ones,
		// so instantiateItem attaches a view and destroyItem must detach it before the pager can
		// show it again; the view itself is the key, so an identity check is enough.
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView((ImageView) object);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = views.get(position);
				container.addView(image);
				return image;

			}
		});
		// The listener is only registered afterwards, so the text for the starting page is set by
		// hand here.
		viewPager.setCurrentItem(currentPosition);  //首先设置当前选中的图片
		setCurrentText(currentPosition);
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				setCurrentText(index);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void setCurrentText(int currentPosition){  //根据选中的图片设置图片下面的文字
		// For example, the third page of four gives "3/4".
		text_num.setText((currentPosition + 1) + "/" + views.size());
		// Page 0 is the default image and has no JSON entry, so its texts are cleared; any other
		// page reads entry position - 1.
		if (currentPosition == 0) {
			text_title.setText("");
			text_description.setText("");
		}else {
			try {
				text_title.setText(major_images.getJSONObject(currentPosition - 1).getString("title"));
				text_description.setText(major_images.getJSONObject(currentPosition - 1).getString("desc"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the action-bar back area closes the activity.
		case R.id.caction_back_holder:
			this.finish();
			break;

		default:
			break;
		}
		
	}
}
