/*
 * Feeds a ViewPager with image pages for a looping banner. For each position it builds a fresh
 * view. That view is either a new ImageView showing the ready placeholder's drawable, or a Volley
 * NetworkImageView that loads the URL through the app's shared image loader. Each view opens the
 * full-screen viewer when tapped, and it is removed from the container when the pager destroys it.
 */
package com.dalrirel.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.view.ViewPagerWithNumber;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 店铺详情顶部可无限滑动的图片轮播。pages 的第一项是已就绪的占位 ImageView，其余是图片地址。
 * The count is very large and a position maps to pages by position % size; a view is built for
 * every position, so two positions showing the same page never share one View.
 * 点击图片打开 ViewPagerWithNumber 查看大图。
 */
public class ViewPagerWithNumberAdapter extends PagerAdapter {

    private Context mContext;
    private ArrayList<Object> mPages;
    private JSONArray mMajorImages;
    private String mName;

    public ViewPagerWithNumberAdapter(Context context, ArrayList<Object> pages, JSONArray majorImages, String name) {
        mContext = context;
        mPages = pages;
        mMajorImages = majorImages;
        mName = name;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // With three pages, for example, position 7 shows page 1.
        final int index = position % mPages.size();
        Object page = mPages.get(index);
        ImageView imageView;
        if (page instanceof ImageView) {
            // 占位图：复制其图片到新的 ImageView
            imageView = new ImageView(mContext);
            // Only the drawable is shared; the placeholder view itself is never added to the
            // container.
            imageView.setImageDrawable(((ImageView) page).getDrawable());
        } else {
            NetworkImageView networkImageView = new NetworkImageView(mContext);
            networkImageView.setImageUrl((String) page, BaseApplication.getUtilVolley().getImageLoader());
            imageView = networkImageView;
        }
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ViewPagerWithNumber.class);
                // Passes the page index rather than the pager position, along with the image list
                // as JSON text and the name.
                intent.putExtra("currentPosition", index);
                intent.putExtra("major_images", mMajorImages.toString());
                intent.putExtra("mName", mName);
                mContext.startActivity(intent);
            }
        });
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast holds because the key object is the view that was added.
        container.removeView((View) object);
    }
}
