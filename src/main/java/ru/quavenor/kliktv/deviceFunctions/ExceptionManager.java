/*
 * An Activity that holds two chained AsyncTasks around authorization, a static classifier for
 * answer strings, and an error dialog. TaskRefreshAuthorization calls S.refreshAuthorization() on
 * a background thread. When it finishes, it starts TaskAfterRefreshAuthorization, which chooses a
 * follow-up call from the name in its first parameter. exceptionManager returns false for known
 * failure answers and true for everything else.
 */
package ru.quavenor.kliktv.deviceFunctions;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import ru.quavenor.kliktv.R;
import ru.quavenor.kliktv.ShowErrorCloseAppFragment;
import ru.quavenor.kliktv.stalkerAPI.Stalker;

public class ExceptionManager extends  Activity{

  /**
   * Used here only for logging in exceptionManager.
   */
  static DeviceFunctions DF = new DeviceFunctions();

  class TaskAfterRefreshAuthorization extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {

      // "pingToStalker" and "getChannelsData" repeat those calls on S. The three authorization
      // names and the long list of request names do nothing. Any other name triggers another
      // S.refreshAuthorization().
      if (params[0].equals("getLoginAndPass")) {
        return null;
      } else if (params[0].equals("authorization")){
        return null;
      } else if (params[0].equals("refreshAuthorization")) {
        return null;
      } else if (params[0].equals("pingToStalker")) {
        S.pingToStalker();
      } else if (params[0].equals("getChannelsData")) {
        S.getChannelsData();
      } else if (params[0].equals("getEPG") || params[0].equals("getNowPlaying") || params[0].equals("getChannelLink") || params[0].equals("getEPGLink") || params[0].equals("postOneFav") || params[0].equals("deleteOneFav") || params[0].equals("getMessage") || params[0].equals("postCensoredFlagForChannel") || params[0].equals("getParentPassword") || params[0].equals("putParentPassword") || params[0].equals("postMediaInfo") || params[0].equals("deleteMediaInfo")) {
        return null;
      } else
        S.refreshAuthorization();

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);

    }
  }

  TaskAfterRefreshAuthorization afterRefreshAuthorizationTask;


  class TaskRefreshAuthorization extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      // Runs on the AsyncTask background thread, so the call is kept off the main thread.
      S.refreshAuthorization();
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);

        // A new task object is created on each run, because an AsyncTask instance can be executed
        // only once.
        afterRefreshAuthorizationTask = new TaskAfterRefreshAuthorization();
        afterRefreshAuthorizationTask.execute();


    }
  }

  TaskRefreshAuthorization refreshAuthorizationTask;

  Stalker S = Stalker.getInstance();

  /**
   * Uses the same ordered checks as DeviceFunctions.exceptionManager: the first match returns
   * false, and no match returns true. stalkerFunction only appears in the log.
   */
  public static Boolean exceptionManager(String answer, String stalkerFunction) {
    DF.log("DeviceFunctions exceptionManager", answer + " " + stalkerFunction);

    if (answer.contains("error"))
      return false;
    else if (answer.equals("Обновление авторизации"))
      return false;
    else if (answer.equals("Нет программы передач."))
      return false;
    else if (answer.equals("uncaught"))
      return false;
    else if (answer.equals("null"))
      return false;
    else if (answer.equals("error access_denied Account is disabled"))
      return false;
    else if (answer.equals(""))
      return false;
    else if (answer.contains("Exception squish"))
      return false;
    else
      return true;
  }

  /**
   * Calls getString and getFragmentManager, so it needs this Activity to be running.
   */
  void showError(){
    ShowErrorCloseAppFragment dialog = new ShowErrorCloseAppFragment();
    Bundle args = new Bundle();
    args.putString("title", getString(R.string.error_title_getloginandpass));
    args.putString("message", getString(R.string.error_message_getloginandpass));
    dialog.setArguments(args);
    dialog.show(getFragmentManager(), null);
  }
}
