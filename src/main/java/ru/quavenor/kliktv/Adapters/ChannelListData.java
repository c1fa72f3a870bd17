package ru.quavenor.kliktv.Adapters;

/**
 * Класс  содержащий в себе данные канала
 */
public class ChannelListData {
  //id канала
  String chID;
  //название канала
  String chName;
  //текущий номер канала
  String chNumber;
  //ссылка на канал
  String chLink;
  //избранный
  public Boolean favorite;
  //название файла логотипа
  String chLogoName;

  /**
   * All values are stored as given. favorite is a Boolean and must not be null, because the
   * adapter unboxes it. chNumber is the text shown in the nowPlaying view.
   */
  public ChannelListData(String _chID, String _chName, String _chNumber, String _chLink, Boolean _favorite, String _chLogoName) {
    chID = _chID;
    chName = _chName;
    chNumber = _chNumber;
    chLink = _chLink;
    favorite = _favorite;
    chLogoName = _chLogoName;
  }
  //метод для установки признака избранного канала
  public void setSelected(boolean b) {
    favorite = b;

  }
}
