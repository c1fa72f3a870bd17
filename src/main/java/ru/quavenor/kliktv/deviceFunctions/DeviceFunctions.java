/*
 * Collects device-level helpers that the rest of the app calls: finding a MAC address from Wi-Fi
 * or a network interface, sorting server answer strings into failures and successes, writing to
 * logcat, checking connectivity, and storing settings in SharedPreferences. Most helpers are
 * static and take the Context or SharedPreferences they need from the caller, so they use no state
 * of this Activity. Instance methods are reached through the static DF object. showError is the
 * exception: it calls Activity methods and so needs a running Activity. Each save_ method writes
 * one key with commit(), and its load_ partner reads the same key with a fixed default, so the key
 * strings in each pair must stay identical.
 */
package ru.quavenor.kliktv.deviceFunctions;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.net.NetworkInterface;
import java.util.Enumeration;

import ru.quavenor.kliktv.R;
import ru.quavenor.kliktv.ShowErrorCloseAppFragment;
import ru.quavenor.kliktv.stalkerAPI.Stalker;

/**
 * Класс содержащий в себе блок данных, которые по своей сути являются частью функционала устройства
 */

public class DeviceFunctions extends Activity {
  /**
   * One DeviceFunctions object is created when the class loads, and the static methods and
   * getMacAddress log through it. log uses no Activity state, so calling it on this object does
   * not need a started Activity.
   */
  static DeviceFunctions DF = new DeviceFunctions();
  SharedPreferences sharedPreferences;
  //Основные настройки
  Settings settings = Settings.getInstance();

  Stalker S = Stalker.getInstance();

  //берем MAC-адрес
  public String getMacAddress(Context _context) {
    // Starts as null, so the method returns null when neither the Wi-Fi path nor eth0 gives an
    // address. Otherwise it returns the Wi-Fi MAC, the MAC of the interface matched by IP, or a
    // non-empty eth0 MAC.
    String mac = null;
    // If anything inside this block throws, control goes to the catch below and the eth0 fallback
    // runs. For example, NetworkInterface.getNetworkInterfaces and isUp can throw SocketException.
    try {
      WifiManager manager;
      manager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
      WifiInfo info;
      info = manager.getConnectionInfo();

      //если Wi-Fi вернул MAC-адрес
      if (info.getMacAddress() != null) {
        DF.log("DF getMacAddress", info.getMacAddress());

        //системная заглушка вместо настоящего MAC-адреса, ищем интерфейс по IP-адресу
        if (info.getMacAddress().equals("02:00:00:00:00:00")) {

          DF.log("wifi ip-address", Utils.getIPAddress(true));

          // Stays empty when no interface's address list contains the IP string. In that case
          // Utils.getMACAddress is called with an empty name.
          String wifi_interface = "";
          Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();//Returns an enumeration of the interfaces that exist on this system.
          while (networkInterfaces.hasMoreElements()) { //возвращает true, если у перечисления есть другие элементы
            NetworkInterface networkInterface = (NetworkInterface) networkInterfaces.nextElement(); // returns the next element of this enumeration
            networkInterface.getInterfaceAddresses();

            // This filter controls only the logging. The IP match below runs for every interface,
            // including loopback and virtual ones.
            if (networkInterface.isUp() &&
                !networkInterface.isPointToPoint() &&
                !networkInterface.isLoopback() &&
                !networkInterface.isVirtual()) {

              DF.log("network_interfaces", "display name " + networkInterface.getName());
              DF.log("ip", " " + networkInterface.getInterfaceAddresses());

            }

            // Matches by substring on the toString() of the interface's address list, so the IP
            // string must appear there exactly as written. If several interfaces match, the last
            // one enumerated wins, because wifi_interface is overwritten each time.
            if (networkInterface.getInterfaceAddresses().toString().contains(Utils.getIPAddress(true))) {

              DF.log("sravnenie", "display name " + networkInterface.getName());

              wifi_interface = networkInterface.getName();
            }
          }

          // Whatever Utils returns for the chosen name is returned as is. The empty-to-null
          // mapping used on the eth0 paths is not applied here.
          mac = Utils.getMACAddress(wifi_interface);

          DF.log("macc=", mac);

        } else {
          mac = info.getMacAddress();
        }

      } else {
        // Wi-Fi reported no MAC, so the wired eth0 interface is tried. An empty result is turned
        // into null, so callers only have to check for null.
        DF.log("DF getMacAddress not wifi 1", Utils.getMACAddress("eth0"));
        if (Utils.getMACAddress("eth0").equals("")) {
          mac = null;
        } else {
          mac = Utils.getMACAddress("eth0");
        }
      }
    } catch (Exception ex) {

      // Same eth0 fallback as the branch above, used when the Wi-Fi path throws. The exception
      // itself is neither logged nor rethrown.
      DF.log("DF getMacAddress not wifi 2", Utils.getMACAddress("eth0"));
      if (Utils.getMACAddress("eth0").equals("")) {
        mac = null;
      } else {
        mac = Utils.getMACAddress("eth0");
      }
    }

    return mac;
  }

