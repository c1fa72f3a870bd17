/*
 * Robolectric tests for the programme guide and archive playback. On a phone the guide opens as
 * ChannelDetailActivity; on "large" screens it opens as ChannelDetailFragment beside the list.
 * Both fill EPGList asynchronously, so guide() waits for a new adapter before anything is checked.
 * Programme data is read back from the shared Stalker singleton's EPG table: column 0 holds the
 * programme id, column 1 its start and column 2 its end, all in Unix seconds. TimeManager supplies
 * eleven day tabs, with tab 5 being today. Archive clicks are checked through the player intent's
 * URL and the media info the portal records.
 */
package ru.quavenor.kliktv;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.quavenor.kliktv.deviceFunctions.TimeManager;
import ru.quavenor.kliktv.stalkerAPI.Stalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

//Задачи 5 и 6: телепрограмма и архив
public class GuideTest extends AppTestBase {
    /**
     * Both are app singletons, so S.EPG holds whatever guide data the app or the test loaded last.
     */
    Stalker S = Stalker.getInstance();
    TimeManager tm = TimeManager.getInstance();

    /**
     * Returns null until a fragment is attached to the detail container.
     */
    ChannelDetailFragment detail(Activity screen) {
        return (ChannelDetailFragment) screen.getFragmentManager().findFragmentById(R.id.channel_detail_container);
    }

    //список передач, загруженный во фрагмент телепрограммы
    ListView guide(Activity screen, ListAdapter previous) {
        // Waits until the fragment exists, its list has an adapter, and that adapter differs from
        // previous. Passing the old adapter makes the call wait for a reload instead of returning
        // the stale list at once.
        waitUntil(() -> detail(screen) != null && detail(screen).EPGList != null
                && detail(screen).EPGList.getAdapter() != null && detail(screen).EPGList.getAdapter() != previous);
        return detail(screen).EPGList;
    }

    //строка передачи в эфире
    int onAir() {
        // Finds the row whose programme id equals nowPlayingProgramID, compared as strings; throws
        // AssertionError if no row matches.
        for (int i = 0; i < S.EPG.length; i++) {
            if (S.EPG[i][0].equals(String.valueOf(S.nowPlayingProgramID))) return i;
        }
        throw new AssertionError("no programme on air");
    }

    /**
     * Inflates a fresh row view for the position and reads the programme name's text colour, which
     * is how the guide marks the on-air and archived rows.
     */
    int color(ListView guide, int position) {
        return ((TextView) guide.getAdapter().getView(position, null, guide).findViewById(R.id.program_name)).getCurrentTextColor();
    }

    /**
     * Clicks the guide button of a row on the phone layout, checks that the next started activity
     * is ChannelDetailActivity, and builds that activity from the intent.
     */
    Activity openGuideOnPhone(int position) {
        startApp();
        row(position).findViewById(R.id.epgButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChannelDetailActivity.class, intent).setup().get();
    }

