/*
 * Feeds a list of product tiles built from ProductSummary entries, each showing a square image
 * half the given width, brand, discount price and an optional prefix, and opening
 * ExchangeDetailsActivity for that product's id when tapped. Position 5 is drawn instead as a
 * "more" tile that shows mCount and opens the same activity with a category key taken from value
 * plus the mall list. The more tile copies its height from the product tile bound at position 0,
 * kept in mLayout, so position 0 has to be bound before position 5. Because getCount is the list
 * size, the more tile only appears when the list has at least six entries, and it takes the place
 * of the sixth product.
 */
package com.dalrirel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalrirel.helper.ImgHelper;
import com.dalrirel.uapp.ExchangeDetailsActivity;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.uapp_mvp.models.ProductSummary;
import com.dalrirel.uapp_mvp.models.UMall;
import com.dalrirel.ui.FontTextView;
import com.dalrirel.utils.ImageHelper;
import com.dalrirel.utils.Log;

import java.util.ArrayList;

public class ExchangeProductAdapter extends BaseAdapter{
    private final String TAG = "ExchangeProductAdapter";

    private Context mContext;
    private ArrayList<ProductSummary> mProductSummaryList;
    private ArrayList<UMall> mUMallList;
    /**
     * Number shown on the more tile; independent of the list size.
     */
    private int mCount;
	private int mWidth;
	/**
	 * Square size shared by every product image frame and the more tile's inner layout.
	 */
	private LinearLayout.LayoutParams params;
	private int itemHeight;
	/**
	 * Product tile from position 0, whose measured height the more tile copies.
	 */
	private LinearLayout mLayout;
	/**
	 * Category key compared against goods_100, goods_200 and goods_300 when the more tile is
	 * tapped.
	 */
	private String value;
	
	
    public ExchangeProductAdapter(Context context,
            ArrayList<ProductSummary> productSummaryList, int count, int width,String value, 
            ArrayList<UMall> uMallList) {
        if (context == null)
            return;

        mContext = context;
        mProductSummaryList = productSummaryList;
        mUMallList = uMallList;
        Log.i(TAG, mUMallList.get(0).getName());
        mCount = count;
        mWidth = width;
        // Each square is half the width minus 2, for example a width of 720 gives 358 by 358.
        params = new LinearLayout.LayoutParams(mWidth / 2 - 2, mWidth / 2 - 2);
        this.value = value;
        ImageHelper.initImageCache(mContext);
    }

    @Override
    public int getCount() {
        return mProductSummaryList.size();
    }

    @Override
    public Object getItem(int position) {
        try {
            return mProductSummaryList.get(position);
        } catch (Exception e) {
            e.printStackTrace();
            return position;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The sixth row always gets a freshly inflated more view, which is built without a holder.
        if (position == 5) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.exchange_product_item_more_layout, null);
            RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.product_more_layout);
            rl.setLayoutParams(params);
            FontTextView countView = (FontTextView)convertView.findViewById(R.id.product_more_count);
            countView.setText(mCount+"");
            final LinearLayout product_item_more = (LinearLayout) convertView.findViewById(R.id.product_item_more);
            // Posting defers the read until mLayout has been laid out, so getHeight returns its
            // measured height rather than 0.
            mLayout.post(new Runnable() {
				@Override
				public void run() {
					itemHeight = mLayout.getHeight();
					// Slightly wider than the image squares, for example 359 for a width of 720,
					// and as tall as the first product tile so the row lines up.
					AbsListView.LayoutParams parm = new AbsListView.LayoutParams(mWidth/2 - 1,itemHeight);
					product_item_more.setLayoutParams(parm);
				}
			});
           
            product_item_more.setOnClickListener
            (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Intent intent = new Intent(mContext,ExchangeDetailsActivity.class);
                	// Each known key maps to its own change_value; any other value starts the
                	// activity with no extras.
                	if(value.equals("goods_100")){
                		intent.putExtra("change_value", "goods");
                		intent.putExtra("umallList", mUMallList);
                	}
                	else if (value.equals("goods_200")) {
                		intent.putExtra("change_value", "goods200");
                		intent.putExtra("umallList", mUMallList);
					}
                	else if (value.equals("goods_300")) {
                		intent.putExtra("change_value", "goods300");
                		intent.putExtra("umallList", mUMallList);
					}
                	mContext.startActivity(intent);
                }
            });
        } 
        else {
            ViewHolder holder;

            // The more tile's view has no holder, so a product never takes it over.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.exchange_product_item_layout, null);

                holder = new ViewHolder();
                holder.productItem = (LinearLayout) convertView
                        .findViewById(R.id.product_item);
                holder.productImage = (ImageView) convertView
                        .findViewById(R.id.product_image);
                holder.productImageLayout = (FrameLayout) convertView.findViewById(R.id.product_image_layout);
                // Set once at inflation; recycled views keep the same square size.
                holder.productImageLayout.setLayoutParams(params);
                holder.productBrand = (FontTextView) convertView
                        .findViewById(R.id.product_brand);
                holder.productPrice = (FontTextView) convertView
                        .findViewById(R.id.product_price);
                holder.productPrefix = (FontTextView) convertView.
                		findViewById(R.id.product_prefix);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {

            	String url = mProductSummaryList.get(position).getMajor_pic();
            	// Requests the image scaled to half the width, the same width as the tile.
            	url = ImgHelper.genImgUrl(AppConfig.getApiHostImage(), url,mWidth / 2);
            	ImageHelper.displayImage(url, holder.productImage);
            	
                String brandName = mProductSummaryList.get(position)
                        .getBrand_name();
                holder.productBrand.setText(brandName);

               	int price = mProductSummaryList.get(position).getDiscount();
               	holder.productPrice.setText(price+"");
               	
               	String prefixName = mProductSummaryList.get(position).getPrefix();
               	// A null or empty prefix hides the view, and this has to be reset on every bind
               	// because recycled rows may have shown one before.
               	if(prefixName == null || prefixName.isEmpty() || prefixName.equals("")){
               		holder.productPrefix.setVisibility(View.GONE);
               	}else{
               		holder.productPrefix.setVisibility(View.VISIBLE);
               		// A prefix such as "New" is shown as 【New】.
               		holder.productPrefix.setText("【"+prefixName +"】");
               	}
                // Captured as final so the listener opens the product bound in this pass; the
                // listener is replaced on every bind.
                final int id = mProductSummaryList.get(position).getId();
                holder.productItem.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,ExchangeDetailsActivity.class);
	            		intent.putExtra("change_value", "one_good");
	            		// The id is passed as a string, for example 42 becomes "42".
	            		intent.putExtra("id", id+"");
	            		mContext.startActivity(intent);
					}
				});
                if (position == 0) {
					mLayout = holder.productItem;
				}

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return convertView;
    }

    /**
     * Caches the views of one product row in the view's tag, so recycled rows skip findViewById.
     */
    public class ViewHolder {
        public LinearLayout productItem;
        public ImageView productULogo;
        public ImageView productImage;
        public FrameLayout productImageLayout;
        public FontTextView productBrand;
        public FontTextView productPrice;
        public FontTextView productPrefix;
    }

}
