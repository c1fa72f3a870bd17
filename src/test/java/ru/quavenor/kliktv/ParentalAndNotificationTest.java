/*
 * Robolectric tests for parental control and portal notifications. The parental tests open
 * ParentControlFragment, which fetches the password from the portal into the "mysettings"
 * preferences. They then try wrong and right passwords on its change form and lock toggle, and
 * check both the preferences and the portal. The notification tests shorten
 * ChannelListFragment.messagePeriod, a static field shared with the app, queue messages on the
 * portal, and watch the menu badge and the notification centre; each test restores 60000 in
 * finally. The last test pings with an expired token from a background task.
 */
package ru.quavenor.kliktv;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.quavenor.kliktv.deviceFunctions.DeviceFunctions;
import ru.quavenor.kliktv.stalkerAPI.Stalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

//Задачи 9 и 11: родительский контроль и уведомления портала
public class ParentalAndNotificationTest extends AppTestBase {

    /**
     * Opens the same preferences file that DeviceFunctions reads and writes; mode 0 is
     * MODE_PRIVATE.
     */
    SharedPreferences prefs() {
        return activity.getSharedPreferences("mysettings", 0);
    }

    //диалог родительского контроля с паролем, полученным с портала
    View parentControl() {
        // The value 9999 is stored first so the wait below can tell when the portal's 0000 has
        // replaced it; a 0000 left from before would otherwise pass the wait before the fetch
        // ends.
        DeviceFunctions.save_current_parent_password("9999", prefs());
        shadowOf(activity).clickMenuItem(R.id.action_change_parent_password);
        View dialog = dialog(ParentControlFragment.class).getView();
        waitUntil(() -> DeviceFunctions.load_current_parent_password(prefs()).equals("0000"));
        return dialog;
    }

    /**
     * Sets the field text directly, with no key events.
     */
    void type(View dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void newParentalPasswordIsTakenOnlyAfterTheCurrentOne() {
        startApp();
        View dialog = parentControl();
        type(dialog, R.id.currentPass, "1111");
        type(dialog, R.id.newPass, "2222");
        dialog.findViewById(R.id.btnConfirmNewPass).performClick();
        // A wrong current password shows the decline message and keeps 0000 stored.
        assertEquals(activity.getString(R.string.message_parent_control_decline_new_password), text(dialog, R.id.messageNewPass));
        assertEquals("0000", DeviceFunctions.load_current_parent_password(prefs()));

        type(dialog, R.id.currentPass, "0000");
        type(dialog, R.id.newPass, "2222");
        dialog.findViewById(R.id.btnConfirmNewPass).performClick();
        assertEquals(activity.getString(R.string.message_parent_control_confirm_new_password), text(dialog, R.id.messageNewPass));
        // An accepted change must reach the portal for MAC and also be stored in the preferences.
        waitUntil(() -> "2222".equals(portal.parentPassword(MAC)));
        assertEquals("2222", DeviceFunctions.load_current_parent_password(prefs()));
    }

    @Test
    public void failedFetchLeavesTheParentalPasswordAsItWas() {
        startApp();
        // With the portal stopped before the dialog opens, the fetch task finishes without a value
        // and the stored 9999 must stay.
        portal.stop();
        DeviceFunctions.save_current_parent_password("9999", prefs());
        shadowOf(activity).clickMenuItem(R.id.action_change_parent_password);
        ParentControlFragment dialog = dialog(ParentControlFragment.class);
        waitUntil(() -> dialog.getParentPasswordTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals("9999", DeviceFunctions.load_current_parent_password(prefs()));
    }

    @Test
    public void lockSwitchNeedsThePasswordAndWhenOffCensoredChannelsPlay() {
        installPlayer("com.mxtech.videoplayer.ad");
        startApp();
        View dialog = parentControl();
        ((ToggleButton) dialog.findViewById(R.id.toggleButton)).setChecked(false);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.toggleConfirmPass).getVisibility());
        type(dialog, R.id.toggleConfirmPass, "1");
        dialog.findViewById(R.id.btnConfirmToggle).performClick();
        assertEquals(activity.getString(R.string.message_parent_control_decline_new_password), text(dialog, R.id.messageToggle));
        // After the wrong password "1", the lock is still on in the preferences.
        assertTrue(DeviceFunctions.load_current_toggle_parent_password(prefs()));

        type(dialog, R.id.toggleConfirmPass, "0000");
        dialog.findViewById(R.id.btnConfirmToggle).performClick();
        assertEquals(activity.getString(R.string.message_parent_control_disabled), text(dialog, R.id.messageToggle));
        // With the lock off and the dialog closed, row 3 (censored channel 104) plays at once,
        // with no password prompt.
        dialog.findViewById(R.id.btnCancel).performClick();
        clickRow(3);
        assertEquals(portal.address() + "/live/104/index.m3u8", playerIntent().getDataString());
    }