  //метод обработки исключений после запроса
  public static Boolean exceptionManager(String answer, String stalkerFunction) {
    // Returns false for answers known to mean failure and true for everything else.
    // stalkerFunction is used only in this log line.
    DF.log("DeviceFunctions exceptionManager", answer + " " + stalkerFunction);

    // The checks run top to bottom and the first hit decides. For example, "error access_denied
    // Account is disabled" returns false here already, because it contains "error". An answer such
    // as "OK" passes every test and returns true.
    if (answer.contains("error"))
      return false;
    else if (answer.equals("Обновление авторизации"))
      return false;
    else if (answer.equals("Нет программы передач."))
      return false;
    else if (answer.equals("uncaught"))
      return false;
    else if (answer.equals("null"))
      return false;
    else if (answer.equals("error access_denied Account is disabled"))
      return false;
    else if (answer.equals(""))
      return false;
    else if (answer.contains("Exception squish"))
      return false;
    else
      return true;
  }

  //метод обработки вывода ошибок
  void showError() {
    // The dialog gets its title and message from the login-and-password error strings, passed in a
    // Bundle under "title" and "message". getString and getFragmentManager are Activity calls, so
    // this works only on a DeviceFunctions that is a running Activity.
    ShowErrorCloseAppFragment dialog = new ShowErrorCloseAppFragment();
    Bundle args = new Bundle();
    args.putString("title", getString(R.string.error_title_getloginandpass));
    args.putString("message", getString(R.string.error_message_getloginandpass));
    dialog.setArguments(args);
    dialog.show(getFragmentManager(), null);
  }

  //метод логирования
  public void log(String name, String message) {
      // Logs at error level and adds a "Klik-TV " prefix to the tag, so app messages can be
      // filtered in logcat. The message is written unchanged.
      Log.e("Klik-TV " + name, message);
  }

  //метод запуска логирования
  public void FuncStartLog(String name, String message) {

        // Logs at info level with a "Function Start " prefix on the tag.
        Log.i("Function Start " + name, message);
  }

  //загрузка логина и пароля из настроек
  public String[] loadLoginAndPassFromFileSettings(SharedPreferences UserData) {
    // Index 0 holds the login and index 1 the password. Both start as "", so a missing key leaves
    // "" in its slot and the array always has two elements.
    String[] loginAndPass = new String[]{"", ""};

    if (UserData.contains("login_key")) {
      loginAndPass[0] = UserData.getString("login_key", "");
    }

    if (UserData.contains("password_key")) {
      loginAndPass[1] = UserData.getString("password_key", "");
    }

    // Only the login is written to the log; the password is replaced with asterisks.
    DF.log("DeviceFunctions loadLoginAndPassFromFileSettings login pass", loginAndPass[0] + " ****");

    return loginAndPass;
  }

  //метод для сохранения
  public void saveLoginAndPassIntoFileSettings(String login_remember, String pass_remember, SharedPreferences UserData) {

    SharedPreferences.Editor editor = UserData.edit();
    DF.log("mylog DeviceFunctions saveLoginAndPassFromFileSettings login", login_remember);
    DF.log("mylog DeviceFunctions saveLoginAndPassFromFileSettings pass", "****");

    // These key names must match the ones read in loadLoginAndPassFromFileSettings. commit()
    // writes to storage before it returns, so a load straight after sees the new values.
    editor.putString("login_key", login_remember);
    editor.putString("password_key", pass_remember);
    editor.commit();
  }

  //метод проверки на интернет соединение
  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager connectivityManager
        = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // getActiveNetworkInfo returns null when there is no active network, and the null check below
    // then gives false.
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    DF.log("DeviceFunctions isNetworkAvailable info", String.valueOf(activeNetworkInfo));
    // Returns true only when an active network exists and reports itself connected.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }

  //сохранение текущего плеера
  public static void save_current_player_id(String new_player_setting, SharedPreferences UserData) {
    // Stores the player choice under "current_player", the key that load_current_player_id reads.
    SharedPreferences.Editor ed = UserData.edit();
    ed.putString("current_player", new_player_setting);
    ed.commit();
  }

