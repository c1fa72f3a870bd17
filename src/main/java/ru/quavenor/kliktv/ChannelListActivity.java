/*
 * Checks connectivity on start, then shows the channel list in one or two panes and sends chosen
 * channels or archive items to an external video player app. onCreate recounts stored
 * notifications and shows the hint pager once per app version. It then either runs
 * TaskNetworkChek, whose onPostExecute sets the layout, detects two-pane mode and enables the
 * menu, or shows a no-network dialog. Playback goes through a check that the chosen player package
 * is installed: RunVideo launches that player, otherwise a dialog offers its store page.
 * Remote-control key codes from the "mysettings" preferences map to list, menu and numeric
 * channel-entry actions, and the notification badge is driven by a counter in those preferences.
 */
package ru.quavenor.kliktv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.quavenor.kliktv.deviceFunctions.DeviceFunctions;
import ru.quavenor.kliktv.deviceFunctions.Settings;
import ru.quavenor.kliktv.stalkerAPI.Stalker;

/**
 * An activity representing a list of Channels. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link ChannelDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link ChannelListFragment} and the item details
 * (if present) is a {@link ChannelDetailFragment}.
 * <p>
 * This activity also implements the required
 * {@link ChannelListFragment.ChannelListItemSelectedCallback} interface
 * to listen for item selections.
 */
