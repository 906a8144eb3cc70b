/*
 * Drives a home list whose items arrive as a JSON array string in the constructor bundle, with no
 * load of their own. The array becomes mList once, may lose its share images, and loadList only
 * passes it to the view. A click picks an entry of that same mList and branches on its type. The
 * item then opens a store detail page behind an animation, the share popup, a video page or an
 * in-app web page. All four handlers read their values from the nested "data" object of the item's
 * JSON.
 */
package com.dalrirel.uapp_mvp.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.dalrirel.adapter.item.HomeListItem;
import com.dalrirel.helper.PopupHelper;
import com.dalrirel.helper.Router;
import com.dalrirel.uapp.DetailsActivity;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.StaticArg;
import com.dalrirel.uapp.VideoActivity;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.uapp_mvp.iviews.IHomeFragmentView;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RecommandHomeFragmentPresenter extends HomeFragmentPresenter {
    /**
     * Bundle key whose value must be a JSON array string; the constructor parses it with new
     * JSONArray, so a malformed value ends in the JSONException branch.
     */
    public static final String P_LIST_JSON = "p_list_json";

    public RecommandHomeFragmentPresenter(IHomeFragmentView view, Bundle arg, Context context) {
        super(view, arg, context);
        try {
            // Runs after super(...), so mList, mIsReachedLimit and TAG are the inherited members
            // as the superclass left them; when parsing fails, mList is not reassigned here.
            mList = convertToArrayList(new JSONArray(arg.getString(P_LIST_JSON)));
            // Share images are dropped only when the inherited limit flag is set; otherwise the
            // list stays whole and the fact is only logged.
            if (mIsReachedLimit) {
                removeShareFrom((ArrayList<HomeListItem>) mList);
            } else {
                Log.d(TAG, "没有达到上限");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Argument Error list");
        }
    }

    /**
     * Drops items whose JSON has type "image" and whose data.purpose is "share". An item lacking
     * either key throws inside the loop; the exception is printed and that item stays, so one bad
     * entry does not stop the rest being checked.
     */
    private void removeShareFrom(ArrayList<HomeListItem> list) {
        // Collect first, then remove, to avoid modifying the list while iterating
        ArrayList<HomeListItem> itemToRemove = new ArrayList<>();
        for (HomeListItem item : list) {
            try {
                if (item.getData().getString("type").equals("image") &&
                        item.getData().getJSONObject("data").getString("purpose").equals("share")) {
                    itemToRemove.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        list.removeAll(itemToRemove);
    }

    @Override
    public void loadList() {
        // There is no network load: the list parsed in the constructor, possibly filtered, is
        // rendered as is together with the inherited user id.
        mView.renderList(mList, mUserId);
    }

    @Override
    public void handleItemClick(int position, View itemView) {
        // position indexes mList directly, so it must follow the order the view rendered; type
        // codes map 0 to store, 1 to share, 2 to video and 3 to web page.
        HomeListItem item = (HomeListItem) mList.get(position);
        switch (item.getType()) {
            case 0:
                handleStoreClick(item, itemView);
                break;
            case 1:
                handleShareClick(item, mView.getAnimWrapperView());
                break;
            case 2:
                handleVideoClick(item);
                break;
            case 3:
                handleWebItemClick(item);
                break;
            default:
                Log.e(TAG, "HomeListItem type error");
                break;
        }
    }

    @Override
    protected void handleWebItemClick(Object hItem) {
        HomeListItem item = (HomeListItem) hItem;
        try {
            // Opens the web page route titled with the home tab label; if data or page_url is
            // missing, the exception is printed and no page opens.
            new Router(mContext).changePage(Router.WEBVIEW,
                    Util.getString(mContext, R.string.tab_home),
                    item.getData().getJSONObject("data").getString("page_url"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * item 类型为 @HomeListItem
     *
     * @param item
     * @param itemView
     */
    @Override
    protected void handleStoreClick(Object item, final View itemView) {
        HomeListItem hItem = (HomeListItem) item;
        // ---------- 打开商家详情
        try {
            // The intent is built now but only started when the transition animation ends, so
            // every extra is filled in before the animation begins.
            final Intent intent = new Intent(mContext, DetailsActivity.class);
            intent.putExtra(DetailsActivity.P_STORE_ID,
                    hItem.getData().getJSONObject("data").getInt("id"));
            ImageView img = (ImageView) itemView.findViewById(R.id.home_list_item_image);
            img.setDrawingCacheEnabled(true);
            intent.putExtra(DetailsActivity.P_TOP_IMAGE,
                    hItem.getData().getJSONObject("data").getString("list_image_url"));
            // The tapped image's current height goes along as an extra, while its drawable travels
            // through StaticArg rather than the intent.
            intent.putExtra(DetailsActivity.P_IMAGE_HEIGHT, img.getHeight());
            StaticArg.setDrawable(img.getDrawable());
            mView.changePageWithAnim(itemView, StaticArg.getDrawable(), new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                // Starts the detail page with request code 0 and overrides the pending transition
                // with R.anim.none, after the view's own animation has finished.
                @Override
                public void onAnimationEnd(Animation animation) {
                    ((Activity) mContext).startActivityForResult(intent, 0);
                    ((Activity) mContext).overridePendingTransition(R.anim.none, R.anim.none);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * item 类型为 @HomeListItem
     *
     * @param hItem
     */
    @Override
    protected void handleVideoClick(Object hItem) {
        HomeListItem item = (HomeListItem) hItem;
        // ----- 打开视频页面
        Intent videoIntent = new Intent(mContext, VideoActivity.class);
        try {
            // If a key is missing, the exception is printed but the video page still starts,
            // carrying only the extras set before the failure.
            videoIntent.putExtra(VideoActivity.PARAMS_VIDEO_PATH,
                    item.getData().getJSONObject("data").getString("url"));
            videoIntent.putExtra(VideoActivity.P_TASK_ID,
                    item.getData().getJSONObject("data").getJSONObject("task").getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mContext.startActivity(videoIntent);
    }

    /**
     * item 类型为 @HomeListItem
     *
     * @param item
     */
    @Override
    protected void handleShareClick(Object item, View animView) {
        HomeListItem hItem = (HomeListItem) item;
        // Both labels default to 0, and both reads share one try, so a task lacking label leaves
        // invitee_label at 0 as well.
        int label = 0;
        int inviteeLabel = 0;
        try {
            label = hItem.getData().getJSONObject("data").getJSONObject("task").getInt("label");
            inviteeLabel = hItem.getData().getJSONObject("data").getJSONObject("task").getInt("invitee_label");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The download link is built from the city and geo names joined together, plus the user id
        // as a string.
        String downloadUrl = AppConfig.getDownloadUrl(mCityName + mGeoName, String.valueOf(mUserId));
        String shareContent;
        // At the limit the text carries no invite code or amounts. Otherwise, for user id 12345,
        // invitee_label 5 and label 3, it reads ...邀请码：12345，你不但立即赚到5U元，还能帮我赚3U元！前往下载： followed by
        // the link.
        if (mIsReachedLimit) {
            shareContent = "玩U元宝，赚U元。前往下载：" + downloadUrl;
        } else {
            shareContent = String.format("玩U元宝，赚U元。" +
                            "注册时填入我的邀请码：%s，你不但立即赚到%dU元，还能帮我赚%dU元！" +
                            "前往下载：", mUserId, inviteeLabel, label) +
                    downloadUrl;
        }
        // The limit flag and invitee count also go to the popup, and label is passed as a string
        // beside the share text and link.
        PopupHelper.showShare(mIsReachedLimit, mInviteeCount, mContext, String.valueOf(mUserId),
                "U元宝分享", shareContent, "app_icon_share.png", animView,
                downloadUrl, null, null, String.valueOf(label), PopupHelper.F_HOME);
    }
}
