/*
 * Shows the user's vouchers, split into an unused list and a used-or-expired list, and offers a
 * bottom popup with usage notes. onCreate sets up a custom action bar and the popup, requests the
 * notes, then calls getVoucher. getVoucher fetches the voucher array and then the server time
 * before partitioning it with filterVoucherState. Both tab handlers go through filterVoucher,
 * which fetches the server time again and refreshes the existing adapter with the chosen list.
 * voucherArray, the two lists, their counts and listAdapter are shared across these asynchronous
 * callbacks, so a tab refreshes only after getVoucher has stored the array.
 */
package com.dalrirel.uapp;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalrirel.adapter.ShiyongShuomingAdpater;
import com.dalrirel.adapter.VoucherListAdapter;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.model.SessionsModel;
import com.dalrirel.uapp.model.VoucherModel;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class VoucherActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	private final String TAG = VoucherActivity.class.getSimpleName();
	private ActionBar actionBar;
	private LinearLayout voucher_back_liner;   //后退
	private ImageView action_back; //后退 
	private TextView actionbar_left_title; //活动左边标题
	private TextView actionbar_title; //活动标题
	
	private ListView listView; //列表
	private LinearLayout voucher_tabs;
	private TextView tab_use_text;
	private TextView tab_use_count;
	private TextView tab_unuse_text;
	private TextView tab_unuse_count; 
	
	private LinearLayout left_tab;  
	private LinearLayout right_tab;
	private View line;
	private VoucherListAdapter listAdapter; 
	/**
	 * The list last handed to the adapter in getVoucher; it is assigned one of the two partition
	 * lists rather than being filled itself.
	 */
	private ArrayList<JSONObject> arrayList = new ArrayList<JSONObject>(); 
	
	private ArrayList<JSONObject> isnotConsumeList = new ArrayList<JSONObject>();  
	/**
	 * This count and isConsumeCount change only when an item is added to the matching list.
	 */
	private int isnotConsumeCount = 0; //未使用数量     
	private ArrayList<JSONObject> isConsumeList = new ArrayList<JSONObject>();  
	private int isConsumeCount = 0; //使用数量
	/**
	 * Stays null until the first voucher request succeeds; filterVoucher does nothing while it is
	 * null.
	 */
	private JSONArray voucherArray = null;
	
	private PopupWindow mPopupWindow; //创建一个PopuWidow对象
	private ImageView voucher_bg;
	private LinearLayout voucher_popwindow_holder;
	private LinearLayout voucher_popwindow_holder_out;
	private ShiyongShuomingAdpater shiyongshuomingAdpater;
	private ListView popwindowList;
	
	private RelativeLayout voucher_isnot_null;
	private LinearLayout voucher_is_null;
	private LinearLayout voucher_goto_exchange;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_voucher);
		Intent intent = getIntent();
		// Shown as the left title of the custom action bar, supplied by the launching activity.
		String leftTitle = intent.getStringExtra("from_activity");
		
		//自定义 ActionBar
		actionBar = getActionBar();
		actionBar.setCustomView(R.layout.custom_action_bar); 
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		
		voucher_back_liner = (LinearLayout)findViewById(R.id.caction_back_holder);
		voucher_back_liner.setVisibility(View.VISIBLE);
		voucher_back_liner.setOnClickListener(this);
		
		action_back = (ImageView)findViewById(R.id.caction_back);
		action_back.setVisibility(View.VISIBLE);
		
		actionbar_left_title = (TextView)findViewById(R.id.caction_left_title);
		actionbar_left_title.setText(leftTitle);
		
		actionbar_title = (TextView)findViewById(R.id.caction_title);
		actionbar_title.setText(Util.getString(this, R.string.my_voucher));
		
		voucher_tabs = (LinearLayout)findViewById(R.id.voucher_tabs);
		tab_unuse_text = (TextView)findViewById(R.id.voucher_tab_unuse_text);   //未使用
		tab_unuse_count = (TextView)findViewById(R.id.voucher_tab_unuse_count); //未使用优惠卷数量
		tab_use_text = (TextView)findViewById(R.id.voucher_tab_use_text);       //以使用
		tab_use_count = (TextView)findViewById(R.id.voucher_tab_use_count);     //以使用优惠卷数量
		
		left_tab = (LinearLayout)findViewById(R.id.voucher_left_tab);
		left_tab.setOnClickListener(this);
		right_tab = (LinearLayout)findViewById(R.id.voucher_right_tab);
		right_tab.setOnClickListener(this);
		
		line = findViewById(R.id.voucher_line);
		listView = (ListView)findViewById(R.id.voucher_list);
		
		voucher_bg = (ImageView)findViewById(R.id.voucher_bg);
		
		voucher_popwindow_holder = (LinearLayout)findViewById(R.id.voucher_popwindow_holder);
		voucher_popwindow_holder.setOnClickListener(this);
		LayoutInflater inflater = getLayoutInflater();  
        View mPopview = inflater.inflate(R.layout.voucher_popwindow_holder, null);
        popwindowList = (ListView)mPopview.findViewById(R.id.poplist);
        voucher_popwindow_holder_out = (LinearLayout)mPopview.findViewById(R.id.voucher_popwindow_holder_out);
        voucher_popwindow_holder_out.setOnClickListener(this);
        
        
        // The last argument makes the popup focusable so it takes input while shown. Outside
        // touches dismiss it, and the empty bitmap drawable gives it the background that
        // outside-touch dismissal needs.
        mPopupWindow = new PopupWindow(mPopview,  LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT, true);  
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
			@Override
			public void onDismiss() {
				// Transparent clears the mask set when the popup opens.
				voucher_bg.setBackgroundColor(Color.TRANSPARENT);
			}
        });
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        
        voucher_isnot_null = (RelativeLayout)findViewById(R.id.voucher_isnot_null);
        voucher_is_null = (LinearLayout)findViewById(R.id.voucher_is_null);
        voucher_goto_exchange = (LinearLayout)findViewById(R.id.voucher_goto_exchange);
        voucher_goto_exchange.setOnClickListener(this);
        
		// On success the notes adapter is built from the CARDDE array; on error nothing is set, so
		// the adapter stays null and the popup list stays empty.
		VoucherModel.getShiyongShuoming(new UtilVolley.JsonResponse() {
			@Override
			public void onSuccess(JSONObject response,JSONArray responseArray) {
				try {
					JSONArray jsonArray = response.getJSONArray("CARDDE");
					shiyongshuomingAdpater = new ShiyongShuomingAdpater(VoucherActivity.this, jsonArray);
					popwindowList.setAdapter(shiyongshuomingAdpater);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onError(VolleyError error) {
			}
		});
		 
		getVoucher();
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
				case R.id.voucher_left_tab : //未使用
					leftTabIsClick();
					break;
				case R.id.voucher_right_tab : //已使用
					rightTabIsClick();
					break;
				case R.id.voucher_popwindow_holder : //使用说明按钮
					//在底部显示 (设置 启动动画)
					mPopupWindow.setAnimationStyle(R.style.voucher_anim_bottombar);
					// The popup is anchored to the voucher list container at the bottom; the
					// background mask is set right after and cleared again by the dismiss
					// listener.
					mPopupWindow.showAtLocation((View) findViewById(R.id.voucher_isnot_null), Gravity.BOTTOM,0, 0);
					voucher_bg.setBackgroundColor(getResources().getColor(R.color.voucher_bg_mask)); 
					// the notes' adapter exists only once the notes have loaded
					if (shiyongshuomingAdpater != null) {
						shiyongshuomingAdpater.notifyDataSetChanged();
					}
					break;  
				case R.id.voucher_goto_exchange : //去兑换优惠卷
					Intent intent = new Intent(this, HolderActivity.class);
					intent.putExtra(HolderActivity.P_TAB_INDEX, HolderActivity.P_TAB_EXCHANGE);
					// The exchange tab index goes both into the intent extra and to InitActivity
					// before HolderActivity is started.
					InitActivity.setStartTargetPage(HolderActivity.P_TAB_EXCHANGE);
					startActivity(intent);
					break;  
				case R.id.caction_back_holder : //后退
					finish();
					break;
				case R.id.voucher_popwindow_holder_out : //使用说明背景区域
					// dismiss also runs the dismiss listener, which clears the mask as well.
					mPopupWindow.dismiss();
					voucher_bg.setBackgroundColor(Color.TRANSPARENT);
					break;
		}
	}
	
	/**
	 * filterVoucher is asynchronous, so the tab colours switch now while the list changes only
	 * after the server time arrives.
	 */
	public void leftTabIsClick() { //未使用
		filterVoucher(voucherArray,0);
		leftTabIsClickState();
	}
	
	/**
	 * Same flow as leftTabIsClick but for the used list, with the colour swap written inline as
	 * the mirror of leftTabIsClickState.
	 */
	public void rightTabIsClick() { //已使用
		filterVoucher(voucherArray,1);
		tab_unuse_text.setTextColor(getResources().getColor(
				R.color.voucher_919191));
		tab_unuse_count.setTextColor(getResources().getColor(
				R.color.voucher_919191));
		tab_use_text.setTextColor(getResources().getColor(
				R.color.voucher_C04D9F));
		tab_use_count.setTextColor(getResources().getColor(
				R.color.voucher_C04D9F));
	}
	
	/**
	 * true shows the empty-state view with its exchange link and hides the list container, divider
	 * and notes button; false does the reverse.
	 */
	public void voucherIsNull (boolean isNulled) { 
		if(isNulled) {
			line.setVisibility(View.GONE);
			voucher_is_null.setVisibility(View.VISIBLE);
			voucher_isnot_null.setVisibility(View.GONE);
			voucher_popwindow_holder.setVisibility(View.GONE);
		} else {
			line.setVisibility(View.VISIBLE);
			voucher_is_null.setVisibility(View.GONE);
			voucher_isnot_null.setVisibility(View.VISIBLE);
			voucher_popwindow_holder.setVisibility(View.VISIBLE);
		}
	}
	
	public void setTabCount(int unUseCount,int useCount){ 
		tab_unuse_count.setText(""+unUseCount);
		tab_use_count.setText(""+useCount);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
	
	
	/**
	 * Chains two requests: the voucher index, then the server session time, so the split is judged
	 * against server time. An empty pay_tickets array shows the empty view and stops there.
	 * Otherwise, when both partitions have items, the tabs appear with the unused list selected.
	 * When only one partition has items, the tabs and divider are hidden and that list is shown;
	 * for example, 3 unused and 0 used shows the 3 unused vouchers with no tabs.
	 */
	private void getVoucher(){
		VoucherModel.getIndex(new UtilVolley.JsonResponse() {
			@Override
			public void onSuccess(JSONObject result,JSONArray responseArray) {
				try { 
					voucherArray = result.getJSONArray("pay_tickets"); 
					if(voucherArray.length() == 0){
						voucherIsNull(true);
					} else {
						voucherIsNull(false);
						SessionsModel.getSessions(new UtilVolley.JsonResponse() {
					        @Override
							public void onSuccess(JSONObject response,JSONArray responseArray) {
					        	try {
									//获取当前时间
									final String current_time = response.getString("current_time").replace("-","").replace(" ","").replace(":","");
									filterVoucherState(voucherArray,current_time);
									// The counts are read after filterVoucherState has filled the
									// lists; both are non-zero only when vouchers of each kind
									// exist.
									if(isnotConsumeCount != 0 && isConsumeCount != 0){
										voucher_tabs.setVisibility(View.VISIBLE);
										setTabCount(isnotConsumeCount,isConsumeCount);
										line.setVisibility(View.VISIBLE);
										arrayList = isnotConsumeList;
										listAdapter = new VoucherListAdapter(VoucherActivity.this, arrayList,current_time); 
										listView.setAdapter(listAdapter);
										leftTabIsClickState();
									} else {
										voucher_tabs.setVisibility(View.GONE);
										line.setVisibility(View.GONE);
										if(isnotConsumeCount != 0){ 
											arrayList = isnotConsumeList;
										} else {
											// Reached when no voucher is unused, so the used list
											// holds every voucher that parsed.
											arrayList = isConsumeList;
										}
										listAdapter = new VoucherListAdapter(VoucherActivity.this, arrayList,current_time); 
										listView.setAdapter(listAdapter);
									}
									
									listView.setFocusable(false);
								} catch (JSONException e) {
									e.printStackTrace();
								}
					        }
					        public void onError(VolleyError error) { 
					        }
						});
					}
				} catch (JSONException e) { 
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(VolleyError error) {
				Log.i(TAG, "onerror ... "+error);
			}
		});
	}
	 
	//筛选 优惠卷
	private void filterVoucher(final JSONArray voucherArray,final int position){
		if(voucherArray != null) {
			SessionsModel.getSessions(new UtilVolley.JsonResponse() {
		        @Override
				public void onSuccess(JSONObject response,JSONArray responseArray) {
		        	try {
		        		//获取当前时间
						String current_time = response.getString("current_time").replace("-","").replace(" ","").replace(":","");
						filterVoucherState(voucherArray,current_time);   
						if(position==0){
							listAdapter.refursh(isnotConsumeList, Long.valueOf(current_time));
						} else {
							listAdapter.refursh(isConsumeList, Long.valueOf(current_time));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        }
		        public void onError(VolleyError error) { 
		        }
			});
		}
	}
	
	private void leftTabIsClickState() { 
		tab_unuse_text.setTextColor(getResources().getColor(
				R.color.voucher_C04D9F));
		tab_unuse_count.setTextColor(getResources().getColor(
				R.color.voucher_C04D9F));
		tab_use_text.setTextColor(getResources().getColor(
				R.color.voucher_919191));
		tab_use_count.setTextColor(getResources().getColor(
				R.color.voucher_919191));
	}
	
	/**
	 * Clears both lists and re-sorts every voucher. A voucher is unused only when applied_at reads
	 * as the text null and its expiry is not before now; otherwise it goes to the used list.
	 * expires_at loses dashes, T and colons and is cut to 14 digits, so a value like
	 * yyyy-MM-ddTHH:mm:ss followed by any suffix becomes yyyyMMddHHmmss. An expiry equal to now
	 * still counts as unused because the test is >=.
	 */
	private void filterVoucherState(JSONArray voucherArray,String current_time) { 
			isConsumeList.removeAll(isConsumeList);
			isnotConsumeList.removeAll(isnotConsumeList);
			String now = current_time.replace("-","").replace(" ","").replace(":","");
			for(int i = 0; i < voucherArray.length(); i++){
				try {
					JSONObject jsonObject = voucherArray.getJSONObject(i);
					String applied_at = voucherArray.getJSONObject(i).getString("applied_at"); //使用
					String expires_at = voucherArray.getJSONObject(i).getString("expires_at").replace("-","").replace("T","").replace(":","").substring(0,14); //期限
					if(i == 4) {
						Log.i(TAG, "applied_at :"+applied_at);
						Log.i(TAG, "expires_at : "+expires_at+"\ncurrent_time"+now);
					}
					if(applied_at.equals("null") && (Long.valueOf(expires_at) >= Long.valueOf(now))){
						isnotConsumeList.add(jsonObject);
						isnotConsumeCount = isnotConsumeList.size();
					} else {
						isConsumeList.add(jsonObject);
						isConsumeCount = isConsumeList.size();
					}
				} catch (JSONException e) { 
					e.printStackTrace();
				}
			}
	}
	
}
