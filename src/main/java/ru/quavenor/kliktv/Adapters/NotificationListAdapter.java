package ru.quavenor.kliktv.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.quavenor.kliktv.R;

//адаптер для работы со списком уведомлений

public class NotificationListAdapter extends BaseAdapter {

  private ArrayList<NotificationListData> objects;
  private LayoutInflater lInflater;

  public NotificationListAdapter(Context _context, ArrayList<NotificationListData> mylist) {
    objects = mylist;
    lInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    return objects.size();
  }

  @Override
  public Object getItem(int position) {
    return objects.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = lInflater.inflate(R.layout.item_notification_list, parent, false);
    }
    NotificationListData notificationListData = (NotificationListData) getItem(position);
    ((TextView) convertView.findViewById(R.id.send_time)).setText(notificationListData.send_time);
    ((TextView) convertView.findViewById(R.id.msg)).setText(notificationListData.msg);
    return convertView;
  }
}
