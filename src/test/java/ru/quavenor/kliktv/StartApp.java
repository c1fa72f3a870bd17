package ru.quavenor.kliktv;

import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;

/**
 * Пример запуска приложения (не тест, в тестовый прогон не входит): портал-заглушка на этой машине,
 * затем ChannelListActivity под Robolectric; печатает то, что показывает экран.
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        startApp();
        System.out.println("Портал: " + portal.address() + ", MAC " + MAC);
        System.out.println("== " + activity.getTitle() + " ==");
        for (int i = 0; i < ChannelListActivity.menu.size(); i++) {
            MenuItem item = ChannelListActivity.menu.getItem(i);
            System.out.println("[меню] " + item.getTitle());
        }
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            System.out.println((((CheckBox) row(i).findViewById(R.id.btn_star)).isChecked() ? " * " : "   ")
                    + ((TextView) row(i).findViewById(R.id.nowPlaying)).getText() + "  "
                    + ((TextView) row(i).findViewById(R.id.channelName)).getText() + "  [EPG]");
        }
    }
}
