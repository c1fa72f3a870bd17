/*
 * Offers five player choices and passes the chosen one to the host activity as a string code. Each
 * button maps to a fixed code from "0" to "4" and calls onPlayerSelected. The dialog then closes
 * after every click. onAttach requires the host activity to implement MenuPlayerSelectCallback, so
 * the callback field is set before any button can be pressed.
 */
package ru.quavenor.kliktv;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.quavenor.kliktv.Adapters.PlayerSetData;
import ru.quavenor.kliktv.deviceFunctions.DeviceFunctions;

public class PlayerSetDialogFragment extends DialogFragment implements View.OnClickListener{
    ArrayList<PlayerSetData> playerSetData;
    /**
     * Set once in onAttach and used for every button click.
     */
    private MenuPlayerSelectCallback menuPlayerSelectCallback;
    DeviceFunctions DF = new DeviceFunctions();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(R.string.player_set);
        View v = inflater.inflate(R.layout.fragment_player_set_dialog, container);
        DF.log("OlayerSetDialogFragment onCreateView viewID", String.valueOf(v.getId()));
        v.findViewById(R.id.btnMXPlayer).setOnClickListener(this);
        v.findViewById(R.id.btnVXGVideoPlayer).setOnClickListener(this);
        v.findViewById(R.id.btnInshotPlayer).setOnClickListener(this);
        v.findViewById(R.id.btnMXPlayerPro).setOnClickListener(this);
        v.findViewById(R.id.btnVLCPlayerNoBeta).setOnClickListener(this);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure that the container activity implement the callback interface
        if (!(activity instanceof MenuPlayerSelectCallback)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }
        menuPlayerSelectCallback = (MenuPlayerSelectCallback) activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnMXPlayer:
                DF.log("PlayerSetDialogFragment onClick", "MXplayer");
                // The codes follow button order: MX Player "0", VXG "1", InShot "2", MX Player Pro
                // "3", VLC "4". The receiver must use this same mapping.
                menuPlayerSelectCallback.onPlayerSelected("0");
                break;
            case R.id.btnVXGVideoPlayer:
                DF.log("PlayerSetDialogFragment onClick", "VXGVideoPlayer");
                menuPlayerSelectCallback.onPlayerSelected("1");
                break;
            case R.id.btnInshotPlayer:
                DF.log("PlayerSetDialogFragment onClick", "InShot Inc. Player");
                menuPlayerSelectCallback.onPlayerSelected("2");
                break;
            case R.id.btnMXPlayerPro:
                DF.log("PlayerSetDialogFragment onClick", "MX Player pro");
                menuPlayerSelectCallback.onPlayerSelected("3");
                break;
            case R.id.btnVLCPlayerNoBeta:
                DF.log("PlayerSetDialogFragment onClick", "VLC");
                menuPlayerSelectCallback.onPlayerSelected("4");
                break;

            default:

        }
        // Placed after the switch, so any click, including one on an unmatched id, closes the
        // dialog.
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        DF.log("PlayerSetDialogFragment onDismiss", "Dialog: onDismiss");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        DF.log("PlayerSetDialogFragment onCancel", "Dialog: onCancel");
    }

    /**
     * The host activity must implement this. playerId is one of the strings "0" to "4" sent from
     * onClick.
     */
    public interface MenuPlayerSelectCallback {
        void onPlayerSelected(String playerId);
    }

}