    @Test
    public void portalMessagesRaiseTheBadgeAndAreListedInTheCentre() {
        // Messages are polled every 100 ms so queued portal messages arrive within the test. The
        // field is static, hence the reset in finally.
        ChannelListFragment.messagePeriod = 100;
        try {
            startApp();
            TextView badge = (TextView) ChannelListActivity.menu.findItem(R.id.action_notification).getActionView().findViewById(R.id.notification_count);
            // The badge is INVISIBLE, not GONE, while there are no messages, and its text counts
            // the delivered messages.
            assertEquals(View.INVISIBLE, badge.getVisibility());
            portal.queueMessage(MAC, "Профилактика ночью");
            waitUntil(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));
            portal.queueMessage(MAC, "Новый канал");
            waitUntil(() -> badge.getText().toString().equals("2"));

            // The count survives destroying and restarting the activity.
            controller.pause().stop().destroy();
            startApp();
            View icon = ChannelListActivity.menu.findItem(R.id.action_notification).getActionView();
            assertEquals("2", ((TextView) icon.findViewById(R.id.notification_count)).getText().toString());
            icon.performClick();
            View centre = dialog(NotificationCenterFragment.class).getView();
            ListView messages = (ListView) centre.findViewById(R.id.notification_list);
            assertEquals(2, messages.getAdapter().getCount());
            View first = messages.getAdapter().getView(0, null, messages);
            // Each entry shows its send date as dd.MM.yyyy, today here, and entry 0 is the message
            // queued first.
            assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), text(first, R.id.send_time));
            assertEquals("Профилактика ночью", text(first, R.id.msg));

            // Clear-and-close empties the list and hides the badge; a later click on the icon
            // toasts the empty text.
            centre.findViewById(R.id.btn_clear_close).performClick();
            assertEquals(View.INVISIBLE, icon.findViewById(R.id.notification_count).getVisibility());
            icon.performClick();
            assertEquals(activity.getString(R.string.text_notification_empty), ShadowToast.getTextOfLatestToast());
        } finally {
            ChannelListFragment.messagePeriod = 60 * 1000;
        }
    }

    @Test
    public void pollRenewsAnExpiredTokenAndStillDeliversTheMessage() {
        //первый опрос - после истечения токена
        ChannelListFragment.messagePeriod = 2500;
        try {
            // The token expires after 2 s and the first poll comes after 2.5 s, so the poll meets
            // an expired token. The message must still arrive, stored as its text followed by
            // "@@".
            portal.setTokenLifetime(2);
            startApp();
            portal.queueMessage(MAC, "После обновления");
            waitUntil(() -> DeviceFunctions.load_current_notification_list(prefs()).startsWith("После обновления@@"));
        } finally {
            ChannelListFragment.messagePeriod = 60 * 1000;
        }
    }

    @Test
    public void pingAnswersWhenTheRenewedTokenIsRejectedOrTheRenewalRefused() throws Exception {
        // Lifetime 2 applies to the session the app opens. Lifetime 0 then makes any renewed token
        // invalid at once, and the 2.1 s sleep expires the first token.
        portal.setTokenLifetime(2);
        startApp();
        portal.setTokenLifetime(0);
        Thread.sleep(2100);
        //пинг из задачи AsyncTask: обновление токена не ждёт в той же очереди
        String[] answer = new String[1];
        // The answer comes back through the one-element array while waitUntil is running.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                answer[0] = Stalker.getInstance().pingToStalker();
                return null;
            }
        }.execute();
        waitUntil(() -> answer[0] != null);
        // The ping returns the token error text instead of hanging or returning null.
        assertEquals("error Access token wrong or expired", answer[0]);

        // With the account disabled, renewal is refused, and a ping from the test thread must
        // still return the same error.
        portal.disableAccount(MAC);
        assertEquals("error Access token wrong or expired", Stalker.getInstance().pingToStalker());
    }
}
