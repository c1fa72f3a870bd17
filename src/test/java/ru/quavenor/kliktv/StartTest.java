package ru.quavenor.kliktv;

import android.graphics.drawable.ColorDrawable;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void startSignsInListsChannelsAndRestartReusesAccount() {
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
        startApp();
        assertFalse(hintsShown);
        assertEquals(1, portal.accountCount());
        assertTrue(((CheckBox) row(1).findViewById(R.id.btn_star)).isChecked());
        int selected = app().getResources().getColor(R.color.channelsSelector);
        assertEquals(selected, ((ColorDrawable) row(2).getBackground()).getColor());
    }
}
