/*
 * Shows the exchange store page. onCreate sets up the action bar, reads the screen width, binds
 * the widgets, builds the UStorePresenter, shows the cached coin count and asks the presenter to
 * load the malls. Each onResume reloads the sums, the coin count and the city ad label. The
 * presenter calls back the render, show and hide methods, and each of the three product sections
 * gets its own grid adapter tagged goods_100, goods_200 or goods_300. The scroll content stays
 * hidden behind a progress bar until three load flags are all true. Clicks on section headers, the
 * voucher image, the scratch-card image and banner pages are routed to presenter page-change
 * methods.
 */
package com.dalrirel.uapp_mvp.views;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrirel.adapter.ExchangeProductAdapter;
import com.dalrirel.helper.UActionBar;
import com.dalrirel.myinterface.OnShowBaseFunctionListener;
import com.dalrirel.myinterface.OnViewPagerItemClickListener;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.uapp_mvp.iviews.IUStoreView;
import com.dalrirel.uapp_mvp.models.ProductSummary;
import com.dalrirel.uapp_mvp.models.UMall;
import com.dalrirel.uapp_mvp.presenters.UStorePresenter;
import com.dalrirel.ui.FontTextView;
import com.dalrirel.utils.DensityHelper;
import com.dalrirel.utils.Util;
import com.dalrirel.view.MultifunctionViewPager;
import com.dalrirel.view.MyGridView;
import com.dalrirel.view.ScrollViewCanScrollHorizontal;

import java.util.ArrayList;
import java.util.List;

