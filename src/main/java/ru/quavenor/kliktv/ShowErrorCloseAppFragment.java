/*
 * Error dialog whose title and message come from the "title" and "message" arguments, as
 * ChannelListFragment.showError supplies them. Pressing OK, or dismissing it in any other way,
 * ends the process with System.exit(0).
 */
package ru.quavenor.kliktv;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.quavenor.kliktv.deviceFunctions.DeviceFunctions;

//окно ошибки, после которого приложение закрывается
public class ShowErrorCloseAppFragment extends DialogFragment implements View.OnClickListener {

    DeviceFunctions DF = new DeviceFunctions();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The arguments must be set before the dialog is shown; without them getArguments()
        // returns null here.
        getDialog().setTitle(getArguments().getString("title"));
        View v = inflater.inflate(R.layout.fragment_show_error_close_app, container);
        ((TextView) v.findViewById(R.id.text_message)).setText(getArguments().getString("message"));
        v.findViewById(R.id.btnOK).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        DF.log("ShowErrorCloseAppFragment OK", "OK");
        System.exit(0);
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        DF.log("ShowErrorCloseAppFragment onDismiss", "Dialog: onDismiss");
        // Closing through back or a touch outside also exits, so the app cannot go on past the
        // error.
        System.exit(0);
    }
}
