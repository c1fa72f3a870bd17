package ru.quavenor.kliktv.deviceFunctions;

/**
 * Основные настройки приложения: выбранный плеер, протокол вещания и адреса портала
 */
public class Settings {
  /**
   * Created eagerly; only currentPlayerID is per instance, all other settings are static.
   */
  private static Settings ourInstance = new Settings();

  public static Settings getInstance() {
    return ourInstance;
  }

  private Settings() {
  }

  //плееры в порядке кнопок PlayerSetDialogFragment
  public static String[] playerNames = {"MX Player", "VXG Video Player", "InShot Player", "MX Player Pro", "VLC"};
  /**
   * Package names, at the same index as playerNames; both arrays must change together.
   */
  public static String[] playerLinks = {"com.mxtech.videoplayer.ad", "veg.network.mediaplayer", "video.player.videoplayer", "com.mxtech.videoplayer.pro", "org.videolan.vlc"};

  //протокол вещания: 0 - HLS (/link1), 1 - TS (/link)
  public static int BroadcastProtocol = 0;

  //адреса портала: middleware, API и проверка сети провайдера
  public static String middlewareAddress = "http://middleware.iptv-provider.example";
  /**
   * Not final, so the tests point all three addresses at a local portal.
   */
  public static String apiAddress = "http://v2.api.iptv-provider.example";
  public static String networkCheckAddress = "http://203.0.113.10:86";

  //текущий плеер, -1 - не выбран
  private int currentPlayerID = -1;

  public int getCurrentPlayerID() {
    return currentPlayerID;
  }

  public void setCurrentPlayerID(int playerID) {
    currentPlayerID = playerID;
  }
}
