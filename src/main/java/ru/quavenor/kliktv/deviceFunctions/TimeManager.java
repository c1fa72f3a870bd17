package ru.quavenor.kliktv.deviceFunctions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Работа со временем телепрограммы: 11 дней (вкладки 0..10, вкладка 5 - сегодня)
 */
public class TimeManager {
  private static TimeManager ourInstance = new TimeManager();

  public static TimeManager getInstance() {
    return ourInstance;
  }

  private TimeManager() {
  }

  //начало дня вкладки tab (сегодня - 5 .. сегодня + 5)
  private Calendar dayStart(int tab) {
    // Uses the device time zone; every tab starts at local midnight.
    Calendar day = Calendar.getInstance();
    day.set(Calendar.HOUR_OF_DAY, 0);
    day.set(Calendar.MINUTE, 0);
    day.set(Calendar.SECOND, 0);
    day.set(Calendar.MILLISECOND, 0);
    // Added after the time is cleared, so tab 5 is today 00:00:00 and tab 0 five days earlier;
    // month ends roll over.
    day.add(Calendar.DAY_OF_MONTH, tab - 5);
    return day;
  }

  //подписи вкладок: {день недели, дата}
  public String[][] epgWeek() {
    // One row per tab 0..10.
    String[][] week = new String[11][2];
    for (int i = 0; i < 11; i++) {
      String unixTime = String.valueOf(dayStart(i).getTimeInMillis() / 1000);
      week[i][0] = dayOfWeek(unixTime, 0);
      week[i][1] = dayOfWeek(unixTime, 1);
    }
    return week;
  }

  //начало (from) или конец дня вкладки в секундах unix
  public String fromToDate(boolean from, int tab) {
    Calendar day = dayStart(tab);
    if (!from) {
      day.add(Calendar.DAY_OF_MONTH, 1);
      // The end is 23:59:59 of the same day: next midnight minus one second, correct even on days
      // of a clock change.
      day.add(Calendar.SECOND, -1);
    }
    return String.valueOf(day.getTimeInMillis() / 1000);
  }

  //время unix в виде: 0 - день недели, 1 - дата, 2 - время "HH:mm"
  public String dayOfWeek(String unixSeconds, int mode) {
    // Mode indexes these patterns; a value outside 0..2 throws ArrayIndexOutOfBoundsException. Day
    // names come in Russian.
    String[] patterns = {"EE", "dd.MM", "HH:mm"};
    // Unix seconds become milliseconds for Date.
    return new SimpleDateFormat(patterns[mode], new Locale("ru"))
        .format(new Date(Long.parseLong(unixSeconds) * 1000));
  }
}
