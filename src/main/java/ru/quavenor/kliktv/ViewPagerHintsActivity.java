/*
 * Shows a sequence of hint pages, each a text and an image taken from the same index of two
 * parallel arrays. Next advances one page; Close, or Next on the last page, finishes the activity.
 */
package ru.quavenor.kliktv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.quavenor.kliktv.deviceFunctions.DeviceFunctions;

//страницы подсказок: "Далее" листает, "Закрыть" (и "Далее" на последней) закрывает
public class ViewPagerHintsActivity extends Activity implements View.OnClickListener {

    DeviceFunctions DF = new DeviceFunctions();
    /**
     * Both arrays must keep the same length, because page indexes both of them.
     */
    int[] hintTexts = {R.string.page1_hints, R.string.page2_hints, R.string.page3_hints};
    int[] hintImages = {R.drawable.page1_remastered, R.drawable.page2_remastered, R.drawable.action_rcm};
    int page = 0;
    TextView textHint;
    ImageView imageHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DF.FuncStartLog("ViewPagerHintsActivity", "onCreate");
        setContentView(R.layout.fragment_starting_hints);
        textHint = (TextView) findViewById(R.id.text_hint);
        imageHint = (ImageView) findViewById(R.id.image_hint);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnClose).setOnClickListener(this);
        showPage();
    }

    private void showPage() {
        textHint.setText(hintTexts[page]);
        imageHint.setImageResource(hintImages[page]);
    }

    @Override
    public void onClick(View v) {
        // With three pages, Next on page 0 or 1 advances. On page 2 (length minus one) it
        // finishes, and so does any other clicked view.
        if (v.getId() == R.id.btnNext && page < hintTexts.length - 1) {
            page++;
            showPage();
        } else {
            finish();
        }
    }
}
