/*
 * Shows the programme guide of one channel over eleven day tabs, with today at index 5, and lets
 * the user open a programme. The channel is located by the integer item id argument, which indexes
 * S.favoriteChannels or S.channels depending on the list view stored in preferences; column 0 of
 * that row is the channel id, column 1 the name and column 2 the number. View creation, each tab
 * change and each alarm broadcast start a fresh TaskFillEPG, whose accepted result makes
 * fillEPGList rebuild the list from S.EPG and makes setEPGRefreshing arm an alarm for the next
 * reload. Clicking a programme starts TaskGetEPGLink, which hands the stream link to the host
 * activity through EPGListItemSelectedCallback.
 */
package ru.quavenor.kliktv;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Timestamp;
import java.util.ArrayList;

import ru.quavenor.kliktv.Adapters.EPGListAdapter;
import ru.quavenor.kliktv.Adapters.EPGListData;
import ru.quavenor.kliktv.deviceFunctions.DeviceFunctions;
import ru.quavenor.kliktv.deviceFunctions.TimeManager;
import ru.quavenor.kliktv.stalkerAPI.Stalker;

/**
 * A fragment representing a single Channel detail screen.
 * This fragment is contained in a {@link ChannelListActivity}
 * or a {@link ChannelDetailActivity}.
 */
