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

    void renderUStatusInfo(int totalConotributed, int UConsumed, int UToBeClear);

    void renderUserCoinCount(int balance);

    void renderVoucher(int count);

    /**
     * Pages are described by currentPage, perPage and totalPage. perPage normally comes from
     * WalletConst.PER_PAGE.
     */
    void renderTimeLineList(ArrayList<TimeLineItem> items, int currentPage, int perPage, int totalPage);

    void renderUProgress(int currentContributed, int totalContributedByConditions);

    void showEmptyView();

    void hideEmptyView();
}
