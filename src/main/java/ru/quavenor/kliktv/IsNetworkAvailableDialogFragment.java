/*
 * Shows a no-network dialog that always ends the process: the OK button, dismissal and
 * cancellation each call System.exit(0).
 */
package ru.quavenor.kliktv;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.quavenor.kliktv.deviceFunctions.DeviceFunctions;

public class IsNetworkAvailableDialogFragment extends DialogFragment implements View.OnClickListener {

    DeviceFunctions DF = new DeviceFunctions();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(R.string.header_no_network);

        View v = inflater.inflate(R.layout.fragment_is_network_available_dialog, container);

        // Действия
        v.findViewById(R.id.btnOK).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Завершить приложение
            case R.id.btnOK:
                DF.log("IsNetworkAvailableDialogFragment OK", "OK");
                // The process ends here, so the dismiss() call after the switch runs only for
                // other view ids.
                System.exit(0);
                break;
            default:
                break;
        }
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        DF.log("IsNetworkAvailableDialogFragment onDismiss", "Dialog: onDismiss");
        // Every dismissal exits, including the one from onClick for an unmatched id.
        System.exit(0);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        DF.log("IsNetworkAvailableDialogFragment onCancel", "Dialog: onCancel");
        // Cancelling the dialog, such as with the back key, also exits before any dismissal
        // handling would.
        System.exit(0);
    }

}
