package ru.quavenor.kliktv.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import ru.quavenor.kliktv.ChannelListFragment;
import ru.quavenor.kliktv.R;

//адаптер для работы с массивом каналов

public class ChannelListAdapter extends BaseAdapter {

  //Контекст, хранит информации о приложении, используется для доступа к ресурсам
  private Context context;

  // массив для храроения данных канала
  private ArrayList<ChannelListData> objects;

  /**
   * Overwritten on every getView call, so it holds the row bound last, not the selected channel.
   */
  ChannelListData channelListData;
  //Позиция выделенного канала в списке
  private static int selectedIndex = -1;

  private ChannelListFragment channelListFragment;

  // массив данных объекта
  public ChannelListAdapter(Context _context, ArrayList<ChannelListData> mylist, ChannelListFragment channelListFragment) {
    context = _context;
    // The list is kept by reference. Star toggles write straight into the caller's items, and
    // caller changes show when rows are next bound.
    objects = mylist;
    // инфлейтер конвертирует xml в view
    lInflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    this.channelListFragment = channelListFragment;
  }

  //Инфлейтер для создания представления канала
  private LayoutInflater lInflater;


  static class ViewHolder {

    public TextView channelName;

    public TextView channelNumber;

    public CheckBox star;

    public ImageView channelLogo;

    public Button buttonEPG;
  }

  //Метод для установки выделения канала по позиции
  public static void setSelectedIndex(int ind) {
    // selectedIndex is static, so one value applies to every adapter instance. -1 highlights no
    // row, and a new value shows only when rows are bound again.
    selectedIndex = ind;
  }

  //Callback для обработки нажатия на кнопку EPG
  public interface OnEPGPressedCallback {
    void onEPGPressed(String channelID);
  }

  // кол-во элементов
  @Override
  public int getCount() {
    return objects.size();
  }

  // элемент по позиции
  @Override
  public Object getItem(int position) {
    return objects.get(position);
  }

  // id по позиции
  @Override
  public long getItemId(int position) {
    // Ids are plain positions, so they do not stay stable when the list is reordered or filtered.
    return position;
  }

  // пункт списка
  // при convertView == null создаётся новое представление канала, иначе используется готовое
  @Override
  public View getView(int position, View convertView, final ViewGroup parent) {

    ViewHolder holder;
    // The binding order below matters. The star tag is set before setChecked because setChecked
    // fires the listener that reads the tag. Background and logo are set on every bind because
    // rows are recycled. A missing or unreadable logo file gives a null drawable, which clears the
    // previous row's logo.
    if (convertView == null) {
      //Create resource channelView
      convertView = lInflater.inflate(R.layout.item_channel_list, parent, false);
      holder = new ViewHolder();
      holder.channelName = (TextView) convertView.findViewById(R.id.channelName);
      holder.channelNumber = (TextView) convertView.findViewById(R.id.nowPlaying);
      holder.star = (CheckBox) convertView.findViewById(R.id.btn_star);
      holder.channelLogo = (ImageView) convertView.findViewById(R.id.channelLogo);
      holder.buttonEPG = (Button) convertView.findViewById(R.id.epgButton);

      //устанавливаем CheckedChangeListener "звёздочке",
      //позиция элемента берётся из её тега
      holder.star.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {

          // The tag holds the position of the row currently bound. The listener also fires during
          // binding, when it writes the same flag back.
          int starPosition = (Integer) buttonView.getTag();
          // Меняем значение favorite у элемента в соответствии с номером текущей позиции
          objects.get(starPosition).setSelected(buttonView.isChecked());
        }
      });

      // A final copy so the anonymous listener below can capture the holder.
      final ViewHolder viewHolder = holder;
      //CallBack для обработки нажатия на star
      holder.star.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // onClick runs after the CheckBox has toggled, so isChecked is already the new state.
          // Unlike onCheckedChanged, it fires only on user clicks, not during binding.
          channelListFragment.favoriteCheckedChangeListener.onCheckedChanged(viewHolder.star, viewHolder.star.isChecked());
        }
      });

      //Callback для обработки нажатия на кнопку EPG
      holder.buttonEPG.setOnClickListener(channelListFragment.epgButtonClickListener);
      //Сохраняем holder в представлении канала для последующего доступа
      convertView.setTag(holder);
    } else {
      // A recycled row already has its listeners attached. They read the position from the star
      // tag, not from this call.
      holder = (ViewHolder) convertView.getTag();
    }
    //Заготовка для установки последующих данных элемента каналов
    channelListData = getChListData(position);

    //устанавливаем название канала
    holder.channelName.setText(channelListData.chName);
    //устанавливаем номер канала(текущее воспроизведение)
    holder.channelNumber.setText(channelListData.chNumber);

    // устанавливаем цвет для выделения выбранного канала
    if (position == selectedIndex)
      convertView.setBackgroundColor(context.getResources().getColor(R.color.channelsSelector));
    else
      convertView.setBackgroundColor(Color.TRANSPARENT);
    // Устанавливаем логотип канала
    File filePath = context.getFileStreamPath(channelListData.chLogoName);
    // Делаем дроабл для установки логотипом
    holder.channelLogo.setImageDrawable(Drawable.createFromPath(filePath.toString()));
    // присваиваем CheckBox
    holder.star.setTag(position);
    // устанавливаем "звёздочку"
    holder.star.setChecked(channelListData.favorite);

    return convertView;
  }

  // получаем канал по позиции в текущем списке
  public ChannelListData getChListData(int position) {
    // Throws IndexOutOfBoundsException for positions outside 0..getCount()-1.
    return ((ChannelListData) getItem(position));
  }

  // получаем список избранных каналов
  ArrayList<ChannelListData> getFav() {

    // Builds a new list in adapter order on every call. favorite is unboxed, so a null flag throws
    // NullPointerException here and in getView.
    ArrayList<ChannelListData> favoriteChannelObjects = new ArrayList<>();
    for (ChannelListData c : objects) {
      if (c.favorite)
        favoriteChannelObjects.add(c);
    }
    return favoriteChannelObjects;
  }
}
