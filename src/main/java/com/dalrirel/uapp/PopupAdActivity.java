/*
 * Shows the ad images passed in the launching intent as a swipeable pager, with one indicator dot
 * per ad, and closes the popup by shrinking its body. onCreate finds and sizes the views, builds
 * one dot and one image page per ad, then wires the pager, the dot highlighting and the close
 * button. The current page is kept in a static field, so a later popup opens on the page last
 * shown. The close button and the back key both run the same shrink, which finishes the activity
 * once the body height reaches the bottom of the close button.
 */
package com.dalrirel.uapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.dalrirel.helper.ImgHelper;
import com.dalrirel.helper.Router;
import com.dalrirel.uapp_mvp.models.Advertising;
import com.dalrirel.utils.DensityHelper;
import com.dalrirel.utils.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PopupAdActivity extends Activity {

    private final String TAG = "PopupAdActivity";
    public static String P_AD_LIST = "advertising";

    private RelativeLayout popupAdMainBody;
    private RelativeLayout popupAdBody;
    private ImageView popupAd_X_delete;
    private View popupAd_line;

    private LinearLayout popupAd_viewpager_layout;
    private ViewPager popupAd_viewpager;

    private LinearLayout popupAd_point_layout;

    /**
     * Static handle to the live instance; it is set in onCreate and cleared in onDestroy and again
     * when the shrink finishes.
     */
    public static PopupAdActivity popupAdActivity;

    private ArrayList<Advertising> adList = new ArrayList<Advertising>();
    private ArrayList<ImageView> viewsList, dotsList;
    /**
     * Static, so it outlives this activity; it picks the page and the highlighted dot shown on
     * open, and onPageSelected updates it.
     */
    public static int currentPosition = 0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (popupAdActivity != null) {
            popupAdActivity = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_ad_activity);

        popupAdActivity = this;

        // Order matters: getWidget finds the dot row and the pager that getIntentData fills, and
        // setWidgetAction's adapter reads the page list that getIntentData builds.
        getWidget();
        getIntentData();
        setWidgetAction();

        Log.i(TAG, "onCreate");
    }

    @Override
    public void onBackPressed() {
        // Back skips the default finish and runs the shrink instead, which finishes the activity
        // itself.
        setWindowHeight();
    }

    private void getIntentData() {
        Intent intent = getIntent();
        // The caller must put an ArrayList of Advertising under P_AD_LIST; if it is absent, adList
        // is null and the size check below throws NullPointerException.
        adList = (ArrayList<Advertising>) intent.getSerializableExtra(P_AD_LIST);

        viewsList = new ArrayList<ImageView>();
        dotsList = new ArrayList<ImageView>();

        if (adList.size() > 0) {
            Log.i(TAG, "数据不为空");
            // One params object serves every dot; setMargins writes the same 3dp side margins to
            // it on each pass.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            if (adList.size() == 1) {
                // INVISIBLE keeps the row's space, so the layout is the same with one ad or with
                // many.
                popupAd_point_layout.setVisibility(View.INVISIBLE);
            }

            for (int i = 0, len = adList.size(); i < len; i++) {
                ImageView imageView = new ImageView(this);
                params.setMargins(DensityHelper.dip2px(3), 0, DensityHelper.dip2px(3), 0);
                imageView.setLayoutParams(params);
                dotsList.add(imageView);
                // Only the dot of the page at currentPosition gets the highlighted drawable.
                if (i == currentPosition) {
                    dotsList.get(i).setBackgroundResource(R.drawable._exchange_vipager_white_dot);
                } else {
                    dotsList.get(i).setBackgroundResource(R.drawable._popupad_unpress_white_dot);
                }
                popupAd_point_layout.addView(imageView);

                // Each page loads its ad image through Volley's image loader at the screen width
                // and shows a grey background until the image arrives. The view's tag holds the
                // ad's link, which a tap opens through Router as a webview page.
                final NetworkImageView networkImageView = new NetworkImageView(this);
                networkImageView.setBackgroundColor(0xffBFBFBF);
                networkImageView.setImageUrl(ImgHelper.genImgUrl(adList.get(i).getImage(), windowWidth), BaseApplication.getUtilVolley().getImageLoader());
                networkImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                networkImageView.setAdjustViewBounds(true);
                networkImageView.setTag(adList.get(i).getUrl());
                networkImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Router router = new Router(PopupAdActivity.this);
                        router.changePage("webview", (String) networkImageView.getTag());
                    }
                });

                viewsList.add(networkImageView);
            }
        }
    }

    private void getWidget() {
        popupAd_X_delete = (ImageView) findViewById(R.id.popupAd_X_delete);
        popupAd_line = findViewById(R.id.popupAd_line);
        popupAd_viewpager_layout = (LinearLayout) findViewById(R.id.popupAd_viewpager_layout);
        popupAd_point_layout = (LinearLayout) findViewById(R.id.popupAd_point_layout);
        popupAd_viewpager = (ViewPager) findViewById(R.id.popupAd_viewpager);
        // The pager is the screen width minus 30dp wide, and its height keeps a 954:1060 ratio.
        // For example, a 1080 px screen where dip2px(30) is 90 gives a width of 990 and a height
        // of 990*1060/954 = 1100. Multiplying first leaves the integer truncation to the last
        // step.
        final int viewpagerWidth = windowWidth - DensityHelper.dip2px(30);
        final int viewpagerHeight = viewpagerWidth * 1060 / 954;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewpagerWidth, viewpagerHeight);
        popupAd_viewpager.setLayoutParams(params);

        popupAdBody = (RelativeLayout) findViewById(R.id.popupAdBody);
        popupAdMainBody = (RelativeLayout) findViewById(R.id.popupAdMainBody);
    }

    private void setWidgetAction() {

        // The pages are the prebuilt views: instantiateItem adds a view and returns it as the key,
        // so isViewFromObject can compare by identity, and destroyItem only detaches the view.
        popupAd_viewpager.setAdapter(new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return viewsList.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(viewsList.get(position));
                return viewsList.get(position);
            }
        });
        // Restores the saved page. The listener is attached afterwards, so this call does not run
        // onPageSelected; the dots were already highlighted in getIntentData.
        popupAd_viewpager.setCurrentItem(PopupAdActivity.currentPosition);
        popupAd_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Saves the page statically and moves the highlight so that only the selected dot
                // gets the white drawable.
                PopupAdActivity.currentPosition = position;
                for (int i = 0; i < dotsList.size(); i++) {
                    if (i == position) {
                        dotsList.get(i).setBackgroundResource(R.drawable._exchange_vipager_white_dot);
                    } else {
                        dotsList.get(i).setBackgroundResource(R.drawable._popupad_unpress_white_dot);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        popupAd_X_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWindowHeight();
            }
        });
        // Starts the line animation; the pager block fades in only after that animation ends.
        setPopupAdLineHeight();
    }

    /**
     * Field initializers run when the instance is constructed, before onCreate, so getWidget and
     * getIntentData can already read these screen sizes. windowHeight then serves as the running
     * height that the shrink decrements.
     */
    private int windowHeight = DensityHelper.getDisplay().getHeight();
    private int windowWidth = DensityHelper.getDisplay().getWidth();

    // Shrinks the popup body step by step until it reaches the close button, then closes
    private void setWindowHeight() {
        // The target height is the bottom edge of the close button within its parent, that is, its
        // top plus its height.
        final int height = popupAd_X_delete.getHeight() + popupAd_X_delete.getTop();
        // The timer ticks every 1 ms off the UI thread, and each tick posts a step to the UI
        // thread that cuts 5 px from the body height. For example, going from 1920 down to a
        // target of 200 takes (1920 - 200) / 5 = 344 steps before the timer is cancelled and the
        // activity finishes.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.i(TAG, "windowHeight" + windowHeight);
                        windowHeight -= 5;
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(windowWidth, windowHeight);
                        popupAdBody.setLayoutParams(params);
                        if (windowHeight <= height) {
                            timer.cancel();
                            popupAdMainBody.setVisibility(View.GONE);
                            finish();
                            overridePendingTransition(-1, -1);
                            popupAdActivity = null;
                        }
                    }
                });
            }
        }, 1, 1);
    }

    private void setPopupAdLineHeight() {
        // The listener is attached just after the start but still receives onAnimationEnd, because
        // the animation runs on later frames of this same UI thread.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.extend_0_1_duration_400);
        popupAd_line.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                setPopupAdViewPagerLayoutAlphaFrom0To1();
            }
        });
    }

    private void setPopupAdViewPagerLayoutAlphaFrom0To1() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha_0_1_duration_300);
        popupAd_viewpager_layout.startAnimation(anim);
    }

}
