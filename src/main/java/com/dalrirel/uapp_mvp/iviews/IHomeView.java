/*
 * Contract the home screen implements for HomePresenter. The presenter calls back into it to show
 * the pre-home page or the version alert, to render tab pages, the limit JSON and the coin
 * balance, to record that the login event fired, and to play the task-solved animation.
 */
package com.dalrirel.uapp_mvp.iviews;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IHomeView {

    boolean checkNeedTriggerLogin();

    void showTaskSolvedAnim(JSONArray response);

    void saveHasTriggerLogin();

    View getAnimWrapperView();

    ImageView getAnimView();

    View getAnimViewHolder();

    void showPreHomePage();

    void showVersionAlert();

    View getViewPager();

    void tipBluetooth();

    void showAd();

    void renderCoin(int coin);

    void renderPages(JSONArray tags, JSONArray defaultList, String defaultCity, boolean isReachedLimit, int inviteeCount, String geoName);

    void renderLimit(JSONObject limitJson);

    void redirect();

    void changePageWithAnim(View itemView, Drawable drawableToAnim, Animation.AnimationListener listener);

}
