/*
 * Shows an about dialog with the installed version name and two buttons, one opening the hints
 * pager screen and one closing the dialog.
 */
package ru.quavenor.kliktv;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class AboutFragment extends DialogFragment implements View.OnClickListener {
    Button show_hints;
    Button close;
    TextView aboutText;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.action_title_about);
        View v = inflater.inflate(R.layout.fragment_action_about, container);


        // Действия
        show_hints = (Button) v.findViewById(R.id.btn_show_hints);
        close = (Button) v.findViewById(R.id.btn_close);
        aboutText = (TextView) v.findViewById(R.id.textView_about);

        show_hints.setOnClickListener(this);
        close.setOnClickListener(this);
        // The fallback text stays in place when the package lookup below fails, because the catch
        // block only prints the stack trace.
        String version = getString(R.string.unknown); //не найдено
        try
        {
            // The version is looked up by the package name constant from ChannelListActivity, not
            // by this context's own package name, so the shown version depends on that constant
            // matching an installed package.
            version = getActivity().getPackageManager().getPackageInfo(ChannelListActivity.PACKAGE_NAME, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        aboutText.setText("Версия приложения: " + version); //TODO: Перевод
        return v;
    }

    /**
     * Both buttons share this listener and are told apart by view id. A click from any other view
     * falls through to default and does nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {

            // Показать подсказки - переход на ViewPagerHintsActivity
            case R.id.btn_show_hints:
                Intent myIntent = new Intent(getActivity(), ViewPagerHintsActivity.class);
                startActivity(myIntent);
                break;

            // Закрыть окно
            case R.id.btn_close:
                dismiss();
                break;

            // Не нажата ни одна из кнопок
            default:
                break;
        }

    }
}
