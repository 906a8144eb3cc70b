/*
 * Checks the update flow of a signed-in start. The home screen's version check offers a newer
 * release in VersionDialog, the update button downloads it in UpdateService, and InstallAppService
 * opens the installer. installed sets the version the package manager reports and reloads AppInfo.
 * offered drains the started activities, letting PreHomeActivity run, until the version dialog
 * appears. started drains the started services until one of the given class appears. The tests
 * also cover the notifications of a finished and a failed download, an ignored or equal version,
 * and comparing versions part by part.
 */
package com.dalrirel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.InstallAppService;
import com.dalrirel.uapp.PreHomeActivity;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.UpdateService;
import com.dalrirel.uapp.VersionDialog;
import com.dalrirel.uapp_mvp.views.HomeTab;
import com.dalrirel.utils.AppInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.zip.ZipFile;

/** The version check after the home screen of a signed-in start, the update's download and install. */
public class UpdateVersionHelperTest extends AppTest {

    private static final String PHONE = "13800000002";
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The phone runs this build of the app (the stand-in's newest Android version is 1.0). */
    private void installed(String versionName) {
        // The version name is changed on the package info Robolectric keeps, which is what the
        // package manager returns.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionName = versionName;
        // AppInfo is initialized again, so the app reads the version just set rather than one it
        // had already loaded.
        AppInfo.init(mApp, mApp.getPackageName());
    }

    /** The version dialog the app opens, passing the splash it may show first; null if none comes in time. */
    private Intent offered(long millis) throws Exception {
        final Intent[] found = new Intent[1];
        Drive.within(new Drive.Condition() {
            @Override
            public boolean holds() throws Exception {
                Intent i;
                // Every started activity up to the dialog is consumed. Screens that are neither
                // the splash nor the dialog are dropped.
                while (found[0] == null && (i = shadowOf(mApp).getNextStartedActivity()) != null) {
                    // An intent with no component, such as an implicit one, maps to an empty name
                    // and matches neither class.
                    String name = i.getComponent() == null ? "" : i.getComponent().getClassName();
                    if (name.equals(PreHomeActivity.class.getName())) {
                        // The splash is started so that it can move on, because the dialog may
                        // only come after it.
                        Drive.start(i);
                    } else if (name.equals(VersionDialog.class.getName())) {
                        found[0] = i;
                    }
                }
                return found[0] != null;
            }
        }, millis);
        return found[0];
    }

    private Intent started(final Class<?> service) throws Exception {
        final Intent[] found = new Intent[1];
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                Intent i;
                // Services of other classes that started first are consumed and dropped.
                while (found[0] == null && (i = shadowOf(mApp).getNextStartedService()) != null) {
                    if (i.getComponent().getClassName().equals(service.getName())) {
                        found[0] = i;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    @Test
    public void newerVersionIsOfferedAndUpdateDownloadsItAndAsksToInstall() throws Exception {
        installed("0.9");
        HomeTab.holder(PHONE);
        Intent dialog = offered(20000);
        assertNotNull(dialog);
        assertEquals("1.0", dialog.getStringExtra("version"));
        Activity d = Drive.start(dialog);
        assertEquals("1. 新增推送消息\n2. 优化钱包", ((TextView) d.findViewById(R.id.desc_text)).getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.overlook_btn).getVisibility());

        d.findViewById(R.id.update_btn).performClick();
        assertEquals("正在启动下载", ShadowToast.getTextOfLatestToast());
        // The update button only starts the service, so the test creates it from that intent and
        // runs one start command with flags 0 and start id 1.
        Robolectric.buildService(UpdateService.class, started(UpdateService.class)).create().startCommand(0, 1);
        Intent install = started(InstallAppService.class);
        Notification done = null;
        for (Notification n : shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            // Across all notifications, the last one with the finished-download layout is kept.
            done = n.contentView != null && n.contentView.getLayoutId() == R.layout.download_notification ? n : done;
        }
        assertNotNull(done);

        // Running the install service starts the installer as a view intent for an APK file.
        Robolectric.buildService(InstallAppService.class, install).create().startCommand(0, 1);
        Intent view = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        File apk = new File(view.getData().getPath());
        assertEquals("uapp-1.0.apk", apk.getName());
        // The downloaded file must be a real archive that contains an AndroidManifest.xml entry.
        assertNotNull(new ZipFile(apk).getEntry("AndroidManifest.xml"));
        // the finished download's notification installs it again
        done.contentIntent.send();
        // Idling the main looper lets the sent intent start its screen before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(apk.getPath(), shadowOf(mApp).getNextStartedActivity().getData().getPath());

        // a download that fails: the failure notification's tap downloads it again
        String missing = "http://touch.example/missing/uapp-1.0.apk";
        // A download from a URL the server lacks, with start id 2, must end in the failure
        // notification.
        Robolectric.buildService(UpdateService.class, new Intent(mApp, UpdateService.class).putExtra(
                UpdateService.P_DOWNLOAD_URL, missing)).create().startCommand(0, 2);
        final NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification[] failed = new Notification[1];
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                for (Notification n : shadowOf(nm).getAllNotifications()) {
                    if (n.contentView != null && n.contentView.getLayoutId() == R.layout.download_notification_fail) {
                        failed[0] = n;
                    }
                }
                return failed[0] != null;
            }
        });
        // Tapping the failure notification starts UpdateService again with the same URL.
        failed[0].contentIntent.send();
        assertEquals(missing, started(UpdateService.class).getStringExtra(UpdateService.P_DOWNLOAD_URL));
    }

    @Test
    public void anIgnoredVersionOrTheInstalledOneIsNotOffered() throws Exception {
        installed("0.9");
        TabActivity holder = HomeTab.holder(PHONE);
        // Ignoring the offered version means the next check within three seconds offers nothing.
        Drive.start(offered(20000)).findViewById(R.id.overlook_btn).performClick();
        // updateVersion is called on the same holder to run the check again without a new start.
        UpdateVersionHelper.updateVersion(holder);
        assertNull(offered(3000));

        installed("1.0");
        // The app's uapp_version preferences are cleared, so the second empty result comes from
        // 1.0 already being installed and not from anything kept by the first half.
        mApp.getSharedPreferences("uapp_version", 0).edit().clear().commit();
        UpdateVersionHelper.updateVersion(holder);
        assertNull(offered(3000));
    }

    /** Versions 1.9 and 1.10 are out: 1.10 is the newest, offered to 1.0 and to 1.9 alike. */
    @Test
    public void versionsAreComparedPartByPart() throws Exception {
        // Both releases are added to the server's list. Compared part by part, 10 > 9 makes 1.10
        // newer than 1.9, while a plain string comparison would put "1.9" after "1.10".
        StubServer.get().messages.released.add("1.9");
        StubServer.get().messages.released.add("1.10");
        try {
            installed("1.0");
            TabActivity holder = HomeTab.holder(PHONE);
            assertEquals("1.10", offered(20000).getStringExtra("version"));

            installed("1.9");
            UpdateVersionHelper.updateVersion(holder);
            Intent dialog = offered(3000);
            assertNotNull(dialog);
            assertEquals("1.10", dialog.getStringExtra("version"));
        } finally {
            // The release list is shared server state, so the added versions are removed even when
            // the test fails.
            StubServer.get().messages.released.clear();
        }
    }
}
