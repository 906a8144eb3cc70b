/*
 * Drives an image carousel inside an existing layout: it finds a ViewPager and a dots row under a
 * root view, adds one dot per image, and gives the pager an adapter serving resource IDs, URLs or
 * bitmaps, whichever was supplied. With a positive delay the adapter reports Integer.MAX_VALUE
 * pages, starts far from zero and reduces each position modulo the image count, so swiping seems
 * endless both ways. A Handler message loop advances one page per delay while auto scroll runs,
 * and an optional touch listener pauses it during drags. The selected index lives in a static
 * field shared by all instances.
 */
package com.dalrirel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.android.volley.toolbox.NetworkImageView;
import com.dalrirel.myinterface.OnShowBaseFunctionListener;
import com.dalrirel.myinterface.OnViewPagerItemClickListener;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp.R;
import com.dalrirel.utils.DensityHelper;
import com.dalrirel.utils.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 首页轮播ViewPager
 *
 */
public class MultifunctionViewPager implements OnShowBaseFunctionListener {
    /**
     * Dots保持布局中的默认位置
     */
    public static final int BELOW_VIEWPAGER = 0;
    /**
     * Dots竖行放在右下角
     */
    public static final int END_VIEWPAGER = 1;
    private final String TAG = "MultifunctionViewPager";
    private ViewPager mViewPager;
    private PagerAdapter adapter;
    private LinearLayout mLinearLayout;


    /**
     * Each constructor passes null for two of these three sources; getData and the adapter read
     * the first non-null one, in the order resource IDs, URLs, bitmaps.
     */
    public List<Integer> mImageResourcesIDs = new ArrayList<>();
    public List<String> mImageUrls = new ArrayList<>();
    public List<Bitmap> mImageBitmaps = new ArrayList<>();


    /**
     * One dot view per image, rebuilt by getData; its size is the image count used to wrap
     * positions and to compute the starting offset.
     */
    public List<ImageView> dots = new ArrayList<>();
    private LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    public Context mContext;
    /**
     * Static, so every instance reads and writes the same index; onPageSelected keeps it in 0 to
     * count-1.
     */
    public static int currentPostion = 0;
    /**
     * Milliseconds between automatic page changes; zero or less turns off both auto scroll and the
     * endless page range.
     */
    public long mDelayTime;
    private boolean autoScroll = false;
    // 为了防止用户碰了一下就不对，再改回去，还要引入变量记录auto是否被touch停止的
    private boolean stopByTouch = false;

    private final int MSG_CHANGE_PHOTO = 1003;


    /**
     *
     * @param context
     * @param imagesIDs
     * @param delayTime 当delaytime<=0的时候就默认轮播不滚动
     * @param rootView
     */
    public MultifunctionViewPager(Context context, List<Integer> imagesIDs, long delayTime, View rootView,int currentPostion) {
        // The last parameter is unused; its type only picks the overload, since List<Integer>,
        // List<Bitmap> and List<String> erase to the same type and could not be told apart
        // otherwise.
        setAttr(context, imagesIDs, null,null, delayTime, rootView);
    }

    public MultifunctionViewPager(Context context, List<Bitmap> bitmapList, long delayTime, View rootView,Bitmap currentPostion) {
        setAttr(context, null, null, bitmapList, delayTime, rootView);
    }

    public MultifunctionViewPager(Context context, List<String> urlList, long delayTime, View rootView,String currentPostion) {
        setAttr(context, null, urlList,null, delayTime, rootView);
    }

    public ViewPager getmViewPager() {
        return mViewPager;
    }

    public void setmViewPager(ViewPager mViewPager) {
        this.mViewPager = mViewPager;
    }

    public void setAttr(Context context,List<Integer> imageResourcesIDs,List<String> imageUrls,
                        List<Bitmap> imageBitmaps,long delayTime,View rootView){
        mContext = context;
        mImageResourcesIDs = imageResourcesIDs;
        mImageUrls = imageUrls;
        mImageBitmaps = imageBitmaps;
        mDelayTime = delayTime;
        // Order matters: the views must be found before getData adds dots to the row, and dots
        // must exist before setWidgetAction derives the starting item from their count.
        initWidget(rootView);
        getData();
        setWidgetAction();
    }

    /**
     * Empty listener methods; setup runs through the private initWidget(View) instead.
     */
    @Override
    public void initWidget() {
    }

    @Override
    public void initActionBar() {
    }

    private void initWidget(View rootView) {
        DensityHelper.init(mContext);
        // If rootView is null the exception is only logged and both views stay null.
        try {
            mViewPager = (ViewPager) rootView.findViewById(R.id.MutifuntionViewPager);
            mLinearLayout = (LinearLayout) rootView.findViewById(R.id.MutifunctionDotsLayout);
        } catch (Exception e) {
            Log.i(TAG, "根视图不存在或者其他异常");
        }

    }

