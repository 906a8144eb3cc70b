/*
 * Gathers the U store page's data through chained asynchronous requests whose callbacks write
 * straight into the view. A pay city id is looked up once and cached. It then decides whether the
 * banner carries a voucher image and whether the voucher section shows. The mall list for the
 * current city is fetched, and up to three malls each get their products loaded into the floor
 * matching their index. Balance and earned/lost sums are fetched on their own. Every launch method
 * opens ExchangeDetailsActivity with a "change_value" extra, and the floor pages also receive the
 * mall list from the last successful load.
 */
package com.dalrirel.uapp_mvp.presenters;

import android.content.Context;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.ExchangeDetailsActivity;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.model.AccountsModel;
import com.dalrirel.uapp.model.UMallModel;
import com.dalrirel.uapp.model.USumModel;
import com.dalrirel.uapp.model.UserModel;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.uapp_mvp.iviews.IUStoreView;
import com.dalrirel.uapp_mvp.models.ProductSummary;
import com.dalrirel.uapp_mvp.models.UMall;
import com.dalrirel.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The U store page has three loads: products, voucher and USum. Each sets its own flag and then
 * passes all three flags to the view. A failed request sets its flag too, so the page leaves its
 * loading state.
 */
public class UStorePresenter {


    String TAG = "UStorePresenter";
    /**
     * Number of floors being loaded, the smaller of the mall count and 3; the product flag is set
     * by the callback of the floor at position UMallCount - 1.
     */
    private int UMallCount;
    /**
     * The load flags start false and this class only ever sets them to true, so once a load has
     * finished or failed it stays counted for the presenter's life.
     */
    private boolean loadVoucher = false;
    private boolean loadUSum = false;
    private boolean loadProduct = false;
    /**
     * Sentinel for "no pay city". cityID starts at it, which makes the first
     * loadCityIDAndShowAdLabel call go to the network.
     */
    private final int NOCITYID = -1003;
    private int cityID = NOCITYID;
    /**
     * Replaced wholesale by each successful loadUMall; until then it is the empty initial list.
     */
    private ArrayList<UMall> mUMallList = new ArrayList<>();

    private ArrayList<ProductSummary> mProductSummaryList = new ArrayList<>();
    private IUStoreView mIuStoreView;
    private Context mContext;

    public UStorePresenter(IUStoreView iuStoreView, Context context) {
        mIuStoreView = iuStoreView;
        mContext = context;
    }

    public ArrayList<UMall> getmUMallList() {
        return mUMallList;
    }

    /**
     * Banner images in fixed order: the voucher image first when present, then guaguale and
     * shuoming, giving 3 entries with a voucher and 2 without.
     */
    public List<Integer> getImagesIdList(boolean hasVoucher) {
        List<Integer> imgList = new ArrayList<>();
        if (hasVoucher) {
            imgList.add(R.drawable._exchange_voucher);
        }
        imgList.add(R.drawable._exchange_guaguale);
        imgList.add(R.drawable._exchange_shuoming);
        return imgList;
    }

