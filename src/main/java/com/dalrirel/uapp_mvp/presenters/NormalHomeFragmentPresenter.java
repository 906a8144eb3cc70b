/*
 * Presenter for a home tab whose list holds stores. loadList fetches stores for the tab's city,
 * tag and user, keeps them in mList and hands them to the view. Clicking an item opens
 * DetailsActivity for that store once the view's page-change animation ends.
 */
package com.dalrirel.uapp_mvp.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.DetailsActivity;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.StaticArg;
import com.dalrirel.uapp.model.StoreModel;
import com.dalrirel.uapp_mvp.iviews.IHomeFragmentView;
import com.dalrirel.uapp_mvp.models.Store;
import com.dalrirel.utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 普通首页的商店的逻辑层
 */
public class NormalHomeFragmentPresenter extends HomeFragmentPresenter {
    public NormalHomeFragmentPresenter(IHomeFragmentView view, Bundle arg, Context context) {
        super(view, arg, context);
    }

    @Override
    public void loadList() {
        Log.d(TAG , " loadList");
        // Gson fills mList with Store objects from the response array's JSON text. A null
        // responseArray becomes the text "null", which Gson reads as a null list.
        StoreModel.fetchStores(mCityName, mTag, mUserId, new UtilVolley.JsonResponse() {
            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {
                Gson gson = new Gson();
                mList = gson.fromJson(String.valueOf(responseArray), new TypeToken<ArrayList<Store>>() {
                }.getType());
                mView.renderList(mList, mUserId);
            }

            @Override
            public void onError(VolleyError error) {

            }
        });


    }

    /**
     * position indexes mList as filled by loadList, so a load must have succeeded and position
     * must lie inside the list.
     */
    @Override
    public void handleItemClick(int position, View view) {
        handleStoreClick(mList.get(position), view);
    }

    @Override
    public void handleWebItemClick(Object hItem) {
        // Non Implement
    }

    /**
     * hItem must be a Store, and view must be the clicked row that contains home_list_item_image.
     * The store id, list image and the image's current height go into the Intent. The image's
     * drawable is placed in StaticArg and then read back for the animation, so both use the same
     * drawable.
     */
    @Override
    public void handleStoreClick(Object hItem, final View view) {
        final Store store = ((Store) hItem);
        final Intent intent = new Intent(mContext, DetailsActivity.class);
        intent.putExtra(DetailsActivity.P_STORE_ID, store.getId());
        ImageView img = (ImageView) view.findViewById(R.id.home_list_item_image);
        img.setDrawingCacheEnabled(true);
        intent.putExtra(DetailsActivity.P_TOP_IMAGE, store.getList_image());
        intent.putExtra(DetailsActivity.P_IMAGE_HEIGHT, img.getHeight());
        StaticArg.setDrawable(img.getDrawable());
        mView.changePageWithAnim(view, StaticArg.getDrawable(), new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // mContext must be an Activity because it is cast here. The activity starts for result
            // with request code 0, and R.anim.none is passed for both enter and exit transitions.
            @Override
            public void onAnimationEnd(Animation animation) {
                ((Activity) mContext).startActivityForResult(intent, 0);
                ((Activity) mContext).overridePendingTransition(R.anim.none, R.anim.none);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

    }

    @Override
    public void handleVideoClick(Object hItem) {

    }

    @Override
    public void handleShareClick(Object hItem, View view) {


    }
}