public class UStoreActivity extends Activity implements
		View.OnClickListener, IUStoreView, OnShowBaseFunctionListener {
	private UStorePresenter mUStorePresenter;
	private TextView mCoinCountText;
	private FontTextView getCount;// 获得价值，单位U币
	private FontTextView loseCount;// 消耗价值，单位U币
	private MyGridView productGridView100;
	private MyGridView productGridView200;
	private MyGridView productGridView300;
	private RelativeLayout productLayout100;
	private RelativeLayout productLayout200;
	private RelativeLayout productLayout300;
	private ImageView voucherLayout;
	private MultifunctionViewPager multifunctionViewPager;
	/**
	 * Screen width in pixels, set in initWidget; it scales the banner and image heights and is
	 * passed to the adapters and to loadCityIDAndShowAdLabel.
	 */
	private int widthScreen;
	private FontTextView firstProductLabel;
	private FontTextView secondProductLabel;
	private FontTextView thirdProductLabel;
	//滚动视图
	private ScrollViewCanScrollHorizontal mScrollView;
	//进度显示
	private ProgressBar mProgressBar;
	private ImageView imageGuagualeInter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_u_store);
		// Order matters here: views are bound before the presenter is built, and setWidgetAction
		// uses both mCoinCountText and the presenter, so it must run last.
		initActionBar();
		initWidget();
		mUStorePresenter=new UStorePresenter(this,this);
		setWidgetAction();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and on every return to the page, so the sums and the coin value are
		// refreshed each time.
		mUStorePresenter.loadUSum();
		//刷新标题信息中的U币值
		mUStorePresenter.loadUCoinCount();
		mUStorePresenter.loadCityIDAndShowAdLabel(widthScreen);
	}

	@Override
	public void initActionBar() {
		UActionBar actionBar=new UActionBar(findViewById(R.id.u_store_header_view));
		actionBar.setTitle(Util.getString(this,R.string.tab_exchange));
		mCoinCountText=(TextView) actionBar.getViewById(R.id.caction_right_coin_count);
		mCoinCountText.setVisibility(View.VISIBLE);
		actionBar.getViewById(R.id.caction_right_u_coin).setVisibility(View.VISIBLE);

	}

	@Override
	public void initWidget() {
		//获得当前手机屏幕分辨率宽
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Read once in onCreate, so a later change in screen width is not picked up.
		widthScreen = metric.widthPixels; 
				
		getCount=(FontTextView) findViewById(R.id.u_store_get_count);
		loseCount=(FontTextView) findViewById(R.id.u_store_lose_count);
		productLayout100=(RelativeLayout) findViewById(R.id.u_store_product100u_layout);
		productLayout100.setOnClickListener(this);
		productLayout200=(RelativeLayout) findViewById(R.id.u_store_product200u_layout);
		productLayout200.setOnClickListener(this);
		productLayout300=(RelativeLayout) findViewById(R.id.u_store_product300u_layout);
		productLayout300.setOnClickListener(this);
		productGridView100=(MyGridView) findViewById(R.id.u_store_100u_product_gridview);
		productGridView200=(MyGridView) findViewById(R.id.u_store_200u_product_gridview);
		productGridView300=(MyGridView) findViewById(R.id.u_store_300u_product_gridview);
		//设置伸缩图片(优惠券)大小
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(widthScreen,widthScreen*288/1080);
		params.setMargins(0, DensityHelper.dip2px(28f), 0, 0);
		voucherLayout=(ImageView) findViewById(R.id.u_store_voucher_layout);
		voucherLayout.setLayoutParams(params);
		voucherLayout.setOnClickListener(this);
		
		mScrollView=(ScrollViewCanScrollHorizontal) findViewById(R.id.u_store_scrollview);
		mProgressBar=(ProgressBar) findViewById(R.id.u_store_progress);
		//设置伸缩图片(刮刮乐)大小
		imageGuagualeInter=(ImageView) findViewById(R.id.u_store_guaguale_layout);
		// The same LayoutParams instance is given to both images, so any change to params applies
		// to both.
		imageGuagualeInter.setLayoutParams(params);
		imageGuagualeInter.setOnClickListener(this);

		firstProductLabel=(FontTextView) findViewById(R.id.u_store_100Product_text);
		secondProductLabel=(FontTextView) findViewById(R.id.u_store_200Product_text);
		thirdProductLabel=(FontTextView) findViewById(R.id.u_store_300Product_text);


	}

	@Override
	public void getData() {
		
	}


	@Override
	public void setWidgetAction() {
		// Shows the coin value stored in the user info until refreshCoinCount supplies the value
		// loaded in onResume.
		mCoinCountText.setText(""+Dalrirel.getUserInfo().getCoin());
		mUStorePresenter.loadUMall();
		
	}

	@Override
	public void renderViewPager(final List<Integer> list, long sleepTime) {
		// On later calls only the image list is refreshed; the new sleepTime is not applied to the
		// existing pager.
		if (multifunctionViewPager!=null) { 
			multifunctionViewPager.reFreshMultifunctionViewPager(list);
		}else {
			multifunctionViewPager=new MultifunctionViewPager(this,
					list, sleepTime, findViewById(R.id.u_store_viewpager),0);
			// The banner keeps a 1080:507 ratio, so on a 1080 px wide screen it is 507 px tall.
			multifunctionViewPager.setViewPagerWidthAndHeight(widthScreen, widthScreen*507/1080);
			multifunctionViewPager.setViewPagerStartScrollAuto();
			multifunctionViewPager.setViewPagerRollSmooth(700);
			multifunctionViewPager.setDotsLinerLayoutVisable(true);
			multifunctionViewPager.setWhenTouchViewPagerStopScroll();
			//滚动图片监听
			multifunctionViewPager.setOnItemClickListener(new OnViewPagerItemClickListener() {
				@Override
				public void onItemClick(View rootView, int pos) {
					//跳转回调
					switch (multifunctionViewPager.mImageResourcesIDs.get(pos)) {
					case R.drawable._exchange_guaguale:
						mUStorePresenter.changePagerGuaguale();
						break;
					case R.drawable._exchange_shuoming:
						mUStorePresenter.changePagerShiyongImage();
						break;
					case R.drawable._exchange_voucher:
						mUStorePresenter.changePagerVoucher();
						break;
					default:
						break;
					}
				}
			});
		}
	}

	@Override
	public void renderProduct100ULayout(
			ArrayList<ProductSummary> productList, int totalCount,
			String mallName,ArrayList<UMall> mallList) {
			// Each call builds a new adapter, replacing the one the grid had before.
			firstProductLabel.setText(mallName);
			ExchangeProductAdapter exchangeProductAdapter=new ExchangeProductAdapter(
					this, productList,totalCount, widthScreen, "goods_100",mallList);
			productGridView100.setAdapter(exchangeProductAdapter);
	}

	@Override
	public void hideProduct100ULayout() {
		productLayout100.setVisibility(View.GONE);
		productGridView100.setVisibility(View.GONE);
	}

	@Override
	public void showProduct100ULayout() {
		productLayout100.setVisibility(View.VISIBLE);
		productGridView100.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void renderProduct200ULayout(
			ArrayList<ProductSummary> productList, int totalCount,
			String mallName,ArrayList<UMall> mallList) {
			secondProductLabel.setText(mallName);
			ExchangeProductAdapter exchangeProductAdapter=new ExchangeProductAdapter(
					this, productList,totalCount,widthScreen, "goods_200",mallList);
			productGridView200.setAdapter(exchangeProductAdapter);
	}

	@Override
	public void hideProduct200ULayout() {
		productLayout200.setVisibility(View.GONE);
		productGridView200.setVisibility(View.GONE);
	}

	@Override
	public void showProduct200ULayout() {
		productLayout200.setVisibility(View.VISIBLE);
		productGridView200.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void renderProduct300ULayout(
			ArrayList<ProductSummary> productList, int totalCount,
			String mallName,ArrayList<UMall> mallList) {
			thirdProductLabel.setText(mallName);
			ExchangeProductAdapter exchangeProductAdapter=new ExchangeProductAdapter(
					this, productList,totalCount,widthScreen, "goods_300",mallList);
			productGridView300.setAdapter(exchangeProductAdapter);
	}

	@Override
	public void hideProduct300ULayout() {
		
	}

	@Override
	public void showProduct300ULayout() {
		productLayout300.setVisibility(View.VISIBLE);
		productGridView300.setVisibility(View.VISIBLE);
	}

	@Override
	public void showVoucherLayout() {
		voucherLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideVoucherLayout() {
		voucherLayout.setVisibility(View.GONE);
	}

	@Override
	public void renderGetConutAndLoseCountText(String get, String lose) {
		getCount.setText(get);
		loseCount.setText(lose);
	}
	
	
	/** Refresh the standard head U currency 
	 * @param coinCount
	 */
	@Override
	public void refreshCoinCount(String coinCount) {
		mCoinCountText.setText(coinCount);
	}
	
	/** Show the U store page once everything is loaded, otherwise show the progress bar
	 * @param productIsLoaded 
	 */
	@Override
	public void showUStorePageByLoadState(boolean productIsLoaded,boolean voucherIsLoaded,boolean uSumIsLoaded) {
			// The page is shown only when products, vouchers and sums have all loaded; if any flag
			// is false, the progress bar shows instead.
			if(productIsLoaded&&voucherIsLoaded&&uSumIsLoaded){
				mScrollView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
			}
			else{
				mScrollView.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);
			}
		
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.u_store_product100u_layout:
			mUStorePresenter.changePager100UProduct();
			break;
		case R.id.u_store_product200u_layout:
			mUStorePresenter.changePager200UProduct();
			break;
		case R.id.u_store_product300u_layout:
			mUStorePresenter.changePager300UProduct();
			break;
		case R.id.u_store_voucher_layout:
			mUStorePresenter.changePagerVoucher();
			break;
		case R.id.u_store_guaguale_layout:
			mUStorePresenter.changePagerGuaguale();
			break; 
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		  // The back key is handled by Util's finishActivity, and its result is returned as the
		  // handled flag; other keys get the default handling.
		  if(keyCode == KeyEvent.KEYCODE_BACK){
			 return Util.getInstance().finishActivity(this);
		 }
		  return super.onKeyDown(keyCode, event);
	}
}
