/*
 * Fetches U-mall data: getUMall loads the mall document from a fixed AppConfig URL, and
 * getUMallProductIDs queries the products of one mall, both through the shared UtilVolley.
 */
package com.dalrirel.uapp.model;

import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp_contexhub_lib.AppConfig;

/**
 * U元宝商城
 */
public class UMallModel extends UtilVolley {

    /**
     * Ends with the mall_id filter, so the id is appended directly; mallid 5, per_page 20 and
     * unsold_count_gt 0 give mall_id]=5&per_page=20&where[unsold_count][gt]=0.
     */
    private static final String url_UMallProduct = AppConfig.getTouchHost() + "/products.json?where[mall_id]=";

    /*
    获取u元宝商城数据 JsonResponse    --> 参数一 response http返回Json回调接口
     */
    public static void getUMall(JsonResponse response) {
        BaseApplication.getUtilVolley().get(AppConfig.getUMall(), response);
    }


   /*
    获取商城商品 JsonResponse    --> 参数 response http返回Json回调接口
    @param mallid 商城id(u元宝id)  per_page 一页的item个数  unsold_count_gt 库存数量需大于该值
   */
    public static void getUMallProductIDs(int mallid, int per_page, int unsold_count_gt,JsonResponse response) {
        BaseApplication.getUtilVolley().get(url_UMallProduct + mallid + "&per_page=" + per_page + "&where[unsold_count][gt]="+unsold_count_gt
                , response);
    }


}
