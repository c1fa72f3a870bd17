/*
 * Hosts a ChannelDetailFragment and plays the programme that the fragment selects in an external
 * player app. The selected channel item id arrives as an intent extra and is handed to the
 * fragment as an argument, but only on first creation. When the fragment reports a chosen
 * programme, the activity posts media info for it to the Stalker singleton on a background thread
 * and then starts the player named in Settings. S.runDeleteMediaInfo is called when the player
 * returns, when no player activity can be started, and when the activity is destroyed.
 */
package ru.quavenor.kliktv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import ru.quavenor.kliktv.deviceFunctions.DeviceFunctions;
import ru.quavenor.kliktv.deviceFunctions.Settings;
import ru.quavenor.kliktv.stalkerAPI.Stalker;

/**
 * An activity representing a single Channel detail screen.
 * <p/>
 * This activity is mostly just a 'shell' activity containing nothing more than a
 * {@link ChannelDetailFragment}.
 */

public class ChannelDetailActivity extends Activity implements ChannelDetailFragment.EPGListItemSelectedCallback {

    /**
     * This is the shared Stalker singleton, so the background tasks below and the fragment work on
     * the same instance.
     */
    Stalker S = Stalker.getInstance();
    DeviceFunctions DF = new DeviceFunctions();
    TaskPostMediaInfo postMediaInfoTask;
    TaskDeleteMediaInfo deleteMediaInfoTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DF.FuncStartLog("ChannelDetailActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_detail);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity.
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // The id is copied under the key that the fragment reads, because the fragment later
            // parses it as an integer row index into the channel arrays.
            arguments.putString(ChannelDetailFragment.CHANNEL_LIST_SELECTED_ITEM_ID,
                    getIntent().getStringExtra(ChannelDetailFragment.CHANNEL_LIST_SELECTED_ITEM_ID));
            ChannelDetailFragment fragment = new ChannelDetailFragment();
            fragment.setArguments(arguments);
            getFragmentManager().beginTransaction()
                    .add(R.id.channel_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DF.FuncStartLog("ChannelDetailActivity", "onOptionsItemSelected");
        if (item.getItemId() == android.R.id.home) {
            // The Up button closes this activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The fragment calls this only after TaskGetEPGLink has fetched a stream link that
     * exceptionManager accepted; the link goes straight to RunVideo.
     */
    @Override
    public void onEPGSelected(String epgLink, String channelName, String epgID) {
        DF.FuncStartLog("ChannelDetailActivity", "onEPGSelected");
        DF.log("ChannelDetailActivity onEPGSelected", epgLink);
        RunVideo(epgLink, channelName, epgID);
    }

    /**
     * A player id of -1 means no player is set, so the download hint is shown and nothing is
     * posted. Otherwise media info is posted before the intent is built, which is why the
     * ActivityNotFoundException branch undoes it with runDeleteMediaInfo.
     */
    private void RunVideo(String link, String name, String epgID) {
        DF.FuncStartLog("ChannelDetailActivity", "RunVideo");
        //плеер не выбран и не найден при запуске
        if (Settings.getInstance().getCurrentPlayerID() == -1) {
            Toast.makeText(this, getString(R.string.text_player_download), Toast.LENGTH_LONG).show();
            return;
        }
        // This runs off the UI thread and its returned string is discarded, since
        // TaskPostMediaInfo has no onPostExecute.
        postMediaInfoTask = new TaskPostMediaInfo();
        postMediaInfoTask.execute(epgID);

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri videoUri = Uri.parse(link);
            intent.setDataAndType(videoUri, "video/*");
            // These extras are read by the receiving player app, and their effect depends on that
            // app.
            intent.putExtra("decode_mode", 2);
            intent.putExtra("title", name);

            Settings settings = Settings.getInstance();
            // The current player id is used as an index into Settings.playerLinks, and that entry
            // becomes the target package. If that package is not installed, startActivityForResult
            // throws ActivityNotFoundException, which the catch handles.
            DF.log("ChannelDetailActivity RunVideo player package", Settings.playerLinks[settings.getCurrentPlayerID()]);
            intent.setPackage(Settings.playerLinks[settings.getCurrentPlayerID()]);

            // Request code 0 makes onActivityResult run when the player finishes, whatever result
            // it returns.
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            S.runDeleteMediaInfo();
            Toast.makeText(this, getString(R.string.text_player_download), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DF.FuncStartLog("ChannelDetailActivity", "onActivityResult");
        // Media info is cleared for every request code and result code, including a null data
        // intent.
        S.runDeleteMediaInfo();
        DF.log("ChannelDetailActivity onActivityResult requestCode resultCode data", String.valueOf(requestCode) + " | " + String.valueOf(resultCode) + " | " + data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        DF.FuncStartLog("ChannelDetailActivity", "onDestroy");
        // This is also called on destroy, so after a normal playback runDeleteMediaInfo can run
        // twice: once on return and once here.
        S.runDeleteMediaInfo();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        DF.FuncStartLog("ChannelDetailActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        DF.FuncStartLog("ChannelDetailActivity", "onStop");
        super.onStop();
    }

    /**
     * params[0] is the programme id from the EPG row, and it is sent together with the fixed
     * "tv-archive" tag.
     */
    class TaskPostMediaInfo extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... params) {
            DF.FuncStartLog("ChannelDetailActivity", "TaskPostMediaInfo");
            return S.postMediaInfo(params[0], "tv-archive");
        }
    }

    /**
     * Wraps S.deleteMediaInfo on a background thread and always returns null.
     */
    class TaskDeleteMediaInfo extends AsyncTask<Void, Void, String> {

        protected String doInBackground(Void... params) {
            DF.FuncStartLog("ChannelDetailActivity", "TaskDeleteMediaInfo");
            S.deleteMediaInfo();
            return null;
        }
    }


}
