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
  Integer idAverage;
  //id текущей программы
  Integer idNow;

  public EPGListData(String _time, String _program_name, Integer _archived, Integer _idAverage, Integer _idNow) {
    time = _time;
    program_name = _program_name;
    archived = _archived;
    idAverage = _idAverage;
    idNow = _idNow;
  }
}