    @Test
    public void epgButtonOpensElevenDayGuideWithTheProgrammeOnAirMarked() {
        Activity screen = openGuideOnPhone(0);
        ListView guide = guide(screen, null);
        TabHost tabs = detail(screen).tabs;
        assertEquals("1: Первый", ((TextView) screen.findViewById(R.id.channel_detail)).getText().toString());
        // There are eleven tabs, five days back to five days ahead, with today (index 5) selected;
        // each tab title is the two lines epgWeek gives for that day.
        assertEquals(11, tabs.getTabWidget().getTabCount());
        assertEquals(5, tabs.getCurrentTab());
        String[] yesterday = tm.epgWeek()[4];
        assertEquals(yesterday[0] + "\n" + yesterday[1],
                ((TextView) tabs.getTabWidget().getChildAt(4).findViewById(android.R.id.title)).getText().toString());

        long from = Long.parseLong(tm.fromToDate(true, 5));
        long to = Long.parseLong(tm.fromToDate(false, 5));
        // The expected count is the number of whole-hour starts inside today's window: from is
        // rounded up to an hour and to is rounded down. For example, from = 3600·k and to = from +
        // 86399 give (k+23) − k + 1 = 24.
        assertEquals(to / 3600 - (from + 3599) / 3600 + 1, guide.getAdapter().getCount());
        int now = onAir();
        long start = Long.parseLong(S.EPG[now][1]);
        // The on-air programme started no later than now and no earlier than today's first second.
        assertTrue(start <= System.currentTimeMillis() / 1000 && start >= from);
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(start * 1000)),
                ((TextView) guide.getAdapter().getView(now, null, guide).findViewById(R.id.time)).getText().toString());
        // The on-air row uses currentEPGProgrammString, and the row before it, already aired, uses
        // archiveButtonText.
        assertEquals(screen.getResources().getColor(R.color.currentEPGProgrammString), color(guide, now));
        if (now > 0) assertEquals(screen.getResources().getColor(R.color.archiveButtonText), color(guide, now - 1));

        //конец передачи в эфире: будильник, по нему телепрограмма загружается снова
        ShadowAlarmManager alarms = shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE));
        // The alarm is set 30 s after the on-air programme ends, converted to milliseconds; for
        // example, an end of 1000 gives a trigger at (1000+30)·1000 = 1030000.
        assertEquals((Long.parseLong(S.EPG[now][2]) + 30) * 1000, alarms.getNextScheduledAlarm().triggerAtTime);
        // The test sends the alarm's broadcast by hand; the guide must reload, so the old adapter
        // is passed to wait for a new one.
        screen.sendBroadcast(new Intent("ru.quavenor.TimeNotification"));
        guide = guide(screen, guide.getAdapter());

        // Tomorrow's tab (6) holds only programmes starting at or after tomorrow's start, and its
        // first row is not in the archive colour.
        tabs.setCurrentTab(6);
        guide = guide(screen, guide.getAdapter());
        assertTrue(Long.parseLong(S.EPG[0][1]) >= Long.parseLong(tm.fromToDate(true, 6)));
        assertTrue(color(guide, 0) != screen.getResources().getColor(R.color.archiveButtonText));
    }

    @Test
    public void channelWithoutGuideShowsTheNoGuideMessage() {
        // Row 4 is a channel without a guide; opening it must end in the text_no_epg toast.
        openGuideOnPhone(4);
        waitUntil(() -> screenText().equals(activity.getString(R.string.text_no_epg)));
    }

    /**
     * String.valueOf turns a missing toast (null) into "null", so the equals() call inside the
     * waits never throws.
     */
    String screenText() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "large")
    public void twoPaneGuideOpensBesideTheListAndTheRemoteKeyHandsFocusBack() {
        startApp();
        // With the large qualifier, the list activity has the detail container, so the guide opens
        // in the same activity.
        assertTrue(activity.findViewById(R.id.channel_detail_container) != null);
        row(1).findViewById(R.id.epgButton).performClick();
        guide(activity, null);
        assertEquals("2: Новости 24", ((TextView) activity.findViewById(R.id.channel_detail)).getText().toString());

        ListAdapter previous = detail(activity).EPGList.getAdapter();
        // After row 2 is selected, key 140 asks for that row's guide; the wait for a changed
        // adapter and the "3: Кино" header show it loaded.
        clickRow(2);
        list().requestFocusFromTouch();
        shadowOf(activity).setCurrentFocus(list());
        activity.onKeyDown(140, new KeyEvent(KeyEvent.ACTION_DOWN, 140));
        guide(activity, previous);
        assertEquals("3: Кино", ((TextView) activity.findViewById(R.id.channel_detail)).getText().toString());
        // Once the guide has loaded, focus goes back to the channel list.
        waitUntil(() -> list().isFocused());

        // Key 87 moves the day tabs from 8 back to today's tab 5.
        detail(activity).tabs.setCurrentTab(8);
        activity.onKeyDown(87, new KeyEvent(KeyEvent.ACTION_DOWN, 87));
        assertEquals(5, detail(activity).tabs.getCurrentTab());
    }

    @Test
    @Config(qualifiers = "large")
    public void archivedProgrammePlaysFromThePaneAndOneNotInArchiveDoesNot() {
        startApp();
        row(0).findViewById(R.id.epgButton).performClick();
        ListView guide = guide(activity, null);
        // Tab 4 is yesterday, so row 2 is a programme that has already aired.
        detail(activity).tabs.setCurrentTab(4);
        guide = guide(activity, guide.getAdapter());
        String id = S.EPG[2][0];
        //плеер не установлен: предложение скачать его, как для канала
        guide.performItemClick(null, 2, 2);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.text_player_download),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // While the download prompt is shown, no player activity has been started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        installPlayer("com.mxtech.videoplayer.ad");
        guide.performItemClick(null, 2, 2);
        // Archive links take the form address/archive/<channel id>/<start seconds>.m3u8, and the
        // portal records tv-archive:<programme id> as media info.
        assertEquals(portal.address() + "/archive/101/" + S.EPG[2][1] + ".m3u8", playerIntent().getDataString());
        waitUntil(() -> ("tv-archive:" + id).equals(portal.mediaInfo(MAC)));

        // For channel 103 (row 2), yesterday's programme has no archive file: the click toasts
        // text_no_epg_file and starts nothing.
        row(2).findViewById(R.id.epgButton).performClick();
        guide = guide(activity, guide.getAdapter());
        detail(activity).tabs.setCurrentTab(4);
        guide = guide(activity, guide.getAdapter());
        guide.performItemClick(null, 2, 2);
        waitUntil(() -> screenText().equals(activity.getString(R.string.text_no_epg_file)));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void programmeOnAirPlaysFromTheGuideScreen() {
        installPlayer("com.mxtech.videoplayer.ad");
        Activity screen = openGuideOnPhone(1);
        ListView guide = guide(screen, null);
        int now = onAir();
        String id = S.EPG[now][0];
        // Clicking the programme on air goes through the same archive URL with its start time and
        // launches the installed player's package.
        guide.performItemClick(null, now, now);
        // The one-element array lets the lambda keep the intent it found, so the wait both polls
        // for the intent and captures it.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(portal.address() + "/archive/102/" + S.EPG[now][1] + ".m3u8", started[0].getDataString());
        assertEquals("com.mxtech.videoplayer.ad", started[0].getPackage());
        waitUntil(() -> ("tv-archive:" + id).equals(portal.mediaInfo(MAC)));
    }

    @Test
    public void withThePortalUnreachableNoErrorPlaysAndNoOtherChannelsGuideShows() {
        installPlayer("com.mxtech.videoplayer.ad");
        Activity first = openGuideOnPhone(1);
        ListView guide = guide(first, null);
        int now = onAir();
        // Stopping the portal after the guide has loaded makes the link request fail; once
        // getEPGLinkTask finishes, no activity may have started.
        portal.stop();
        guide.performItemClick(null, now, now);
        waitUntil(() -> detail(first).getEPGLinkTask.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(shadowOf(first).getNextStartedActivity());

        row(2).findViewById(R.id.epgButton).performClick();
        // Opening another channel's guide while the portal is down leaves EPGList without an
        // adapter after taskFillEPG finishes, so the previous channel's guide is not shown.
        Activity second = Robolectric.buildActivity(ChannelDetailActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        waitUntil(() -> detail(second).taskFillEPG.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(detail(second).EPGList.getAdapter());
    }

    /**
     * Returns the bounds of a tab's day in Unix seconds: from gives the first second and otherwise
     * the last second.
     */
    long day(boolean from, int tab) {
        return Long.parseLong(tm.fromToDate(from, tab));
    }

    @Test
    public void dayTabsSpanWholeLocalDaysFromFiveDaysAgoToFiveDaysAhead() {
        // Today's local midnight must equal tab 5's start, and tab 0 must start five midnights
        // earlier.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        assertEquals(midnight.getTimeInMillis() / 1000, day(true, 5));
        assertEquals(new SimpleDateFormat("dd.MM").format(midnight.getTime()), tm.epgWeek()[5][1]);
        // With mode 2, dayOfWeek formats a timestamp as HH:mm, so a midnight start reads 00:00.
        assertEquals("00:00", tm.dayOfWeek(tm.fromToDate(true, 5), 2));
        midnight.add(Calendar.DAY_OF_MONTH, -5);
        assertEquals(midnight.getTimeInMillis() / 1000, day(true, 0));
        // Neighbouring tabs leave no gap and no overlap: each day ends one second before the next
        // day starts.
        for (int tab = 0; tab < 10; tab++) {
            assertEquals(day(true, tab + 1) - 1, day(false, tab));
        }
    }

    @Test
    public void dayGuideLeavesOutTheProgrammeBegunTheDayBefore() {
        startApp();
        int tab = 0;
        while (day(true, tab) % 6000 == 0) tab++;
        // getEPG fills S.EPG before returning, because the table is read right after for channel
        // 103.
        S.getEPG(103, tab);
        long firstStart = Long.parseLong(S.EPG[0][1]);
        assertTrue(firstStart >= day(true, tab) && firstStart < day(true, tab) + 6000);
        assertTrue(Long.parseLong(S.EPG[S.EPG.length - 1][1]) <= day(false, tab));
    }
}
