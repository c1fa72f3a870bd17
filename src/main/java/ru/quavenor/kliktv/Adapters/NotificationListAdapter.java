/*
 * Fills item_notification_list rows with each NotificationListData's send time and message text.
 */
package ru.quavenor.kliktv.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.quavenor.kliktv.R;

//адаптер для работы со списком уведомлений

public class NotificationListAdapter extends ArrayAdapter<NotificationListData> {

  public NotificationListAdapter(Context _context, ArrayList<NotificationListData> mylist) {
    super(_context, R.layout.item_notification_list, mylist);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A recycled view is reused as is. Since no holder is kept, both TextViews are looked up with
    // findViewById on every call.
    if (convertView == null) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_notification_list, parent, false);
    }
    NotificationListData notificationListData = getItem(position);
    ((TextView) convertView.findViewById(R.id.send_time)).setText(notificationListData.send_time);
    ((TextView) convertView.findViewById(R.id.msg)).setText(notificationListData.msg);
    return convertView;
  }
}
