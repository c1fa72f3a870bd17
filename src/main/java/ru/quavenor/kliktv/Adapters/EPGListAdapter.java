/*
 * Binds each EPGListData item to an item_epg_list row, showing its time and programme name. The
 * current programme (idProgram equal to idNow) and archived programmes (archived == 1) get their
 * own text colours. Row views are recycled, with a ViewHolder kept as the view's tag.
 */
package ru.quavenor.kliktv.Adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.quavenor.kliktv.R;

//адаптер для работы со списком телепрограммы

public class EPGListAdapter extends ArrayAdapter<EPGListData> {

  public EPGListAdapter(Context _context, ArrayList<EPGListData> mylist) {
    super(_context, R.layout.item_epg_list, mylist);
  }

  /**
   * defaultColor is read once, when the row is inflated and before any highlight is applied. A
   * recycled row that was coloured earlier can therefore be set back to the layout's own colour.
   */
  static class ViewHolder {
    public TextView time;
    public TextView programName;
    //цвет текста по умолчанию
    public ColorStateList defaultColor;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_epg_list, parent, false);
      holder = new ViewHolder();
      holder.time = (TextView) convertView.findViewById(R.id.time);
      holder.programName = (TextView) convertView.findViewById(R.id.program_name);
      holder.defaultColor = holder.programName.getTextColors();
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    EPGListData epgListData = getItem(position);
    holder.time.setText(epgListData.time);
    holder.programName.setText(epgListData.program_name);

    //текущая передача и передачи в архиве выделяются цветом
    if (epgListData.idProgram.equals(epgListData.idNow)) {
      // The current programme is checked first, so a row that is both current and archived shows
      // the current colour.
      holder.programName.setTextColor(getContext().getResources().getColor(R.color.currentEPGProgrammString));
    } else if (epgListData.archived == 1) {
      holder.programName.setTextColor(getContext().getResources().getColor(R.color.archiveButtonText));
    } else {
      // Without this reset, a recycled row would keep the highlight colour of the item it showed
      // before.
      holder.programName.setTextColor(holder.defaultColor);
    }
    return convertView;
  }
}
