/*
 * Fills a list of Store rows, each with a banner image, name, title, tag line and a bottom bar
 * holding a sign-in button and a trade button. getView reuses rows through a StoreItemView holder
 * kept in the view tag. It resets the per-row state and then fills the row from the Store at that
 * position. The bar is shown only when the store has a "beacon_in" task with a positive numeric
 * label and at least two tasks in all. Each button then opens PopupHelper.showExchange with its
 * task serialized to JSON, together with the user id and view given to the constructor. loadImage
 * fetches the banner through the application's shared Volley ImageLoader.
 */
package com.dalrirel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.dalrirel.adapter.item.view.StoreItemView;
import com.dalrirel.helper.ImgHelper;
import com.dalrirel.helper.PopupHelper;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp_mvp.models.Store;
import com.dalrirel.uapp_mvp.models.Task;
import com.dalrirel.utils.DensityHelper;
import com.dalrirel.utils.Log;
import com.dalrirel.view.BottomPopup;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreListAdapter extends BaseAdapter {

  private final String TAG = "StoreListAdapter";
  private Context mContext;
  private ArrayList<Store> mStores;
  private LayoutInflater mInflater;
  private View mPopupParent;
  private int mUserId;

  /**
   * The fields are stored without checks. The catch covers anything LayoutInflater.from throws for
   * the given context.
   */
  public StoreListAdapter(Context context,
                          ArrayList<Store> stores,
                          int userId,
                          View popupParent) {

    try {

      mUserId = userId;
      mContext = context;
      mStores = stores;
      mInflater = LayoutInflater.from(context);
      mPopupParent = popupParent;

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public int getCount() {
    return mStores.size();
  }

  @Override
  public Object getItem(int position) {
    return mStores.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The row id is the store's own id, not its position.
    return mStores.get(position).getId();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    StoreItemView item;

    // 图片高度与屏幕宽度之比
    final float FRAME_WIDTH_HEIGHT_RATIO = 0.728125f;

    int imgHeight;
    // The image height follows the screen width. For a width of 1080 px: 1080 × 0.728125 =
    // 786.375, which truncates to 786, minus 1 gives 785.
    imgHeight = (int) (DensityHelper.getDisplay().getWidth() * FRAME_WIDTH_HEIGHT_RATIO ) - 1;
    if (convertView == null) {

      item = new StoreItemView();
      convertView = mInflater.inflate(R.layout.home_list_item_store, null);
      item.description = (TextView) convertView.findViewById(R.id.home_list_item_description);
      item.name = (TextView) convertView.findViewById(R.id.home_list_item_name);
      item.image = (ImageView) convertView.findViewById(R.id.home_list_item_image);
      // The height is only set when a row is first inflated. Reused rows keep it because the
      // screen width does not change between calls.
      item.image.getLayoutParams().height = imgHeight;
      item.maskView = convertView.findViewById(R.id.home_img_mask);
      item.label = (TextView) convertView.findViewById(R.id.home_list_item_signin_coin_count);
      item.buyCoinCount = (TextView) convertView.findViewById(R.id.home_list_item_buy_coin_count);
      item.signInBtn = (LinearLayout) convertView.findViewById(R.id.home_list_item_sign_in);
      item.tradeBtn = (LinearLayout) convertView.findViewById(R.id.home_list_item_consume);
      item.tag = (TextView) convertView.findViewById(R.id.home_list_item_tips);
      item.buttonHolder = (LinearLayout) convertView.findViewById(R.id.home_list_item_bottom_container);
      convertView.setTag(item);

    } else {

      item = (StoreItemView) convertView.getTag();
    }

    final Store store = mStores.get(position);
    item.description.setText(store.getTitle());
    item.name.setText(store.getName());
    item.tag.setText(store.getTags());
    // INVISIBLE rather than GONE keeps the tag's space, so rows with and without tags line up.
    if (item.tag.getText().toString().isEmpty()) {
      item.tag.setVisibility(View.INVISIBLE);
    } else {
      item.tag.setVisibility(View.VISIBLE);
    }

    String imageUrl = ImgHelper.genImgUrl(store.getList_image(),DensityHelper.getDisplay().getWidth());

    loadImage(item.image, imageUrl, item.maskView);

    // A reused row starts as a new one: the buttons at the layout's 48dp, no trade count and no
    // listeners of the store it showed before.
    ViewGroup.LayoutParams buttonParams = item.buttonHolder.getLayoutParams();
    buttonParams.height = DensityHelper.dip2px(48);
    item.buttonHolder.setLayoutParams(buttonParams);
    item.buyCoinCount.setText("");
    item.signInBtn.setOnClickListener(null);
    item.tradeBtn.setOnClickListener(null);

    try {

      final Task signTask = Task.getTaskByType(store.getTasks(), "beacon_in");

      // The bar collapses when there are fewer than two tasks, no "beacon_in" task, or its label
      // parses to 0 or less. A non-numeric label throws NumberFormatException, which the outer
      // catch takes. The row then keeps the 48dp bar with no listeners.
      if (store.getTasks().length < 2 || signTask == null || Integer.parseInt(signTask.getLabel()) <= 0) {

        hideViewGroup(item.buttonHolder);

      } else {
        final Task tradeTask = Task.getTaskByType(store.getTasks(), "trade");
        item.label.setText(signTask.getLabel());
        // The trade label is cut at the first "/". For example, "20/100" shows "20". A label
        // without "/" makes indexOf return -1 and substring throw, so neither listener below is
        // set.
        item.buyCoinCount.setText(tradeTask.getLabel().substring(0, tradeTask.getLabel().indexOf("/")));

        item.signInBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            try {

              // The Task is turned into JSON with Gson so the popup gets a JSONObject. signTask
              // and store are final so this listener can read them when clicked.
              JSONObject json = new JSONObject(new Gson().toJson(signTask));
              PopupHelper.showExchange(mContext,
                  mPopupParent,
                  BottomPopup.TYPE_SIGN_FUNC,
                  mUserId,
                  store.getName(),
                  json, String.valueOf(store.getId()));
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        });

        item.tradeBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            try {

              JSONObject json = new JSONObject(new Gson().toJson(tradeTask));
              PopupHelper.showExchange(mContext,
                  mPopupParent,
                  BottomPopup.TYPE_CONSUME_FUNC,
                  mUserId,
                  store.getName(),
                  json, String.valueOf(store.getId()));
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        });
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return convertView;
  }


  /**
   * Loads url through the shared Volley ImageLoader. onReadyView becomes visible only after a
   * usable bitmap is set. The view is tagged with its url, and an answer for a url it no longer
   * shows (its row was reused) is dropped.
   */
  private void loadImage(final ImageView imageView, final String url, final View onReadyView) {

    imageView.setTag(url);
    BaseApplication.getUtilVolley().getImageLoader().get(url, new ImageLoader.ImageListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        //bitmap is null so do nothing
      }

      @Override
      public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
        // Volley may answer long after the call. By then the row can be bound to another store
        // with a different url in its tag.
        if (!url.equals(imageView.getTag())) {
          return;
        }
        Bitmap bitmap = container.getBitmap();
        // Volley's ImageLoader calls onResponse at once with a null bitmap on a cache miss
        // (isImmediate true). The real bitmap comes in a second call, so a null here is only
        // logged.
        if(bitmap != null && !bitmap.isRecycled()){
          imageView.setImageBitmap(HomeFragmentListAdapter.compressBitmap(bitmap));
          onReadyView.setVisibility(View.VISIBLE);
        }else{
          Log.d(TAG, " container bitmap is null or isRecycled ,is Immediate? " + isImmediate);
        }
      }
    });
  }

  /**
   * The group is collapsed by setting its height to 0, and its visibility is left alone. getView's
   * reset to 48dp undoes this when the row is reused for a store that has the buttons.
   */
  private void hideViewGroup(ViewGroup viewGroup) {

    ViewGroup.LayoutParams layoutParams = viewGroup.getLayoutParams();
    layoutParams.height = 0;
    viewGroup.setLayoutParams(layoutParams);
  }
}
