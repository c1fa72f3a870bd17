/*
 * Robolectric tests for favourites and remote-control keys. Starring a row must reach the portal's
 * favourites for the device MAC, and the favourites menu item must switch the list to starred
 * channels only. Keys stored by the remote-control dialog must then drive actions in the channel
 * list. Each test starts the app through the shared base class, acts on views or sends key events,
 * and then checks the portal state, the list adapter, the started intents or the saved
 * preferences. Favourite changes reach the portal asynchronously, so the tests wait for them
 * instead of asserting at once.
 */
package ru.quavenor.kliktv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

import ru.quavenor.kliktv.deviceFunctions.DeviceFunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

//Задачи 4 и 10: избранное и кнопки пульта
public class FavoritesAndRemoteTest extends AppTestBase {

    /**
     * Looks up a view on the main activity by id and casts it to TextView; the cast throws if the
     * id names another view type.
     */
    TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    /**
     * Clicks the star checkbox of the list row at the given adapter position; the effect is
     * checked afterwards on the portal, not on the view.
     */
    void star(int position) {
        row(position).findViewById(R.id.btn_star).performClick();
    }

    /**
     * Calls the activity's onKeyDown directly, bypassing view dispatch, then calls idle() so work
     * the key handler queued can run before the caller asserts.
     */
    void key(int keyCode) {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
    }

