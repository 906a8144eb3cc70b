/*
 * Lists rows of one large and two small square network images with an optional title. Each image
 * is tagged with its slot and row, and the adapter itself handles every image click by opening
 * GalleryActivity with the clicked slot, the constructor's name and that row's entry from the
 * spec-image array, passed as a string.
 */
package com.dalrirel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dalrirel.adapter.item.RecommandListItem;
import com.dalrirel.helper.ImgHelper;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp.GalleryActivity;
import com.dalrirel.uapp.R;
import com.dalrirel.utils.DensityHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RecommandListAdapter extends BaseAdapter implements View.OnClickListener{

    private ArrayList<RecommandListItem> list;// 视图列表
    private LayoutInflater listContainer;// 视图容器
    private Context mContext;
    private JSONArray mSpecImages; // 图片数据列表
    private String mName;

    /**
     * specImages must hold one group per list item at the same position, because onClick indexes it with
     * the row position.
     */
    public RecommandListAdapter(Context context, ArrayList<RecommandListItem> list, JSONArray specImages, String name) {
        this.mSpecImages = specImages;
        this.mContext = context;
        this.list = list;
        this.mName = name;
        listContainer = LayoutInflater.from(context);
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * 创建并填充单个item视图
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        RecommandListItem item = list.get(position);
        ItemView itemView = null;

        if (convertView == null) {
            itemView = new ItemView();

            convertView = listContainer.inflate(R.layout.details_img_list_item, null);
            itemView.title = (TextView)convertView.findViewById(R.id.details_img_item_title);
            itemView.imgL  = (NetworkImageView)convertView.findViewById(R.id.details_img_item_l);
            itemView.imgRT = (NetworkImageView)convertView.findViewById(R.id.details_img_item_rt);
            itemView.imgRB = (NetworkImageView)convertView.findViewById(R.id.details_img_item_rb);

            convertView.setTag(itemView);

        } else {
            itemView = (ItemView)convertView.getTag();
        }

        /**
         * 设置ui
         */
        Display display = DensityHelper.getDisplay();
        // Sizes come from screen width: on a 1080-pixel display big starts at 720 and small at 360
        // minus one dp, then big loses two dp.
        int big = display.getWidth() * 2 / 3;
        int small = (big / 2) - DensityHelper.dip2px(1);
        big -= DensityHelper.dip2px(2);
        // New LayoutParams are set on every bind, so recycled rows also follow the current display
        // width.
        itemView.imgL.setLayoutParams(new LinearLayout.LayoutParams(big, big));
        itemView.imgRT.setLayoutParams(new LinearLayout.LayoutParams(small,small));
        itemView.imgRB.setLayoutParams(new LinearLayout.LayoutParams(small,small));
        /*左图地址为空时隐藏标题*/
        if(item.getImgUrlLeft() == null || item.getImgUrlLeft().equals("")){
            itemView.title.setVisibility(View.GONE);
        }else {
            itemView.title.setVisibility(View.VISIBLE);
            itemView.title.setText(item.getTitle());
        }
        // NetworkImageView loads through the shared ImageLoader and drops its pending request when
        // given a different url, which keeps recycled rows from showing an earlier row's image.
        itemView.imgL.setImageUrl(ImgHelper.genImgUrl(item.getImgUrlLeft(), big), BaseApplication.getUtilVolley().getImageLoader());
        itemView.imgRT.setImageUrl(ImgHelper.genImgUrl(item.getImgUrlRightTop(),small), BaseApplication.getUtilVolley().getImageLoader());
        itemView.imgRB.setImageUrl(ImgHelper.genImgUrl(item.getImgUrlRightBottom(),small), BaseApplication.getUtilVolley().getImageLoader());
        /**
         * 点击事件,需取得组内的position 以及组内item的positon
         * x_y   == itemTag_posTag
         */
        itemView.imgL.setTag(0 + "_" + position);
        itemView.imgRT.setTag(1 + "_" + position);
        itemView.imgRB.setTag(2 + "_" + position);

        // All three images share this adapter as their listener; the tag set above tells onClick
        // which slot and row was hit.
        itemView.imgL.setOnClickListener(this);
        itemView.imgRT.setOnClickListener(this);
        itemView.imgRB.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        Intent galleryIntent = new Intent(mContext, GalleryActivity.class);
        // Parses the "slot_row" tag: "2_5" gives itemTag 2, the right-bottom image, and posTag 5,
        // the row.
        String tag = v.getTag().toString();
        int itemTag = Integer.parseInt(tag.substring(0, tag.indexOf("_")));
        int posTag = Integer.parseInt(tag.substring(tag.indexOf("_") + 1));
        galleryIntent.putExtra("current_selected_item", itemTag);
        galleryIntent.putExtra("left_title", mName);
        // 取得该组的图片数据传递给GalleryActivity
        try {
            // If the spec-image array has no object at posTag, the JSONException is printed and
            // the gallery still starts without "json_arr_data".
            galleryIntent.putExtra("json_arr_data", mSpecImages.getJSONObject(posTag).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mContext.startActivity(galleryIntent);

    }

    /**
     * 协助getView进行item的对象切换
     */
    private class ItemView {
        public NetworkImageView imgL;
        public NetworkImageView imgRT;
        public NetworkImageView imgRB;
        public TextView title;
    }
}
