package ru.quavenor.kliktv.Adapters;

/**
 Класс содержащиий в себе данные от уведомления
 */
public class NotificationListData {
  //Время отправки сообщения
  String send_time;
  //текст сообщения
  String msg;

  /**
   * Both strings are stored unparsed, exactly as given.
   */
  public NotificationListData(String _send_time, String _msg) {
    send_time = _send_time;
    msg = _msg;
  }
}
