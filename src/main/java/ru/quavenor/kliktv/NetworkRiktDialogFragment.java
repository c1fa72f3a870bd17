/*
 * Shows a no-network dialog whose only action ends the app. Pressing OK logs the press and calls
 * System.exit(0). Any other way the dialog closes goes through onDismiss, which also exits, so the
 * process never continues past this dialog.
 */
package ru.quavenor.kliktv;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.quavenor.kliktv.deviceFunctions.DeviceFunctions;

public class NetworkRiktDialogFragment extends DialogFragment implements View.OnClickListener{

    DeviceFunctions DF = new DeviceFunctions();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(R.string.header_no_network);
        View v = inflater.inflate(R.layout.fragment_network_rikt_dialog, container);
        v.findViewById(R.id.btnOK).setOnClickListener(this);



        return v;
    }

    @Override
    public void onClick(View v) {
        DF.log("NetworkRiktDialogFragment OK", "OK");
        System.exit(0);
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        DF.log("NetworkRiktDialogFragment onDismiss", "Dialog: onDismiss");
        System.exit(0);
    }
}