  //получение текущего плеера
  public static String load_current_player_id(SharedPreferences UserData) {
    // Until a player has been saved, this returns the literal label "Выбор плеера" instead of a
    // stored value.
    return UserData.getString("current_player", "Выбор плеера");
  }

  //метод смены списка каналов
  public static void save_current_listview(String new_listview_setting, SharedPreferences UserData) {
    SharedPreferences.Editor ed = UserData.edit();
    ed.putString("current_listview", new_listview_setting);
    ed.commit();
  }

  //получение списка каналов
  public static String load_current_listview(SharedPreferences UserData) {
    // Defaults to "common" when no list view has been saved.
    return UserData.getString("current_listview", "common");
  }

  //метод смены канала
  public static void save_current_channel(String new_channel_setting, SharedPreferences UserData) {
    SharedPreferences.Editor ed = UserData.edit();
    ed.putString("current_channel", new_channel_setting);
    ed.commit();
  }

  //получение канала
  public static String load_current_channel(SharedPreferences UserData) {
    // The channel is stored as a String and defaults to "0", so callers that need a number must
    // parse it.
    return UserData.getString("current_channel", "0");
  }

  //метод смены избранного канала
  public static void save_current_favorite_channel(String new_favorite_channel, SharedPreferences UserData) {
    SharedPreferences.Editor ed = UserData.edit();
    ed.putString("current_favorite_channel", new_favorite_channel);
    ed.commit();
  }

  //получение избранного канала
  public static String load_current_favorite_channel(SharedPreferences UserData) {
    // Defaults to "0" until a favorite channel is saved.
    return UserData.getString("current_favorite_channel", "0");
  }

  //метод смены протокола передач
  public static void save_current_broadcast_protocol(String new_protocol, SharedPreferences UserData) {
    SharedPreferences.Editor ed = UserData.edit(); //получаем редактируемый экземпляр
    ed.putString("current_broadcast_protocol", new_protocol);
    ed.commit();
  }

  //получение протокола передач
  public static String load_current_broadcast_protocol(SharedPreferences UserData) {
    // Defaults to "0" until a protocol is saved.
    return UserData.getString("current_broadcast_protocol", "0");
  }

  //метод смены времени, когда обновился логотип
  public static void save_current_date_to_refresh_logos(String new_date_to_refresh_logos, SharedPreferences UserData) {
    SharedPreferences.Editor ed = UserData.edit(); //получаем редактируемый экземпляр
    ed.putString("current_date_to_refresh_logos", new_date_to_refresh_logos);
    ed.commit();
  }

  //получение времени, когда обновился логотип
  public static String load_current_date_to_refresh_logos(SharedPreferences UserData) {
    // The refresh date is kept as a String and defaults to "0" when it has never been saved.
    return UserData.getString("current_date_to_refresh_logos", "0");
  }

  public static void save_current_parent_password(String new_parent_password_settings, SharedPreferences UserData) {
    SharedPreferences.Editor ed = UserData.edit(); //получаем редактируемый экземпляр
    ed.putString("current_parent_password", new_parent_password_settings);
    ed.commit();
  }

  public static String load_current_parent_password(SharedPreferences UserData) {
    // Returns "0000" until a parent password has been saved.
    return UserData.getString("current_parent_password", "0000");
  }

  public static void save_current_toggle_parent_password(Boolean new_toggle_parent_password, SharedPreferences UserData) {
    SharedPreferences.Editor ed = UserData.edit(); //получаем редактируемый экземпляр
    ed.putBoolean("current_toggle_parent_password", new_toggle_parent_password);
    ed.commit();
  }

  public static Boolean load_current_toggle_parent_password(SharedPreferences UserData) {
    // Returns true when the flag has never been saved.
    return UserData.getBoolean("current_toggle_parent_password", true);
  }

  public static void save_current_notification_counter(int new_notification_counter, SharedPreferences UserData) {
    SharedPreferences.Editor ed = UserData.edit(); //получаем редактируемый экземпляр
    ed.putInt("current_notification_counter", new_notification_counter);
    ed.commit();
  }

  public static Integer load_current_notification_counter(SharedPreferences UserData) {
    // Returns 0 until a counter value has been saved.
    return UserData.getInt("current_notification_counter", 0);
  }

  public static void save_current_notification_list(String new_notification_list, SharedPreferences UserData) {
    SharedPreferences.Editor ed = UserData.edit(); //получаем редактируемый экземпляр
    ed.putString("current_notification_list", new_notification_list);
    ed.commit();
  }

  public static String load_current_notification_list(SharedPreferences UserData) {
    // Returns an empty string until a notification list has been saved.
    return UserData.getString("current_notification_list", "");
  }

