/*
 * Static helpers shared by the screens: guarded dialogs and toasts, exit and fast-click timing,
 * share-thumbnail encoding, dates in the server format, Bluetooth switches, text checks and a
 * foreground-service notification. init stores the application context, which toast and getString
 * use when handed a null context, so init must run before those calls. The exit timer lives on the
 * getInstance singleton. The click timer is one static shared by every screen.
 */
package com.dalrirel.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Dialogs, toasts, input checks, dates and device helpers shared by the screens.
 */
public class Util {

    private static final String TAG = Util.class.getSimpleName();
    // the server's date-time format
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final long EXIT_INTERVAL_MS = 2000;
    private static final long FAST_CLICK_MS = 500;
    // WXMediaMessage.thumbData must stay under 32 KB
    private static final int THUMB_MAX_BYTES = 32 * 1024;
    /**
     * The same channel id is used on every keepService call. Creating a channel whose id already
     * exists only updates it.
     */
    private static final String KEEP_CHANNEL_ID = "keep_service";

    /**
     * Set by init and read by toast and getString as the fallback for a null context.
     */
    private static Context sContext;
    private static Util sInstance;
    private static long sLastClickTime;

    /**
     * Time of the warning press in elapsedRealtime ms, or 0 when no warning is pending. It is kept
     * on the singleton, so it is not per activity.
     */
    private long mExitTime;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls still share one instance.
     */
    public static synchronized Util getInstance() {
        if (sInstance == null) {
            sInstance = new Util();
        }
        return sInstance;
    }

    /**
     * Back key on a root screen: the first press only warns, a second one within 2 s finishes.
     * Always consumes the key.
     */
    public boolean finishActivity(Activity activity) {
        // elapsedRealtime keeps counting during sleep and ignores wall-clock changes, so a changed
        // clock cannot stretch or shorten the window.
        long now = SystemClock.elapsedRealtime();
        // Example: a first press at 10000 sets mExitTime. A press at 11500 is 1500 ms later,
        // within 2000, so it finishes. A press at 12500 instead only warns again and restarts the
        // window.
        if (mExitTime == 0 || now - mExitTime > EXIT_INTERVAL_MS) {
            Toast.makeText(activity, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            mExitTime = now;
        } else {
            // Reset so the next root screen starts with a warning instead of inheriting this
            // press.
            mExitTime = 0;
            activity.finish();
        }
        return true;
    }

    public static void alert(Context context, String message) {
        alert(context, null, message, null);
    }

    /**
     * A null listener still closes the dialog when the button is tapped. setCancelable(false)
     * blocks back and outside taps, so the button is the only way out.
     */
    public static void alert(Context context, String title, String message, DialogInterface.OnClickListener ok) {
        if (!isLive(context)) return;
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", ok)
                .setCancelable(false)
                .show();
    }

    public static void alert(Context context, String title, String message,
                             DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        // Default texts for the two-button form.
        alert(context, title, message, positive, "确定", negative, "取消");
    }

    public static void alert(Context context, String title, String message,
                             DialogInterface.OnClickListener positive, String positiveText,
                             DialogInterface.OnClickListener negative, String negativeText) {
        if (!isLive(context)) return;
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positive)
                .setNegativeButton(negativeText, negative)
                .setCancelable(false)
                .show();
    }

