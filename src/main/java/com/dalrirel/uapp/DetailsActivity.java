/*
 * Shows one store's details. onCreate sizes the top banner from the screen width, puts in a
 * placeholder image and asks StoreModel.fetchStore for the store, with this activity as the JSON
 * callback. onSuccess then fills the banner pager, text fields, map, address rows, recommendation
 * list and the sign-in, purchase and share tasks, and fades the content in after 200 ms. The name,
 * response and task JSON saved there are what onClick later hands to PopupHelper, so they stay
 * empty or null until a response arrives. Scrolling past the banner turns the UActionBar into an
 * opaque bar showing the store name, and paging updates an "n/total" counter.
 */
package com.dalrirel.uapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.dalrirel.adapter.RecommandListAdapter;
import com.dalrirel.adapter.ViewPagerWithNumberAdapter;
import com.dalrirel.adapter.item.RecommandListItem;
import com.dalrirel.helper.ImgHelper;
import com.dalrirel.helper.PopupHelper;
import com.dalrirel.helper.UActionBar;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.model.StoreModel;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.ui.ParallaxScrollView;
import com.dalrirel.utils.DensityHelper;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;
import com.dalrirel.view.ViewPagerWithNumber;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店铺详情页
 */
@SuppressLint("NewApi")
public class DetailsActivity extends Activity implements
        View.OnClickListener, ParallaxScrollView.OnScrollChangedListener,
        UtilVolley.JsonResponse, ViewPager.OnPageChangeListener {

    private final String TAG = DetailsActivity.class.getSimpleName();

    public final static String P_TOP_IMAGE="top_image_url";
    public final static String P_IMAGE="top_image";
    public final static String LOCATION_Y="location_y";
    public final static String IMAGE_ID="image_id";
    public final static String P_IMAGE_HEIGHT="top_image_height";
    /**
     * Read in onCreate with a default of 0 when the extra is absent, then sent to
     * StoreModel.fetchStore and, as a string, to the sign-in exchange popup.
     */
    public final static String P_STORE_ID="store_id";

    private RelativeLayout details_image;
    private ViewPager details_viewPager;
    private TextView details_textView;

    private UActionBar mUActionBar;
    private ImageView details_imageView;
    private ImageView details_viewpager_mask;
    private View mContentHolder;
    private JSONArray major_images;
    /**
     * Mixed list handed to the pager adapter: index 0 holds the placeholder ImageView built in
     * onCreate, and each later entry is a sized image URL string added in onSuccess.
     */
    private ArrayList<Object> viewTopImagesOrUrl = new ArrayList<>();
    private ViewPagerWithNumberAdapter numberAdapter;
    private TranslateAnimation animIn;
    private TranslateAnimation animOut;
    private ViewGroup.LayoutParams topImageWrapperParams;
    private int topImageWidth;
    private int topImageHeight;
    private String mName = "";
    private ArrayList<RecommandListItem> mRList;
    /**
     * Full store response kept by onSuccess; the share branch of onClick reads its "id" and
     * "website" from it.
     */
    private JSONObject mResponse;
    /**
     * Task objects picked from the response's "tasks" array by type in onSuccess; each stays null
     * when no task of that type exists.
     */
    private JSONObject mSignJson;
    private JSONObject mConsumeJson;
    private JSONObject mShareJson;
    private int mStoreId = 0;
    private View mSignIn;
    private View mConsume;
    private String mTopImageUrl = "";

    private TextView mSignInCoinCountV;
    private TextView mBuyCoinCountV;
    private View mMaskView;
    private View mWrapper;

    private TextView mTitleV;
    private TextView mTagsV;
    private TextView mDescV;
    private NetworkImageView mMapV;
    private TextView mAddressV;
    private TextView mPhoneV;
    private TextView mOpenTimeV;
    private TextView mWebsiteV;
    private TextView mAvgCostV;

    private ListView mRecommandListView;
    private RecommandListAdapter mRListAdapter;
    /**
     * Number of pager entries, placeholder included, so it is at least 1 once onSuccess has set
     * it. onPageScrolled divides by it.
     */
    private int imageLength;
    private LinearLayout sign_consume_body;
    private ParallaxScrollView mScrollView;

    @SuppressWarnings("deprecation")
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_details);
        getActionBar().hide();

        // 上侧标题栏
        mUActionBar = new UActionBar(findViewById(R.id.header_view));
        mUActionBar.hideMiddle();
        mUActionBar.getHolderView().setOnClickListener(this);
        mUActionBar.hideBackground();
        mUActionBar.hide(UActionBar.SHARE);
        mUActionBar.show(UActionBar.BACK);
        mUActionBar.getViewById(R.id.caction_back_holder).setOnClickListener(this);
        mUActionBar.setLeftTitle(Util.getString(this,R.string.tab_home));
        mUActionBar.getViewById(R.id.caction_left_title).setBackgroundColor(Color.TRANSPARENT);
        mUActionBar.getView(UActionBar.SHARE).setOnClickListener(this);

        // 顶部大的banner一得先拉取数据之后渲染
        details_imageView = (ImageView) findViewById(R.id.details_imageView);
        details_viewpager_mask= (ImageView) findViewById(R.id.details_viewpager_mask);
        details_image = (RelativeLayout) findViewById(R.id.details_image);
        details_viewPager = (ViewPager) details_image.findViewById(R.id.viewpager);
        details_textView = (TextView) details_image.findViewById(R.id.num);

        mWrapper = findViewById(R.id.details_wrapper);
        mMaskView = findViewById(R.id.details_mask);
        mScrollView = (ParallaxScrollView) findViewById(R.id.details_pscrollview);
        mContentHolder = findViewById(R.id.content_holder);
        mSignIn = findViewById(R.id.details_sign_in_holder);
        mConsume = findViewById(R.id.details_consume_holder);
        mRecommandListView = (ListView) findViewById(R.id.details_recommand_list);

        mTagsV = (TextView) findViewById(R.id.details_tags);
        mTitleV = (TextView) findViewById(R.id.details_title);
        mDescV = (TextView) findViewById(R.id.details_description);
        mMapV = (NetworkImageView) findViewById(R.id.details_map);
        mAddressV = (TextView) findViewById(R.id.details_address);
        mPhoneV = (TextView) findViewById(R.id.details_phone);
        mOpenTimeV = (TextView) findViewById(R.id.details_officehours_content);
        mWebsiteV = (TextView) findViewById(R.id.details_url);
        mAvgCostV = (TextView) findViewById(R.id.details_consume);

        mSignInCoinCountV = (TextView) findViewById(R.id.details_signin_coin_count);
        mBuyCoinCountV = (TextView) findViewById(R.id.details_buy_coin_count);

        sign_consume_body = (LinearLayout) findViewById(R.id.details_bottom_container);
        // 获取传递过来的参数
        Intent i = getIntent();
        mStoreId = i.getIntExtra(P_STORE_ID, 0);
        mTopImageUrl = i.getStringExtra(P_TOP_IMAGE);

        mTitleV.setOnClickListener(this);
        mScrollView.setOnScrollListener(this);
        mConsume.setOnClickListener(this);
        mSignIn.setOnClickListener(this);


        // Empties the list so the placeholder added below sits at index 0 and the server images
        // follow it.
        viewTopImagesOrUrl.removeAll(viewTopImagesOrUrl);

        // 图片的尺寸经验值为 1080 * 768 ，固定按照这个比例进行等比例缩放（以屏幕宽度做为基准比例）
        topImageWidth = DensityHelper.getDisplay().getWidth();
        // Integer scaling to the 1080:768 ratio. A 720 px wide screen gives 720 * 768 / 1080 =
        // 512, and a 1080 px screen gives 768.
        topImageHeight = (topImageWidth * 768) / 1080;
        // One pixel is taken off the scaled height, so a 720 px screen ends with a 511 px banner.
        topImageHeight--;
        details_image.setLayoutParams(new RelativeLayout.LayoutParams(topImageWidth, topImageHeight));

        // 临时图片
        topImageWrapperParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topImageHeight);
        ImageView iv = new ImageView(this);
        iv.setImageDrawable(StaticArg.getDrawable());
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setLayoutParams(topImageWrapperParams);
        viewTopImagesOrUrl.add(iv);

        // 替换填充逻辑，直接加载纯图片，不需要任何的逻辑
        details_imageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topImageHeight));
        details_imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        details_imageView.setImageDrawable(StaticArg.getDrawable());
        details_viewpager_mask.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topImageHeight));

        // 从服务器拉取店铺信息
        StoreModel.fetchStore(mStoreId, Dalrirel.getUserId(),DetailsActivity.this);
        mScrollView.scrollTo(0, 0);

        // 发送当前定位信息
        UpdateLocationReceiver.sendLocation(this, Dalrirel.getUserId());

    }

    @SuppressLint("NewApi")
    @Override
    public void onBackPressed() {
        // The result code is set before finish so the caller receives it. The transition override
        // below removes the exit animation.
        setResult(9152);
        finish();
        overridePendingTransition(R.anim.none, R.anim.none);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ShareResponseActivity.finishSelf();
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu item is handled here, so every selection falls through to the default Activity
        // handling.
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        // These background colours are applied on every click, including back and share, before
        // the switch picks a branch.
        findViewById(R.id.details_wrapper).setBackgroundColor(getResources().getColor(android.R.color.black));
        findViewById(R.id.details_pscrollview).setBackgroundColor(getResources().getColor(android.R.color.white));
        switch (v.getId()) {
            case R.id.details_sign_in_holder:
                // mSignJson and mName come from onSuccess. Before a response arrives they are null
                // and "", and they are passed on unchanged.
                PopupHelper.showExchange(DetailsActivity.this,mWrapper, 4, Dalrirel.getUserId(), mName, mSignJson, mStoreId
                        + "");
                break;
            case R.id.details_consume_holder:
                PopupHelper.showExchange(DetailsActivity.this,mWrapper, 2, Dalrirel.getUserId(), mName, mConsumeJson, null);
                break;
            case R.id.caction_back_holder:
                onBackPressed();
                break;
            case R.id.caction_share:
                // All three values must be present. mShareJson is only assigned in onSuccess after
                // mResponse, so getting past this check also means mResponse is set.
                if (mTopImageUrl == null || mTopImageUrl.isEmpty() || mName == null || mName.isEmpty() || mShareJson == null) {
                    Log.w(TAG, String.format("TopImageUrl %s or Name %s or ShareTaskJson %s is empty", mTopImageUrl, mName, mShareJson));
                    break;
                }
                try {
                    Log.d(TAG, " shareJson" + mShareJson);
                    // A key missing here or in mResponse throws JSONException, which is caught
                    // below, so no share popup appears.
                    String id = mShareJson.getString("id");
                    String sId = mResponse.getString("id");
                    String surl = mResponse.getString("website");
                    String slabel = mShareJson.getString("label");
                    // The same download URL, built from the city plus the geo name and the user
                    // id, goes both at the end of the share text and as the link argument. The top
                    // image URL is requested at size 100.
                    PopupHelper.showShare(
                            false,
                            0,
                            DetailsActivity.this,"",
                            "U元宝发现好店",
                            String.format("我用U元宝发现了一个不错的店铺：%s，推荐你一起来看看。前往下载：", mName)
                                    + AppConfig.getDownloadUrl(Dalrirel.getCity() + Dalrirel.getGeoName(), Dalrirel.getUserId() + ""),
                            ImgHelper.genImgUrl(mTopImageUrl, 100),
                            mScrollView,
                            AppConfig.getDownloadUrl(Dalrirel.getCity() + Dalrirel.getGeoName(), Dalrirel.getUserId() + ""), sId, id, slabel,
                            "details");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * 监听 ScrollView 的滚动,当滚到一定地点的时候 显示 title
     */
    @Override
    public void onScrollChanged(int x, int y, int oldX, int oldY) {
        float scrollY = y;
        // Trigger point is the banner height minus the action bar height. For example, a 767 px
        // banner with a 168 px bar switches at a scroll of 599 px.
        int triggerHeight = details_image.getHeight() - getActionBar().getHeight();
        // The middle holder's visibility acts as the state flag, so each branch runs only on the
        // first scroll event that crosses the trigger, not on every event.
        if (scrollY < triggerHeight && mUActionBar.getViewById(R.id.caction_middle_holder).getVisibility() == View.VISIBLE) {
            mUActionBar.hideBackground();
            mUActionBar.hideMiddle();
        } else if (scrollY >= triggerHeight && mUActionBar.getViewById(R.id.caction_middle_holder).getVisibility() == View.GONE) {
            Log.d("Details_title", "background");
            mUActionBar.showBackground();
            mUActionBar.getViewById(R.id.caction_middle_holder).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSuccess(JSONObject response, JSONArray responseArray) {
        Log.d(TAG, "response 。。。details");
        try {
            mResponse = response;
            // Any missing key or wrong type from here on throws. The catch blocks then skip the
            // rest of the method, including the delayed fade-in at the end.
            mName = mResponse.getString("name");
            major_images = mResponse.getJSONArray("major_images");

            // 服务器有数据显示就显示出来
            // 放入特定的 image 尺寸
            for (int i = 0, len = major_images.length(); i < len; i++) {
                // Each server image is added after the placeholder, sized to the screen width.
                viewTopImagesOrUrl.add(ImgHelper.genImgUrl(major_images.getJSONObject(i)
                        .getString("url"), DensityHelper.getDisplay().getWidth()));
            }
            // With three server images the list holds the placeholder plus three URLs, so
            // imageLength is 4.
            imageLength = viewTopImagesOrUrl.size();
            numberAdapter = new ViewPagerWithNumberAdapter(DetailsActivity.this, viewTopImagesOrUrl,
                    major_images, mName);
            details_viewPager.setAdapter(numberAdapter);
            details_viewPager.setOnPageChangeListener(DetailsActivity.this);
            // 将位置设置为很大，这样就可以无限拖动。。。
            details_viewPager.setCurrentItem(imageLength * 1000);
            // A length of 1 means only the placeholder is present, so the static image view is
            // shown and tapping it opens ViewPagerWithNumber at position 0.
            if (imageLength <= 1) {
                Log.i(TAG, "if(imageLength <= 1)");
                details_imageView.setVisibility(View.VISIBLE);
                details_image.setVisibility(View.INVISIBLE);
                details_imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DetailsActivity.this, ViewPagerWithNumber.class);
                        intent.putExtra("currentPosition", 0);
                        intent.putExtra("major_images", "nothing");
                        intent.putExtra("mName", mName);
                        startActivity(intent);
                    }
                });
            } else {
                details_imageView.setVisibility(View.INVISIBLE);
                details_image.setVisibility(View.VISIBLE);
                // The counter starts at "1/n", and onPageScrolled keeps it current as the pager
                // moves.
                details_textView.setText("1/"+ imageLength);
            }
            JSONArray addrJArr = response.getJSONArray("addresses");
            mUActionBar.setTitle(mName);
            // Only the first address is used. An empty "addresses" array throws here and aborts
            // the rest of the method.
            JSONObject addrJson = addrJArr.getJSONObject(0);

            // 隐藏问题,优化逻辑
            if (!response.isNull("tags") && !response.getString("tags").equals("null")
                    && !response.getString("tags").isEmpty()) {
                mTagsV.setText(response.getString("tags"));
            } else {
                mTagsV.setVisibility(View.GONE);
            }
            if (!response.isNull("title") && !response.getString("title").equals("null")
                    && !response.getString("title").isEmpty()) {
                mTitleV.setText(response.getString("title"));
            } else {
                mTitleV.setVisibility(View.GONE);
            }
            if (!response.isNull("desc") && !response.getString("desc").equals("null")
                    && !response.getString("desc").isEmpty()) {
                mDescV.setText(response.getString("desc"));
            } else {
                mDescV.setVisibility(View.GONE);
            }
            // 地图图片取 store_map 字段
            if (!addrJson.isNull("store_map") && !addrJson.getString("store_map").equals("null")
                    && !addrJson.getString("store_map").isEmpty()) {
                String url = addrJson.getString("store_map");
                // The stored map path is relative and is appended to the ULife host. If that image
                // fails to load, the ifmap_isnull drawable is shown instead.
                String rurl = AppConfig.getULifeHost() + url;
                mMapV.setImageUrl(rurl, BaseApplication.getUtilVolley().getImageLoader());
                mMapV.setErrorImageResId(R.drawable.ifmap_isnull);
            } else {
                mMapV.setVisibility(View.GONE);
            }
            // The address, phone, opening-hours, website and average-cost rows are only ever made
            // visible here, never hidden, so their layout state decides what shows when data is
            // missing.
            if (!addrJson.isNull("name") && !addrJson.getString("name").isEmpty()) {
                mAddressV.setText(addrJson.getString("name"));
                findViewById(R.id.details_addr_holder).setVisibility(View.VISIBLE);
            }

            if (!addrJson.isNull("tel") && !addrJson.getString("tel").isEmpty()) {
                mPhoneV.setText(addrJson.getString("tel"));
                findViewById(R.id.details_phone_holder).setVisibility(View.VISIBLE);
            }
            if (!addrJson.isNull("open_time") && addrJson.getJSONArray("open_time").length() > 0) {
                StringBuilder builder = new StringBuilder();
                JSONArray timeJArr = addrJson.getJSONArray("open_time");
                // Entries are joined with newlines, so ["9:00-12:00","14:00-18:00"] becomes
                // "9:00-12:00\n14:00-18:00" once the trailing newline is cut.
                for (int k = 0; k < timeJArr.length(); k++) {
                    builder.append(timeJArr.get(k));
                    builder.append("\n");
                }
                // 因为有个拼接的 \n 所以去掉
                mOpenTimeV.setText(builder.substring(0, builder.length() - 1));
                findViewById(R.id.details_open_time_holder).setVisibility(View.VISIBLE);
            }
            Log.d("website", response.getString("website"));
            // The website row is shown for any non-empty value. A response without "website"
            // throws at the log line above, before this check.
            if (response.getString("website").equals("") || response.getString("website") == null) {

            } else {
                findViewById(R.id.details_url_holder).setVisibility(View.VISIBLE);
                mWebsiteV.setText(response.getString("website"));
            }
            if (addrJson.isNull("avg_cost") || addrJson.getString("avg_cost").equals("null")
                    || addrJson.getString("avg_cost") == null) {

            } else {
                findViewById(R.id.details_avg_holder).setVisibility(View.VISIBLE);
                // A value of "50" is shown as "￥50".
                mAvgCostV.setText("￥" + addrJson.getString("avg_cost"));
            }

            // RecommandList
            JSONArray specJsonArr = response.getJSONArray("specific_images");
            mRList = new ArrayList<RecommandListItem>();
            JSONArray shownSpecArr = new JSONArray();
            // Each kept group becomes one list row built from its first three image URLs.
            // shownSpecArr keeps the matching full objects in the same order for the adapter.
            for (int j = 0; j < specJsonArr.length(); j++) {
                JSONObject obj = specJsonArr.getJSONObject(j);
                JSONArray imgJArr = obj.getJSONArray("images");
                // Entries with fewer than three images are left out of mRList, and of the groups
                // passed on, so row i opens group i.
                if(imgJArr.length() >= 3){
                    shownSpecArr.put(obj);
                    mRList.add(new RecommandListItem(obj.getString("name"), imgJArr
                            .getJSONObject(0).getString("url"), imgJArr.getJSONObject(1).getString("url"), imgJArr
                            .getJSONObject(2).getString("url")));
                    //有项才显示底部线条
                    findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
                }
            }
            mRListAdapter = new RecommandListAdapter(DetailsActivity.this, mRList, shownSpecArr, mName);
            mRecommandListView.setAdapter(mRListAdapter);


            JSONArray tasks = response.getJSONArray("tasks");
            // getTask returns the first task whose "type" matches, or null.
            mSignJson = getTask(tasks, "beacon_in");
            mConsumeJson = getTask(tasks, "trade");
            mShareJson = getTask(tasks, "link_share");
            if (mConsumeJson != null) {
                String content = mConsumeJson.getString("label");
                // Only the part before the first "/" is shown, so "20/100" displays "20". A label
                // with no "/" makes substring throw, and the catch below skips the rest of the
                // method.
                mBuyCoinCountV.setText(content.substring(0, content.indexOf("/")));
            }
            if (mSignJson != null) {
                mSignInCoinCountV.setText(mSignJson.getString("label"));
            }
            // The share button is shown only when a link_share task exists, which the share branch
            // of onClick also requires.
            if (mShareJson != null) {
                mUActionBar.show(UActionBar.SHARE);
            } else {
                mUActionBar.hide(UActionBar.SHARE);
            }

            // sign 和 consume 有一个没有 label和desc都不显示
            if (mConsumeJson != null && mSignJson != null &&
                    Integer.parseInt(mSignJson.getString("label")) != 0) {
                sign_consume_body.setVisibility(View.VISIBLE);
            }

            // 优化页面进入效果，延时展示数据
            Handler handler = new Handler();
            // The content holder is revealed 200 ms after the data is bound. setFillAfter keeps it
            // at the fade-in end state.
            handler.postDelayed(new Runnable() {
                public void run() {
                    Animation a = AnimationUtils.loadAnimation(
                            DetailsActivity.this, R.anim.fade_in);
                    a.setFillAfter(true);
                    mContentHolder.setVisibility(View.VISIBLE);
                    mContentHolder.startAnimation(a);
                }
            }, 200);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed fetch is ignored. The placeholder banner stays and the content holder is never
     * faded in.
     */
    @Override
    public void onError(VolleyError error) {
    }

    /**
     * Linear search that stops at the first match. If an entry lacks "type", the JSONException is
     * printed and null is returned, because a match always breaks out before any later entry is
     * read.
     */
    private JSONObject getTask(JSONArray jsonArray, String type) {
        JSONObject taskJson = null;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.getJSONObject(i).getString("type").equals(type)) {
                    taskJson = jsonArray.getJSONObject(i);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return taskJson;
    }

    @SuppressLint("NewApi")
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @SuppressLint({"DefaultLocale", "NewApi"})
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // The pager positions run far past the list size, so the counter wraps with a modulo.
        // Position 4001 with 4 entries shows "2/4". imageLength is set before this listener is
        // registered, so it is at least 1 here.
        details_textView.setText((position % imageLength) + 1 + "/" + imageLength);
    }

    @SuppressLint("NewApi")
    @Override
    public void onPageSelected(int position) {
    }
}