  public static void save_current_show_hints_before_app_state_new(String new_current_show_hints_before_app_state_new, SharedPreferences UserData) {
    SharedPreferences.Editor ed = UserData.edit(); //получаем редактируемый экземпляр
    ed.putString("current_show_hints_before_app_state_new", new_current_show_hints_before_app_state_new);
    ed.commit();
  }

  public static String load_current_show_hints_before_app_state_new(SharedPreferences UserData) {
    // Defaults to "0" until a value has been saved.
    return UserData.getString("current_show_hints_before_app_state_new", "0");
  }


  /**
   * Each key-code pair from here down stores an int. Its load method returns a KeyEvent constant
   * until save writes another code under the same key.
   */
  public static void save_current_rcm_fav_keycode(int new_rcm_fav_keycode, SharedPreferences UserData) {
    SharedPreferences.Editor ed = UserData.edit(); //получаем редактируемый экземпляр
    ed.putInt("current_rcm_fav_keycode", new_rcm_fav_keycode);
    ed.commit();
  }

  public static int load_current_rcm_fav_keycode(SharedPreferences UserData) {
    // For example, before any save this returns KeyEvent.KEYCODE_ZOOM_OUT.
    return UserData.getInt("current_rcm_fav_keycode", KeyEvent.KEYCODE_ZOOM_OUT);
  }
  public static void save_current_rcm_epg_keycode(int new_rcm_epg_keycode, SharedPreferences UserData) {
    SharedPreferences.Editor ed = UserData.edit(); //получаем редактируемый экземпляр
    ed.putInt("current_rcm_epg_keycode", new_rcm_epg_keycode);
    ed.commit();
  }

  public static int load_current_rcm_epg_keycode(SharedPreferences UserData) {
    // Defaults to KeyEvent.KEYCODE_F10.
    return UserData.getInt("current_rcm_epg_keycode", KeyEvent.KEYCODE_F10);
  }

  public static void save_current_rcm_action_players_keycode(int new_rcm_action_players_keycode, SharedPreferences UserData) {
    SharedPreferences.Editor ed = UserData.edit(); //получаем редактируемый экземпляр
    ed.putInt("current_rcm_action_players_keycode", new_rcm_action_players_keycode);
    ed.commit();
  }

  public static int load_current_rcm_action_players_keycode(SharedPreferences UserData) {
    // Defaults to KeyEvent.KEYCODE_MEDIA_REWIND.
    return UserData.getInt("current_rcm_action_players_keycode", KeyEvent.KEYCODE_MEDIA_REWIND);
  }

  public static void save_current_rcm_action_notification_keycode(int new_rcm_action_notification_keycode, SharedPreferences UserData) {
    SharedPreferences.Editor ed = UserData.edit(); //получаем редактируемый экземпляр
    ed.putInt("current_rcm_action_notification_keycode", new_rcm_action_notification_keycode);
    ed.commit();
  }

  public static int load_current_rcm_action_notification_keycode(SharedPreferences UserData) {
    // Defaults to KeyEvent.KEYCODE_MEDIA_FAST_FORWARD.
    return UserData.getInt("current_rcm_action_notification_keycode", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
  }

  public static void save_current_rcm_action_fav_keycode(int new_rcm_action_fav_keycode, SharedPreferences UserData) {
    SharedPreferences.Editor ed = UserData.edit(); //получаем редактируемый экземпляр
    ed.putInt("current_rcm_action_fav_keycode", new_rcm_action_fav_keycode);
    ed.commit();
  }

  public static int load_current_rcm_action_fav_keycode(SharedPreferences UserData) {
    // Defaults to KeyEvent.KEYCODE_MEDIA_PREVIOUS.
    return UserData.getInt("current_rcm_action_fav_keycode", KeyEvent.KEYCODE_MEDIA_PREVIOUS);
  }

  public static void save_current_rcm_focus_tabs(int new_rcm_focus_tabs, SharedPreferences UserData) {
    SharedPreferences.Editor ed = UserData.edit(); //получаем редактируемый экземпляр
    // The stored key ends in "_keycode" even though the method name does not.
    // load_current_rcm_focus_tabs reads the same key, so the two must change together.
    ed.putInt("current_rcm_focus_tabs_keycode", new_rcm_focus_tabs);
    ed.commit();
  }

  public static int load_current_rcm_focus_tabs(SharedPreferences UserData) {
    // Defaults to KeyEvent.KEYCODE_MEDIA_NEXT.
    return UserData.getInt("current_rcm_focus_tabs_keycode", KeyEvent.KEYCODE_MEDIA_NEXT);
  }


}
