/*
 * Base class for Robolectric tests of ChannelListActivity. Before each test it starts a
 * StalkerPortal stub, points every Settings address at it, clears the chosen player and sets the
 * Wi-Fi MAC. After each test it tears the activity down and stops the stub. AsyncTasks run on real
 * threads while the main looper advances only when idled, so the helpers poll with waitUntil.
 * startApp returns once the channel list adapter is set, and the row, dialog and playerIntent
 * helpers then drive the UI.
 */
package ru.quavenor.kliktv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import portal.StalkerPortal;
import ru.quavenor.kliktv.deviceFunctions.Settings;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Общая подготовка: портал-заглушка на этой машине, адреса Settings на него, MAC Wi-Fi устройства
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestBase.RealTabHost.class, AppTestBase.RealTabSpec.class})
public abstract class AppTestBase {
    //настоящий TabHost: тень Robolectric не создаёт вкладки в TabWidget
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Empty shadow for TabSpec, registered together with RealTabHost in @Config.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // The Wi-Fi MAC that each test starts with; setMac can change it.
    static final String MAC = "00:1A:79:12:34:56";

    StalkerPortal portal;
    ActivityController<ChannelListActivity> controller;
    ChannelListActivity activity;
    // Set by startApp when a ViewPagerHintsActivity start was seen.
    boolean hintsShown;

    @Before
    public void startPortal() throws Exception {
        portal = new StalkerPortal(0);
        // Settings fields are static and outlive a single test, so each test resets them here.
        Settings.middlewareAddress = portal.address();
        Settings.apiAddress = portal.address();
        Settings.networkCheckAddress = portal.address();
        // -1 means that no player is chosen.
        Settings.getInstance().setCurrentPlayerID(-1);
        setMac(MAC);
    }

    @After
    public void stopAll() {
        // The activity is destroyed and the looper drained before the stub stops.
        if (controller != null) controller.pause().stop().destroy();
        idle();
        portal.stop();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setMac(String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        // The shadow WifiManager now reports this info, including the MAC.
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    static void installPlayer(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with the shadow package manager, so the package counts as
        // installed.
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    static void idle() {
        // Advances the paused main looper by 20 ms, running posted tasks that are due, such as
        // onPostExecute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    //ждать условия, прокручивая главный поток (AsyncTask работают в настоящих потоках)
    static void waitUntil(BooleanSupplier condition) {
        // 10 s deadline. The condition is checked after each idle, with 10 ms sleeps so worker
        // threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    //запуск приложения до загруженного списка каналов
    ChannelListActivity startApp() {
        // setup drives the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(ChannelListActivity.class).setup();
        activity = controller.get();
        // A set adapter means TaskStart finished and fillList ran.
        waitUntil(() -> fragment() != null && fragment().getListAdapter() != null);
        hintsShown = false;
        // Drains every started activity and notes whether the hints screen was among them, so
        // later checks see only new starts.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            hintsShown |= String.valueOf(started.getComponent()).contains("ViewPagerHintsActivity");
        }
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ;
        return activity;
    }

    ChannelListFragment fragment() {
        // The fragment is looked up by its container id, R.id.channel_list.
        return (ChannelListFragment) activity.getFragmentManager().findFragmentById(R.id.channel_list);
    }

    ListView list() {
        return fragment().getListView();
    }

    //строка списка на экране
    View row(int position) {
        // Idling first lets pending layout and posts run before the children are read.
        idle();
        // Null when the row is not on screen.
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    void clickRow(int position) {
        // Goes through the ListView click path, so onListItemClick runs.
        list().performItemClick(row(position), position, position);
    }

    //показанный диалог этого класса, после того как он появился
    <T> T dialog(Class<T> type) {
        // A one-element array lets the lambda store its result.
        Object[] found = new Object[1];
        waitUntil(() -> {
            for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
                // A non-null view means onCreateView has run. If several fragments match, the last
                // one wins.
                if (type.isInstance(f) && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    //намерение, с которым запущен плеер
    Intent playerIntent() {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Consumes the next startActivityForResult; fails after 10 s if there is none.
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0].intent;
    }
}
