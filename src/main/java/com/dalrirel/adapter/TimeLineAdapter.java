/*
 * Shows a user's coin timeline. Each TimeLineItem carries a JSON object with "created_at", "value"
 * and optional "behavior", "store", "merchant" and "name" fields. getView prints the date only on
 * the first row of each day, by comparing with the previous item. It hides the time when
 * singleDayCount finds just one entry for that day. The subtitle is chosen by getSubTitle from the
 * behavior id. Rows with and without a subtitle switch between "Top" and "Center" margin sets.
 * These sets are built once in the constructor and shared by every row.
 */
package com.dalrirel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dalrirel.adapter.item.TimeLineItem;
import com.dalrirel.helper.ImgHelper;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.utils.DensityHelper;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeLineAdapter extends BaseAdapter {

    private static final String TAG = "TimeLineAdapter";
    private LayoutInflater listContainer;
    private ArrayList<TimeLineItem> list;
    private Context mContext;

    /**
     * Each pair holds margins for one view. "Center" is used when a row has a single line of text,
     * and "Top" is used for the two-line layout.
     */
    private LinearLayout.LayoutParams timeCenterLayoutParams, timeTopLayoutParams;
    private LinearLayout.LayoutParams dateCenterLayoutParams, dateTopLayoutParams;
    private LinearLayout.LayoutParams taskCenterLayoutParams, taskTopLayoutParams;
    private LinearLayout.LayoutParams storeTopLayoutParams;
    private LinearLayout.LayoutParams uCountLayoutParams, uCountTopLayoutParams;
    private LinearLayout.LayoutParams uIconLayoutParams, uIconTopLayoutParams;

    /**
     * If either argument is null, the constructor returns before any field or margin set is
     * created.
     */
    public TimeLineAdapter(Context context, ArrayList<TimeLineItem> list) {
        if (context == null || list == null) {
            Log.d(TAG, "Error:context or list is null.");
            return;
        }
        this.listContainer = LayoutInflater.from(context);
        this.mContext = context;
        this.list = list;

        timeCenterLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        timeCenterLayoutParams.setMargins(0, DensityHelper.dip2px(5), 0, 0);

        timeTopLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The negative top margins in the "Top" sets pull the views upward to fit the two-line
        // layout.
        timeTopLayoutParams.setMargins(0, DensityHelper.dip2px(-1), 0, 0);

        dateCenterLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dateCenterLayoutParams.setMargins(0, DensityHelper.dip2px(3), 0, 0);

        dateTopLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dateTopLayoutParams.setMargins(0, DensityHelper.dip2px(-3), 0, 0);

        taskCenterLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        taskCenterLayoutParams.setMargins(0, DensityHelper.dip2px(2.5f), 0, 0);

        taskTopLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        taskTopLayoutParams.setMargins(0, DensityHelper.dip2px(-4), 0, 0);

        storeTopLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        storeTopLayoutParams.setMargins(0, DensityHelper.dip2px(-1), 0, 0);

        uCountLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        uCountLayoutParams.setMargins(0, DensityHelper.dip2px(0), DensityHelper.dip2px(2), 0);

        uCountTopLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        uCountTopLayoutParams.setMargins(0, DensityHelper.dip2px(-5), DensityHelper.dip2px(2), 0);

        uIconLayoutParams = new LinearLayout.LayoutParams(
                DensityHelper.dip2px(10),
                DensityHelper.dip2px(10));
        uIconLayoutParams.setMargins(0, DensityHelper.dip2px(8), 0, 0);

        uIconTopLayoutParams = new LinearLayout.LayoutParams(
                DensityHelper.dip2px(10),
                DensityHelper.dip2px(10));
        uIconTopLayoutParams.setMargins(0, DensityHelper.dip2px(1.5f), 0, 0);
    }

    /**
     * Returns the adapter's own list rather than a copy. Callers that change it need to call
     * notifyDataSetChanged to update the rows.
     */
    public ArrayList<TimeLineItem> getList() {
        return list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ItemView  holder;
        final TimeLineItem item = list.get(position);
        if (convertView == null) {
            holder = new ItemView();
            convertView = listContainer.inflate(R.layout.user_timeline_item, null);
            holder.date = (TextView) convertView.findViewById(R.id.timeline_date);
            holder.time = (TextView) convertView.findViewById(R.id.timeline_time);
            holder.icon = (NetworkImageView) convertView.findViewById(R.id.timeline_action_icon);
            holder.taskName = (TextView) convertView.findViewById(R.id.timeline_task_name);
            holder.storeName = (TextView) convertView.findViewById(R.id.timeline_store_name);
            holder.coinCount = (TextView) convertView.findViewById(R.id.timeline_coin_count);
            holder.uCoin = (ImageView) convertView.findViewById(R.id.timeline_coin_icon);
            convertView.setTag(holder);
        } else {
            holder = (ItemView) convertView.getTag();
        }

        // Rows whose item has no data are returned as inflated or reused, without binding.
        if (item.getData() != null) {
            try {

                // created_at must hold a "T" and a "+" offset, or indexOf returns -1 and substring
                // throws. A value shaped "yyyy-MM-ddTHH:mm:ss+hh:mm" gives the date "yy/MM/dd"
                // after the first two characters are dropped and "-" becomes "/". For the time,
                // "14:22:10" is cut at its last ":" to "14:22".
                String createdAt = item.getData().getString("created_at");
                String day = createdAt.substring(0, createdAt.indexOf("T"));
                day = day.substring(2);
                String date = day.replace("-", "/");
                String time = createdAt.substring(createdAt.indexOf("T") + 1, createdAt.indexOf("+"));
                time = time.substring(0, time.lastIndexOf(":"));

                holder.date.setText(date);
                holder.time.setText(time);
                // Rows of one day show a single date only if they sit next to each other in the
                // list. A previous item with no data counts as a different day.
                if (position > 0 && list.get(position - 1).getData() != null) {
                    TimeLineItem preItem = list.get(position - 1);
                    String preTime = preItem.getData().getString("created_at");
                    String nowTime = createdAt.substring(0, createdAt.indexOf("T"));
                    preTime = preTime.substring(0, preTime.indexOf("T"));
                    if (nowTime.equals(preTime)) {
                        holder.date.setVisibility(View.GONE);
                        holder.time.setLayoutParams(timeCenterLayoutParams);
                    } else {
                        holder.date.setVisibility(View.VISIBLE);
                        holder.time.setLayoutParams(timeTopLayoutParams);
                        holder.date.setLayoutParams(dateTopLayoutParams);
                    }
                } else {
                    holder.date.setVisibility(View.VISIBLE);
                    holder.time.setLayoutParams(timeTopLayoutParams);
                    holder.date.setLayoutParams(dateTopLayoutParams);
                }
                //某天只有一条数据的时候
                if (singleDayCount(item) == 1) {
                    holder.time.setVisibility(View.GONE);
                    holder.date.setLayoutParams(dateCenterLayoutParams);
                } else {
                    holder.time.setVisibility(View.VISIBLE);
                }

                if (!item.getData().isNull("behavior")) {
                    try{
                        // This repeats the outer isNull check, so the block runs only when
                        // "behavior" is present. The catch also covers a missing "icon" or "name".
                        if(!item.getData().isNull("behavior")) {
                            JSONObject behavior =  item.getData().getJSONObject("behavior");
                            holder.icon.setImageUrl(ImgHelper.genImgUrl(AppConfig.getApiHostImage(), behavior.getString("icon"), 0), BaseApplication.getUtilVolley().getImageLoader());
                            // getString returns the text "null" for a JSON null, which is shown as
                            // empty.
                            holder.taskName.setText(behavior.getString("name").equals("null") ? "" : behavior.getString("name"));
                        }

                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                } else {
                    // The icon and task name are cleared so a reused row does not keep the
                    // previous entry's behavior.
                    holder.icon.setImageUrl(null, BaseApplication.getUtilVolley().getImageLoader());
                    holder.taskName.setText("");
                }

                // Without a behavior id the default 1 applies. getSubTitle then falls back from
                // the task name to the store name and then the merchant name.
                int behaviorId = 1;
                String storeName = "";
                String merchantName = "";
                String taskName = "";
                if (!item.getData().isNull("behavior")
                        && !item.getData().getJSONObject("behavior").isNull("id")) {
                    behaviorId = item.getData().getJSONObject("behavior").getInt("id");
                }

                if (!item.getData().isNull("store")) {
                    storeName = item.getData().getJSONObject("store").getString("name");
                }

                if (!item.getData().isNull("merchant")
                        && !item.getData().getJSONObject("merchant").isNull("name")) {
                    merchantName = item.getData().getJSONObject("merchant").getString("name");
                }

                if (!item.getData().isNull("name")) {
                    taskName = item.getData().getString("name");
                }
                // For example, behavior id 5 with merchant "M" gives "M". Behavior id 4 with an
                // empty store name and merchant "M" also gives "M".
                String subTitle = getSubTitle(behaviorId, taskName, merchantName, storeName);

                // getInt throws JSONException when "value" is missing or not numeric, which skips
                // everything below. Both branches choose layouts the same way, with the presence
                // of a subtitle as the only deciding factor.
                if (item.getData().getInt("value") > 0) {

                    if (subTitle != null && !subTitle.isEmpty()) {
                        holder.storeName.setText(subTitle);
                        holder.taskName.setLayoutParams(taskTopLayoutParams);
                        holder.storeName.setLayoutParams(storeTopLayoutParams);
                        holder.coinCount.setLayoutParams(uCountTopLayoutParams);
                        holder.uCoin.setLayoutParams(uIconTopLayoutParams);
                    } else {
                        // The subtitle is cleared so a reused row drops any previous subtitle.
                        // Task name, count and coin icon move back to their single-line margins.
                        holder.storeName.setText("");
                        holder.taskName.setLayoutParams(taskCenterLayoutParams);
                        holder.coinCount.setLayoutParams(uCountLayoutParams);
                        holder.uCoin.setLayoutParams(uIconLayoutParams);
                    }
                } else {
                    if (subTitle != null && !subTitle.isEmpty()) {
                        holder.storeName.setText(subTitle);
                        holder.taskName.setLayoutParams(taskTopLayoutParams);
                        holder.storeName.setLayoutParams(storeTopLayoutParams);
                        holder.coinCount.setLayoutParams(uCountTopLayoutParams);
                        holder.uCoin.setLayoutParams(uIconTopLayoutParams);
                    } else {
                        holder.storeName.setText("");
                        holder.taskName.setLayoutParams(taskCenterLayoutParams);
                        holder.coinCount.setLayoutParams(uCountLayoutParams);
                        holder.uCoin.setLayoutParams(uIconLayoutParams);
                    }
                }

                // The value is shown as its string form, so a negative value keeps its "-" sign.
                holder.coinCount.setText(item.getData().getString("value"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return  convertView;
    }

    /**
     * Counts every item in the whole list whose created_at day part matches the given item's day
     * part, including the item itself. Items without data are skipped. The list is scanned once
     * per bound row. item must have non-null data, which is true for the only caller.
     */
    private int singleDayCount(TimeLineItem item) {
        int count = 0;
        for (int i = 0; i <list.size() ; i++) {
            TimeLineItem titem = list.get(i);
            if (titem.getData() == null) {
                continue;
            }
            try {
                String tdate = titem.getData().getString("created_at");
                tdate = tdate.substring(0, tdate.indexOf("T"));
                String date = item.getData().getString("created_at");
                date = date.substring(0, date.indexOf("T"));
                if (tdate.equals(date)) {
                    count++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSONException makes the method return 0. Since 0 is not 1, getView then keeps
                // the time visible.
                count = 0;
                break;
            }
        }
        return count;
    }

    /**
     * 解析副标题
     * 这个方法格式化消费记录的显示
     * 4 6 8 显示门店->商户
     * 13 5 16 显示商户
     * 1 2 显示任务->门店->商户
     */
    public static String getSubTitle(int behaviorId, String taskName, String merchantName, String storeName) {

        // The result starts as "". Each case takes the first field in its chain that Util.isEmpty
        // does not flag. Ids 4, 6 and 8 use store then merchant. Ids 5, 13 and 16 use merchant
        // only. Ids 1 and 2 use task, then store, then merchant. Any other id returns "".
        String storeTitle = "";
        switch (behaviorId) {
            case 4:
            case 6:
            case 8: {
                storeTitle = Util.isEmpty(storeName) ? ""
                        : storeName;
                if (Util.isEmpty(storeTitle)) {
                    storeTitle = Util.isEmpty(merchantName) ? ""
                            : merchantName;

                }
            }
            break;

            case 5:
            case 16:
            case 13: {
                storeTitle = Util.isEmpty(merchantName) ? ""
                        : merchantName;
            }
            break;

            case 1:
            case 2: {
                storeTitle = Util.isEmpty(taskName) ? ""
                        : taskName;
                if (Util.isEmpty(storeTitle)) {
                    storeTitle = Util.isEmpty(storeName) ? ""
                            : storeName;
                }

                if (Util.isEmpty(storeTitle)) {
                    storeTitle = Util.isEmpty(merchantName) ? ""
                            : merchantName;
                }

            }
            break;

            default:
                break;
        }

        return storeTitle;
    }

    /**
     * Row holder created once per inflated row and kept in the view's tag. Later calls use it so
     * they can skip the findViewById lookups.
     */
    private class ItemView {

        private TextView date;
        private TextView time;
        private NetworkImageView icon;
        private TextView taskName;
        private TextView storeName;
        private TextView coinCount;
        private View lineMask;
        private ImageView uCoin;
    }
}
