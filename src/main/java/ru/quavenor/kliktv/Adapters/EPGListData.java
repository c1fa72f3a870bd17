package ru.quavenor.kliktv.Adapters;

/**
 * Класс содержаший в себе данные от канала
 */
public class EPGListData {
  //Начальное время программы
  String time;
  //Название программы
  String program_name;
  //Является ли программа архивом
  Integer archived;
  //id программы элемента
  Integer idProgram;
  //id текущей программы
  Integer idNow;

  /**
   * Values are stored as given. The three Integer fields are boxed, so callers may pass null and
   * readers must check.
   */
  public EPGListData(String _time, String _program_name, Integer _archived, Integer _idProgram, Integer _idNow) {
    time = _time;
    program_name = _program_name;
    archived = _archived;
    idProgram = _idProgram;
    idNow = _idNow;
  }
}