    // a screen already gone (detached fragment, finishing activity) gets no dialog
    private static boolean isLive(Context context) {
        // Any non-null context that is not an Activity passes this check. The caller must still
        // hand in a context that can show a window.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            Log.w(TAG, "alert without a live screen dropped");
            return false;
        }
        return true;
    }

    public static void toast(Context context, String message) {
        // Falls back to the application context, so a toast still shows when the calling screen is
        // already detached.
        Toast.makeText(context != null ? context : sContext, message, Toast.LENGTH_SHORT).show();
    }

    public static String getString(Context context, int resId) {
        // Same fallback as toast. A resId that does not exist makes getString throw.
        return (context != null ? context : sContext).getString(resId);
    }

    /**
     * PNG when it fits the share thumb limit, else JPEG of falling quality.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Lossless PNG is tried first and kept if it is already at or under 32768 bytes.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        int quality = 90;
        // Each pass re-encodes as JPEG, starting at quality 90 and going down by 10. For example,
        // if 90 gives 40 KB and 80 gives 30 KB, the loop stops at 80. The lowest quality tried is
        // 10, and that result is returned whatever its size.
        while (output.size() > THUMB_MAX_BYTES && quality > 0) {
            // reset empties the stream so each attempt is measured on its own.
            output.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
            quality -= 10;
        }
        // The bitmap is recycled only after encoding. When needRecycle is true, the caller must
        // not use bmp afterwards.
        if (needRecycle) bmp.recycle();
        return output.toByteArray();
    }

    public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
        // Returns null for a null name or for a missing or unreadable asset. decodeStream also
        // gives null for data that is not an image.
        if (fileName == null) return null;
        InputStream is = null;
        try {
            is = context.getAssets().open(fileName);
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            Log.e(TAG, "asset not read: " + fileName);
            return null;
        } finally {
            // The stream is closed on every path, including the successful return.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @param month 1-12
     */
    public static int getMonthLastDay(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear resets every field, so nothing from the current time is left over when the date is
        // set.
        calendar.clear();
        // Calendar months are 0-based, hence month - 1. Month 4 gives 30, and month 2 gives 29 in
        // a leap year, otherwise 28.
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * First (start) or last second of today, in the server format.
     */
    public static String getToday(boolean start) {
        Calendar calendar = Calendar.getInstance();
        // Milliseconds are left as they are, but the output format has nothing below seconds, so
        // the text is exactly 00:00:00 or 23:59:59 of today.
        calendar.set(Calendar.HOUR_OF_DAY, start ? 0 : 23);
        calendar.set(Calendar.MINUTE, start ? 0 : 59);
        calendar.set(Calendar.SECOND, start ? 0 : 59);
        return minsecToDate(calendar.getTimeInMillis());
    }

    public static String minsecToDate(long millis) {
        // A new SimpleDateFormat is made per call because the class is not thread-safe. Locale.US
        // keeps the digits ASCII whatever the device language. The device's default time zone
        // applies.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(millis));
    }

    /**
     * Server date-time text to a Calendar; unreadable text gives the device's current time.
     */
    public static Calendar parseDate(String date) {
        // Starts from the current time, which is what remains when parsing fails.
        Calendar calendar = Calendar.getInstance();
        try {
            // parse reads from the start of the text and ignores anything after the date. A null
            // date makes it throw NullPointerException, which is not caught here.
            calendar.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date));
        } catch (ParseException e) {
            Log.w(TAG, "date not parsed: " + date);
        }
        return calendar;
    }

    public static boolean isBluetoothOn() {
        // getDefaultAdapter is null on a device without Bluetooth, and that counts as off.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static void turnBluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return;
        // enable and disable only start the change and return at once, so isBluetoothOn may still
        // report the old state right after.
        if (on) adapter.enable();
        else adapter.disable();
    }

    public static boolean isSupportBle(Context context) {
        // Both must hold: API 18 or later, and the BLE hardware feature.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * A Chinese (double-byte in GBK) character; such a character counts 2 in name lengths.
     */
    public static boolean isChineseChar(char c) throws UnsupportedEncodingException {
        // Encodes the single char in GBK and counts the bytes: ASCII gives 1, while a Chinese
        // character or a full-width symbol gives 2.
        return String.valueOf(c).getBytes("GBK").length > 1;
    }

    public static boolean isEmpty(String str) {
        // Text of only spaces is not empty here.
        return str == null || str.length() == 0;
    }

    /**
     * True when called again within 500 ms of the previous call (one clock for all screens).
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        // The very first call, while sLastClickTime is 0, is never fast. Every call updates the
        // time, even a rejected one, so taps every 400 ms keep being rejected.
        boolean fast = sLastClickTime != 0 && now - sLastClickTime < FAST_CLICK_MS;
        sLastClickTime = now;
        return fast;
    }

    /**
     * At least one letter and one digit, no space at either end (length is checked by callers).
     */
    public static boolean isPassword(String password) {
        // The lookaheads need a letter and a digit anywhere. \S(.*\S)? makes the first and last
        // characters non-space but allows spaces inside. matches() covers the whole string, so
        // "abc123" passes, "abcdef" fails and " abc1" fails.
        return password != null && password.matches("(?=.*[A-Za-z])(?=.*[0-9])\\S(.*\\S)?");
    }

    /**
     * Whether the top activity of the foreground task belongs to the package.
     */
    public static boolean isTopActivity(Context context, String packageName) {
        // getRunningTasks(1) asks only for the most recent task. On newer Android versions it is
        // limited to the caller's own tasks. packageName must not be null.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                && packageName.equals(tasks.get(0).topActivity.getPackageName());
    }

    /**
     * Runs the service in the foreground with a notification showing the icon; tapping it opens
     * the app. The start intent may be null (service restarted by the system).
     */
    public static void keepService(Service service, Intent intent, int iconRes) {
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android O a notification needs a channel. IMPORTANCE_LOW shows it without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(KEEP_CHANNEL_ID, "后台服务",
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(service, KEEP_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(service);
        }
        // The app's label serves as the title and as the start of the text.
        CharSequence appName = service.getApplicationInfo().loadLabel(service.getPackageManager());
        builder.setSmallIcon(iconRes)
                .setContentTitle(appName)
                .setContentText(appName + "正在后台运行")
                .setOngoing(true);
        // getLaunchIntentForPackage is null when the app has no launcher activity. The
        // notification then opens nothing when tapped.
        Intent launch = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
        if (launch != null) {
            // FLAG_IMMUTABLE exists from API 23, so 0 is passed before that. The same request code
            // and launch intent make repeated calls get the matching PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(service, 0, launch,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        // one notification per service class
        service.startForeground(service.getClass().getName().hashCode(), builder.build());
    }

    /**
     * Cuts the text to at most max width units (a Chinese character counts 2), without an
     * ellipsis since the result may fill an edit box.
     */
    public static String mSubString(String str, int max) {
        // Null gives null. A max of 0 or less gives an empty string for any non-empty text.
        if (str == null) return null;
        int width = 0;
        for (int i = 0; i < str.length(); i++) {
            int w;
            try {
                // If GBK cannot be used, every char counts 1.
                w = isChineseChar(str.charAt(i)) ? 2 : 1;
            } catch (UnsupportedEncodingException e) {
                w = 1;
            }
            // Example with max 5: "ab中文" counts a to 1, b to 2 and 中 to 4. 文 would make 6, so
            // "ab中" is returned.
            if (width + w > max) return str.substring(0, i);
            width += w;
        }
        return str;
    }
}
