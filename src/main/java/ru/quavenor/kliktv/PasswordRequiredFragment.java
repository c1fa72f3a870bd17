/*
 * Asks for the parent password and reports success to the fragment that opened this dialog. The
 * typed text is compared with the password saved in the "mysettings" preferences. A match calls
 * the target fragment's onActivityResult with its request code and then closes the dialog. A
 * mismatch clears the field and leaves the dialog open, and Cancel closes the dialog without
 * notifying anyone.
 */
package ru.quavenor.kliktv;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ru.quavenor.kliktv.deviceFunctions.DeviceFunctions;

public class PasswordRequiredFragment extends DialogFragment implements View.OnClickListener{

    SharedPreferences UserData;
    EditText password;

    DeviceFunctions DF = new DeviceFunctions();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.header_password_required);
        View v = inflater.inflate(R.layout.fragment_password_required, container);
        password = (EditText) v.findViewById(R.id.edPswrd);
        v.findViewById(R.id.OK).setOnClickListener(this);
        v.findViewById(R.id.Cancel).setOnClickListener(this);
        UserData = getActivity().getSharedPreferences("mysettings", Context.MODE_PRIVATE);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.OK:
                DF.log("PasswordRequiredFragment OK", "OK");
                if (password.getText().toString().equals(DeviceFunctions.load_current_parent_password(UserData))) {
                    DF.log("PasswordRequiredFragment equals", "OK");
                    // The caller must set a target fragment before showing this dialog. The result
                    // code passed is always 0, so the target can only tell requests apart by the
                    // request code.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), 0, getActivity().getIntent());
                    dismiss();
                } else {DF.log("PasswordRequiredFragment unequals", "Wrong password"); password.getText().clear();}

                break;

            case R.id.Cancel:
                DF.log("PasswordRequiredFragment Cancel", "Cancel");
                dismiss();
                break;

            default:
        }
    }
}