    @Override
    public void getData() {
        // Clearing both the list and the row first lets getData run again on refresh without
        // duplicating dots.
        dots.removeAll(dots);
        mLinearLayout.removeAllViews();
        // Every dot shares this one params object, giving each 3 dp on its left and right.
        dotParams.setMargins(DensityHelper.dip2px(3), 0, DensityHelper.dip2px(3), 0);

        if (mImageResourcesIDs != null) {
            for (int i = 0; i < mImageResourcesIDs.size(); i++) {
                initDotImageBackground(i,currentPostion);
            }
        } else if (mImageUrls != null) {
            for (int i = 0; i < mImageUrls.size(); i++) {
                initDotImageBackground(i,currentPostion);
            }
        } else if (mImageBitmaps != null) {
            for (int i = 0; i < mImageBitmaps.size(); i++) {
                initDotImageBackground(i,currentPostion);
            }
        }
    }

    @Override
    public void setWidgetAction() {
        adapter = getMultifunctionPagerAdapter();
        mViewPager.setAdapter(adapter);
        // With auto scroll the pager starts at currentPostion + count × 1000; for 3 images and
        // index 0 that is item 3000, which wraps to image 0 and leaves 3000 pages to swipe back
        // through.
        if (mDelayTime <= 0) {
            mViewPager.setCurrentItem(currentPostion);
        } else {
            mViewPager.setCurrentItem(currentPostion + dots.size() * 1000);
        }

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Maps the large pager position back to an image, e.g. item 3004 with 3 dots gives
                // index 1, which turns red while the rest turn white.
                currentPostion = position % dots.size();
                for (int i = 0; i < dots.size(); i++) {
                    if (i == currentPostion) {
                        dots.get(currentPostion).setBackgroundResource(R.drawable._exchange_vipager_red_dot);
                    } else {
                        dots.get(i).setBackgroundResource(R.drawable._exchange_vipager_white_dot);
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
    }

    /**
     * 添加一个小圆点，当前位置的圆点显示为红色
     */
    public void initDotImageBackground(int i, int currentPostion) {

        // i must equal the current size of dots, because the new view is read back with
        // dots.get(i) right after it is appended.
        ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(dotParams);
        dots.add(imageView);

        if (i == currentPostion) {
            dots.get(i).setBackgroundResource(R.drawable._exchange_vipager_red_dot);
        } else {
            dots.get(i).setBackgroundResource(R.drawable._exchange_vipager_white_dot);
        }
        mLinearLayout.addView(imageView);
    }



    /**
     * 设置首页轮播图ViewPager的宽高
     *
     * @param width
     * @param height
     */
    public void setViewPagerWidthAndHeight(int width, int height) {
        // The pager's previous layout params, including any rules or margins, are replaced by
        // these.
        mViewPager.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
    }

    /**
     * 设置首页轮播小圆点的状态
     *
     * @param visible
     */
    public void setDotsLinerLayoutVisable(boolean visible) {
        if (visible) {
            mLinearLayout.setVisibility(View.VISIBLE);
        } else {
            mLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 设置小圆点的位置
     */
    public void setDotsLinerLayoutLocation(int location) {
        switch (location) {
            case BELOW_VIEWPAGER:
                break;
            case END_VIEWPAGER:
                // Pins the dots row to the pager's right and bottom edges with 15 dp margins,
                // replacing its layout params; BELOW_VIEWPAGER and other values leave the layout
                // as it is.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.MutifuntionViewPager);
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.MutifuntionViewPager);
                layoutParams.setMargins(0, 0, DensityHelper.dip2px(15), DensityHelper.dip2px(15));
                mLinearLayout.setLayoutParams(layoutParams);
                break;

            default:
                break;
        }
    }

    /**
     * 设置首页图片切换平稳流畅
     *
     * @param time
     */
    public void setViewPagerRollSmooth(int time) {
        try {
            Field scrollerField;
            // ViewPager keeps its scroller in the private mScroller field, so reflection swaps in
            // a FixedSpeedScroller; if that fails the exception is swallowed and the default
            // scroller stays.
            scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(mViewPager.getContext());
            scrollerField.set(mViewPager, scroller);
            scroller.setmDuration(time);
        } catch (Exception e) {
        }
    }

    public class FixedSpeedScroller extends Scroller {

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        /**
         * Scroll duration in milliseconds applied to every scroll; 0 until setmDuration is called.
         */
        private int mDuration;


        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Both overloads pass mDuration and ignore any duration the pager asks for, so every
            // page change takes the same time.
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        public int getmDuration() {
            return mDuration;
        }

        public void setmDuration(int mDuration) {
            this.mDuration = mDuration;
        }

    }

    /**
     * 设置ViewPager开始自动滚动
     * <p/>
     * 也是setCurrentItem调用完成后一段事件里，这里提取出来让外部可以调用
     */
    public void setViewPagerStartScrollAuto() {
        if (mDelayTime > 0) { // 只有有自动滚动时间被赋值的条件下，才允许可以开启自动滚动
            // Records that the loop is running, so the touch listener knows whether a drag should
            // pause it.
            autoScroll = true;
            sendScrollMessage();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CHANGE_PHOTO:
                        // Each tick moves one page forward and queues the next, so the loop runs
                        // until the pending message is removed.
                        int current = mViewPager.getCurrentItem();
                        mViewPager.setCurrentItem(current + 1);
                        sendScrollMessage();
                        break;
                    default:
                        break;
                }
        }
    };

    private void sendScrollMessage() {

        // Removing any pending tick before posting keeps at most one in the queue, so repeated
        // start calls do not speed the carousel up.
        mHandler.removeMessages(MSG_CHANGE_PHOTO);
        mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PHOTO, mDelayTime);
    }

    /**
     * 通过将autoScroll置为false，停
     * 止自动滚动
     */
    public void setViewPagerStopScrollAuto() {

        autoScroll = false;
        // Removing the queued tick is what actually stops the loop, since handleMessage never
        // checks autoScroll.
        mHandler.removeMessages(MSG_CHANGE_PHOTO);
    }


    /**
     * 检测到Touch事件后，暂停首页轮播ViewPager
     */
    public void setWhenTouchViewPagerStopScroll() {
        // The listener is only attached when auto scroll is configured.
        if (mDelayTime > 0) {
            mViewPager.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A drag pauses the loop and sets stopByTouch; on release the loop restarts
                    // only if stopByTouch has been set by such a drag.
                    if (event.getAction() == MotionEvent.ACTION_MOVE && autoScroll) {
                        stopByTouch = true;
                        setViewPagerStopScrollAuto();
                    } else if (event.getAction() == MotionEvent.ACTION_UP && stopByTouch) {
                        setViewPagerStartScrollAuto();
                    }
                    // Returning false leaves the event to the ViewPager, so swiping still works.
                    return false;
                }
            });
        }

    }

    public PagerAdapter getMultifunctionPagerAdapter() {
        return new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are the views themselves, since instantiateItem returns the view it adds.
                return view == object;
            }

            @Override
            public int getCount() {
                // With no delay there is exactly one page per image, and with no image none;
                // otherwise the count is Integer.MAX_VALUE so positions can keep growing.
                if (mDelayTime <= 0 || dots.isEmpty()) {
                    return dots.size();
                } else {
                    // 无限滚动就要给个最大的数
                    return Integer.MAX_VALUE;
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(mContext);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setAdjustViewBounds(true);
                View view = null;

                // The wrapped image index, final so the click listener can report it; position
                // 3005 with 3 images gives 2.
                final int pos;

                if (mImageResourcesIDs != null) {
                    pos = position % mImageResourcesIDs.size();
                    imageView.setTag(currentPostion);
                    imageView.setImageResource(mImageResourcesIDs.get(pos));
                    container.addView(imageView);
                    view = imageView;
                } else if (mImageUrls != null) {
                    NetworkImageView networkImageView = new NetworkImageView(mContext);
                    networkImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    networkImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    networkImageView.setAdjustViewBounds(true);
                    pos = position % mImageUrls.size();
                    networkImageView.setTag(currentPostion);
                    // URL images load through the application's shared Volley ImageLoader.
                    networkImageView.setImageUrl(mImageUrls.get(pos), BaseApplication.getUtilVolley().getImageLoader());
                    container.addView(networkImageView);
                    view = networkImageView;
                } else if (mImageBitmaps != null) {
                    pos = position % mImageBitmaps.size();
                    imageView.setTag(currentPostion);
                    imageView.setImageBitmap(mImageBitmaps.get(pos));
                    container.addView(imageView);
                    view = imageView;
                } else {
                    return null;
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            // The listener is read at click time, so one set after the pages were
                            // built still gets clicks.
                            if (onViewPagerItemClickListener != null) {
                                onViewPagerItemClickListener.onItemClick(v, pos);
                            }
                    }
                });
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the page view instantiateItem added, so the container does not grow as
                // pages scroll by.
                container.removeView((View) object);
            }
        };
    }

    public OnViewPagerItemClickListener onViewPagerItemClickListener;

    public void setOnItemClickListener(OnViewPagerItemClickListener listener) {
        onViewPagerItemClickListener = listener;
    }

    /**
     * 刷新首页App焕肤ViewPager
     *
     * @param datas
     *
     * 这里为什么要 object是因为，你可能在某个地方的url用了，其他地方bitmap或者资源id，可自己处理
     */
    public void reFreshMultifunctionViewPager(Object datas) {

        // Replaces whichever source is in use, checked in the order resource IDs, bitmaps, URLs;
        // datas must hold that same element type because the cast is unchecked and elements are
        // only read later.
        if (mImageResourcesIDs != null) {
            mImageResourcesIDs = (List<Integer>) datas;
        } else if (mImageBitmaps != null) {
            mImageBitmaps = (List<Bitmap>) datas;
        } else if (mImageUrls != null) {
            mImageUrls = (List<String>) datas;
        }
        getData();
        // A new adapter is set rather than the old one notified, then the pager returns to the
        // stored index, offset by count × 1000 when auto scroll is configured.
        mViewPager.setAdapter(getMultifunctionPagerAdapter());
        if (mDelayTime > 0) {
            mViewPager.setCurrentItem(currentPostion + dots.size() * 1000);
        } else {
            mViewPager.setCurrentItem(currentPostion);
        }
    }

}
