/*
 * Lets the user change the parent-control password and turn parent control on or off, with both
 * actions guarded by the current password. When the view is created, a background task fetches the
 * password through the Stalker singleton and stores it in the "mysettings" preferences, which the
 * checks here read from. A password change is saved locally first and then sent to the server by a
 * second task. The password field and confirm button for the switch appear only while the switch
 * differs from the saved state. The field putParentPasswordTask is shared between the two tasks,
 * so that a late fetch does not overwrite a password set in this dialog.
 */
package ru.quavenor.kliktv;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import ru.quavenor.kliktv.deviceFunctions.DeviceFunctions;
import ru.quavenor.kliktv.stalkerAPI.Stalker;

public class ParentControlFragment extends DialogFragment implements View.OnClickListener,
        ToggleButton.OnCheckedChangeListener {

    EditText currentPassword;
    EditText newPassword;
    EditText toggleConfirmPassword;
    ToggleButton toggleButton;
    TextView messageNewPass, messageToggle;
    Button confirmToggle;
    Stalker S = Stalker.getInstance();

    /**
     * Stays null until a password change is submitted. TaskGetParentPassword checks it for null
     * before saving its result.
     */
    TaskPutParentPassword putParentPasswordTask;
    TaskGetParentPassword getParentPasswordTask;

    SharedPreferences UserData;

    DeviceFunctions DF = new DeviceFunctions();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.header_parent_control);
        UserData = getActivity().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        // Started before the view is inflated. Its onPostExecute runs later on the main thread, so
        // the first checks may compare against the previously saved password.
        getParentPasswordTask = new TaskGetParentPassword();
        getParentPasswordTask.execute();
        View v = inflater.inflate(R.layout.fragment_parent_control, container);
        currentPassword = (EditText) v.findViewById(R.id.currentPass);
        newPassword = (EditText) v.findViewById(R.id.newPass);
        toggleConfirmPassword = (EditText) v.findViewById(R.id.toggleConfirmPass);
        toggleButton = (ToggleButton) v.findViewById(R.id.toggleButton);
        messageNewPass = (TextView) v.findViewById(R.id.messageNewPass);
        messageToggle = (TextView) v.findViewById(R.id.messageToggle);
        confirmToggle = (Button) v.findViewById(R.id.btnConfirmToggle);
        // The stored state is applied before the listener is attached, so the initial setChecked
        // does not run onCheckedChanged and does not reveal the confirm controls.
        toggleButton.setChecked(DeviceFunctions.load_current_toggle_parent_password(UserData));
        v.findViewById(R.id.btnConfirmNewPass).setOnClickListener(this);
        confirmToggle.setOnClickListener(this);
        v.findViewById(R.id.btnCancel).setOnClickListener(this);
        toggleButton.setOnCheckedChangeListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirmNewPass:
                DF.log("ParentControlFragment newPass", "OK");
                // The typed current password is compared with the locally saved copy, not with the
                // server.
                if (DeviceFunctions.load_current_parent_password(UserData).equals(currentPassword.getText().toString())) {
                    // The new password is stored as typed, with no length check, so an empty
                    // string is accepted. It is then read back from the preferences and sent to
                    // the server.
                    DeviceFunctions.save_current_parent_password(newPassword.getText().toString(), UserData);
                    putParentPasswordTask = new TaskPutParentPassword();
                    putParentPasswordTask.execute(DeviceFunctions.load_current_parent_password(UserData));
                    messageNewPass.setText(getString(R.string.message_parent_control_confirm_new_password));
                    currentPassword.getText().clear();
                    newPassword.getText().clear();
                } else {
                    messageNewPass.setText(getString(R.string.message_parent_control_decline_new_password));
                    currentPassword.getText().clear();
                }
                break;
            case R.id.btnConfirmToggle:
                DF.log("ParentControlFragment toggle", "OK");
                if (DeviceFunctions.load_current_parent_password(UserData).equals(toggleConfirmPassword.getText().toString())) {
                    // The switch state is saved only after the password matches. On a mismatch the
                    // switch stays in its unsaved position, the confirm controls stay visible, and
                    // only the confirm field is cleared.
                    DeviceFunctions.save_current_toggle_parent_password(toggleButton.isChecked(), UserData);
                    if (toggleButton.isChecked())
                        messageToggle.setText(getString(R.string.message_parent_control_enabled));
                    else messageToggle.setText(getString(R.string.message_parent_control_disabled));
                } else {
                    messageToggle.setText(getString(R.string.message_parent_control_decline_new_password));
                    toggleConfirmPassword.getText().clear();
                }
                break;
            case R.id.btnCancel:
                DF.log("ParentControlFragment Cancel", "Cancel");
                dismiss();
                break;
            default:


        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Compares against the saved state, so flipping the switch back to its saved value hides
        // the confirmation controls again.
        if (DeviceFunctions.load_current_toggle_parent_password(UserData) != isChecked) {
            toggleConfirmPassword.setVisibility(View.VISIBLE);
            confirmToggle.setVisibility(View.VISIBLE);
            messageToggle.setVisibility(View.VISIBLE);
        } else {
            toggleConfirmPassword.setVisibility(View.GONE);
            confirmToggle.setVisibility(View.GONE);
            messageToggle.setVisibility(View.GONE);
        }

    }

    /**
     * Sends the new password through Stalker off the main thread. The result is not used.
     */
    class TaskPutParentPassword extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return S.putParentPassword(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

   /**
    * Fetches the server's parent password off the main thread. onPostExecute saves it only if no
    * change was submitted from this dialog and exceptionManager accepts the result.
    */
   class TaskGetParentPassword extends AsyncTask<Void, Void, String> {
    @Override
    protected String doInBackground(Void... params) {
        return S.getParentPassword();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        //поздний ответ не затирает новый пароль, заданный в этом окне; ошибка - не пароль
        if (putParentPasswordTask == null && DeviceFunctions.exceptionManager(result, "getParentPassword"))
            DeviceFunctions.save_current_parent_password(result, UserData);
    }

   }

}
