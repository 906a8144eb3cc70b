/*
 * Downloads an update APK on a background thread and drives a single notification through its
 * progress, install and failure states. download starts the thread, and doDownload streams the
 * file to a temp file, renames it and posts each callback to the main thread. stop only raises a
 * flag that the read loop checks. The volatile flags are shared between the caller's thread and
 * the download thread.
 */
package com.dalrirel.helper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.dalrirel.myinterface.ConstUpdateParams;
import com.dalrirel.uapp.AppUpdateReceiver;
import com.dalrirel.uapp.InstallAppService;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.UpdateService;
import com.dalrirel.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 新版本 APK 的下载与安装。一次只下载一个文件，进度显示在通知栏；
 * 下载完成后交给 InstallAppService 打开系统安装器，点通知可再次安装；下载失败时点通知重新下载。
 */
public class UpdateManager implements ConstUpdateParams {

    private static final String TAG = "UpdateManager";
    /**
     * One id serves all three notifications, so each new one replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 0x7570;
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private static UpdateManager sInstance;

    /**
     * Holds the application context rather than the one passed in, so the static instance does not
     * keep a caller's activity or service.
     */
    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final NotificationManager mNotificationManager;
    /**
     * Allows only one download at a time: it is set when a download starts and cleared on success
     * and in the catch block.
     */
    private volatile boolean mDownloading = false;
    /**
     * The cancel flag. It is reset on every new download, so an earlier stop does not cancel the
     * next one.
     */
    private volatile boolean mStopped = false;

    public interface IDownload {
        void onSuccess(File file);

        void onLoading(long count, long current);

        void onFailure(Throwable t, int errorNo, String strMsg);
    }

