/*
 * Robolectric tests for live playback, player choice and streaming protocol. A channel click
 * builds a VIEW intent with the channel's live URL and title for the chosen player's package, and
 * the portal records what is playing. The tests also cover the download prompt when no player is
 * installed, the parental password on censored channels, and that the player and protocol choices
 * survive an activity restart. The last test calls Stalker.getChannelLink from two threads to
 * check that the shared singleton does not mix up their answers.
 */
package ru.quavenor.kliktv;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.quavenor.kliktv.deviceFunctions.Settings;
import ru.quavenor.kliktv.stalkerAPI.Stalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

//Задачи 3, 7 и 8: живой канал, выбор плеера, выбор протокола
public class PlaybackTest extends AppTestBase {

    @Test
    public void channelClickOpensPlayerWithHlsLinkAndMediaInfo() {
        installPlayer("com.mxtech.videoplayer.ad");
        startApp();
        clickRow(0);
        Intent intent = playerIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The default link form is HLS, address/live/<channel id>/index.m3u8; row 0 is channel
        // 101.
        assertEquals(portal.address() + "/live/101/index.m3u8", intent.getDataString());
        assertEquals("com.mxtech.videoplayer.ad", intent.getPackage());
        assertEquals("Первый", intent.getStringExtra("title"));
        // Media info tv-channel:<id> is set while the channel plays.
        waitUntil(() -> "tv-channel:101".equals(portal.mediaInfo(MAC)));

        // Delivering the player's result (code 0, no data) must clear the media info on the
        // portal.
        shadowOf(activity).receiveResult(intent, 0, null);
        waitUntil(() -> portal.mediaInfo(MAC) == null);
    }

    @Test
    public void withoutPlayerTheDownloadDialogOffersTheFirstPlayer() {
        startApp();
        clickRow(0);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.text_player_download), shadowOf(alert).getMessage().toString());
        // With no player installed, the menu already names MX Player, and the positive button
        // opens its Play Store page.
        assertEquals("MX Player", ChannelListActivity.menu.findItem(R.id.action_player).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle() lets the button's click start the activity before the started activity is read.
        idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void censoredChannelPlaysOnlyAfterTheParentalPassword() {
        installPlayer("com.mxtech.videoplayer.ad");
        startApp();
        clickRow(3);
        PasswordRequiredFragment password = dialog(PasswordRequiredFragment.class);
        EditText field = (EditText) password.getView().findViewById(R.id.edPswrd);
        // A wrong password clears the field and starts no player, and the dialog stays open for
        // another try.
        field.setText("1234");
        password.getView().findViewById(R.id.OK).performClick();
        idle();
        assertEquals("", field.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        field.setText("0000");
        password.getView().findViewById(R.id.OK).performClick();
        // 0000, the parental password the portal returns in these tests, opens channel 104.
        assertEquals(portal.address() + "/live/104/index.m3u8", playerIntent().getDataString());
    }

    @Test
    public void chosenPlayerIsShownSavedAndUsedForTheNextChannel() {
        installPlayer("org.videolan.vlc");
        installPlayer("veg.network.mediaplayer");
        startApp();
        // With VLC and VXG installed and nothing chosen yet, the menu names VXG Video Player.
        assertEquals("VXG Video Player", ChannelListActivity.menu.findItem(R.id.action_player).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.action_player);
        // btnVLCPlayerNoBeta selects VLC; both the menu title and the next channel's intent
        // package follow this choice.
        dialog(PlayerSetDialogFragment.class).getView().findViewById(R.id.btnVLCPlayerNoBeta).performClick();
        assertEquals("VLC", ChannelListActivity.menu.findItem(R.id.action_player).getTitle().toString());
        clickRow(1);
        assertEquals("org.videolan.vlc", playerIntent().getPackage());

        // A fresh activity must read the saved choice back.
        controller.pause().stop().destroy();
        startApp();
        assertEquals("VLC", ChannelListActivity.menu.findItem(R.id.action_player).getTitle().toString());
    }

    @Test
    public void protocolChoiceIsSavedAndUsedForTheNextLink() {
        installPlayer("com.mxtech.videoplayer.ad");
        startApp();
        shadowOf(activity).clickMenuItem(R.id.action_protocol);
        SelectProtocolFragment protocol = dialog(SelectProtocolFragment.class);
        RadioGroup group = (RadioGroup) protocol.getView().findViewById(R.id.radioGroup);
        // HLS is preselected; choosing TS changes the link to address/live/<id>.ts.
        assertEquals(R.id.radioButton_HLS, group.getCheckedRadioButtonId());
        group.check(R.id.radioButton_TS);
        protocol.getView().findViewById(R.id.button_p_aplay).performClick();
        clickRow(2);
        assertEquals(portal.address() + "/live/103.ts", playerIntent().getDataString());

        controller.pause().stop().destroy();
        // The static is reset to 0 before the restart, so reading 1 proves the TS choice was
        // loaded from storage and not left in memory.
        Settings.BroadcastProtocol = 0;
        startApp();
        assertEquals(1, Settings.BroadcastProtocol);
        shadowOf(activity).clickMenuItem(R.id.action_protocol);
        group = (RadioGroup) dialog(SelectProtocolFragment.class).getView().findViewById(R.id.radioGroup);
        assertTrue(group.getCheckedRadioButtonId() == R.id.radioButton_TS);
    }

    @Test
    public void linksAskedFromTwoThreadsAtOnceEachStayTheirChannels() throws Exception {
        startApp();
        Stalker S = Stalker.getInstance();
        String[] other = new String[1];
        // The background thread asks for channel 102 up to 100 times, keeps the first wrong link,
        // and stops once it has one.
        Thread poll = new Thread(() -> {
            for (int i = 0; i < 100 && other[0] == null; i++) {
                String link = S.getChannelLink(102);
                if (!link.equals(portal.address() + "/live/102/index.m3u8")) other[0] = link;
            }
        });
        poll.start();
        // Meanwhile the test thread asks for channel 101; any mix-up between the two requests
        // fails one of the two sides.
        for (int i = 0; i < 100; i++) {
            assertEquals(portal.address() + "/live/101/index.m3u8", S.getChannelLink(101));
        }
        poll.join();
        // join() makes the thread's write to other[0] visible before the check.
        assertNull(other[0]);
    }
}