    @Test
    public void starsAreKeptOnThePortalAndTheFavouritesListShowsOnlyThem() {
        // A player is installed so that clicking the favourite row opens it instead of the
        // download prompt.
        installPlayer("com.mxtech.videoplayer.ad");
        startApp();
        // Row 1 is channel 102, "Новости 24"; starring it must add 102 to the portal's favourites
        // for MAC.
        star(1);
        waitUntil(() -> portal.favorites(MAC).contains(102));

        // The same menu item switches between the full list and the favourites list; while
        // favourites show, its icon is the yellow star.
        shadowOf(activity).clickMenuItem(R.id.action_change_channels_list);
        assertEquals(R.drawable.ic_menu_star_yelow, shadowOf(ChannelListActivity.menu.findItem(R.id.action_change_channels_list).getIcon()).getCreatedFromResId());
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Новости 24", ((TextView) row(0).findViewById(R.id.channelName)).getText().toString());
        assertTrue(((CheckBox) row(0).findViewById(R.id.btn_star)).isChecked());
        clickRow(0);
        // Position 0 of the filtered list opens channel 102's live link, so clicks resolve through
        // the filtered adapter and not through the full list's positions.
        assertEquals(portal.address() + "/live/102/index.m3u8", playerIntent().getDataString());
        row(0).findViewById(R.id.epgButton).performClick();
        // The guide button starts ChannelDetailActivity; the test builds it from the captured
        // intent, because Robolectric does not launch started activities itself.
        Activity guide = Robolectric.buildActivity(ChannelDetailActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The header keeps the channel's number from the full list (2), although the channel sits
        // at row 0 here.
        assertEquals("2: Новости 24", ((TextView) guide.findViewById(R.id.channel_detail)).getText().toString());

        // Unstarring row 0 removes the only favourite, which leaves the list empty and shows the
        // no-favourites text.
        star(0);
        waitUntil(() -> portal.favorites(MAC).isEmpty());
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(View.VISIBLE, text(R.id.text_no_favorite_list).getVisibility());

        // Switching back restores all five channels and hides the empty-list message.
        shadowOf(activity).clickMenuItem(R.id.action_change_channels_list);
        assertEquals(5, list().getAdapter().getCount());
        assertEquals(View.GONE, text(R.id.text_no_favorite_list).getVisibility());
    }

    @Test
    public void starSetAfterTheTokenExpiredReachesThePortalWithoutTheMainThread() throws Exception {
        // A token lifetime of 2 s and a sleep of 2.1 s make sure the token has expired when the
        // star is clicked, so the change must go through token renewal and a retry.
        portal.setTokenLifetime(2);
        startApp();
        Thread.sleep(2100);
        star(1);
        //повтор после обновления токена идёт в фоне: главный поток здесь не прокручивается
        long end = System.currentTimeMillis() + 10000;
        while (!portal.favorites(MAC).contains(102) && System.currentTimeMillis() < end) Thread.sleep(10);
        // The loop above only sleeps and never runs the main looper, so this passes only if the
        // retry finishes off the main thread within 10 s.
        assertTrue(portal.favorites(MAC).contains(102));
    }

    @Test
    public void remoteControlDialogStoresEachNextAllowedKeyInTurn() {
        startApp();
        shadowOf(activity).clickMenuItem(R.id.action_remote_control_manager);
        RemoteControlManagerFragment rcm = dialog(RemoteControlManagerFragment.class);
        View logo = rcm.getView().findViewById(R.id.rcm_focusable_logo);
        TextView hint = (TextView) rcm.getView().findViewById(R.id.remote_control_hint);
        // The dialog reacts to key-up events on its focusable logo; after DPAD_CENTER it shows
        // hint_1.
        logo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(activity.getString(R.string.remote_control_hint_1), hint.getText().toString());

        // VOLUME_UP is not taken as a binding: hint_01 appears on a line above the unchanged
        // hint_1, so the step does not advance.
        logo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(activity.getString(R.string.remote_control_hint_01) + "\n" + activity.getString(R.string.remote_control_hint_1),
                hint.getText().toString());
        // Codes 131 to 136 are taken one per step, in order; after the sixth key the dialog shows
        // hint_0.
        for (int keyCode = 131; keyCode <= 136; keyCode++) {
            logo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
        assertEquals(activity.getString(R.string.remote_control_hint_0), hint.getText().toString());
        // Each taken key is stored in "mysettings" under its own loader, in the order the keys
        // were pressed: 131 fav, 132 epg, 133 action_players, 134 action_notification, 135
        // action_fav, 136 focus_tabs.
        SharedPreferences prefs = activity.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        assertEquals(131, DeviceFunctions.load_current_rcm_fav_keycode(prefs));
        assertEquals(132, DeviceFunctions.load_current_rcm_epg_keycode(prefs));
        assertEquals(133, DeviceFunctions.load_current_rcm_action_players_keycode(prefs));
        assertEquals(134, DeviceFunctions.load_current_rcm_action_notification_keycode(prefs));
        assertEquals(135, DeviceFunctions.load_current_rcm_action_fav_keycode(prefs));
        assertEquals(136, DeviceFunctions.load_current_rcm_focus_tabs(prefs));
    }

    @Test
    public void storedRemoteKeysActInTheChannelList() {
        startApp();
        // Focus is set both on the view and in the shadow activity, so onKeyDown sees the list as
        // the focused view.
        list().requestFocusFromTouch();
        shadowOf(activity).setCurrentFocus(list());
        // Pressing whatever code the preferences hold for the favourite key while row 0 is
        // selected must leave exactly channel 101 in the favourites.
        key(DeviceFunctions.load_current_rcm_fav_keycode(activity.getSharedPreferences("mysettings", 0)));
        waitUntil(() -> portal.favorites(MAC).equals(Collections.singleton(101)));

        // Key 88 flips between the favourites list (one channel) and the full list (five
        // channels).
        key(88);
        assertEquals(1, list().getAdapter().getCount());
        key(88);
        assertEquals(5, list().getAdapter().getCount());

        // Key 90 asks for notifications; with none stored, the empty-notifications toast is shown.
        key(90);
        assertEquals(activity.getString(R.string.text_notification_empty), ShadowToast.getTextOfLatestToast());
        // Key 89 is expected to bring up the player-choice dialog.
        key(89);
        dialog(PlayerSetDialogFragment.class);

        // Digits pressed in a row build the number "18" in an overlay; once the overlay is gone,
        // the list selection must be at position 3.
        key(KeyEvent.KEYCODE_1);
        key(KeyEvent.KEYCODE_8);
        assertEquals("18", text(R.id.rcm_channel).getText().toString());
        waitUntil(() -> text(R.id.rcm_channel).getVisibility() == View.GONE);
        assertEquals(3, fragment().selectedPosition);

        // Counts the windows attached through the WindowManager; MENU must attach exactly one
        // more.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        int shown = windows.getViews().size();
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(shown + 1, windows.getViews().size());
    }
}
