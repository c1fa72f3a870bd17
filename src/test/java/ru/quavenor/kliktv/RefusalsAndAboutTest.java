/*
 * Robolectric tests for the ways start-up can be refused, and for the About dialog and the hint
 * pages. startRefused builds ChannelListActivity directly and expects one of the closing dialogs.
 * The refusal tests check that menu items and number keys do nothing while no channel list has
 * loaded. The About tests follow the version text, the hints button, and paging through
 * ViewPagerHintsActivity.
 */
package ru.quavenor.kliktv;

import android.app.DialogFragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

//Задачи 2 и 12: отказы при запуске, "О программе" и подсказки
public class RefusalsAndAboutTest extends AppTestBase {

    //запуск, который заканчивается диалогом закрытия приложения; диалог не закрывается (System.exit)
    <T extends DialogFragment> T startRefused(Class<T> dialogType) {
        // The activity is built here without keeping its controller, so controller is cleared.
        activity = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        controller = null;
        return dialog(dialogType);
    }

    /**
     * The title comes from the fragment's arguments and the message from its inflated text view;
     * both are compared with the resource strings.
     */
    void assertError(ShowErrorCloseAppFragment error, int title, int message) {
        assertEquals(activity.getString(title), error.getArguments().getString("title"));
        assertEquals(activity.getString(message), ((TextView) error.getView().findViewById(R.id.text_message)).getText().toString());
    }

    @Test
    public void withoutNetworkTheNoNetworkDialogShowsAndTheMenuWaits() {
        // With no active network, the no-network dialog shows, menu items are not handled, and a
        // loading toast appears.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(startRefused(IsNetworkAvailableDialogFragment.class).getDialog().isShowing());
        assertFalse(shadowOf(activity).clickMenuItem(R.id.action_about));
        assertEquals(activity.getString(R.string.text_loading_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callerOutsideTheProviderNetworkIsRefused() {
        portal.setProviderNetwork("10.0.0.0/8");
        assertTrue(startRefused(NetworkRiktDialogFragment.class).getDialog().isShowing());
        //списка каналов нет: меню и цифры пульта его не трогают
        assertFalse(shadowOf(activity).clickMenuItem(R.id.action_change_channels_list));
        // The digit key is still reported as handled even though there is no list to act on.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1)));
    }

    @Test
    public void refusedAccountCreationShowsTheLoginError() {
        // For this MAC the login error must show and the portal must hold no account.
        setMac("02:00:00:00:00");
        assertError(startRefused(ShowErrorCloseAppFragment.class), R.string.error_title_getloginandpass, R.string.error_message_getloginandpass);
        assertEquals(0, portal.accountCount());
    }

    @Test
    public void disabledAccountShowsTheDisabledMessage() {
        startApp();
        // The first start creates the account, which is then disabled before the second start.
        controller.pause().stop().destroy();
        portal.disableAccount(MAC);
        assertError(startRefused(ShowErrorCloseAppFragment.class), R.string.header_account_is_disabled, R.string.text_account_is_disabled);
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheHints() {
        startApp();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        AboutFragment about = dialog(AboutFragment.class);
        assertEquals("Версия приложения: 1.0", ((TextView) about.getView().findViewById(R.id.textView_about)).getText().toString());
        about.getView().findViewById(R.id.btn_show_hints).performClick();
        assertEquals(ViewPagerHintsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        about.getView().findViewById(R.id.btn_close).performClick();
        // idle() lets the dismissal finish before isAdded() is checked.
        idle();
        assertFalse(about.isAdded());
    }

    @Test
    public void hintPagesTurnWithNextAndCloseOnTheLastPageOrWithClose() {
        ViewPagerHintsActivity hints = Robolectric.buildActivity(ViewPagerHintsActivity.class).setup().get();
        TextView text = (TextView) hints.findViewById(R.id.text_hint);
        assertEquals(hints.getString(R.string.page1_hints), text.getText().toString());
        // There are three pages. Next on the last page finishes the activity, and Close finishes
        // it from the first page.
        hints.findViewById(R.id.btnNext).performClick();
        assertEquals(hints.getString(R.string.page2_hints), text.getText().toString());
        hints.findViewById(R.id.btnNext).performClick();
        assertEquals(hints.getString(R.string.page3_hints), text.getText().toString());
        assertFalse(hints.isFinishing());
        hints.findViewById(R.id.btnNext).performClick();
        assertTrue(hints.isFinishing());

        hints = Robolectric.buildActivity(ViewPagerHintsActivity.class).setup().get();
        hints.findViewById(R.id.btnClose).performClick();
        assertTrue(hints.isFinishing());
    }
}
