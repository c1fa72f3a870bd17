package ru.quavenor.kliktv.Adapters;

/**
 * Класс данных плеера для списка PlayerSetDialogFragment (пока без полей)
 */
public class PlayerSetData {
}