public class ChannelListActivity extends Activity
        implements ChannelListFragment.ChannelListItemSelectedCallback, PlayerSetDialogFragment.MenuPlayerSelectCallback, ChannelDetailFragment.EPGListItemSelectedCallback,NotificationCenterFragment.NotificationCounterCallback {

    /**
     * Single-method contract for reacting to the favourites menu action; the activity itself does
     * not implement it.
     */
    public interface SwitchChannelsListCallback {
        void onMenuFavPressed();
    }

    /**
     * Started from onCreate only when a connection is reported available; its onPostExecute builds
     * the channel list UI.
     */
    TaskNetworkChek networkChekTask;
    /**
     * Recreated on every RunVideo call, one task per playback start.
     */
    TaskPostMediaInfo postMediaInfoTask;
    /**
     * Stays null until TaskNetworkChek finishes with a channel list on screen; keyNumberPressed
     * and menuEnable depend on that null state.
     */
    ChannelListFragment channelListFragment;
    NetworkRiktDialogFragment networkRiktDialogFragment;
    IsNetworkAvailableDialogFragment isNetworkAvailableDialogFragment;

    PlayerSetDialogFragment playerSetDialogFragment;
    ParentControlFragment parentControlFragment;
    RemoteControlManagerFragment remoteControlManagerFragment;
    SelectProtocolFragment selectProtocolFragment;
    NotificationCenterFragment notificationCenterFragment;
    AboutFragment aboutFragment;

    /**
     * Shared singleton holding the current player id that the playback, player-menu and selection
     * methods read and write.
     */
    Settings settings = Settings.getInstance();

    Stalker S = Stalker.getInstance();
    DeviceFunctions DF = new DeviceFunctions();
    /**
     * Reassigned by checkAllPlayers and onPlayerSelected to the same "mysettings" file that
     * UserData points to.
     */
    SharedPreferences sharedPreferences;
    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;
    /**
     * Set from the application context in onCreate, so it is only valid after the first instance
     * has been created.
     */
    public static String PACKAGE_NAME;
    /**
     * The "mysettings" preferences holding the hints version, notification list and counter,
     * remote key codes and the list view mode.
     */
    SharedPreferences UserData;
    /**
     * False until the network check has produced a channel list fragment; while false,
     * onOptionsItemSelected only shows a loading toast.
     */
    Boolean menuEnable = false;
    /**
     * Static copy of the options menu, assigned in onCreateOptionsMenu; onChannelSelected,
     * onPlayerSelected, changeIconFavorite and the notification key branch dereference it, so they
     * expect the menu to exist.
     */
    public static Menu menu;

    /**
     * Pending timer that flushes the typed channel number; cancelled and replaced on each digit
     * press.
     */
    Timer keyNumberPressedTimer;
    TextView keyNumberPressedTextView;
    /**
     * Digits typed on the remote so far, at most three, cleared after the timer hands the number
     * to the list fragment.
     */
    String keyNumberTotal= "";

    /**
     * Written by RunVideo just before TaskPostMediaInfo starts, and read by that task on its
     * background thread.
     */
    private String mediaInfoType;
    /**
     * Badge view inside the notification action view; null until onCreateOptionsMenu runs, and
     * updateNotificationCount does nothing while it is null.
     */
    private TextView notificationViewCounter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        DF.FuncStartLog("ChannelListActivity", "onCreate");


        //activate settings link
        UserData = getSharedPreferences("mysettings", 0);
        // Stored statically so code without a Context reference can read the package name.
        ChannelListActivity.PACKAGE_NAME = getApplicationContext().getPackageName();

        // The counter is rebuilt from the stored list before anything reads it, including the
        // badge set up in onCreateOptionsMenu.
        repairNotificationCountBug();

        //on first start of each app version - show hints
        String version = "";
        // If the package lookup fails, version stays empty and that value is what gets compared
        // with the stored one.
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Hints open whenever the stored version differs from the running one; the new version is
        // saved first, so they appear once per version name.
        if (!DeviceFunctions.load_current_show_hints_before_app_state_new(UserData).equals(version)) {
            DeviceFunctions.save_current_show_hints_before_app_state_new(version, UserData);
            //hints..
            Intent myIntent = new Intent(ChannelListActivity.this, ViewPagerHintsActivity.class);
            ChannelListActivity.this.startActivity(myIntent);
        }
            //networkcheck
            if (DeviceFunctions.isNetworkAvailable(getBaseContext())) {
                networkChekTask = new TaskNetworkChek();
                networkChekTask.execute();
            } else {
                isNetworkAvailableDialogFragment = new IsNetworkAvailableDialogFragment();
                isNetworkAvailableDialogFragment.show(getFragmentManager(), null);
            }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        DF.FuncStartLog("ChannelListActivity", "onCreateOptionsMenu");



        // Add items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept statically because several methods outside this callback update menu item titles
        // and icons.
        ChannelListActivity.menu = menu;

        // checkAllPlayers also stores the resolved player id in Settings, so the current player is
        // known before any channel is chosen.
        menu.findItem(R.id.action_player).setTitle(checkAllPlayers());
        changeIconFavorite();
        //notification

        final View menu_notification =  menu.findItem(R.id.action_notification).getActionView();
        DF.log("ChannelListActivity onCreateOptionsMenu notificationMenu",String.valueOf(menu_notification));
        notificationViewCounter = (TextView) menu_notification.findViewById(R.id.notification_count);
        // Badge starts from the counter that repairNotificationCountBug rebuilt in onCreate.
        updateNotificationCount(DeviceFunctions.load_current_notification_counter(UserData));

        // The NotificationListener constructor registers itself as click and long-click listener,
        // so creating it is enough; the long click shows the title string as a hint.
        new NotificationListener(menu_notification, getString(R.string.action_title_notification)) {

            @Override
            public void onClick(final View v) {
                onNotificationlistSelected();

            }

            private void onNotificationlistSelected() {
                // With a zero counter only a toast is shown, otherwise the notification dialog
                // opens; the remote notification key reaches this same path through performClick.
                if(DeviceFunctions.load_current_notification_counter(UserData) == 0)
                {
                    Toast.makeText(getBaseContext(), getString(R.string.text_notification_empty),Toast.LENGTH_SHORT).show();
                }
                else {
                    notificationCenterFragment = new NotificationCenterFragment();
                    notificationCenterFragment.show(getFragmentManager(), null);
                }
            }
        };

        return true ;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DF.FuncStartLog("ChannelListActivity", "onOptionsItemSelected");
        // Menu actions need the channel list, so they are blocked until TaskNetworkChek has found
        // the list fragment.
        if (menuEnable) {
            // Handle item selection
            switch (item.getItemId()) {
                case R.id.action_player:

                    playerSetDialogFragment = new PlayerSetDialogFragment();
                    playerSetDialogFragment.show(getFragmentManager(), null);

                    return true;

                // Toggles the list between favourites and all channels; changeIconFavorite reads
                // the stored list mode, so it runs after actionFav.
                case R.id.action_change_channels_list:
                    ChannelListFragment fragment = (ChannelListFragment) getFragmentManager().findFragmentById(R.id.channel_list);
                    fragment.actionFav();

                    changeIconFavorite();

                    return true;

                case R.id.action_change_parent_password:
                    parentControlFragment = new ParentControlFragment();
                    parentControlFragment.show(getFragmentManager(), null);

                    return true;

                case R.id.action_remote_control_manager:
                    remoteControlManagerFragment = new RemoteControlManagerFragment();
                    remoteControlManagerFragment.show(getFragmentManager(), null);
                    return true;

                case R.id.action_protocol:
                    selectProtocolFragment = new SelectProtocolFragment();
                    selectProtocolFragment.show(getFragmentManager(), null);
                    return true;

                case R.id.action_about:

                    aboutFragment = new AboutFragment();
                    aboutFragment.show(getFragmentManager(), null);
                    return true;

                default:
                    // Unhandled items fall through to the framework default.
                    return super.onOptionsItemSelected(item);
            }
        } else {
            // Returning false reports the item as not handled.
            Toast.makeText(this.getBaseContext(), this.getString(R.string.text_loading_app), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Stored remote key codes are tested first and in a fixed order, and the first match wins; if
     * a stored code equals a digit, BACK or MENU code, the stored action takes that key instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DF.FuncStartLog("ChannelListActivity", "onKeyDown");
        DF.log("ChannelListActivity onKeyDown keycode", String.valueOf(keyCode));
        boolean keyProcessed=true;

        // The EPG and favourite remote keys are forwarded to the list fragment only while the list
        // view itself has focus; otherwise the key is still reported as processed but nothing
        // happens.
        if (keyCode == DeviceFunctions.load_current_rcm_epg_keycode(UserData)) {
            if (getCurrentFocus() != null && getCurrentFocus().getId() == android.R.id.list) {
                DF.log("ChannelListActivity onKeyDown rcm_epg", String.valueOf(DeviceFunctions.load_current_rcm_epg_keycode(UserData)));
                ChannelListFragment fragment = (ChannelListFragment) getFragmentManager().findFragmentById(R.id.channel_list);
                fragment.keyDownManager(keyCode);
            }
        } else if (keyCode == DeviceFunctions.load_current_rcm_fav_keycode(UserData)) {
            if (getCurrentFocus() != null && getCurrentFocus().getId() == android.R.id.list) {

                ChannelListFragment fragment = (ChannelListFragment) getFragmentManager().findFragmentById(R.id.channel_list);
                fragment.keyDownManager(keyCode);
            }
        } else if (keyCode == DeviceFunctions.load_current_rcm_action_players_keycode(UserData)) {
            {
            playerSetDialogFragment = new PlayerSetDialogFragment();
            playerSetDialogFragment.show(getFragmentManager(), null);
            }
        }else if (keyCode == DeviceFunctions.load_current_rcm_action_notification_keycode(UserData)) {
            // Simulates a tap on the notification action view, so the same toast-or-dialog logic
            // runs as for a touch.
            View menu_notification =  menu.findItem(R.id.action_notification).getActionView();
            menu_notification.performClick();
        }
        else if (keyCode == DeviceFunctions.load_current_rcm_action_fav_keycode(UserData)) {
            // Unlike the menu path, this branch tolerates a missing list fragment before toggling
            // favourites.
            ChannelListFragment fragment = (ChannelListFragment) getFragmentManager().findFragmentById(R.id.channel_list);
            if (fragment != null) {
                fragment.actionFav();

                changeIconFavorite();
            }
        }

         else if (keyCode == DeviceFunctions.load_current_rcm_focus_tabs(UserData)) {

            // Moves focus to the detail pane tabs; in single-pane layouts the container is absent
            // and the key is ignored.
            ChannelDetailFragment fragment = (ChannelDetailFragment) getFragmentManager().findFragmentById(R.id.channel_detail_container);
            if (fragment != null) {
                fragment.focusOnTabs();
            }
        } else if (keyCode == KeyEvent.KEYCODE_1) {
            keyNumberPressed(1);
        } else if (keyCode == KeyEvent.KEYCODE_2) {
            keyNumberPressed(2);
        } else if (keyCode == KeyEvent.KEYCODE_3) {
            keyNumberPressed(3);
        } else if (keyCode == KeyEvent.KEYCODE_4) {
            keyNumberPressed(4);
        } else if (keyCode == KeyEvent.KEYCODE_5) {
            keyNumberPressed(5);
        } else if (keyCode == KeyEvent.KEYCODE_6) {
            keyNumberPressed(6);
        } else if (keyCode == KeyEvent.KEYCODE_7) {
            keyNumberPressed(7);
        } else if (keyCode == KeyEvent.KEYCODE_8) {
            keyNumberPressed(8);
        } else if (keyCode == KeyEvent.KEYCODE_9) {
            keyNumberPressed(9);
        } else if (keyCode == KeyEvent.KEYCODE_0) {
            keyNumberPressed(0);
        }else if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            keyProcessed=false;
        }else if (keyCode == KeyEvent.KEYCODE_MENU) {
            DF.log("ChannelListActivity", "82 pressed");
            openOptionsMenu();
            return true;
        } else {
            // Keys matching nothing are reported as unhandled so the framework can process them.
            keyProcessed=false;
        }
        return keyProcessed;
    }

    private void keyNumberPressed(int i) {
        DF.FuncStartLog("ChannelListActivity", "keyNumberPressed");
        //без списка каналов (проверка сети не пройдена или не закончена) набирать некуда
        if (channelListFragment == null) return;

        // Focus moves to the list so the selection made by the typed number is visible.
        channelListFragment.getView().requestFocusFromTouch();
        keyNumberPressedTextView = (TextView) findViewById(R.id.rcm_channel);
        if (keyNumberPressedTextView.getVisibility() == View.GONE) { keyNumberPressedTextView.setVisibility(View.VISIBLE); }
        DF.log("ChannelListActivity keyNumbertotal", keyNumberTotal);
        // Only three digits are kept; pressing 1, 2, 3, 4 shows "123", and the fourth press only
        // restarts the timer.
        if (keyNumberTotal.length() < 3) {
            keyNumberTotal = keyNumberTotal + String.valueOf(i);
        }
        keyNumberPressedTextView.setText(keyNumberTotal);

        // Cancelling the previous timer means only the last digit's timer fires, 1400 ms after the
        // final press.
        if (keyNumberPressedTimer!=null) { keyNumberPressedTimer.cancel(); }
        keyNumberPressedTimer();

    }

    /**
     * Timer tasks run on a background thread, so a Handler created here on the UI thread posts the
     * work back to the main thread where the fragment and views may be touched.
     */
    private void keyNumberPressedTimer() {
        DF.FuncStartLog("ChannelListActivity", "keyNumberPressedTimer");
        final Handler handler = new Handler();
        keyNumberPressedTimer=new Timer();
        TimerTask scanTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final ChannelListFragment fragment = (ChannelListFragment) getFragmentManager().findFragmentById(R.id.channel_list);
                        // The buffer is parsed as an integer, so "007" becomes 7 and "120" becomes
                        // 120.
                        fragment.keyPressed(Integer.valueOf(keyNumberTotal));
                        keyNumberTotal = "";
                        keyNumberPressedTextView.setVisibility(View.GONE);
                    }
                });
            }
        };
        // Delay in milliseconds between the last digit press and the channel jump.
        keyNumberPressedTimer.schedule(scanTask,1400);
    }

    @Override
    public void onEPGButtonSelected(String id, boolean fromEPGButton ) {
        DF.FuncStartLog("ChannelListActivity", "onEPGButtonSelected");
        DF.log("ChannelListActivity onEPGButtonSelected onChannelSelected mTwoPane", String.valueOf(fromEPGButton) + " " + String.valueOf(mTwoPane));


        // Only the single-pane case reached from the EPG button does nothing; two-pane replaces
        // the detail fragment, and single-pane without the button opens the detail activity.
        boolean needEPGonly=(!mTwoPane)&fromEPGButton;

        if (!needEPGonly) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.

                if (mTwoPane) {
                    DF.log("ChannelListActivity onEPGButtonSelected id", id);
                    Bundle arguments = new Bundle();
                    arguments.putString("item_id", id);
                    if (fromEPGButton) {
                        // FOCUS_BACK is added only when the EPG button triggered the selection;
                        // the id is passed under both keys.
                        arguments.putString("FOCUS_BACK", id);
                    }
                    ChannelDetailFragment fragment = new ChannelDetailFragment();
                    fragment.setArguments(arguments);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.channel_detail_container, fragment)
                            .commit();


                } else {
                    // In single-pane mode, simply start the detail activity
                    // for the selected item ID.

                    Intent detailIntent = new Intent(this, ChannelDetailActivity.class);
                    detailIntent.putExtra("item_id", id);
                    startActivity(detailIntent);
                }
            }
        }

    /**
     * Callback method from {@link ChannelListFragment.ChannelListItemSelectedCallback}
     * indicating that the item with the given ID was selected.
     */
    @Override
        public void onChannelSelected(String link, String channelName, String channelID) {
            DF.FuncStartLog("ChannelListActivity", "onChannelSelected");

            Settings settings = Settings.getInstance();
            DF.log("ChannelListActivity onChannelSelected channelLink", link);
            DF.log("ChannelListActivity onChannelSelected settings.getCurrentPlayerID()", String.valueOf(settings.getCurrentPlayerID()));
            // Three outcomes: the installed player plays the stream; an unset id (-1) makes player
            // 0 the current one and offers its install; any other uninstalled player gets an
            // install offer for itself.
            if (checkCurrentPlayerSetuped(String.valueOf(settings.getCurrentPlayerID()))) {
                RunVideo(link, channelName,  channelID,"tv-channel");
            } else if (settings.getCurrentPlayerID() == -1) {

                // checkCurrentPlayerSetuped returns false for "-1", which is how this branch is
                // reached.
                menu.findItem(R.id.action_player).setTitle(Settings.playerNames[0]);
                setupPlayer(getString(R.string.text_player_download), 0);
                settings.setCurrentPlayerID(0);
            } else {
                setupPlayer(getString(R.string.text_player_download), settings.getCurrentPlayerID());
            }
        }

        /**
         * Resolves the player menu title and records the matching id in Settings and in the
         * preferences.
         */
        public String checkAllPlayers(){
            DF.FuncStartLog("ChannelListActivity", "checkAllPlayers");

            String PlayerName = "Выбор плеера";

            sharedPreferences = getSharedPreferences("mysettings", 0);
            // A stored id is parsed and used both to set Settings and as an index into
            // playerNames.
            if (DeviceFunctions.load_current_player_id(sharedPreferences) != "Выбор плеера") {
                Settings settings = Settings.getInstance();
                settings.setCurrentPlayerID(Integer.parseInt(DeviceFunctions.load_current_player_id(sharedPreferences)));
                return (Settings.playerNames[Integer.parseInt(DeviceFunctions.load_current_player_id(sharedPreferences))]);

            } else {
                PackageManager packageManager = getPackageManager();
                // With no stored player, installed packages are scanned for each known player in
                // order of preference.
                List<ApplicationInfo> allApplication = packageManager.getInstalledApplications(PackageManager.GET_ACTIVITIES);

                        // try the known players in order of preference
                        for (int i = 0; i < 3; i++) {
                            for (ApplicationInfo application : allApplication) {
                                // Matches by substring of the ApplicationInfo string form, which
                                // contains the package name.
                                if ((i == 0) && (String.valueOf(application).contains(Settings.playerLinks[0]))) {
                                    PlayerName = Settings.playerNames[0];
                                    // Setting i to 3 together with break ends both loops at the
                                    // first match; if players 1 and 2 are installed but not 0, the
                                    // i == 1 pass picks player 1 and saves "1".
                                    i = 3;
                                    DeviceFunctions.save_current_player_id(String.valueOf(0), sharedPreferences);
                                    Settings settings = Settings.getInstance();
                                    settings.setCurrentPlayerID(Integer.parseInt(DeviceFunctions.load_current_player_id(sharedPreferences)));
                                    break;
                                } else if ((i == 1) && (String.valueOf(application).contains(Settings.playerLinks[1]))) {
                                    PlayerName = Settings.playerNames[1];
                                    i = 3;
                                    DeviceFunctions.save_current_player_id(String.valueOf(1), sharedPreferences);
                                    Settings settings = Settings.getInstance();
                                    settings.setCurrentPlayerID(1);
                                    break;

                                } else if ((i == 2) && (String.valueOf(application).contains(Settings.playerLinks[2]))) {
                                    PlayerName = Settings.playerNames[2];
                                    i = 3;
                                    DeviceFunctions.save_current_player_id(String.valueOf(2), sharedPreferences);
                                    Settings settings = Settings.getInstance();
                                    settings.setCurrentPlayerID(2);
                                    break;

                                }
                            }
                        }
                    }
            // When nothing matches, the default title is returned and the stored id and Settings
            // are left unchanged.
            return PlayerName;
        }

    private void RunVideo(String link, String channelName, String mediaID, String mediaInfoType) {
        DF.FuncStartLog("ChannelListActivity", "RunVideo");
        // Stored before execute, because the background task reads the field rather than taking it
        // as a parameter.
        this.mediaInfoType=mediaInfoType;
        postMediaInfoTask = new TaskPostMediaInfo();
        // The media info post runs in the background at the same time as the player launch below.
        postMediaInfoTask.execute(mediaID);

        try {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri video = Uri.parse(link);
            // The stream is handed over as a generic video MIME type so the target player accepts
            // it through ACTION_VIEW.
            intent.setDataAndType(video, "video/*");

            intent.putExtra("decode_mode", 2);
            intent.putExtra("title", channelName);
            intent.putExtra("return_result", true);
            intent.putExtra("secure_uri", true);

            Settings settings = Settings.getInstance();
            DF.log("ChannelListActivity RunVideo player package", Settings.playerLinks[settings.getCurrentPlayerID()]);

            // setPackage limits the intent to the current player; if that app is missing,
            // startActivityForResult throws ActivityNotFoundException and the catch branch runs.
            intent.setPackage(Settings.playerLinks[settings.getCurrentPlayerID()]);

            // Request code 0; onActivityResult makes the runDeleteMediaInfo call when the player
            // returns.
            startActivityForResult(intent, 0);

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // The runDeleteMediaInfo call pairs with the postMediaInfo call started above, since
            // no playback began.
            S.runDeleteMediaInfo();
            setupPlayer(getString(R.string.text_player_download), settings.getCurrentPlayerID());
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        DF.FuncStartLog("ChannelListActivity", "onActivityResult");
        DF.log("ChannelListActivity onActivityResult requestCode resultCode data",  String.valueOf(requestCode) + " | " + String.valueOf(resultCode) + " | " + data);
        // Runs for every result code, including a player cancelled right away.
        S.runDeleteMediaInfo();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPlayerSelected(String playerID) {
        DF.FuncStartLog("ChannelListActivity", "onPlayerSelected");
        // playerID is an index into playerNames and playerLinks, so it must parse as an integer
        // within those arrays.
        menu.findItem(R.id.action_player).setTitle(Settings.playerNames[Integer.parseInt(playerID)]);
        sharedPreferences = getSharedPreferences("mysettings", 0);
        // Persisted so checkAllPlayers restores this choice on the next launch.
        DeviceFunctions.save_current_player_id(playerID, sharedPreferences);
        Settings settings = Settings.getInstance();
        settings.setCurrentPlayerID(Integer.parseInt(playerID));
        DF.log("ChannelListActivity onPlayerSelected playerID", String.valueOf(playerID));

    }

    public boolean checkCurrentPlayerSetuped(String playerID) {
        boolean playerexist = false;
        DF.FuncStartLog("ChannelListActivity", "checkCurrentPlayerSetuped");

        // The string "-1" marks no chosen player and returns false without scanning the installed
        // packages.
        if (!playerID.equals(String.valueOf(-1))) {

            PackageManager packageManager = getPackageManager();
            List<ApplicationInfo> allApplication = packageManager.getInstalledApplications(PackageManager.GET_ACTIVITIES);

            for (ApplicationInfo application : allApplication) {
                // Same substring match on the package name that checkAllPlayers uses.
                if (String.valueOf(application).contains(Settings.playerLinks[Integer.parseInt(playerID)])) {
                    playerexist = true;
                    break;
                }
            }

        }
        return playerexist;
    }

    private void setupPlayer(String message, final Integer playerID) {
        DF.FuncStartLog("ChannelListActivity", "setupPlayer");
        AlertDialog.Builder builder = new AlertDialog.Builder(ChannelListActivity.this);
        // The dialog cannot be cancelled; its only button opens the store page built from the
        // player's package name.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // playerID indexes playerLinks, so an id outside the array throws when the
                        // button is pressed.
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + Settings.playerLinks[playerID]));
                        startActivity(intent);

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public void onEPGSelected(String epgLink, String channelName, String epgID) {
        DF.FuncStartLog("ChannelListActivity", "onEPGSelected");
        DF.log("ChannelListActivity onEPGSelected epgLink", epgLink);
        if (checkCurrentPlayerSetuped(String.valueOf(settings.getCurrentPlayerID()))) {
            // Archive items use the same player as live channels but post the "tv-archive" media
            // type.
            RunVideo(epgLink, channelName,  epgID,"tv-archive");
        } else {
            //плеера нет - как для канала: предложить установить
            onChannelSelected(epgLink, channelName, epgID);
        }

    }

    public void updateNotificationCount(final int newNotificationNumber) {
        DF.FuncStartLog("ChannelListActivity", "updateNotificationCount");

        if (notificationViewCounter == null) return;
        // Posted through runOnUiThread so callbacks arriving on other threads can update the
        // badge.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A zero count hides the badge but keeps its space in the layout.
                if (newNotificationNumber == 0)
                    notificationViewCounter.setVisibility(View.INVISIBLE);
                else {
                    notificationViewCounter.setVisibility(View.VISIBLE);
                    notificationViewCounter.setText(Integer.toString(newNotificationNumber));
                }
            }
        });
    }

    private void repairNotificationCountBug() {
        DF.FuncStartLog("ChannelListActivity", "repairNotificationCountBug");
       String notificationList = DeviceFunctions.load_current_notification_list(UserData);
        String substr="@@";
        // The pattern is applied to the whole stored list; "a@@b@@c" holds two matches, so the
        // counter is saved as 2.
        Pattern p = Pattern.compile(substr); Matcher m = p.matcher(notificationList);
        int counter = 0; while (m.find()) { counter++; }
        // Overwrites the counter with the recount, so it matches the stored list again at each
        // start.
        DeviceFunctions.save_current_notification_counter(counter,UserData);
        DF.log("ChannelListActivity new counter",String.valueOf(DeviceFunctions.load_current_notification_counter(UserData)));

 }

    @Override
    public void onNotification(String text) {
        DF.FuncStartLog("ChannelListActivity", "onNotification");
        // The counter is incremented before the list is extended, and the badge is refreshed from
        // the saved value.
        DeviceFunctions.save_current_notification_counter(DeviceFunctions.load_current_notification_counter(UserData)+1,UserData);
        updateNotificationCount(DeviceFunctions.load_current_notification_counter(UserData));
        // The first entry is stored alone; later entries are appended after a "^^" separator.
        if (DeviceFunctions.load_current_notification_list(UserData).equals("")) {
            DeviceFunctions.save_current_notification_list(text, UserData);
        }else {   DeviceFunctions.save_current_notification_list(DeviceFunctions.load_current_notification_list(UserData)+"^^"+text, UserData);}
        DF.log("ChannelListActivity onNotification", DeviceFunctions.load_current_notification_list(UserData));
    }

    @Override
    public void onNotificationCounterChange() {
        DF.FuncStartLog("ChannelListActivity", "onNotificationCounterChange");
        // Lets the notification dialog refresh the badge after it changes the stored counter.
        updateNotificationCount(DeviceFunctions.load_current_notification_counter(UserData));
    }

    @Override
    protected void onDestroy() {
        DF.FuncStartLog("ChannelListActivity", "onDestroy");
        // The media info is cleared when the activity is destroyed, whatever state playback was
        // in.
        S.runDeleteMediaInfo();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        DF.log("ChannelListActivity", "onPause");

        super.onPause();
    }

    @Override
    protected void onStop() {
        DF.log("ChannelListActivity", "onStop");
        super.onStop();
    }

    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        // On extra-large screens the configuration briefly reports the large size while the
        // framework opens the menu, then the original value is restored.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    public void changeIconFavorite() {

        // Picks the star icon from the stored list mode: yellow for "favorite", plain otherwise.
        MenuItem menuItem = menu.findItem(R.id.action_change_channels_list);
        if (DeviceFunctions.load_current_listview(UserData).equals("favorite")) {
            // From Lollipop the theme-aware getDrawable overload is used; older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                menuItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_star_yelow, getApplicationContext().getTheme()));
            } else {
                menuItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_star_yelow));
            }

            DF.log("ChannelListActivity", "changeIconFavorite" + "ic_menu_star_yelow");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                menuItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_star, getApplicationContext().getTheme()));
            } else {
                menuItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_star));
            }
            DF.log("ChannelListActivity", "changeIconFavorite" + "ic_menu_star");
        }
    }

    /**
     * Subclasses supply the click action; the constructor attaches both listeners to the view, and
     * a long press shows the hint as a toast next to it.
     */
    abstract static class NotificationListener implements View.OnClickListener, View.OnLongClickListener {
        NotificationListener(final View view, final String hint) {
            this.view = view;
            this.hint = hint;

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public abstract void onClick(View view);

        @Override
        public boolean onLongClick(final View v) {
                int[] screenPos = new int[2];
                Rect displayFrame = new Rect();
                view.getLocationOnScreen(screenPos);
                view.getWindowVisibleDisplayFrame(displayFrame);

                final Context context = view.getContext();
                final int width = view.getWidth();
                final int height = view.getHeight();
                // Vertical centre of the view on screen, compared below with the height of the
                // visible window frame.
                final int midy = screenPos[1] + height / 2;
                final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

                Toast cheatSheet = Toast.makeText(context, hint, Toast.LENGTH_SHORT);
                // In the upper part, the toast is anchored top-end; an x offset of screenWidth -
                // left - width/2 centres it under the view, e.g. 1080 - 980 - 48 = 52 for a
                // 96-pixel view at x 980.
                if (midy < displayFrame.height()) {
                    // Show along the top; follow action buttons
                    cheatSheet.setGravity(Gravity.TOP | Gravity.END,
                            screenWidth - screenPos[0] - width / 2, height);
                } else {
                    // Show along the bottom center
                    cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);
                }
                cheatSheet.show();
                // Returning true consumes the long press so no click follows.
                return true;
        }

        private View view;
        private String hint;
    }

    /**
     * Runs the network check off the main thread and builds the list UI with its result on the
     * main thread.
     */
    class TaskNetworkChek extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... available) {
            DF.FuncStartLog("ChannelListActivity", "TaskNetworkChek");

            String[] network = S.networkCheck();
            // Only the first element of the check result is used, compared as the string "true".
            return network[0];
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            DF.log("ChannelListActivity Task network", result);

            if (result.equals("true")) {
            // The layout, and with it the list fragment, exists only after a successful check.
            setContentView(R.layout.activity_channel_list);

            // The detail container exists only in the two-pane layout, so its presence decides
            // mTwoPane.
            if (findViewById(R.id.channel_detail_container) != null) {

                // If the detail container view is present, then the
                // activity is in two-pane mode.
                mTwoPane = true;

                // In two-pane mode, list items should be given the
                // 'activated' state when touched.
                ((ChannelListFragment) getFragmentManager()
                        .findFragmentById(R.id.channel_list))
                        .setActivateOnItemClick(true);
            }
            } else {
            // A failed check leaves the layout unset and shows a dialog instead.
            networkRiktDialogFragment = new NetworkRiktDialogFragment();
            networkRiktDialogFragment.show(getFragmentManager(), null);

        }

            // Looked up in both outcomes; after a failed check it stays null, which keeps the menu
            // and digit entry disabled.
            channelListFragment = (ChannelListFragment) getFragmentManager().findFragmentById(R.id.channel_list );
            //меню - только со списком каналов
            menuEnable = channelListFragment != null;

        }
    }

    /**
     * Posts the media id with the type that RunVideo stored in mediaInfoType.
     */
    class TaskPostMediaInfo extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... ids) {
            DF.FuncStartLog("ChannelListActivity", "TaskPostMediaInfo");
            // ids[0] is the single media id passed by RunVideo.
            return S.postMediaInfo(ids[0],mediaInfoType);
        }
    }
}
