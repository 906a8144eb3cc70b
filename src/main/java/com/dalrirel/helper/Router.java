/*
 * Maps page keys to an activity class and an optional tab index, and starts that activity from the
 * context given at construction. Every changePage overload funnels into changePage(page,
 * leftTitle, url), which rejects unknown keys before building the intent. HOME, MALL, WALLET and
 * USER_CENTER open HolderActivity with a tab extra. COUPONS and WEBVIEW use TAB_NONE and get no
 * tab extra.
 */
package com.dalrirel.helper;

import android.content.Context;
import android.content.Intent;

import com.dalrirel.uapp.HolderActivity;
import com.dalrirel.uapp.VoucherActivity;
import com.dalrirel.uapp.WebPageActivity;
import com.dalrirel.uapp.model.TargetPage;
import com.dalrirel.utils.Log;

import java.util.HashMap;

public class Router {
    /**
     * Context every route starts from. A non-Activity context without FLAG_ACTIVITY_NEW_TASK makes
     * startActivity throw, which changePage catches and prints.
     */
    Context  mContext;
    /**
     * Filled by initRouteMap from the constructor. Keys are the page constants below.
     */
    HashMap<String, PageInfo >  mRouteMap;

    public final static String HOME  = "home";
    public final static String MALL  = "mall";
    public final static String WALLET  = "wallet";
    public final static String USER_CENTER = "userCenter";
    public final static String COUPONS = "coupons";
    public final static String WEBVIEW = "webview";

    private final String  TAG = "Router";

    public  Router(Context context) {
        mContext = context;
        initRouteMap();
    }

    /**
     * Routes with an empty leftTitle and a null url.
     */
    public void changePage(String page) {
        changePage(page, "", null);
    }

    /**
     * A null or unregistered page logs an error and starts nothing. url and leftTitle go as the
     * "url" and "left_title" extras, leftTitle also as "from_activity" (VoucherActivity's key). The
     * tab index is sent only for tabbed pages. Exceptions from starting the activity are printed.
     */
    public void changePage(String page, String leftTitle, String url) {
        // Unknown keys are rejected here, so the HOME fallback in parse is never reached from this
        // method.
        if(page == null || mRouteMap.get(page) == null) {
            Log.e(TAG, "Argument error page :" + page);
            return;
        }
        try {
            Log.d(TAG, " page - "  + page + " url - " + url);
            Intent  intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            PageInfo  pageInfo = parse(page);
            intent.setClass(mContext, pageInfo.getPageClass());
            // For example, MALL gives HolderActivity with which_page_tab =
            // HolderActivity.P_TAB_EXCHANGE, and WEBVIEW gives WebPageActivity with no tab extra.
            if (pageInfo.getTab() != PageInfo.TAB_NONE) {
                intent.putExtra(PageInfo.P_TAB_INDEX, pageInfo.getTab());
            }
            intent.putExtra("url", url);
            intent.putExtra("left_title", leftTitle);
            intent.putExtra("from_activity", leftTitle);
            mContext.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same route with an empty leftTitle.
     */
    public void changePage(String page, String url) {
        changePage(page,  "", url);
    }

    /**
     * A null targetPage only logs an error. Otherwise its page and url are routed with an empty
     * leftTitle.
     */
    public void changePage(TargetPage targetPage) {

        if(targetPage == null) {
            Log.e(TAG, "targetPage is null");
        } else {
            changePage(targetPage.getPage(), "", targetPage.getUrl());
        }


    }

    /**
     * Unknown keys fall back to the HOME entry.
     */
    private PageInfo  parse(String page) {
        if (!mRouteMap.keySet().contains(page)) {
            page = HOME;
        }
        return  mRouteMap.get(page);
    }

    /**
     * Public, so calling it again replaces the map with a fresh one holding the same six entries.
     */
    public void initRouteMap() {
        mRouteMap = new HashMap<String, PageInfo>();
        mRouteMap.put(HOME, new PageInfo(HolderActivity.class, HolderActivity.P_TAB_HOME ));
        mRouteMap.put(MALL, new PageInfo(HolderActivity.class, HolderActivity.P_TAB_EXCHANGE ));
        mRouteMap.put(WALLET, new PageInfo(HolderActivity.class, HolderActivity.P_TAB_WALLET ));
        mRouteMap.put(USER_CENTER, new PageInfo(HolderActivity.class, HolderActivity.P_TAB_USER_CENTER ));
        mRouteMap.put(COUPONS, new PageInfo(VoucherActivity.class, PageInfo.TAB_NONE));
        mRouteMap.put(WEBVIEW, new PageInfo(WebPageActivity.class, PageInfo.TAB_NONE));
    }

    /**
     * Inner, non-static class, so each instance holds a reference to its Router. tab is a
     * HolderActivity tab index or TAB_NONE (-1).
     */
    public class   PageInfo {
        private Class pageClass;
        private  int  tab;
        public  final  static String P_TAB_INDEX = "which_page_tab";
        public  final  static int     TAB_NONE = -1;

        public  PageInfo( Class clazz, int tabIndex) {
            setPageClass(clazz);
            setTab(tabIndex);
        }

        public Class getPageClass() {
            return pageClass;
        }

        public void setPageClass(Class pageClass) {
            this.pageClass = pageClass;
        }

        public int getTab() {
            return tab;
        }

        public void setTab(int tab) {
            this.tab = tab;
        }
    }
}
