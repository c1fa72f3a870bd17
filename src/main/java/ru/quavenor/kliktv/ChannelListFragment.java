/*
 * Shows the portal's channels, either all of them or the favourites subset, chosen by a saved
 * preference. It hands the activity the stream link, EPG requests and portal messages through
 * ChannelListItemSelectedCallback. On activity creation TaskStart gets credentials (by MAC when
 * none are saved), authorises, loads channels and caches logos. On success it fills the list and
 * starts a timer that pings the portal and polls for messages. Clicking a row saves its position
 * and may ask for the parent password; TaskGetChannelLink then fetches the link. UserData must be
 * loaded before any method that reads preferences.
 */
package ru.quavenor.kliktv;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ru.quavenor.kliktv.Adapters.ChannelListAdapter;
import ru.quavenor.kliktv.Adapters.ChannelListData;
import ru.quavenor.kliktv.deviceFunctions.DeviceFunctions;
import ru.quavenor.kliktv.deviceFunctions.Settings;
import ru.quavenor.kliktv.stalkerAPI.Stalker;

/**
 * Список каналов. Загружает аккаунт, каналы и логотипы с портала,
 * передаёт активности выбранный канал, кнопку EPG и сообщения портала.
 */
public class ChannelListFragment extends ListFragment {

    /**
     * Every call arrives on the main thread: onChannelSelected from
     * TaskGetChannelLink.onPostExecute, and onNotification through the timer's Handler.
     */
    public interface ChannelListItemSelectedCallback {
        /**
         * Передать ссылку на видео поток канала
         */
        void onChannelSelected(String link, String channelName, String channelID);

        /**
         * Показать телепрограмму канала в позиции position текущего списка
         */
        void onEPGButtonSelected(String position, boolean fromEPGButton);

        /**
         * Сообщение портала "текст@@время отправки"
         */
        void onNotification(String text);
    }

    //период опроса портала (пинг и сообщения), мс
    static long messagePeriod = 60 * 1000;

    /**
     * Portal object whose channels and favoriteChannels arrays supply the String rows that every
     * list method here indexes.
     */
    Stalker S = Stalker.getInstance();
    DeviceFunctions DF = new DeviceFunctions();
    /**
     * Preferences file "mysettings". It is null until onActivityCreated, and isFavoriteList and
     * all the load/save helpers need it.
     */
    SharedPreferences UserData;
    /**
     * Replaced by a new adapter on every fillList.
     */
    ChannelListAdapter channelListAdapter;
    TextView textNoFavoriteList;
    /**
     * Each field holds the latest task of its kind. A fresh instance is made per run, because an
     * AsyncTask can be executed only once.
     */
    TaskStart startTask;
    TaskGetChannelLink getChannelLinkTask;
    TaskFavorite favoriteTask;
    /**
     * Created in startMessageTimer and cancelled in onDestroy.
     */
    Timer messageTimer;

    //позиция выбранного канала в текущем списке
    int selectedPosition = 0;
    //канал, ожидающий родительский пароль
    int censoredPosition;
    /**
     * When true, the list is in single-choice mode and selectChannel also marks the row as
     * checked.
     */
    boolean activateOnItemClick = false;

    private ChannelListItemSelectedCallback callback;