    public void loadCityIDAndShowAdLabel(final int screenWidth) {
        // The id is cached after the first successful lookup; an empty pay_cities array leaves it
        // at NOCITYID, so a later call asks again.
        if (cityID == NOCITYID) {
            AccountsModel.getCityId(Dalrirel.getCity(), "true", new UtilVolley.JsonResponse() {
                @Override
                public void onSuccess(JSONObject response, JSONArray responseArray) {
                    try {
                        if (response.getJSONArray("pay_cities").length() <= 0) {
                            cityID = NOCITYID;
                        } else {
                            // Only the first entry of pay_cities is used.
                            cityID = response.getJSONArray("pay_cities").getJSONObject(0).getInt("id");
                        }
                        showAdLabelByIfHasVoucher(cityID, screenWidth);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // A failed city lookup skips the voucher check altogether and counts the
                    // voucher load as done.
                    loadVoucher = true;
                    mIuStoreView.showUStorePageByLoadState(loadProduct,loadVoucher,loadUSum);
                }
            });
        } else {
            showAdLabelByIfHasVoucher(cityID, screenWidth);
        }
    }


    /**
     * 判断是否有代金券
     *
     * @param cityID
     */
    public void showAdLabelByIfHasVoucher(int cityID, final int screenWidth) {
        // The parameter is what is checked here. With no pay city the voucher request is skipped
        // and the page shows without the voucher image or section.
        if (cityID == NOCITYID) {
            loadVoucher = true;
            mIuStoreView.renderViewPager(getImagesIdList(false), 4000);
            mIuStoreView.hideVoucherLayout();
            mIuStoreView.showUStorePageByLoadState(loadProduct,loadVoucher,loadUSum);
        } else {
            AccountsModel.getVoucher(cityID, new UtilVolley.JsonResponse() {
                @Override
                public void onSuccess(JSONObject response, JSONArray responseArray) {
                    try {
                        // An empty pay_deals array hides the voucher section; any entry shows it
                        // and puts the voucher image first in the banner.
                        if (response.getJSONArray("pay_deals").length() == 0) {
                            mIuStoreView.renderViewPager(getImagesIdList(false), 4000);
                            mIuStoreView.hideVoucherLayout();
                        } else {
                            mIuStoreView.renderViewPager(getImagesIdList(true), 4000);
                            mIuStoreView.showVoucherLayout();
                        }
                        // The flag is set only after the banner and voucher section have been
                        // updated.
                        loadVoucher = true;

                        mIuStoreView.showUStorePageByLoadState(loadProduct,loadVoucher,loadUSum);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    loadVoucher = true;
                    mIuStoreView.showUStorePageByLoadState(loadProduct,loadVoucher,loadUSum);
                }
            });
        }
    }


    /**
     * 加载 USum（赚/失U元）
     */
    public void loadUSum() {
        USumModel.getSum(new UtilVolley.JsonResponse() {
            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {
                try {
                    // debit_sum becomes the earned text and credit_sum the lost text, both as
                    // decimal strings; for example 120 and 35 give "120" and "35".
                    String getCount = response.getInt("debit_sum") + "";
                    String loseCount = response.getInt("credit_sum") + "";
                    mIuStoreView.renderGetConutAndLoseCountText(getCount, loseCount);
                    loadUSum = true;
                    mIuStoreView.showUStorePageByLoadState(loadProduct,loadVoucher,loadUSum);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                loadUSum = true;
                mIuStoreView.showUStorePageByLoadState(loadProduct,loadVoucher,loadUSum);
            }
        });
    }

    public void loadUCoinCount() {
        UserModel.fetchUserInfo(new UtilVolley.JsonResponse() {
            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {
                try {
                    String balance = response.getJSONObject("pay_user").getString("balance");
                    // getInt takes a number or numeric string; an empty or null balance throws
                    // JSONException and the stored count stays.
                    Dalrirel.setUserCoin(response.getJSONObject("pay_user").getInt("balance"));
                    // The view refreshes only after setUserCoin succeeds, so the shown balance and
                    // the stored coin count change together.
                    mIuStoreView.refreshCoinCount(balance);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed fetch leaves both the stored count and the view unchanged.
            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**************************************************************************************************
     * 跳转
     **************************************************************************************************/

    // 用户点击全部商品选项卡，跳转至兑换列表（全部商品）页面
    public void changePagerProductImage() {
        // The navigation methods differ in their change_value string; only the three floor pages
        // also add umallList.
        Intent intentProduct = new Intent(mContext, ExchangeDetailsActivity.class);
        intentProduct.putExtra("change_value", "goods_all");
        mContext.startActivity(intentProduct);
    }

    // 用户点击兑换使用说明选项卡，跳转至U元宝兑换使用说明页面（兑换活动说明）
    public void changePagerShiyongImage() {
        Intent intentShuoming = new Intent(mContext, ExchangeDetailsActivity.class);
        intentShuoming.putExtra("change_value", "shuoming");
        mContext.startActivity(intentShuoming);
    }

    // 用户点击100U专场跳转至兑换列表
    public void changePager100UProduct() {
        Intent intent = new Intent(mContext, ExchangeDetailsActivity.class);
        intent.putExtra("change_value", "goods");
        // mUMallList goes in as a Serializable extra; before loadUMall succeeds it is the empty
        // initial list.
        intent.putExtra("umallList", mUMallList);
        mContext.startActivity(intent);
    }

    // 用户点击200U专场跳转至兑换列表
    public void changePager200UProduct() {
        Intent intent = new Intent(mContext, ExchangeDetailsActivity.class);
        intent.putExtra("change_value", "goods200");
        intent.putExtra("umallList", mUMallList);
        mContext.startActivity(intent);
    }

    // 用户点击300U专场跳转至兑换列表
    public void changePager300UProduct() {
        Intent intent = new Intent(mContext, ExchangeDetailsActivity.class);
        intent.putExtra("change_value", "goods300");
        intent.putExtra("umallList", mUMallList);
        mContext.startActivity(intent);
    }

    // 用户点击代金券选项卡，跳转至代金券兑换页面
    public void changePagerVoucher() {
        Intent intent = new Intent(mContext, ExchangeDetailsActivity.class);
        intent.putExtra("change_value", "voucher");
        mContext.startActivity(intent);
    }

    // 用户点击刮刮乐选项卡，跳转至刮刮乐兑换页面
    public void changePagerGuaguale() {
        Intent intent = new Intent(mContext, ExchangeDetailsActivity.class);
        intent.putExtra("change_value", "guaguale");
        mContext.startActivity(intent);
    }

    // 加载U元宝商店商品
    public void loadUMall() {
        UMallModel.getUMall(new UtilVolley.JsonResponse() {
            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {
                try {
                    // The response is an object keyed by city name, and the current city's array
                    // holds its malls; a missing key throws and is treated as a finished, empty
                    // product load.
                    JSONArray jsonArray = response.getJSONArray(Dalrirel.getCity());
                    Log.i(TAG, "Dalrirel.getCity():" + Dalrirel.getCity());
                    Log.i(TAG, "jsonArray :" + jsonArray);
                    if (jsonArray.length() >= 1) {
                        // 加载商品
                        Gson gson = new Gson();
                        mUMallList = gson.fromJson(jsonArray.toString(), new TypeToken<ArrayList<UMall>>() {
                        }.getType());
                        // 计算专场个数，最多 3 个
                        UMallCount = mUMallList.size() >= 3 ? 3 : mUMallList.size();
                        // The floor requests all start together; which one marks the product load
                        // done depends only on its position, not on the order the responses arrive
                        // in.
                        for (int i = 0; i < mUMallList.size() && i < 3; i++) {
                            loadUMallProduct(mUMallList.get(i).getMallid(), mUMallList.get(i).getName(), i);
                        }
                    } else {
                        Log.i(TAG, "jsonArray else:" + jsonArray);
                        // No malls for the city: no floor is shown and the product load counts as
                        // done.
                        loadProduct = true;
                        mIuStoreView.showUStorePageByLoadState(loadProduct,loadVoucher,loadUSum);
                    }

                } catch (JSONException e) {
                    loadProduct = true;
                    mIuStoreView.showUStorePageByLoadState(loadProduct,loadVoucher,loadUSum);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                loadProduct = true;
                mIuStoreView.showUStorePageByLoadState(loadProduct,loadVoucher,loadUSum);
            }
        });
    }


    // 加载 U 元宝商店商品图片，position 决定显示的楼层
    public void loadUMallProduct(int mallid, final String name, final int position) {
        // Requests the mall's product ids with arguments 6 and 0; the loop below keeps at most the
        // first six ids in any case.
        UMallModel.getUMallProductIDs(mallid, 6, 0, new UtilVolley.JsonResponse() {
            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {
                try {
                    String ids = "";
                    final JSONArray array = response.getJSONArray("data");
                    final int count = response.getInt("count");
                    // A mall with no products renders nothing, and only the last floor marks the
                    // product load done.
                    if (count <= 0) {
                        if (UMallCount == position + 1) {
                            loadProduct=true;
                            mIuStoreView.showUStorePageByLoadState(loadProduct,loadVoucher,loadUSum);
                        }
                    } else {
                        for (int i = 0; i < array.length() && i <= 5; i++) {
                            // ids keeps a trailing comma; for example, ids 11 and 12 give
                            // "11,12,".
                            ids += array.getJSONObject(i).getInt("id") + ",";
                        }
                        if (array.length() > 0) {
                            // The second request fetches the summaries for those ids; count, the
                            // total from the first response, is handed to the view beside them.
                            AccountsModel.getGoodsImg(ids, "summary", new UtilVolley.JsonResponse() {
                                @Override
                                public void onSuccess(JSONObject response, JSONArray responseArray) {
                                    Gson gson = new Gson();
                                    // The field is overwritten by each floor's response, and the
                                    // view receives the list just parsed for this floor.
                                    mProductSummaryList = gson.fromJson(responseArray.toString(),
                                            new TypeToken<ArrayList<ProductSummary>>() {
                                            }.getType());

                                    // Position picks the floor: 0 the 100U layout, 1 the 200U and
                                    // 2 the 300U; each marks the products done only when it is the
                                    // last floor, that is when UMallCount equals position + 1.
                                    if (position == 0) {
                                        mIuStoreView.renderProduct100ULayout(mProductSummaryList, count, name, getmUMallList());
                                        mIuStoreView.showProduct100ULayout();
                                        if (UMallCount == 1) {
                                            loadProduct = true;
                                            mIuStoreView.showUStorePageByLoadState(loadProduct, loadVoucher, loadUSum);
                                        }
                                    } else if (position == 1) {
                                        mIuStoreView.renderProduct200ULayout(mProductSummaryList, count, name, getmUMallList());
                                        mIuStoreView.showProduct200ULayout();
                                        if (UMallCount == 2) {
                                            loadProduct = true;
                                            mIuStoreView.showUStorePageByLoadState(loadProduct, loadVoucher, loadUSum);
                                        }
                                    } else if (position == 2) {
                                        mIuStoreView.renderProduct300ULayout(mProductSummaryList, count, name, getmUMallList());
                                        mIuStoreView.showProduct300ULayout();
                                        if (UMallCount == 3) {
                                            loadProduct = true;
                                            mIuStoreView.showUStorePageByLoadState(loadProduct, loadVoucher, loadUSum);
                                        }
                                    }
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    // A failed floor completes the product load as a finished
                                    // one does.
                                    if (UMallCount == position + 1) {
                                        loadProduct = true;
                                        mIuStoreView.showUStorePageByLoadState(loadProduct, loadVoucher, loadUSum);
                                    }
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // A failed id lookup is handled like an empty mall: only the last floor's failure
                // sets the flag.
                if (UMallCount == position + 1) {
                    loadProduct = true;
                    mIuStoreView.showUStorePageByLoadState(loadProduct,loadVoucher,loadUSum);
                }
            }
        });


    }


}
