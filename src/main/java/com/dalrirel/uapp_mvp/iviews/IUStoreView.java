package com.dalrirel.uapp_mvp.iviews;

import com.dalrirel.uapp_mvp.models.ProductSummary;
import com.dalrirel.uapp_mvp.models.UMall;

import java.util.ArrayList;
import java.util.List;

/**
 * View contract for the store screen.
 */
public interface IUStoreView {
    void renderGetConutAndLoseCountText(String pointText, String productsText);

    void refreshCoinCount(String countStr);

    void renderViewPager(List<Integer> imageIdList, long sleepTime);

    /**
     * The three flags tell whether the product, voucher and U sum loads are done.
     */
    void showUStorePageByLoadState(boolean productIsLoaded, boolean voucherIsLoaded, boolean uSumIsLoaded);

    /**
     * The 100U, 200U and 300U layouts take the same arguments: products, total count, mall name
     * and the mall list.
     */
    void renderProduct100ULayout(ArrayList<ProductSummary> productList, int totalCount, String mallName, ArrayList<UMall> mallList);

    void showVoucherLayout();

    void hideVoucherLayout();

    void showProduct100ULayout();

    void hideProduct100ULayout();

    void showProduct200ULayout();

    void hideProduct200ULayout();

    void showProduct300ULayout();

    void hideProduct300ULayout();

    void renderProduct200ULayout(ArrayList<ProductSummary> productList, int totalCount, String mallName, ArrayList<UMall> mallList);

    void renderProduct300ULayout(ArrayList<ProductSummary> productList, int totalCount, String mallName, ArrayList<UMall> mallList);
}
