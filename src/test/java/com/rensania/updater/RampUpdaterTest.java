/*
 * Runs RampUpdater, its install-result and relaunch receivers, and InstalledApk under Robolectric.
 * Each test drives the static UpdateState, the "rr-updater" preferences and broadcasts, then
 * checks the state JSON, started activities and notifications. Releases are signed with
 * SignedCatalogTest's own key, which the updater's embedded key does not accept, so any real
 * preparation ends in an error or is interrupted first. Receivers run only when the test idles the
 * main looper, so each broadcast helper idles it before the test asserts.
 */
package com.rensania.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.godotengine.godot.Godot;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RampUpdaterTest {
    private Application app;
    private Activity activity;
    private RampUpdater updater;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // UpdateState is static and outlives each test, so it and the pending confirmation are
        // reset here to keep one test's state from leaking into the next.
        updater = new RampUpdater(new Godot(activity));
        UpdateState.set("idle", "", 0, 0);
        UpdateState.confirmation = null;
    }

    private SharedPreferences preferences() { return app.getSharedPreferences("rr-updater", Context.MODE_PRIVATE); }

    private JSONObject finished() throws Exception {
        // Polls for up to 1000 × 10 ms, about ten seconds, for the background job to end before
        // reading its state.
        for (int wait = 0; updater.isBusy() && wait < 1000; wait++) Thread.sleep(10);
        assertFalse(updater.isBusy());
        return new JSONObject(updater.getState());
    }

    private static String release(long code) throws Exception {
        return new String(SignedCatalogTest.signed("{\"code\":" + code + ",\"apk\":" + SignedCatalogTest.APK + "}"),
                StandardCharsets.UTF_8);
    }

    private long installedCode() throws Exception {
        return RampUpdater.code(app.getPackageManager().getPackageInfo(app.getPackageName(), 0));
    }

    @Test public void prepareRefusesAReleaseTheEmbeddedKeyDidNotSign() throws Exception {
        // The code is one above the installed one so the release is newer, and only the signature
        // check can refuse it.
        updater.prepare(release(installedCode() + 1));
        JSONObject state = finished();
        assertEquals("error", state.getString("state"));
        assertTrue(state.getString("message").startsWith("Mise à jour interrompue"));
        // A refused release reports no progress, so done and total are both 0.
        assertEquals(0, state.getLong("done") + state.getLong("total"));

        UpdateState.set("idle", "", 0, 0);
        updater.prepare(null);
        // Null and a 65537-character document are refused at once: no job starts and the reset
        // "idle" state stays.
        updater.prepare("x".repeat(65537));
        assertFalse(updater.isBusy());
        assertEquals("idle", new JSONObject(updater.getState()).getString("state"));
    }

    @Test public void pauseCancelsTheRunningJobWhichEndsPaused() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        updater = new RampUpdater(new Godot(activity) {
            @Override public Activity getActivity() {
                // Holds the worker until the test has paused the game.
                if (Looper.myLooper() == null) try { gate.await(); } catch (InterruptedException ignored) {}
                return super.getActivity();
            }
        });
        updater.prepare(release(installedCode() + 1));
        // A second prepare while the first job is held leaves the state at "planning".
        updater.prepare(release(installedCode() + 2));
        assertEquals("planning", UpdateState.state());
        updater.onMainPause();
        gate.countDown();
        // Pausing cancels the held job, which ends as "paused" instead of "error" once released.
        assertEquals("paused", finished().getString("state"));
        updater.download();
        // Right after download() the updater is not busy, so the paused job was not restarted by
        // it.
        assertFalse(updater.isBusy());
    }

    @Test public void resumeReopensAWaitingConfirmationOnlyOnce() {
        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        UpdateState.confirmation = confirmation;
        UpdateState.set("confirm", "", 0, 0);
        updater.onMainPause();
        // A confirmation still waiting at resume is started again, and the state becomes
        // "installing".
        updater.onMainResume();
        assertSame(confirmation, shadowOf(activity).getNextStartedActivity());
        assertEquals("installing", UpdateState.state());

        updater.onMainPause();
        updater.onMainResume();
        // The second resume starts nothing and puts the state back to "confirm"; install() can
        // still start the kept intent.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("confirm", UpdateState.state());
        updater.install();
        assertSame(confirmation, shadowOf(activity).getNextStartedActivity());
    }

    private void result(int session, int status, Intent extra) {
        Intent intent = new Intent(app, InstallResult.class).putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (extra != null) intent.putExtra(Intent.EXTRA_INTENT, extra);
        app.sendBroadcast(intent);
        // The receiver runs only when the main looper is idled, so the asserts after this see its
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void installResultsMoveTheState() {
        preferences().edit().putInt("session", 5).commit();
        UpdateRelaunch.arm(app, 9);
        // Session 6 is not the stored session 5, so its success is ignored and the state stays
        // idle.
        result(6, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("idle", UpdateState.state());

        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        result(5, PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation);
        assertSame(confirmation, UpdateState.confirmation);
        assertSame(confirmation, shadowOf(activity).getNextStartedActivity());
        assertEquals("installing", UpdateState.state());

        // A storage failure reports an error that mentions lack of space. It drops the
        // confirmation and removes both the armed relaunch and the stored session.
        result(5, PackageInstaller.STATUS_FAILURE_STORAGE, null);
        assertEquals("error", UpdateState.state());
        assertTrue(updater.getState().contains("manque d’espace"));
        assertNull(UpdateState.confirmation);
        assertEquals(-1, preferences().getLong("relaunch", -1));
        assertEquals(-1, preferences().getInt("session", -1));

        preferences().edit().putInt("session", 7).commit();
        result(7, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("installed", UpdateState.state());
    }

    private void replaced() {
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void relaunchNotifiesOnlyForTheArmedCodeAndResumeClearsIt() throws Exception {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = app.getPackageName();
        launcher.activityInfo.name = "com.godot.game.GodotApp";
        // Registers a launcher activity so the relaunch notification has a launch intent to point
        // at.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), launcher);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        UpdateRelaunch.arm(app, installedCode() + 1);
        // The armed code is not the installed one, so nothing is posted, but the armed value is
        // still cleared.
        replaced();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(-1, preferences().getLong("relaunch", -1));

        UpdateRelaunch.arm(app, installedCode());
        replaced();
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Mise à jour installée", shadowOf(posted).getContentTitle());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("com.godot.game.GodotApp", tap.getComponent().getClassName());

        // Resuming the game cancels the "installed" notification.
        updater.onMainResume();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test public void installedApkIsTheMonolithicSourceDir() throws Exception {
        assertEquals(new File(app.getApplicationInfo().sourceDir), InstalledApk.monolithicBase(app));
        // Once a split APK is listed the base is no longer monolithic, and monolithicBase throws.
        app.getApplicationInfo().splitSourceDirs = new String[]{"split_config.arm64_v8a.apk"};
        assertThrows(java.io.IOException.class, () -> InstalledApk.monolithicBase(app));
    }
}
