/*
 * Binds a list of voucher JSON objects to square list rows. Each row shows a rounded product
 * picture, either the voucher's QR code or a status overlay, and its dates. getView inflates a row
 * only when none is recycled, keeps its views in an ItemView stored as the row's tag, and then
 * fills every part from the voucher at that position. The picture loads asynchronously through the
 * shared Volley image loader and is clipped by getRoundedCornerBitmap. Which overlay a row shows
 * depends on the voucher's fields and on mCurrentTime, which refursh replaces together with the
 * list before asking the list to redraw.
 */
package com.dalrirel.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.zxing.WriterException;
import com.dalrirel.helper.ImgHelper;
import com.dalrirel.helper.QRCodeFactoryHelper;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.ui.FontTextView;
import com.dalrirel.utils.DensityHelper;
import com.dalrirel.utils.Log;
import com.dalrirel.view.BigImage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VoucherListAdapter extends BaseAdapter implements View.OnClickListener{
	
	private final String TAG = 	VoucherListAdapter.class.getSimpleName();
	
	/**
	 * Side of the QR code in pixels. It is set whenever a row is inflated and read on every bind,
	 * so it holds a value before the first code is drawn, because the first row bound has no
	 * recycled view.
	 */
	private int erweima_height;
	/**
	 * Intent extra key under which the QR code's text is passed to BigImage.
	 */
	public static final String ERWEIMA = "erweima";
	private Context mContext;
	private ArrayList<JSONObject> mList;
	
	/**
	 * Compared against each voucher's expiry reduced to a 14-digit yyyyMMddHHmmss number, so it
	 * must be in that form too.
	 */
	private long mCurrentTime;
	
	/**
	 * The time string is parsed with Long.valueOf, which throws NumberFormatException if it is not
	 * numeric. With a null context or list, nothing is stored.
	 */
	public VoucherListAdapter(Context mContext ,ArrayList<JSONObject> mList,String time){
		if(mContext==null||mList==null){
			Log.i(TAG,"数据错误 返回");
		}else{
			this.mContext = mContext;
			this.mList = mList;
			mCurrentTime = Long.valueOf(time);
		}
	}
	
	/**
	 * Replaces the list and the reference time together, since the overlays are computed from both
	 * on the next redraw.
	 */
	public void refursh(ArrayList<JSONObject> list,long time){
		mList = list;
		mCurrentTime = time;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int pos) {
		return mList.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final JSONObject jsonObject = mList.get(position);
		
		ItemView item;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.voucher_list_item, null);
			item = new ItemView();
			
				item.voucher_item = (RelativeLayout) convertView.findViewById(R.id.voucher_list_item);
				int screenWidth = DensityHelper.getDisplay().getWidth();
				// Row height equals the screen width, which makes rows square, with a 20dp gap
				// above each one.
				LinearLayout.LayoutParams vi_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenWidth);
				vi_lp.setMargins(0, DensityHelper.dip2px(20), 0, 0);
				item.voucher_item.setLayoutParams(vi_lp);
				
				item.body_bg = (ImageView) convertView.findViewById(R.id.item_body_bg);
				
				item.erweima_img = (ImageView) convertView.findViewById(R.id.item_erweima_img);
				item.erweima_img_isused = (ImageView)convertView.findViewById(R.id.item_erweima_isused_img);
				// Integer division truncates before scaling: on a 1080 px wide screen, 1080/21 is
				// 51, giving 510 px less 20dp. The overlay below is 20dp smaller still and gets
				// 10dp margins on each side, so its total width matches the code's.
				erweima_height = screenWidth/21 * 10 - DensityHelper.dip2px(20);
				int erweima_used_height = screenWidth/21 * 10 - DensityHelper.dip2px(40);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(erweima_height, erweima_height);
				item.erweima_img.setLayoutParams(lp);
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(erweima_used_height, erweima_used_height);
				lp2.setMargins(DensityHelper.dip2px(10), DensityHelper.dip2px(10), DensityHelper.dip2px(10), DensityHelper.dip2px(10));
				item.erweima_img_isused.setLayoutParams(lp2);
				
				item.activeWarn = (TextView) convertView.findViewById(R.id.item_active_warn);
				item.activeWarnLayout = (LinearLayout) convertView.findViewById(R.id.item_active_warn_layout);
				
				item.voucherName = (TextView) convertView.findViewById(R.id.item_voucher_name_text);
				item.date = (TextView) convertView.findViewById(R.id.item_date_text);
				item.get_date = (FontTextView) convertView.findViewById(R.id.item_get_date_text);
				item.progressBar = (ProgressBar) convertView.findViewById(R.id.item_progress);
				item.voucher_white_lace = (ImageView) convertView.findViewById(R.id.voucher_white_lace);
				item.zhanwei = convertView.findViewById(R.id.voucher_zhanwei);
			
			// Storing the holder as the tag lets recycled rows skip every findViewById.
			convertView.setTag(item);
		}else{
			item = (ItemView) convertView.getTag();
		}
		
		try {
			
			// The spacer must be set back to GONE on other rows, because a recycled last row would
			// otherwise keep it visible.
			if(position == mList.size()-1){ //最后一个
				item.zhanwei.setVisibility(View.VISIBLE);
			}else{
				item.zhanwei.setVisibility(View.GONE);
			}
			
			// A missing deal, product or major_pic throws JSONException, which stops binding for
			// this row at this point.
			String body_bg_url = jsonObject.getJSONObject("deal").getJSONObject("product").getString("major_pic");
			body_bg_url = ImgHelper.genImgUrl(AppConfig.getApiHost(), body_bg_url, DensityHelper.getDisplay().getWidth()/2);
			final ItemView tItemView = item;
			final String temp_body_bg_url = body_bg_url;
			// An answer is used only while the row still shows this voucher: a reused row may
			// have moved on to another one before it comes.
			item.body_bg.setTag(body_bg_url);
			
			BaseApplication.getUtilVolley().getImageLoader().get(body_bg_url, new ImageLoader.ImageListener() {
				
				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					if(!temp_body_bg_url.equals(tItemView.body_bg.getTag())){
						return;
					}
					// Volley's loader first answers with a null bitmap when the image is not
					// cached. That clears the picture a recycled row still showed, and the later
					// answer brings the rounded bitmap.
					Bitmap bmp = null;
					if(response.getBitmap()!=null){
						bmp = getRoundedCornerBitmap(response.getBitmap());
					}
					tItemView.body_bg.setImageBitmap(bmp);
				}
				
				@Override
				public void onErrorResponse(VolleyError error) {
					
				}
			});
			
			try {
				String erweima_img_url =  jsonObject.getString("url");
				// Encodes the voucher's url field as a square code, erweima_height pixels on each
				// side.
				item.erweima_img.setImageBitmap(QRCodeFactoryHelper.Create2DCode(erweima_img_url, erweima_height, erweima_height));
				
				item.erweima_img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the code opens BigImage with the same text under ERWEIMA.
						Intent intent = new Intent(mContext, BigImage.class);
						intent.putExtra(ERWEIMA, erweima_img_url);
						mContext.startActivity(intent);
					}
				});
				
			} catch (WriterException e) {
				// A reused row must not keep the code of the voucher it showed before.
				item.erweima_img.setImageBitmap(null);
				item.erweima_img.setOnClickListener(null);
				e.printStackTrace();
			}
			
			item.voucherName.setText(jsonObject.getJSONObject("deal").getString("name"));
			String applied_at = jsonObject.getString("applied_at");
			String expires_at = jsonObject.getString("expires_at");
			// A second copy of the expiry is kept because expires_at is reformatted for display
			// below.
			String expires_at_extra = jsonObject.getString("expires_at");
			String status = jsonObject.getString("status");
			String gift_limitation = jsonObject.getJSONObject("deal").getString("gift_limitation");
			// Drops the separators and keeps 14 digits, so yyyy-MM-ddTHH:mm:ss becomes
			// yyyyMMddHHmmss. A shorter value throws StringIndexOutOfBoundsException, which the
			// JSONException handler does not catch.
			expires_at_extra = expires_at_extra.replace("-", "").replace("T", "").replace(":", "").substring(0,14);
			// yyyy-MM-dd is shown as yyyy/MM/dd.
			expires_at = expires_at.replace("-", "/").substring(0,10);
			item.date.setText("过期日期  "+expires_at);
			
			// These reset a recycled row to its defaults: overlay shown, code hidden, warning
			// hidden. Only the last branch below reveals the code.
			item.voucherName.setTextColor(0xFF3A3A3A);
			item.erweima_img_isused.setVisibility(View.VISIBLE); //显示使用的头像
			item.erweima_img.setVisibility(View.INVISIBLE);
			item.activeWarnLayout.setVisibility(View.GONE);
			// The checks run in order, so a used voucher shows as used even when it has also
			// expired, and expired wins over inactive. getString returns the text "null" for a
			// JSON null, which marks a voucher not yet used; once it is used, the use date
			// replaces the expiry line.
			if (!applied_at.equals("null")) {
				item.erweima_img_isused.setImageResource(R.drawable.img_erweima_isused);
				applied_at = applied_at.replace("-", "/").substring(0,10);
				item.date.setText("使用日期  "+applied_at);
			}else if(Long.valueOf(expires_at_extra)<mCurrentTime){
				item.erweima_img_isused.setImageResource(R.drawable.img_erweima_istimeout);
			}else if(status.equals("inactive")){
				item.erweima_img_isused.setImageResource(R.drawable._voucher_img_erweima_isnotactivate);
				// The activation hint quotes the deal's gift_limitation amount.
				item.activeWarn.setText("单笔消费￥" + gift_limitation + "激活");
				item.activeWarnLayout.setVisibility(View.VISIBLE);
			}else{
				// Only a voucher that is unused, unexpired and not inactive shows its scannable
				// code.
				item.erweima_img_isused.setVisibility(View.INVISIBLE); //隐藏使用的头像
				item.erweima_img.setVisibility(View.VISIBLE);			//显示 二维码的头像
			}
			
			String created_at = jsonObject.getString("created_at");
			created_at = created_at.replace("-", "/").substring(0,10);
			item.get_date.setText("获得日期  "+created_at);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	
	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Clips a bitmap to rounded corners with a 10dp radius. A rounded rectangle is painted into a
	 * new transparent ARGB_8888 bitmap of the same size. SRC_IN then draws the source only where
	 * that shape is opaque, which leaves the corners transparent. Only the paint color's full
	 * alpha matters here.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);



        final int color = 0xffff0000;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = DensityHelper.dip2px(10);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
	
			 /**
			  * View holder for one row. It is created when the row is inflated and kept as the
			  * row's tag, and only the fields assigned in getView are filled.
			  */
			 public final class ItemView{
				public ImageView body_consume_logo; //消费图标
				public LinearLayout body_img; //消费图标
					public ImageView voucher_white_lace; //白色花边
					public ImageView body_bg;       //背景图片
					public ImageView erweima_img;   // 二维码
					public ImageView erweima_img_isused;  //如果二维码已经使用， 这张图用于置灰
					public RelativeLayout voucher_item;
						public LinearLayout voucher_front;
							public TextView activeWarn; //激活提示
							public LinearLayout activeWarnLayout; //激活提示
							public TextView voucherName;
							public FontTextView get_date;
							public TextView price;
							public TextView date;
							public ProgressBar progressBar;
						public LinearLayout voucher_back;
							public TextView storeName;
					public View zhanwei;
			}
}