public class ChannelDetailFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String CHANNEL_LIST_SELECTED_ITEM_ID = "item_id";

    /**
     * This is created anew for each click, because an AsyncTask instance can be executed only
     * once.
     */
    TaskGetEPGLink getEPGLinkTask;
    Stalker S = Stalker.getInstance();
    DeviceFunctions DF = new DeviceFunctions();
    TaskFillEPG taskFillEPG;
    TimeManager tm = TimeManager.getInstance();
    /**
     * Rows come from tm.epgWeek() and are indexed by tab number; columns 0 and 1 form the two
     * lines of a tab label. Row 5 is not used for labels, since the today tab gets its own string.
     */
    String[][] timeData;
    ListView EPGList;
    TabHost tabs;
    SharedPreferences UserData;
    EPGListAdapter epgAdapter;
    AdapterView.OnItemClickListener EPGListener;
    String status_TaskFillEPG = "";
    /**
     * Keeps the FOCUS_BACK argument from being applied more than once, because fillEPGList runs
     * again on every tab change and every alarm.
     */
    boolean arg_once_read = false;

    /**
     * Rebuilt from S.EPG on each fill, so list positions match S.EPG row indexes one to one.
     */
    private ArrayList<EPGListData> epgArrayList;

    /**
     * am, pi and br are assigned in setupParametersEPGRefreshing. am stays null until then, which
     * is why cancelEPGRefreshing and onDetach check it.
     */
    AlarmManager am;
    PendingIntent pi;
    BroadcastReceiver br;

    /**
     * Assigned in onAttach, so it is available before any TaskGetEPGLink can finish.
     */
    private EPGListItemSelectedCallback epgListItemSelectedCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DF.FuncStartLog("ChannelDetailFragment", "onCreate");

        // Настройки
        UserData = getActivity().getSharedPreferences("mysettings", Context.MODE_PRIVATE);

        // This check only logs. The argument is still required, because later code passes it to
        // Integer.parseInt without this check.
        if (getArguments().containsKey(CHANNEL_LIST_SELECTED_ITEM_ID)) {
            DF.log("ChannelDetailFragment onCreate CHANNEL_LIST_SELECTED_ITEM_ID", getArguments().getString(CHANNEL_LIST_SELECTED_ITEM_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        DF.FuncStartLog("ChannelDetailFragment", "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_channel_detail, container, false);

        // This must run before any TaskFillEPG finishes, because setEPGRefreshing uses am and pi
        // and assumes they are already set.
        setupParametersEPGRefreshing();

        //OnItemClick
        EPGListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Log.e("mylog ChannelDetailFragment onItemClick postition", String.valueOf(position));

                //если [4] "1" или ID == текущему ТВ
                if (S.EPG[position][4].equals("1") || S.EPG[position][0].equals(String.valueOf(S.nowPlayingProgramID))) {
                    getEPGLinkTask = new TaskGetEPGLink();
                    getEPGLinkTask.execute(position);
                } else {
                    Toast.makeText(getActivity().getBaseContext(), getString(R.string.text_no_epg_file), Toast.LENGTH_LONG).show();
                }
            }
        };

        // вкладки недели
        tabs = (TabHost) rootView.findViewById(android.R.id.tabhost);
        tabs.setup();
        timeData = tm.epgWeek();

        // The loop creates tabs 0 to 10. All tabs share the content view R.id.tab0, so one list is
        // reused and only its data changes.
        for (int i = 0; i < 11; i++) {
            TabHost.TabSpec spec = tabs.newTabSpec("tag" + String.valueOf(i));
            spec.setContent(R.id.tab0);

            //установим подписи для вкладок
            if (i == 5) spec.setIndicator(getString(R.string.today_tab_name) + " ");
            else spec.setIndicator(timeData[i][0] + "\n" + timeData[i][1]);

            tabs.addTab(spec);
        }
        // The listener is attached only further down, so selecting today here does not start an
        // extra load; the first load below reads the tab as 5.
        tabs.setCurrentTab(5);



        // Наше поле для ТВ программ
        EPGList = (ListView) rootView.findViewById(R.id.epgListView);

        //запуск AsyncTask
        taskFillEPG = new TaskFillEPG();

        //TODO: Поработать с вкладками

        // Загрузить текущий список
        if (DeviceFunctions.load_current_listview(UserData).equals("favorite")) {
            Log.e("mylog ChannelDetailFragment onCreateView FAVORITE", S.favoriteChannels[Integer.parseInt(getArguments().getString(CHANNEL_LIST_SELECTED_ITEM_ID))][0]);
            // The first parameter is the channel id, taken from column 0 of the selected row; the
            // second is the tab index. For example, item id "3" in favourite mode sends
            // Integer.parseInt(S.favoriteChannels[3][0]) and 5.
            taskFillEPG.execute(Integer.parseInt(S.favoriteChannels[Integer.parseInt(getArguments().getString(CHANNEL_LIST_SELECTED_ITEM_ID))][0]), tabs.getCurrentTab());
        } else {
            Log.e("mylog ChannelDetailFragment onCreateView COMMON", S.channels[Integer.parseInt(getArguments().getString(CHANNEL_LIST_SELECTED_ITEM_ID))][0]);
            taskFillEPG.execute(Integer.parseInt(S.channels[Integer.parseInt(getArguments().getString(CHANNEL_LIST_SELECTED_ITEM_ID))][0]), tabs.getCurrentTab());
        }

        EPGList.setOnItemClickListener(EPGListener);

        // Показать номер и имя канала
        if (DeviceFunctions.load_current_listview(UserData).equals("favorite")) {
            ((TextView) rootView.findViewById(R.id.channel_detail)).setText(S.favoriteChannels[Integer.parseInt(getArguments().getString(CHANNEL_LIST_SELECTED_ITEM_ID))][2] + ": " + S.favoriteChannels[Integer.parseInt(getArguments().getString(CHANNEL_LIST_SELECTED_ITEM_ID))][1]);
        } else {
            ((TextView) rootView.findViewById(R.id.channel_detail)).setText(S.channels[Integer.parseInt(getArguments().getString(CHANNEL_LIST_SELECTED_ITEM_ID))][2] + ": " + S.channels[Integer.parseInt(getArguments().getString(CHANNEL_LIST_SELECTED_ITEM_ID))][1]);
        }

        // Every tab change replaces taskFillEPG with a new task for the same channel and the new
        // tab. Earlier tasks are not cancelled here.
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                taskFillEPG = new TaskFillEPG();

                // Загрузить текущий список
                if (DeviceFunctions.load_current_listview(UserData).equals("favorite")) {
                    taskFillEPG.execute(Integer.parseInt(S.favoriteChannels[Integer.parseInt(getArguments().getString(CHANNEL_LIST_SELECTED_ITEM_ID))][0]), tabs.getCurrentTab());
                } else {
                    taskFillEPG.execute(Integer.parseInt(S.channels[Integer.parseInt(getArguments().getString(CHANNEL_LIST_SELECTED_ITEM_ID))][0]), tabs.getCurrentTab());
                }
            }
        });
        return rootView;
    }

    /**
     * The host activity must implement EPGListItemSelectedCallback, otherwise attaching throws
     * IllegalStateException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        DF.FuncStartLog("ChannelDetailFragment", "onAttach");
        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof EPGListItemSelectedCallback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        epgListItemSelectedCallback = (EPGListItemSelectedCallback) activity;
    }

    /**
     * Callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface EPGListItemSelectedCallback {
        /**
         * Передать ссылку на видео поток
         *
         * @param epgLink     ссылка на видео поток
         * @param channelName имя канала
         * @param epgID       id передачи
         */
        void onEPGSelected(String epgLink, String channelName, String epgID);
    }

    // Распределить видимые поля
    private void fillEPGList() {
        // Reads the shared S.EPG array rather than any task result. Column 1 goes through
        // tm.dayOfWeek, column 3 is the shown text, and columns 4 and 0 are parsed as integers, so
        // a non-numeric value in either throws.
        DF.FuncStartLog("ChannelDetailFragment", "fillEPGList");

        epgArrayList = new ArrayList<EPGListData>();
        int position = 0;
        for (int i = 0; i < S.EPG.length; i++) {
            epgArrayList.add(new EPGListData(tm.dayOfWeek(S.EPG[i][1], 2), S.EPG[i][3], Integer.parseInt(S.EPG[i][4]), Integer.parseInt(S.EPG[i][0]), S.nowPlayingProgramID));

            // Ищем текущую передачу
            //Если открыта вкладка СЕГОДНЯ
            if (tabs.getCurrentTab() == 5) {
                // Сравниваем ID телепередачи с ID текущей ТВ
                if (S.EPG[i][0].equals(String.valueOf(S.nowPlayingProgramID))) {
                    // Each match overwrites the previous one, so the last row whose id equals
                    // nowPlayingProgramID wins. On other tabs position stays 0.
                    position = i;
                }
            }
        }

        // On the today tab the list is then scrolled to position - 3, so the current programme
        // appears a few rows below the top; for example, a match at row 10 selects row 7. With no
        // match, -3 is passed.
        epgAdapter = new EPGListAdapter(getActivity(), epgArrayList);
        // Устанавливаем адаптер
        EPGList.setAdapter(epgAdapter);

        //Если открыта вкладка СЕГОДНЯ
        if (tabs.getCurrentTab() == 5) {
            // Выбираем в списке позицию текущей ТВ
            EPGList.setSelection(position - 3);
        }

        // FOCUS_BACK holds a list position as a string and returns focus to the
        // ChannelListFragment with id channel_list. This needs that fragment in the same
        // FragmentManager, otherwise the cast result is null and focusBack throws.
        if (getArguments().containsKey("FOCUS_BACK") && !arg_once_read) {
            DF.FuncStartLog("ChannelDetailFragment", "RETURN FOCUS");
            ChannelListFragment fragment =
                    (ChannelListFragment) getFragmentManager().findFragmentById(R.id.channel_list);
            fragment.focusBack(Integer.valueOf(getArguments().getString("FOCUS_BACK")));
            arg_once_read = true;
        }
    }


    /**
     * The previous alarm is always cancelled first, so at most one alarm is pending, and a new one
     * is armed only on today's tab. timeToRefreshEPG is in seconds, so it gets a 30 s margin and
     * is converted to milliseconds; for example, "1000" gives 1030000. RTC does not wake the
     * device.
     */
    private void setEPGRefreshing() {
        DF.FuncStartLog("ChannelDetailFragment", "setEPGRefreshing");
        cancelEPGRefreshing();
        Log.e("mylog ChannelDetailFragment setEPGRefreshing tabs.getCurrentTab()", String.valueOf(tabs.getCurrentTab()));
        //TODO перевести на String таб сегодня
        if (tabs.getCurrentTab() == 5) {
            Log.e("mylog ChannelDetailFragment setEPGRefreshing", "setEPGRefreshing");
            if (S.timeToRefreshEPG != null) {
                Timestamp epgTime = new Timestamp((Long.parseLong(S.timeToRefreshEPG) + 30) * 1000);
                am.set(AlarmManager.RTC, epgTime.getTime(), pi);
            }
        }
    }

    /**
     * Cancelling matches the alarm set in setEPGRefreshing because both use the same pi.
     */
    private void cancelEPGRefreshing() {
        DF.FuncStartLog("ChannelDetailFragment", "canselEPGRefreshing");
        //Отменить повтор
        if (am != null) {
            am.cancel(pi);
        }
    }

    /**
     * Re-registers the refresh receiver and rebuilds pi and am each time the view is created.
     */
    private void setupParametersEPGRefreshing() {
        DF.FuncStartLog("ChannelDetailFragment", "setupParametersEPGRefreshing");

        //вид создан заново: прежний приёмник снять, в onDetach снимается только последний
        if (br != null) getActivity().unregisterReceiver(br);
        // On each alarm the tab labels are rebuilt first, since the dates may have shifted, and
        // then the currently selected tab is reloaded.
        br = new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                //сбросить дату на вкладках
                resetTabs();


                // Загрузить текущий список
                taskFillEPG = new TaskFillEPG();
                if (DeviceFunctions.load_current_listview(UserData).equals("favorite")) {
                    taskFillEPG.execute(Integer.parseInt(S.favoriteChannels[Integer.parseInt(getArguments().getString(CHANNEL_LIST_SELECTED_ITEM_ID))][0]), tabs.getCurrentTab());
                } else {
                    taskFillEPG.execute(Integer.parseInt(S.channels[Integer.parseInt(getArguments().getString(CHANNEL_LIST_SELECTED_ITEM_ID))][0]), tabs.getCurrentTab());
                }
            }
        };
        getActivity().registerReceiver(br, new IntentFilter("ru.quavenor.TimeNotification"));
        // The action string and request code 0 are the same on every call, so getBroadcast returns
        // a matching PendingIntent and am.cancel(pi) removes an alarm set from an earlier view.
        pi = PendingIntent.getBroadcast(getActivity().getBaseContext(), 0, new Intent("ru.quavenor.TimeNotification"), 0);
        am = (AlarmManager) getActivity().getBaseContext().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Relabels the existing tab views instead of adding tabs again. This relies on each tab
     * indicator having a TextView with id android.R.id.title. The today label here has no trailing
     * space, unlike the label set in onCreateView.
     */
    private void resetTabs() {
        DF.FuncStartLog("ChannelDetailFragment", "resetTabs");
        timeData = tm.epgWeek();

        for (int i = 0; i < 11; i++) {
            TextView tv = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            if (i == 5) tv.setText(getString(R.string.today_tab_name));
            else tv.setText(timeData[i][0] + "\n" + timeData[i][1]);
        }
    }

    /**
     * If the current tab is not 5, the switch fires the tab listener and reloads today's programme
     * before focus is requested.
     */
    public void focusOnTabs() {
        DF.FuncStartLog("ChannelDetailFragment", "focusOnTabs");
        tabs.setCurrentTab(5);
        tabs.requestFocusFromTouch();
    }


    /**
     * Cancels the pending alarm and removes the receiver. br is set to null so that a later
     * setupParametersEPGRefreshing does not unregister it a second time.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        DF.FuncStartLog("ChannelDetailFragment", "onDetach");
        if (am != null) {
            am.cancel(pi);
        }

        if (br != null) {
            getActivity().unregisterReceiver(br);
            br = null;
        }

    }

    // Получить ссылку на видео поток
    //TODO: Переделать отправку данных!
    class TaskGetEPGLink extends AsyncTask<Integer, String, String> {

        /**
         * These fields are written in doInBackground and read in onPostExecute, which passes them
         * to the host activity.
         */
        String channelID;
        String channelName;
        String epgID;

        /**
         * Определить канал и загрузить ссылку на видеопоток выбранной ТВ-программы
         */
        protected String doInBackground(Integer... params) {
            DF.FuncStartLog("ChannelDetailFragment", "TaskGetEPGLink");

            // Загрузить текущий список
            if (DeviceFunctions.load_current_listview(UserData).equals("favorite")) {
                channelName = S.favoriteChannels[Integer.parseInt(getArguments().getString(CHANNEL_LIST_SELECTED_ITEM_ID))][1];
                channelID = S.favoriteChannels[Integer.parseInt(getArguments().getString(CHANNEL_LIST_SELECTED_ITEM_ID))][0];
            } else {
                channelName = S.channels[Integer.parseInt(getArguments().getString(CHANNEL_LIST_SELECTED_ITEM_ID))][1];
                channelID = S.channels[Integer.parseInt(getArguments().getString(CHANNEL_LIST_SELECTED_ITEM_ID))][0];
            }

            // params[0] is the clicked list position, which is also the S.EPG row index; column 0
            // holds the programme id sent to getEPGLink.
            epgID = S.EPG[params[0]][0];

            return S.getEPGLink(Integer.parseInt(S.EPG[params[0]][0]));
        }

        //передать ссылку на видео активности
        protected void onPostExecute(String link) {
            super.onPostExecute(link);


            //ошибка портала вместо ссылки не уходит в плеер
            if (DeviceFunctions.exceptionManager(link, "getEPGLink"))
                epgListItemSelectedCallback.onEPGSelected(link, channelName, epgID);

        }

    }

    //Загрузить телепрограмму
    class TaskFillEPG extends AsyncTask<Integer, Void, String> {

        private static final int CORE_POOL_SIZE = 10;
        private static final int MAXIMUM_POOL_SIZE = 20;
        private static final int KEEP_ALIVE = 2;

        // общаемся с формой перед загрузкой телепрограммы
        protected void onPreExecute() {
            super.onPreExecute();
            DF.log("TaskFillEPG", "AsyncTask Begin");
        }

        /**
         * Получить ТВ программу
         */
        protected String doInBackground(Integer... params) {
            DF.log("ChannelDetailFragment", "TaskFillEPG doInBackground");

            // A null activity means the fragment is detached. A fixed status string is then
            // returned without a server call, and onPostExecute drops it because of its own
            // getActivity check.
            if (getActivity() != null) {
                // On today's tab, getNowPlaying is called first, and its no-programme reply turns
                // into R.string.text_no_epg, which onPostExecute shows as a toast. Other tabs
                // fetch the guide directly.
                if (params[1] == 5) {
                    if (!"Нет программы передач.".equals(S.getNowPlaying(params[0]))) {
                        return S.getEPG(params[0], params[1]);
                    }
                    //TODO Перевод
                    else
                        return getString(R.string.text_no_epg);
                } else {
                    return S.getEPG(params[0], params[1]);
                }
            } else return "{'status':'OK'','results':''}";


        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (getActivity() != null) {

                // The result is only checked, never parsed. Replies starting with "error" or equal
                // to the authorization message leave the old list in place; any other reply
                // rebuilds the list from S.EPG and rearms the alarm.
                if (result.equals(getString(R.string.text_no_epg))) {
                    Toast.makeText(getActivity().getBaseContext(), result, Toast.LENGTH_SHORT).show();
                } else if (!result.startsWith("error") && !result.equals("Обновление авторизации")) {
                    //при ошибке не заполнять список прежней (или ещё не загруженной) программой
                    //заполнить список ТВ-программ
                    fillEPGList();

                    // Запустить таймер
                    setEPGRefreshing();

                    // TODO: Перевод сообщения об удачной загрузке

                    DF.log("TaskFillEPG", "AsyncTask End");
                    DF.log("TaskFillEPG", "getStatus=" + super.getStatus());
                }
            }
        }

        /**
         * Cancelling only logs here; no list or alarm state is touched.
         */
        protected void onCancelled() {
            super.onCancelled();
            DF.FuncStartLog("ChannelDetailFragment", "TaskFillEPG Cancel");
        }
    }


}
