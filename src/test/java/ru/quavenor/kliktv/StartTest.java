package ru.quavenor.kliktv;

import android.graphics.drawable.ColorDrawable;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;

import java.io.FileOutputStream;

import ru.quavenor.kliktv.deviceFunctions.DeviceFunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void startSignsInListsChannelsAndRestartReusesAccount() throws Exception {
        startApp();
        assertTrue(hintsShown);
        assertEquals(5, list().getAdapter().getCount());
        assertEquals("1", ((TextView) row(0).findViewById(R.id.nowPlaying)).getText().toString());
        assertEquals("Первый", ((TextView) row(0).findViewById(R.id.channelName)).getText().toString());
        assertFalse(((CheckBox) row(1).findViewById(R.id.btn_star)).isChecked());
        assertTrue(app().getFileStreamPath("logo_104.png").length() > 0);
        clickRow(2);

        portal.favorites(MAC).add(102);
        controller.pause().stop().destroy();
        //новый день: логотипы загружаются заново
        try (FileOutputStream old = app().openFileOutput("logo_101.png", 0)) {
            old.write(1);
        }
        DeviceFunctions.save_current_date_to_refresh_logos("2000-01-01", app().getSharedPreferences("mysettings", 0));
        startApp();
        assertTrue(app().getFileStreamPath("logo_101.png").length() > 1);
        assertFalse(hintsShown);
        assertEquals(1, portal.accountCount());
        assertTrue(((CheckBox) row(1).findViewById(R.id.btn_star)).isChecked());
        int selected = app().getResources().getColor(R.color.channelsSelector);
        assertEquals(selected, ((ColorDrawable) row(2).getBackground()).getColor());
    }
}
