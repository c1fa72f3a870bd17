/*
 * Dialog with two radio buttons that sets the broadcast protocol. It preselects the current static
 * Settings value. On the apply button it stores 1 for TS or 0 for HLS, both in Settings and in the
 * "mysettings" preferences, from which ChannelListFragment reads it at start.
 */
package ru.quavenor.kliktv;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import ru.quavenor.kliktv.deviceFunctions.DeviceFunctions;
import ru.quavenor.kliktv.deviceFunctions.Settings;

//выбор протокола вещания: HLS (0) или TS (1)
public class SelectProtocolFragment extends DialogFragment implements View.OnClickListener {

    SharedPreferences UserData;
    RadioGroup radioGroup;
    DeviceFunctions DF = new DeviceFunctions();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.select_protocol);
        UserData = getActivity().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        View v = inflater.inflate(R.layout.fragment_action_protocol, container);
        radioGroup = (RadioGroup) v.findViewById(R.id.radioGroup);
        // Any value other than 1 preselects HLS.
        radioGroup.check(Settings.BroadcastProtocol == 1 ? R.id.radioButton_TS : R.id.radioButton_HLS);
        v.findViewById(R.id.button_p_aplay).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        Settings.BroadcastProtocol = radioGroup.getCheckedRadioButtonId() == R.id.radioButton_TS ? 1 : 0;
        // Saved as a string, to match the Integer.parseInt in
        // ChannelListFragment.onActivityCreated.
        DeviceFunctions.save_current_broadcast_protocol(String.valueOf(Settings.BroadcastProtocol), UserData);
        DF.log("SelectProtocolFragment protocol", String.valueOf(Settings.BroadcastProtocol));
        dismiss();
    }
}
