/*
 * Lists the notifications saved in the "mysettings" preferences and lets the user either close the
 * list or clear it. onCreateView reads the notification counter and a single stored string of
 * entries separated by "^^". Each entry is split on "@@" into text and a Unix time in seconds, and
 * becomes a dated row in the ListView. The host activity must implement
 * NotificationCounterCallback, because clearing resets the counter and list and then notifies it
 * through that interface.
 */
package ru.quavenor.kliktv;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.sql.Timestamp;
import java.util.ArrayList;

import ru.quavenor.kliktv.Adapters.NotificationListAdapter;
import ru.quavenor.kliktv.Adapters.NotificationListData;
import ru.quavenor.kliktv.deviceFunctions.DeviceFunctions;

public class NotificationCenterFragment extends DialogFragment implements View.OnClickListener {
    DeviceFunctions DF = new DeviceFunctions();
    SharedPreferences UserData;
    ListView notificationListView;
    private ArrayList<NotificationListData> notificationArrayList;
    NotificationListAdapter notificationlistAdapter;
    NotificationListData notificationListData;
    private NotificationCounterCallback notificationCounterCallback;

    @Override
    public void onAttach(Activity activity) {
        // The cast runs before super.onAttach and throws ClassCastException if the host activity
        // does not implement NotificationCounterCallback.
        notificationCounterCallback = (NotificationCounterCallback) activity;
        super.onAttach(activity);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.header_notification_center);
        View v = inflater.inflate(R.layout.fragment_notification_center, container);
        v.findViewById(R.id.btn_clear_close).setOnClickListener(this);
        v.findViewById(R.id.btn_close).setOnClickListener(this);
        notificationListView = (ListView) v.findViewById(R.id.notification_list);
        UserData = getActivity().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        String [] notifications ;
        // With a counter of exactly 1, the whole stored string is taken as one entry without
        // splitting. Otherwise it is split on the literal "^^", since both carets are escaped in
        // the regex.
        if (DeviceFunctions.load_current_notification_counter(UserData)==1) {notifications = new String[] {DeviceFunctions.load_current_notification_list(UserData)};}
        else notifications = DeviceFunctions.load_current_notification_list(UserData).split("\\^\\^");
        DF.log("NotificationCenter counter", String.valueOf(DeviceFunctions.load_current_notification_counter(UserData)));
       notificationArrayList = new ArrayList<NotificationListData>();
        // Loops up to the stored counter rather than up to the array length, so the counter
        // decides how many entries are read; a counter of 0 shows an empty list.
        for (int i=0; i <DeviceFunctions.load_current_notification_counter(UserData); i++)
        {
            DF.log("NotificationCenter notifications[]",notifications[i]);

            // An entry must split into exactly two parts, text first and seconds second, or it is
            // silently dropped. For example "Hi@@86400" yields the text "Hi" with time 86400.
            String [] notification = notifications[i].split("\\@\\@");
            if (notification.length==2) notificationArrayList.add(new NotificationListData(getDate(notification[1]),notification[0]));
        }
        notificationlistAdapter =new NotificationListAdapter(getActivity().getBaseContext(), notificationArrayList);
        notificationListView.setAdapter(notificationlistAdapter);
        return v;
    }

    /**
     * Turns a seconds value into a dd.MM.yyyy string in the device time zone. A non-numeric value
     * throws NumberFormatException from Long.parseLong.
     */
    private String getDate(String timestamp){
        // Multiplied by 1000 because Timestamp takes milliseconds, so 86400 becomes 86400000 ms,
        // one day after the epoch.
        Timestamp ts = new Timestamp(Long.parseLong(timestamp) * 1000);
        return DateFormat.format("dd.MM.yyyy", ts).toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close://закрыть центр уведомлений не удаляя старыч уведомлений
                dismiss();
                break;
            case R.id.btn_clear_close://зкрыть центр уведомлений очистив счетчик и список уведомлений
                DeviceFunctions.save_current_notification_counter(0,UserData);
                DeviceFunctions.save_current_notification_list("",UserData);
                // Runs after both preferences are reset, so the host activity sees the zeroed
                // counter when it reacts.
                notificationCounterCallback.onNotificationCounterChange();
                dismiss();
                break;
            default:
        }

    }
    /**
     * The host activity must implement this. It is called only after the user clears the list.
     */
    public interface NotificationCounterCallback {
        void onNotificationCounterChange();
    }
}