    //звёздочка строки (тег - позиция в списке): избранное на портале
    public CompoundButton.OnCheckedChangeListener favoriteCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton star, boolean isChecked) {
            DF.FuncStartLog("ChannelListFragment", "favoriteCheckedChangeListener");
            // The adapter stores the row position as the star's tag.
            int position = (Integer) star.getTag();
            // In the favourites list, column 7 of a favourite row holds the channel's index in
            // S.channels, so the full list is updated. For example, favourite row 0 holding "12"
            // updates S.channels[12].
            int channel = isFavoriteList() ? Integer.parseInt(S.favoriteChannels[position][7]) : position;
            // Column 5 is the favourite flag, "1" or "0", which fillList reads for the star.
            S.channels[channel][5] = isChecked ? "1" : "0";
            // The favourite list is rebuilt from the updated flags before any redraw uses it.
            S.createFavoriteList();
            favoriteTask = new TaskFavorite();
            // The portal update runs in the background with the channel id and "true"/"false". Its
            // result is only logged, and the local flag stays changed either way.
            favoriteTask.execute(S.channels[channel][0], String.valueOf(isChecked));
            // In the favourites view an unstarred channel must disappear, so the list is rebuilt.
            // The full list keeps its rows and the star already shows the new state.
            if (isFavoriteList()) fillList();
        }
    };

    //кнопка EPG строки
    public View.OnClickListener epgButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DF.FuncStartLog("ChannelListFragment", "epgButtonClickListener");
            // The row position is derived from the clicked button's view. false marks a touch;
            // keyDownManager passes true for the remote key.
            callback.onEPGButtonSelected(String.valueOf(getListView().getPositionForView(v)), false);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        DF.FuncStartLog("ChannelListFragment", "onAttach");
        // An activity that does not implement the callback interface fails here with
        // ClassCastException.
        callback = (ChannelListItemSelectedCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DF.FuncStartLog("ChannelListFragment", "onCreateView");
        View v = inflater.inflate(R.layout.fragment_channel_list, container, false);
        textNoFavoriteList = (TextView) v.findViewById(R.id.text_no_favorite_list);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DF.FuncStartLog("ChannelListFragment", "onActivityCreated");
        // This is the same preference file that SelectProtocolFragment writes to.
        UserData = getActivity().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        // The saved protocol string, "0" or "1" as SelectProtocolFragment stores it, is restored
        // into the static Settings.BroadcastProtocol.
        Settings.BroadcastProtocol = Integer.parseInt(DeviceFunctions.load_current_broadcast_protocol(UserData));
        // TaskStart keeps the application context for the MAC lookup and file access, so it stays
        // usable if the activity goes away during loading.
        startTask = new TaskStart(getActivity().getApplicationContext());
        startTask.execute();
    }

    @Override
    public void onDestroy() {
        DF.FuncStartLog("ChannelListFragment", "onDestroy");
        // The timer is null when TaskStart failed or has not finished. Cancelling stops the
        // polling, which would otherwise keep calling the callback.
        if (messageTimer != null) messageTimer.cancel();
        super.onDestroy();
    }

    boolean isFavoriteList() {
        // Read from preferences on every call, so a save in actionFav takes effect at once.
        return DeviceFunctions.load_current_listview(UserData).equals("favorite");
    }

    //строки текущего списка: все каналы или избранные
    String[][] currentChannels() {
        return isFavoriteList() ? S.favoriteChannels : S.channels;
    }

    static String logoName(String channelID) {
        // For example, id "42" gives "logo_42.png". downloadLogos writes this name and fillList
        // passes the same name to the rows.
        return "logo_" + channelID + ".png";
    }

    //заполнить список каналов и выбрать последний канал
    void fillList() {
        DF.FuncStartLog("ChannelListFragment", "fillList");
        // There is nothing to show before TaskStart has loaded channels, or once the fragment is
        // detached.
        if (S.channels == null || getActivity() == null) return;
        String[][] channels = currentChannels();
        ArrayList<ChannelListData> channelArrayList = new ArrayList<ChannelListData>();
        for (String[] channel : channels) {
            // Columns used: 0 is the id, 1 the name, 2 the number matched by keyPressed, and 5 the
            // favourite flag; column 3 is passed through as is.
            channelArrayList.add(new ChannelListData(channel[0], channel[1], channel[2], channel[3], "1".equals(channel[5]), logoName(channel[0])));
        }
        channelListAdapter = new ChannelListAdapter(getActivity(), channelArrayList, this);
        setListAdapter(channelListAdapter);
        // The hint is visible only in the favourites view when it has zero rows.
        textNoFavoriteList.setVisibility(isFavoriteList() && channels.length == 0 ? View.VISIBLE : View.GONE);

        // Each view keeps its own saved position. A saved value beyond the list, e.g. 7 when only
        // 5 favourites remain, selects nothing.
        int last = Integer.parseInt(isFavoriteList() ? DeviceFunctions.load_current_favorite_channel(UserData) : DeviceFunctions.load_current_channel(UserData));
        if (last < channels.length) selectChannel(last);
    }

    void selectChannel(int position) {
        selectedPosition = position;
        // The index is set through a static method of the adapter class; notifyDataSetChanged then
        // redraws the rows with the highlight.
        ChannelListAdapter.setSelectedIndex(position);
        channelListAdapter.notifyDataSetChanged();
        // Only in single-choice mode does the row also get the checked state.
        if (activateOnItemClick) getListView().setItemChecked(position, true);
        getListView().setSelection(position);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        DF.FuncStartLog("ChannelListFragment", "onListItemClick");
        selectChannel(position);
        // The position is saved under the current view, so fillList can restore it later.
        if (isFavoriteList()) DeviceFunctions.save_current_favorite_channel(String.valueOf(position), UserData);
        else DeviceFunctions.save_current_channel(String.valueOf(position), UserData);

        // The censor flag is in column 8 of favourite rows and column 7 of full rows; column 7 of
        // a favourite row holds its index into S.channels.
        String censored = isFavoriteList() ? S.favoriteChannels[position][8] : S.channels[position][7];
        // The password is asked only when the channel is flagged "1" and the parent-password
        // toggle is on.
        if ("1".equals(censored) && DeviceFunctions.load_current_toggle_parent_password(UserData)) {
            // Remembered for onActivityResult, which receives no position of its own.
            censoredPosition = position;
            PasswordRequiredFragment passwordRequiredFragment = new PasswordRequiredFragment();
            // Setting the target fragment lets the dialog report back through onActivityResult
            // here.
            passwordRequiredFragment.setTargetFragment(this, 0);
            passwordRequiredFragment.show(getFragmentManager(), null);
        } else {
            getChannelLinkTask = new TaskGetChannelLink();
            // The position indexes the current list; the task reads that row in the background.
            getChannelLinkTask.execute(position);
        }
    }

    //верный родительский пароль из PasswordRequiredFragment
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DF.FuncStartLog("ChannelListFragment", "onActivityResult");
        // requestCode and resultCode are not examined, so any result delivered here starts the
        // link fetch for censoredPosition.
        getChannelLinkTask = new TaskGetChannelLink();
        getChannelLinkTask.execute(censoredPosition);
    }

    //переключение списка: все каналы / избранные
    public void actionFav() {
        DF.FuncStartLog("ChannelListFragment", "actionFav");
        // Toggles the saved view between "favorite" and "common"; fillList then reads the new
        // value.
        DeviceFunctions.save_current_listview(isFavoriteList() ? "common" : "favorite", UserData);
        fillList();
    }

    //кнопки пульта: телепрограмма и избранное для выбранного канала
    public void keyDownManager(int keyCode) {
        DF.FuncStartLog("ChannelListFragment", "keyDownManager");
        int position = getListView().getSelectedItemPosition();
        // With no selected item, for example in touch mode, the last position chosen through
        // selectChannel is used.
        if (position == ListView.INVALID_POSITION) position = selectedPosition;
        if (keyCode == DeviceFunctions.load_current_rcm_epg_keycode(UserData)) {
            callback.onEPGButtonSelected(String.valueOf(position), true);
        } else if (keyCode == DeviceFunctions.load_current_rcm_fav_keycode(UserData)) {
            // The child index is relative to the first visible row. A row scrolled off screen
            // gives null, and the key then does nothing.
            View row = getListView().getChildAt(position - getListView().getFirstVisiblePosition());
            // Clicking the star toggles it and fires favoriteCheckedChangeListener, just as a
            // touch would.
            if (row != null) row.findViewById(R.id.btn_star).performClick();
        }
    }

    //выбрать канал по набранному номеру
    public void keyPressed(int number) {
        DF.FuncStartLog("ChannelListFragment", "keyPressed");
        String[][] channels = currentChannels();
        //каналы ещё загружаются
        if (channels == null) return;
        for (int i = 0; i < channels.length; i++) {
            // Compares column 2 with the decimal text of number. The first match is selected and
            // focused without starting playback.
            if (channels[i][2].equals(String.valueOf(number))) {
                selectChannel(i);
                getListView().requestFocus();
                break;
            }
        }
    }

    //вернуть фокус списку на позицию
    public void focusBack(int position) {
        DF.FuncStartLog("ChannelListFragment", "focusBack");
        // The list takes focus first, so that setSelection moves a visible focused selection.
        getListView().requestFocus();
        getListView().setSelection(position);
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        this.activateOnItemClick = activateOnItemClick;
        // This needs the list view, so it must be called after onCreateView.
        getListView().setChoiceMode(activateOnItemClick ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE);
    }

    void showError(int title, int message) {
        // The dialog exits the process when it closes, so both errors shown here end the app.
        ShowErrorCloseAppFragment showErrorCloseAppFragment = new ShowErrorCloseAppFragment();
        Bundle args = new Bundle();
        args.putString("title", getString(title));
        args.putString("message", getString(message));
        showErrorCloseAppFragment.setArguments(args);
        showErrorCloseAppFragment.show(getFragmentManager(), null);
    }

    //пинг и сообщения портала раз в минуту; pingToStalker ждёт AsyncTask, поэтому в потоке таймера
    void startMessageTimer() {
        // The Handler is bound to the calling thread, which is the main thread since onPostExecute
        // calls this. The posted callback therefore runs there.
        final Handler handler = new Handler();
        messageTimer = new Timer();
        // The first poll comes after messagePeriod, then one every messagePeriod (60 000 ms), on
        // the Timer's own thread.
        messageTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                S.pingToStalker();
                final String message = S.getMessage();
                // Only a message that exceptionManager accepts is passed on to the activity.
                if (DeviceFunctions.exceptionManager(message, "getMessage")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onNotification(message);
                        }
                    });
                }
            }
        }, messagePeriod, messagePeriod);
    }

    //Запуск: аккаунт по MAC-адресу, авторизация, каналы и логотипы
    class TaskStart extends AsyncTask<Void, Void, String> {
        Context context;

        TaskStart(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            DF.FuncStartLog("ChannelListFragment", "TaskStart");
            // An empty login means none is saved. The account is then requested for the device MAC
            // and saved, so later starts skip that step.
            String[] loginAndPass = DF.loadLoginAndPassFromFileSettings(UserData);
            if (loginAndPass[0].equals("")) {
                loginAndPass = S.getLoginAndPass(DF.getMacAddress(context));
                // Any failure text is returned as the task result, and onPostExecute turns it into
                // an error dialog.
                if (!DeviceFunctions.exceptionManager(loginAndPass[0], "getLoginAndPass")) return loginAndPass[0];
                DF.saveLoginAndPassIntoFileSettings(loginAndPass[0], loginAndPass[1], UserData);
            }
            // Authorisation comes before channel loading. downloadLogos iterates S.channels, so it
            // must run after getChannelsData.
            String answer = S.authorization(loginAndPass[0], loginAndPass[1]);
            if (!DeviceFunctions.exceptionManager(answer, "authorization")) return answer;
            answer = S.getChannelsData();
            if (!DeviceFunctions.exceptionManager(answer, "getChannelsData")) return answer;
            downloadLogos();
            return "OK";
        }

        //логотипы в файлы приложения: недостающие, а со сменой дня - все
        void downloadLogos() {
            // Locale.US keeps ASCII digits, so this string compares equal to the saved one
            // whatever the device locale.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            // A saved date different from today forces every logo to be downloaded again.
            boolean refresh = !today.equals(DeviceFunctions.load_current_date_to_refresh_logos(UserData));
            for (String[] channel : S.channels) {
                String name = logoName(channel[0]);
                // Without a refresh, existing files are kept and only missing ones are downloaded.
                if (!refresh && context.getFileStreamPath(name).exists()) continue;
                // Column 6 holds the logo URL. Both streams are closed by try-with-resources, even
                // on failure.
                try (InputStream in = new URL(channel[6]).openStream()) {
                    try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                        byte[] buffer = new byte[8192];
                        // Copies in 8 KB chunks until read returns -1.
                        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    } catch (Exception e) {
                        //недокачанный файл не остаётся: при следующем запуске логотип загрузится снова
                        context.deleteFile(name);
                        // Rethrown so the outer catch logs it as well.
                        throw e;
                    }
                } catch (Exception e) {
                    // A failed logo is only logged, and the loop goes on with the next channel.
                    DF.log("ChannelListFragment logo " + name, String.valueOf(e));
                }
            }
            // Saved even when some logos failed. A failed write deleted its file, so the next
            // start fetches it as missing.
            DeviceFunctions.save_current_date_to_refresh_logos(today, UserData);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            DF.log("ChannelListFragment TaskStart", result);
            // If the fragment was detached while loading, there is nothing to update.
            if (getActivity() == null) return;
            // The exact portal text for a disabled account gets its own dialog; any other failure
            // shows the generic login error.
            if (result.equals("OK")) {
                fillList();
                // Polling starts only after a fully successful start.
                startMessageTimer();
            } else if (result.equals("error access_denied Account is disabled")) {
                showError(R.string.header_account_is_disabled, R.string.text_account_is_disabled);
            } else {
                showError(R.string.error_title_getloginandpass, R.string.error_message_getloginandpass);
            }
        }
    }

    //ссылка на видео поток канала в позиции текущего списка
    class TaskGetChannelLink extends AsyncTask<Integer, Void, String> {
        String channelID;
        String channelName;

        @Override
        protected String doInBackground(Integer... params) {
            DF.FuncStartLog("ChannelListFragment", "TaskGetChannelLink");
            // The row is read in the background from whichever list is current at that moment.
            String[] channel = currentChannels()[params[0]];
            channelID = channel[0];
            channelName = channel[1];
            // The id column is parsed as an int for the portal call; a non-numeric id throws
            // NumberFormatException.
            return S.getChannelLink(Integer.parseInt(channelID));
        }

        @Override
        protected void onPostExecute(String link) {
            super.onPostExecute(link);
            // The link reaches the activity only if exceptionManager accepts it and the fragment
            // is still attached.
            if (DeviceFunctions.exceptionManager(link, "getChannelLink") && getActivity() != null) {
                callback.onChannelSelected(link, channelName, channelID);
            }
        }
    }

    //добавить (true) или удалить канал из избранного на портале
    class TaskFavorite extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            DF.FuncStartLog("ChannelListFragment", "TaskFavorite");
            // params[0] is the channel id. "true" in params[1] adds the channel; any other text
            // parses to false and removes it.
            return Boolean.parseBoolean(params[1]) ? S.postOneFav(params[0]) : S.deleteOneFav(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            DF.log("ChannelListFragment TaskFavorite", result);
        }
    }
}