    private UpdateManager(Context context) {
        mContext = context.getApplicationContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The first caller's context is the one used; later arguments are ignored.
     */
    public static synchronized UpdateManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UpdateManager(context);
        }
        return sInstance;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    /**
     * 在后台线程下载 url 指向的 APK，回调都在主线程。正在下载时忽略新的请求。
     */
    public void download(final String url, final IDownload callback) {
        // A call made during a download returns at once, and its callback is never called.
        if (mDownloading) {
            Log.d(TAG, " 已有下载任务 " + url);
            return;
        }
        mDownloading = true;
        mStopped = false;
        // Shows an indeterminate notification straight away, before the connection is opened.
        showProgress(0, 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                doDownload(url, callback);
            }
        }, "uapp-update-download").start();
    }

    /**
     * 取消正在进行的下载，不再回调，通知也一并去掉
     */
    public void stop() {
        // The download thread sees the flag after its next read returns. It then throws
        // InterruptedIOException, which is an IOException, so the catch block cancels the
        // notification and skips every callback.
        mStopped = true;
    }

    /**
     * 用系统安装器打开下载好的 APK
     */
    public void install(String filePath) {
        // A null or missing file is only logged, and install returns without throwing.
        if (filePath == null) {
            Log.e(TAG, " install: 文件路径为空");
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            Log.e(TAG, " install: 文件不存在 " + filePath);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), APK_TYPE);
        // NEW_TASK is required because mContext is the application context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private void doDownload(final String url, final IDownload callback) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        // Stays at -1 unless the server answered with a status other than 200, in which case
        // onFailure receives that status code.
        int errorNo = -1;
        try {
            URL target = new URL(url);
            // The app's own downloads folder on external storage; it is null when that storage is
            // unavailable.
            File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                throw new IOException("存储卡不可用");
            }
            dir.mkdirs();
            final File file = new File(dir, fileName(url));
            // Writes to the .tmp name and renames at the end, so the final name appears only once
            // the file is complete.
            File tmp = new File(dir, file.getName() + ".tmp");

            connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                errorNo = code;
                throw new IOException("服务器返回 " + code);
            }
            // getContentLength gives -1 when the length is unknown, which selects the per-100KB
            // branch below.
            final long count = connection.getContentLength();
            in = connection.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buffer = new byte[8192];
            long current = 0;
            int lastStep = -1;
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Checked only after a read has returned, so a cancellation waits for the current
                // read to finish.
                if (mStopped) {
                    throw new InterruptedIOException("下载已取消");
                }
                out.write(buffer, 0, read);
                current += read;
                // 长度已知时按百分比更新，未知时每 100KB 更新一次
                int step = count > 0 ? (int) (current * 100 / count) : (int) (current / 102400);
                if (step != lastStep) {
                    lastStep = step;
                    // A final copy of the current count for the posted Runnable.
                    final long done = current;
                    showProgress(count, done);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoading(count, done);
                        }
                    });
                }
            }
            // Closed before the rename, and set to null so the finally block does not close it
            // again.
            out.close();
            out = null;
            // An older file with the same name is removed first, because File.renameTo may fail
            // when the target exists.
            if (file.exists()) {
                file.delete();
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("保存文件失败");
            }
            Log.d(TAG, " 下载完成 " + file.getPath());
            // Cleared before success is reported, so a new download can be started from onSuccess.
            mDownloading = false;
            showInstall(file);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(file);
                    // Starts InstallAppService with the file path stored under the
                    // UpdateService.P_DOWNLOAD_URL key.
                    Intent intent = new Intent(mContext, InstallAppService.class);
                    intent.putExtra(UpdateService.P_DOWNLOAD_URL, file.getPath());
                    mContext.startService(intent);
                }
            });
        } catch (final IOException e) {
            // This catch also covers a malformed URL and storage that is not available, since both
            // arrive as IOException.
            mDownloading = false;
            // A stopped download ends silently: its notification is removed and no callback is
            // made.
            if (mStopped) {
                Log.d(TAG, " 下载已停止 " + url);
                mNotificationManager.cancel(NOTIFICATION_ID);
                return;
            }
            Log.e(TAG, " 下载失败 " + url + " " + e.getMessage());
            showFailure(url);
            // A final copy of the error number for the posted Runnable.
            final int no = errorNo;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e, no, e.getMessage());
                }
            });
        } finally {
            // Runs on every path, including the early return for a stopped download.
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 取 url 路径的最后一段作文件名，不是 .apk 结尾时用 uapp.apk
     */
    private static String fileName(String url) {
        // A path ending in /dl/app.apk gives app.apk, while one ending in /dl/latest gives
        // uapp.apk.
        String path = Uri.parse(url).getLastPathSegment();
        if (path == null || !path.endsWith(".apk")) {
            return "uapp.apk";
        }
        return path;
    }

    /**
     * Close errors are only printed, so they never change the download's outcome.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void showProgress(long count, long current) {
        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.download_notification);
        views.setImageViewResource(R.id.notification_icon, R.drawable.ic_launcher);
        views.setTextViewText(R.id.notification_title, mContext.getString(R.string.download_notification_title));
        if (count > 0) {
            // With 400,000 of 1,600,000 bytes done, for example, the bar shows 25 and the text
            // reads 25%.
            int percent = (int) (current * 100 / count);
            views.setProgressBar(R.id.notification_progressbar, 100, percent, false);
            views.setTextViewText(R.id.notification_progress_tv, percent + "%");
        } else {
            views.setProgressBar(R.id.notification_progressbar, 100, 0, true);
            // With an unknown length the bar spins and the text shows the kilobytes received so
            // far.
            views.setTextViewText(R.id.notification_progress_tv, current / 1024 + "KB");
        }
        // An ongoing notification cannot be swiped away while the download runs.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(mContext.getString(R.string.download_file))
                .setContent(views)
                .setOngoing(true);
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * 下载完成：点通知再次打开安装器
     */
    private void showInstall(File file) {
        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.download_notification);
        views.setImageViewResource(R.id.notification_icon, R.drawable.ic_launcher);
        views.setTextViewText(R.id.notification_title, "下载完成，点击安装");
        views.setProgressBar(R.id.notification_progressbar, 100, 100, false);
        views.setTextViewText(R.id.notification_progress_tv, "100%");
        Intent intent = new Intent(mContext, AppUpdateReceiver.class);
        intent.setAction(AppUpdateReceiver.ACTION);
        intent.putExtra(P_FILE_PATH, file.getPath());
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing broadcast PendingIntent with
        // request code 0, so a tap carries the newest file path.
        showNotification(views, PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * 下载失败：点通知由 UpdateService 重新下载
     */
    private void showFailure(String url) {
        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.download_notification_fail);
        views.setImageViewResource(R.id.notification_icon, R.drawable.ic_launcher);
        views.setTextViewText(R.id.notification_title,
                mContext.getString(R.string.download_notification_title_failure));
        Intent intent = new Intent(mContext, UpdateService.class);
        intent.putExtra(UpdateService.P_DOWNLOAD_URL, url);
        // FLAG_UPDATE_CURRENT likewise makes a tap send the most recent URL to UpdateService.
        showNotification(views, PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * 显示通知，点击时发出 tap
     */
    private void showNotification(RemoteViews views, PendingIntent tap) {
        // Auto cancel removes the notification once it is tapped, unlike the ongoing progress
        // notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContent(views)
                .setAutoCancel(true)
                .setContentIntent(tap);
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
