package com.dalrirel.uapp_mvp.iviews;

import com.dalrirel.adapter.item.TimeLineItem;

import java.util.ArrayList;

/**
 * View contract for the wallet screen.
 */
public interface IWalletView {
    void showUStatus();

    void showLoading();

    void hideLoading();

    void renderUStatusInfo(int curMonth, int remainDays, int outDateSum);

    void renderUserCoinCount(int balance);

    void renderVoucher(int count);

    /**
     * Pages are described by currentPage and perPage, and type is the tab's TAB_TYPE_*. perPage
     * normally comes from WalletConst.PER_PAGE.
     */
    void renderTimeLineList(ArrayList<TimeLineItem> items, int currentPage, int perPage, int type);

    void renderUProgress(int limit, int progress);

    void showEmptyView();

    void hideEmptyView();
}
