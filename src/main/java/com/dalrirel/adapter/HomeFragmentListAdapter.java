/*
 * Binds home feed items held as JSON (stores, image and video tasks, website entries) to list rows
 * for a BaseAdapter. getView inflates one of two layouts by item type, keeps the child views in an
 * ItemView tagged on the row, then fills them from the item's nested "data" object. loadImage
 * fetches pictures through the app's shared Volley ImageLoader and shows a mask view once a bitmap
 * arrives. Store rows also get sign-in and purchase buttons that call PopupHelper.showExchange
 * anchored at the view given to the constructor. Static bitmap helpers and a digit-grouping helper
 * sit alongside.
 */
package com.dalrirel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dalrirel.adapter.item.HomeListItem;
import com.dalrirel.helper.ImgHelper;
import com.dalrirel.helper.PopupHelper;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.utils.DensityHelper;
import com.dalrirel.utils.Log;
import com.dalrirel.view.BottomPopup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragmentListAdapter extends BaseAdapter{
	private BottomPopup popupWin;
	private final String TAG = "HomeListAdapter";
	private ArrayList<HomeListItem> homeList;// 视图列表
	private LayoutInflater listContainer;// 视图容器
	private Context mContext;
	/**
	 * Anchor view passed to PopupHelper.showExchange when a store row's button is clicked.
	 */
	private View mPopupParent;

	private Map<String, Object> mViewCache;

	/**
	 *
	 * @param context
	 * @param homeList
	 * @param popUpParent popup起始位置
     */
	public HomeFragmentListAdapter(Context context, ArrayList<HomeListItem> homeList, View popUpParent) {
		// With a null list or context the constructor returns before setting any field, so the
		// list, inflater and cache stay null.
		if (homeList == null || context == null) {
			Log.d(TAG, "Argument error , list is null or context or userData is null.");
			return ;
		}

		this.homeList = homeList;
		this.mContext = context;
		listContainer = LayoutInflater.from(context);
		mPopupParent = popUpParent;

		mViewCache = new HashMap<>();
	}

	/**
	 * 获取item数量
	 * @return
	 */
	public int getCount() {
		return homeList.size();
	}

	/**
	 * 获取指定位置的item
	 * @param position
	 * @return
	 */
	public Object getItem(int position) {
		return homeList.get(position);
	}
	/**
	 * 获取item当前状态所对应的View类型
	 *
	 * @param position
	 * @return
	 */
	public int getItemViewType(int position) {
		// Falls back to 1 when the position is out of range or the lookup throws; ListView expects
		// a value from 0 up to getViewTypeCount() minus one.
		int type = 1;
		try {
			HomeListItem item = homeList.get(position);
			type =item.getType();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return  type;
	}
	/**
	 * 获取item的ID
	 * @param position
	 * @return
	 */
	public long getItemId(int position) {
		// The row position doubles as the id, so ids follow positions rather than items.
		return position;
	}

	/**
	 * 获取View types的数量
	 * @return view types的数量
	 */
	public int getViewTypeCount() {
		// Uses the number of entries in HomeListItem's type map, with 1 as the floor when the map
		// is null or empty, since ListView needs at least one view type.
		if (HomeListItem.getTypeMap() == null || HomeListItem.getTypeMap().size() == 0) return 1;

		return HomeListItem.getTypeMap().size();
	}

	/**
	 * 按item类型创建并填充视图
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			HomeListItem homeListItem = homeList.get(position);
			ItemView itemView;
			// Image height follows screen width: a 1080-pixel-wide display gives (int)(1080 *
			// 0.728125) - 2 = 786 - 2 = 784 pixels.
			int imgHeight = (int)(DensityHelper.getDisplay().getWidth() * 0.728125F)-2;
			// A recycled row carries its ItemView as the tag; ListView hands back only views of
			// the same view type, so the holder matches the layout.
			if (convertView != null) {
				itemView = (ItemView) convertView.getTag();
			} else {
				itemView = new ItemView();
				// Image and video items share the task layout; website items use it too but also
				// take the coin icon and ad mask and set a 5dp top margin on the description.
				switch (homeListItem.getType()) {
					case HomeListItem.TYPE_STORE: {
						convertView = listContainer.inflate(R.layout.home_list_item_store, null);

						itemView.description = (TextView)convertView.findViewById(R.id.home_list_item_description);
						itemView.storeFoodName = (TextView)convertView.findViewById(R.id.home_list_item_name);
						itemView.image = (ImageView)convertView.findViewById(R.id.home_list_item_image);
						itemView.image.getLayoutParams().height = imgHeight;
						itemView.maskView = convertView.findViewById(R.id.home_img_mask);
						itemView.storeSignInCoinCount =  (TextView)convertView.findViewById(R.id.home_list_item_signin_coin_count);
						itemView.buyCoinCount = (TextView)convertView.findViewById(R.id.home_list_item_buy_coin_count);
						itemView.signInBtn = (LinearLayout)convertView.findViewById(R.id.home_list_item_sign_in);
						itemView.consumeBtn = (LinearLayout)convertView.findViewById(R.id.home_list_item_consume);
						itemView.storeTag = (TextView)convertView.findViewById(R.id.home_list_item_tips);
						itemView.buttonHolder = (LinearLayout)convertView.findViewById(R.id.home_list_item_bottom_container);
						break;
					}
					case HomeListItem.TYPE_IMAGE:
					case HomeListItem.TYPE_VIDEO:{
						convertView = listContainer.inflate(R.layout.home_list_item_task, null);
						itemView.description = (TextView)convertView.findViewById(R.id.home_list_task_description);
						itemView.taskSubtitle = (TextView)convertView.findViewById(R.id.home_list_task_subtitle);
						itemView.buyCoinCount = (TextView)convertView.findViewById(R.id.home_list_task_coin_count);
						itemView.taskCenterButton = (ImageView)convertView.findViewById(R.id.home_list_task_center_button);
						itemView.image = (ImageView)convertView.findViewById(R.id.home_list_item_image);
						itemView.image.getLayoutParams().height = imgHeight;
						itemView.maskView = convertView.findViewById(R.id.home_img_mask);
						itemView.taskTextHolder = convertView.findViewById(R.id.home_list_item_text_holder);
						break;
					}
					case HomeListItem.TYPE_WEBSITE:{
						convertView = listContainer.inflate(R.layout.home_list_item_task, null);
						itemView.description = (TextView)convertView.findViewById(R.id.home_list_task_description);
						itemView.taskSubtitle = (TextView)convertView.findViewById(R.id.home_list_task_subtitle);
						itemView.buyCoinCount = (TextView)convertView.findViewById(R.id.home_list_task_coin_count);
						itemView.taskCenterButton = (ImageView)convertView.findViewById(R.id.home_list_task_center_button);
						itemView.image = (ImageView)convertView.findViewById(R.id.home_list_item_image);
						itemView.image.getLayoutParams().height = imgHeight;
						itemView.maskView = convertView.findViewById(R.id.home_img_mask);
						itemView.taskTextHolder = convertView.findViewById(R.id.home_list_item_text_holder);
						itemView.coinIcon = convertView.findViewById(R.id.home_list_task_coin);
						((RelativeLayout.LayoutParams)convertView.findViewById(R.id.home_list_task_description).getLayoutParams()).setMargins(0, DensityHelper.dip2px(5), 0, 0);
						itemView.adMask = convertView.findViewById(R.id.ad_mask);
						break;
					}
				}
				// 初次显示视图时，所有的蒙层都隐藏
				itemView.maskView.setVisibility(View.GONE);
				// Storing the holder on the row lets later binds of a recycled view skip the
				// findViewById lookups.
				convertView.setTag(itemView);
			}

			// Every type reads its fields from the nested "data" object; a missing key makes
			// getJSONObject or getString throw, and the outer catch leaves the row filled up to
			// that point.
			JSONObject dataObj = homeListItem.getData();
			JSONObject drawableData = dataObj.getJSONObject("data");
			switch (homeListItem.getType()) {
			// 店铺
				case HomeListItem.TYPE_STORE:{
					itemView.image.setDrawingCacheEnabled(true);
					JSONArray tasks = drawableData.getJSONArray("tasks");
					itemView.description.setText(drawableData.getString("desc"));
					itemView.storeFoodName.setText(drawableData.getString("name"));
					itemView.storeTag.setText(drawableData.getString("tags"));
					// An empty tags string hides the label but keeps its space (INVISIBLE rather
					// than GONE).
					if(itemView.storeTag.getText().toString().isEmpty()){
						itemView.storeTag.setVisibility(View.INVISIBLE);
					}else{
						itemView.storeTag.setVisibility(View.VISIBLE);
					}
					String imgUrl = ImgHelper.genImgUrl(drawableData.getString("list_image_url"), DensityHelper.getDisplay().getWidth());

					// loadImage makes maskView visible once the bitmap arrives, undoing the GONE
					// set when the row was first built.
					loadImage(itemView.image, imgUrl, itemView.maskView);
					final String storeId = drawableData.getString("id");

					// A reused row starts as a new one: the button bar at the layout's 48dp, no count
					// and no listeners of the store it showed before.
					ViewGroup.LayoutParams buttonParams = itemView.buttonHolder.getLayoutParams();
					buttonParams.height = DensityHelper.dip2px(48);
					itemView.buttonHolder.setLayoutParams(buttonParams);
					itemView.buyCoinCount.setText("");
					itemView.signInBtn.setOnClickListener(null);
					itemView.consumeBtn.setOnClickListener(null);

					// The sign-in task is the first task typed "beacon_in"; its label must parse
					// as an integer, and a non-numeric label throws into the outer catch, leaving
					// the bar at 48dp with no listeners.
					final JSONObject signTask = getTaskFrom("beacon_in", tasks);
					// 如果不存在签到、签到奖励为0或任务数不为两个，则隐藏按钮栏
					if (tasks.length()!=2 || signTask == null || Integer.parseInt(signTask.getString("label")) == 0) {
						Log.w(TAG, " 隐藏按钮");
						hideViewGroup(itemView.buttonHolder);

						// Leaving the switch here skips the counts and listeners, so the bar stays
						// collapsed at height 0 with both listeners cleared above.
						break;
					}

					// With exactly two tasks, one "beacon_in", the other is looked up by type
					// "trade"; if none matches, tradeTask is null and the next getString throws
					// into the outer catch.
					final JSONObject tradeTask = getTaskFrom("trade", tasks);
					// 设置签到奖励数

					itemView.storeSignInCoinCount.setText(signTask.getString("label"));
					// 消费任务的label为 "x/y" 形式，显示斜线前的部分
					String tradeLabel = tradeTask.getString("label");
					// A label such as "3/10" shows "3". A label without "/" makes indexOf return
					// -1, and substring then throws, which the outer catch absorbs: the buttons
					// then have no listeners.
					String hopeCount = tradeLabel.substring(0, tradeLabel.indexOf("/"));
					String coinCount = tradeLabel.substring(tradeLabel.indexOf("/") + 1);
					itemView.buyCoinCount.setText(hopeCount);
					// The listeners capture this row's store name, task objects and id, and are
					// set anew on each bind, so a recycled row opens the popup for the store it
					// now shows.
					itemView.signInBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								PopupHelper.showExchange(mContext, mPopupParent, BottomPopup.TYPE_SIGN_FUNC, Dalrirel.getUserId(), drawableData.getString("name"), signTask, storeId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					itemView.consumeBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// Unlike sign-in, the consume popup gets the trade task and null
								// in place of the store id.
								PopupHelper.showExchange(mContext, mPopupParent, BottomPopup.TYPE_CONSUME, Dalrirel.getUserId(), drawableData.getString("name"), tradeTask, null);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					break;
				}
				case HomeListItem.TYPE_IMAGE:{
					itemView.description.setText(drawableData.getString("desc"));
					itemView.taskCenterButton.setImageResource(R.drawable.share_button_big);
					itemView.taskSubtitle.setText("分享给好友可获得");
					// The coin label is written only when both the "task" object and its "label"
					// are present and non-null.
					if (!drawableData.isNull("task")) {
						if (!drawableData.getJSONObject("task").isNull("label")) {
							itemView.buyCoinCount.setText(drawableData.getJSONObject("task").getString("label"));
						}
					}

					if(!mViewCache.containsKey(position)){
						loadImage(itemView.image, ImgHelper.genImgUrl(drawableData.getString("url"), DensityHelper.getDisplay().getWidth()), itemView.maskView);
					}
					itemView.taskTextHolder.setVisibility(View.VISIBLE);
					break;
				}
				case HomeListItem.TYPE_VIDEO:{
					itemView.description.setText(drawableData.getString("desc"));
					itemView.taskCenterButton.setImageResource(R.drawable.video_button);
					itemView.taskSubtitle.setText("观看视频可以获得");
					// Video rows need a "task" object with a "label"; when either is missing the
					// call throws into the outer catch before the thumbnail is requested.
					itemView.buyCoinCount.setText(drawableData.getJSONObject("task").getString("label"));
					loadImage(itemView.image, ImgHelper.genImgUrl(drawableData.getString("thumb_image"), DensityHelper.getDisplay().getWidth()), itemView.maskView);
					itemView.taskTextHolder.setVisibility(View.VISIBLE);
					break;
				}
				// ADS
				case HomeListItem.TYPE_WEBSITE: {
					itemView.description.setText(drawableData.getString("desc"));
					itemView.taskSubtitle.setText(drawableData.getString("desc2"));
					// Website rows hide the coin count, coin icon and center button, and the image
					// fetch reveals adMask instead of maskView, which is kept hidden.
					itemView.buyCoinCount.setVisibility(View.GONE);
					itemView.coinIcon.setVisibility(View.GONE);
					itemView.taskCenterButton.setVisibility(View.INVISIBLE);
					loadImage(itemView.image, ImgHelper.genImgUrl(drawableData.getString("url"), DensityHelper.getDisplay().getWidth()), itemView.adMask);
					itemView.image.getLayoutParams().height = imgHeight;
					itemView.taskTextHolder.setVisibility(View.VISIBLE);
					itemView.maskView.setVisibility(View.GONE);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Fetches the image through the shared Volley ImageLoader. Errors are ignored, so the
	 * ImageView keeps whatever it showed before. The view is tagged with its url, and an answer
	 * for a url it no longer shows (its row was reused) is dropped.
	 */
	private void loadImage(final ImageView imageView, final String url, final View onReadyView) {
		imageView.setTag(url);
		BaseApplication.getUtilVolley().getImageLoader().get(
				url,
				new ImageLoader.ImageListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}

					@Override
					public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
						if (!url.equals(imageView.getTag())) {
							return;
						}
						// Volley's ImageLoader can call onResponse first with isImmediate true and
						// no bitmap when the image is not cached, then again once it loads; the
						// empty case is only logged.
						if (response.getBitmap() != null && !response.getBitmap().isRecycled()) {
							imageView.setImageBitmap(compressBitmap(response.getBitmap()));
							// The row's mask view, or adMask for website rows, becomes visible
							// only after a bitmap has been set.
							onReadyView.setVisibility(View.VISIBLE);
						} else {
							Log.d(TAG, " container bitmap is null or isRecycled ,is Immediate? " + isImmediate);
						}
					}
				});
	}

	/**
	 * 以JPEG质量50压缩到内存流，返回传入的bitmap
	 * @param bitmap
	 * @return
	 */
	public static Bitmap compressBitmap(Bitmap bitmap) {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Needs outHeight and outWidth already filled in options; when either side exceeds the request
	 * it rounds both ratios and keeps the larger, e.g. height 2000 and width 1000 against 500x500
	 * give ratios 4 and 2, so 4, while an image within bounds gets 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
		}
		return inSampleSize;
	}

	/**
	 * 数字每三位加逗号分隔
	 * @param str
	 * @return
	 */
	public String toStr(String str) {
		int i, len;
		// Groups digits from the right by reversing, cutting three-character chunks each followed
		// by a comma, then reversing back: "1234567" becomes "765,432,1" and then "1,234,567".
		String reversed = new StringBuilder(str).reverse().toString();
		String grouped = "";
		len = reversed.length();
		for (i = 0; i < len; i++) {
			if (i * 3 + 3 > len) {
				grouped += reversed.substring(i * 3, len);
				break;
			}
			grouped += reversed.substring(i * 3, i * 3 + 3) + ",";
		}
		// When the length is a multiple of three the last full chunk leaves a trailing comma, e.g.
		// "123456" gives "654,321,", trimmed here before reversing to "123,456"; an empty string
		// stays empty.
		if (grouped.endsWith(",")) {
			grouped = grouped.substring(0, grouped.length() - 1);
		}
		return new StringBuilder(grouped).reverse().toString();
	}


	/**
	 * 将高度设为0来隐藏视图
	 * @param viewGroup
     */
	private void hideViewGroup(ViewGroup viewGroup) {
		// Collapses the group by setting its height to 0; getView resets it to 48dp before
		// deciding, so the collapse lasts only for the current bind.
		ViewGroup.LayoutParams layoutParams = viewGroup.getLayoutParams();
		layoutParams.height = 0;
		viewGroup.setLayoutParams(layoutParams);
	}

	/**
	 * Returns the first element whose "type" equals task, or null when none does (or the array is
	 * null or empty). Elements that fail to parse are skipped.
	 */
	private JSONObject getTaskFrom(String task, JSONArray tasks) {
		if (tasks == null) return null;
		JSONObject target = null;
		for (int i = 0; i < tasks.length(); i++) {
			try {
				target = tasks.getJSONObject(i);
				if (target.getString("type").equals(task)) {
					return target;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * home列表中各类型item复用的视图
	 *
	 */
	private final class ItemView {
		/**
		 * One holder class serves both layouts: getView fills only the fields its layout has and
		 * leaves the rest null, so each bind branch must touch only its own type's fields.
		 */
		public ImageView image;
		public View    lace;
		public TextView description;
		public ImageView taskCenterButton;

		public TextView storeFoodName;
		public TextView storeTag;

		public TextView storeSignInCoinCount;

		public TextView storeBuyPer;
		public TextView storeFavoriteCount;
		public TextView buyCoinCount;
		public TextView taskSubtitle;

		public LinearLayout consumeBtn;
		public LinearLayout signInBtn;
		public View taskTextHolder;
		public View coinIcon;
		public View maskView;
        public LinearLayout buttonHolder;
		public View adMask;
	}
}
