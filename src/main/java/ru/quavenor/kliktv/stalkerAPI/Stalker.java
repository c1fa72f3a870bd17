/*
 * Wraps the HTTP and JSON API of a TV middleware server behind one shared instance. A device first
 * gets a login and password for its MAC address, and authorization trades them for an access
 * token, refresh token and user id kept in fields. Each call to Settings.apiAddress puts that user
 * id in its path and the token in a Bearer header, so a token call must succeed first. Responses
 * are read as UTF-8 text, parsed with org.json, and turned into a result string, a filled shared
 * array, or a string starting with "error". On an expired token, most methods start
 * TaskRefreshAuth, which refreshes and repeats the call in the background.
 */
package ru.quavenor.kliktv.stalkerAPI;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavenor.kliktv.deviceFunctions.DeviceFunctions;
import ru.quavenor.kliktv.deviceFunctions.Settings;
import ru.quavenor.kliktv.deviceFunctions.TimeManager;

public class Stalker {
    /**
     * The single instance is created eagerly when the class loads. Its field initializers below
     * (HTTP client, TimeManager, DeviceFunctions) run once as part of that construction, so all
     * callers share the tokens, the arrays and the connection pool.
     */
    private static Stalker ourInstance = new Stalker();
    private SharedPreferences UserData;

    /**
     * Returns the same object on every call and logs each call at error level, so frequent callers
     * add a log line each time.
     */
    public static Stalker getInstance() {
        Log.e("mylog Stalker", "Stalker::getInstance()");
        return ourInstance;
    }

    /**
     * Private so that ourInstance stays the only object; the instance state below therefore acts
     * as app-wide state.
     */
    private Stalker() {
        Log.e("mylog Stalker", "Stalker::MySingleton()");
    }

    //один клиент на задачи и таймер опроса: пул соединений для нескольких потоков
    HttpClient httpclient= new DefaultHttpClient(new ThreadSafeClientConnManager(new BasicHttpParams(),
            new DefaultHttpClient().getConnectionManager().getSchemeRegistry()), null);
    /**
     * Shared TimeManager, used only by getEPG. It builds the from and to bounds of the guide
     * window and gives the from bound that the first guide entry is compared against.
     */
    TimeManager tm = TimeManager.getInstance();
    /**
     * Filled together by authorization and refreshAuthorization from the token response.
     * accessToken becomes "Bearer " plus its value in every API header, and userId becomes the
     * /users/ path segment. refreshToken is what refreshAuthorization sends, and each successful
     * refresh replaces it. Before the first success these are null, so string concatenation yields
     * paths like /users/null/ping and the header "Bearer null".
     */
    String accessToken, tokenType, expiresIn, refreshToken, userId;
    /**
     * Row layouts: channels has 8 columns in the order id, name, number, url, archive, favorite,
     * logo, censored. favoriteChannels has 9: the first 7 copied from channels, then the row's
     * index in channels, then censored. EPG has 5: id, start, end, name, in_archive. All values
     * are the text the server sent. getChannelsData, createFavoriteList and getEPG each replace
     * their array as a whole, so a reader holding an old reference keeps the old rows.
     */
    public String[][] channels, favoriteChannels, EPG;
    /**
     * Text of the "end" field of the first entry returned by getNowPlaying, kept exactly as the
     * server sent it.
     */
    public String timeToRefreshEPG;
    /**
     * The id of that same first getNowPlaying entry, parsed to an Integer.
     */
    public Integer nowPlayingProgramID;
    /**
     * The most recent refresh task started by an expired-token answer; each such answer overwrites
     * it with a new task. pingToStalker uses a local task instead so it can wait on that exact
     * one.
     */
    TaskRefreshAuth refreshAuthTask;
    DeviceFunctions DF = new DeviceFunctions();
    /**
     * Number of channels rows whose favorite column is exactly "1". The first pass of
     * createFavoriteList counts it and uses it to size favoriteChannels.
     */
    private Integer favoriteChannelsSize;

    /**
     * Requests credentials from user_create.php for the given MAC and returns {login, password}.
     * Network and reading failures are swallowed, so the body stays empty, the JSON parse fails,
     * and the result is {"error getLoginAndPass1", ""}. A body lacking login or password gives the
     * same marker with the body as second element. The MAC is appended to the query unencoded, so
     * it must already be valid inside a URL.
     */
    public String[] getLoginAndPass(String MAC){

        String result = "";
        InputStream inputStream = null;
        String[] loginAndPass = new String[]{"",""};
        DF.log("Stalker getLoginAndPass address", Settings.middlewareAddress + "/stalker_portal/custom/user_create.php?mac="+MAC+"&device=android");
        HttpGet httpget = new HttpGet(Settings.middlewareAddress + "/stalker_portal/custom/user_create.php?mac="+MAC+"&device=android");
        // Only the JSON Accept header is sent; this call carries no token, so it can run before
        // authorization.
        httpget.setHeader("Accept", "application/json");
        try {
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();

            // json to string
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"), 8);

            DF.log("Stalker reader", reader.toString());

            // Lines are joined with "\n" appended, so non-empty text always ends with a newline,
            // which the JSON parser ignores as whitespace. Every request method below reads its
            // body with this same pattern.
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");

            result = sb.toString();
        } catch (Exception e) {
        } finally {
            // A return inside finally replaces any outcome of the try. Here it only fires when
            // close() itself throws, and the body read so far is then returned as the second
            // element.
            try{if(inputStream != null){
                inputStream.close();
            }
            }catch(Exception squish){squish.printStackTrace();
                loginAndPass = new String[]{"error getLoginAndPass", result};return loginAndPass;}
        }

        DF.log("Stalker getLoginAndPass result", result);

        try {
            JSONObject jObject = new JSONObject(result);
            if (jObject.getString("error")!=""){}

            // getString throws JSONException when a key is missing, which sends control to the
            // marker array below; a numeric value is returned as its text.
            loginAndPass[0]=jObject.getString("login");
            loginAndPass[1]=jObject.getString("password");

        } catch (JSONException e) {
            e.printStackTrace();
            // The raw body is kept as the second element so the caller can show or log the
            // server's own answer.
            loginAndPass = new String[]{"error getLoginAndPass1", result};
        }
        return loginAndPass;
    }

    /**
     * Password-grant login: posts grant_type, username and password as a form to token.php. On
     * success it stores the five token fields and returns the whole response body. Every failure
     * returns a string, and the fields keep their previous values except in the partial case noted
     * below. Worked example: a body with error "x" and error_description "y" returns "error x y".
     */
    public String authorization(String authLogin, String authPass){
        InputStream inputStream = null;
        String result = "";
        HttpPost httppost = new HttpPost(Settings.middlewareAddress + "/stalker_portal/auth/token.php");
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("grant_type", "password"));
        nameValuePairs.add(new BasicNameValuePair("username", authLogin));
        nameValuePairs.add(new BasicNameValuePair("password", authPass));
        try {
            // Form encoding of the three pairs happens here. If the encoding is unsupported, the
            // exception text itself is returned, without the "error " prefix the other failures
            // carry.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return String.valueOf(e1);
        }
        try {
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            // json to string
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            result = sb.toString();
            DF.log("Stalker authorization result",result);
        } catch (Exception e) {
            // Covers connection failures, I/O errors and a null entity alike; the exception text
            // follows "error ".
            return "error " + e;
        } finally {
            // If close() throws, this return wins over both the normal path and the catch above.
            try {if(inputStream != null){
                inputStream.close();
            }
            } catch(Exception squish){
                return "error auth Exception squish";}
        }
        try {
            // A body that is not a JSON object, such as an HTML error page, throws here and comes
            // back as "error " plus the exception text.
            JSONObject jObject = new JSONObject(result);
            String e;
            // A missing "error" key is the normal success case, so it is mapped to an empty
            // string; only a non-empty error aborts.
            try {
                e = jObject.getString("error");
            } catch (JSONException ignored) {
                e = "";
            }
            // error_description is read separately. If the server sends error without it,
            // getString throws, and the JSONException path below reports that instead.
            if(!e.equals(null) && !e.equals("")) return "error " + jObject.getString("error") + " " + jObject.getString("error_description");
            // Fields are assigned one at a time. If a later key such as user_id is missing, the
            // earlier fields already hold the new values when the JSONException is caught.
            accessToken = jObject.getString("access_token");
            tokenType = jObject.getString("token_type");
            expiresIn = jObject.getString("expires_in");
            refreshToken = jObject.getString("refresh_token");
            userId = jObject.getString("user_id");
            DF.log("Stalker authorization accessToken ", accessToken);
            DF.log("auth accessToken ", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
            return "error " + e;
        }
        // The raw body is returned rather than a token, so callers detect success by the absence
        // of the "error" prefix.
        return result;
    }

    /**
     * Refresh-token grant on the same token endpoint, sending the refreshToken from the last
     * successful authorization or refresh. On success it overwrites all five fields, including a
     * new refresh token, and returns the body. TaskRefreshAuth calls this in the background and
     * treats any result starting with "error" as failure. If no token call has succeeded yet,
     * refreshToken is still null when the form pair is built.
     */
    public String refreshAuthorization() {
        InputStream inputStream = null;
        String result = "";

        HttpPost httppost = new HttpPost(Settings.middlewareAddress + "/stalker_portal/auth/token.php");
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("grant_type", "refresh_token"));
        nameValuePairs.add(new BasicNameValuePair("refresh_token", refreshToken));
        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return "error " + e1;
        }
        try {
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            // json to string
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            result = sb.toString();
        } catch (Exception e) {
            return "error " + e;
        } finally {
            try {
                if(inputStream != null){inputStream.close();
                }
            } catch(Exception squish){
                return "error refresh_auth Exception squish";
            }
        }
        DF.log("Stalker refreshAuthorization result",result);
        try {
            JSONObject jObject = new JSONObject(result);
            String e;
            try {
                e = jObject.getString("error");
            } catch (JSONException ignored) {
                e = "";
            }
            // Unlike authorization, only the error code is returned, without error_description.
            if(!e.equals(null) && !e.equals("")) return "error " + e ;
            accessToken = jObject.getString("access_token");
            tokenType = jObject.getString("token_type");
            expiresIn = jObject.getString("expires_in");
            refreshToken = jObject.getString("refresh_token");
            userId = jObject.getString("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
            return "error " + e;
        }
        return result;
    }

    /**
     * Public entry point that allows one refresh-and-retry on an expired token.
     */
    public String pingToStalker(){
        return pingToStalker(true);
    }

    //refresh: при отказе по токену обновить авторизацию и повторить - один раз
    String pingToStalker(boolean refresh){
        // Sends GET /users/{userId}/ping. An OK status returns the raw body, and an ERROR status
        // returns "error " plus the server's error. A status that is neither falls through and
        // also returns the raw body. With refresh true and an expired token, it refreshes and
        // calls itself with refresh false, so at most two pings go out per public call.
        InputStream inputStream = null;
        String result = "";
        HttpGet httpget = new HttpGet(Settings.apiAddress + "/users/"+userId+"/ping");
        httpget.setHeader("Accept", "application/json");
        httpget.setHeader("Accept-Language","ru-RU");
        httpget.setHeader("Authorization", "Bearer "+accessToken);
        try {
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            // json to string
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            result = sb.toString();
        } catch (Exception e) {
            return "error " + e;
        } finally {
            try{if(inputStream != null){
                inputStream.close();
            }
            }catch(Exception squish){
                return "error ping Exception squish";}
        }
        DF.log("Stalker pingToStalker result",result);
        try {
            JSONObject jObject = new JSONObject(result);
            // A body without a status key throws here and returns "error " plus the exception
            // text.
            String status = jObject.getString("status");
            // Nothing is stored on OK; control drops to the final return of the body.
            if (status.equals("OK")) {

            } else if (status.equals("ERROR")) {
                // Only this exact error text triggers a refresh. Other errors, and the second call
                // made with refresh false, go straight to the error return.
                if (refresh && jObject.getString("error").equals("Access token wrong or expired")) {
                    DF.log("Stalker pingToStalker ОБНОВЛЕНИЕ АВТОРИЗАЦИИ", jObject.getString("error"));
                    // A fresh local task, unlike the shared refreshAuthTask field the other
                    // methods use, so the wait below is on this very task. Its afterRefreshAuth
                    // case for pingToStalker does nothing, so the retry happens here rather than
                    // inside the task.
                    TaskRefreshAuth refreshAuthTask = new TaskRefreshAuth(null, null);
                    //не в общей очереди AsyncTask: вызов из задачи ждал бы сам себя
                    refreshAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "pingToStalker");
                    // get() blocks this thread until the task ends. The task returns "error" when
                    // refreshAuthorization failed and the job name otherwise, and that string is
                    // what the comparison below checks.
                    try {
                        //повтор только с новым токеном
                        if (refreshAuthTask.get().equals("pingToStalker")) return pingToStalker(false);
                    } catch (InterruptedException e) {
                        // Interruption is only logged; the method then goes on to the error
                        // return.
                        DF.log("Stalker pingToStalker InterruptedException", String.valueOf(e));
                    } catch (ExecutionException e) {
                        DF.log("Stalker pingToStalker ExecutionException", String.valueOf(e));
                        e.printStackTrace();
                    }
                }
                // Reached for every ERROR status that did not end in a successful retry. That
                // includes the expired-token text itself after a failed refresh or a failed wait.
                return "error " + jObject.getString("error");
            }} catch (JSONException e) {
            e.printStackTrace();
            return "error " + e;
        }
        return result;
    }

    /**
     * Loads the channel list, rebuilds channels and then favoriteChannels from it, and returns the
     * raw body on success. On an expired token, it starts TaskRefreshAuth through the default
     * serial executor and returns the placeholder "Обновление авторизации" at once. The repeated
     * call runs in the background and its return value is discarded, so its effect shows only
     * through the refreshed channels and favoriteChannels arrays.
     */
    public String getChannelsData(){
        InputStream inputStream = null;
        String result = "";

        HttpGet httpget = new HttpGet(Settings.apiAddress + "/users/" + userId + "/tv-channels");
        httpget.setHeader("Accept", "application/json");
        httpget.setHeader("Accept-Language", "ru-RU");
        httpget.setHeader("Authorization", "Bearer " + accessToken);
        // Only this request sets the User-Agent header, to the literal "WiFi".
        httpget.setHeader("User-Agent","WiFi");
        try {
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            // json to string
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            result = sb.toString();
            DF.log("Stalker getChannelsData result", result);
        } catch (Exception e) {
            return "error " + e;
        } finally {
            try{if(inputStream != null){
                inputStream.close();
            }
            }catch(Exception squish){
                return "error getChannels Exception squish";}
        }
        try {
            JSONObject jObject = new JSONObject(result);
            String status = jObject.getString("status");
            if (status.equals("OK")) {
                // "results" is fetched as its JSON text and parsed again into an array. A results
                // value that is not an array throws JSONException and leaves channels unchanged.
                JSONArray channelsArray = new JSONArray(jObject.getString("results"));
                // channels is replaced before the loop. If a row misses a key, the JSONException
                // leaves that row's later cells and every later row null and skips
                // createFavoriteList, while favoriteChannels keeps rows from the earlier list.
                channels = new String[channelsArray.length()][8];
                for (int i = 0; i < channelsArray.length(); i++) {
                    // va walks columns 0 to 7 in the fixed order of the channels layout, so
                    // reordering these lines changes what every reader of channels sees.
                    int va=0;
                    // getString returns numbers and booleans as their text, so id, number,
                    // archive, favorite and censored are stored as strings such as "1".
                    channels[i][va++] = channelsArray.getJSONObject(i).getString("id");
                    channels[i][va++] = channelsArray.getJSONObject(i).getString("name");
                    channels[i][va++] = channelsArray.getJSONObject(i).getString("number");
                    channels[i][va++] = channelsArray.getJSONObject(i).getString("url");
                    channels[i][va++] = channelsArray.getJSONObject(i).getString("archive");
                    channels[i][va++] = channelsArray.getJSONObject(i).getString("favorite");
                    channels[i][va++] = channelsArray.getJSONObject(i).getString("logo");
                    channels[i][va++] = channelsArray.getJSONObject(i).getString("censored");
                }
                // Must run after the loop, since it reads the favorite column of the new rows; a
                // JSONException above skips it.
                createFavoriteList();
            } else if (status.equals("ERROR")) {
                // Other ERROR texts return "error " plus the text. A status that is neither OK nor
                // ERROR returns the raw body without touching channels.
                if (jObject.getString("error").equals("Access token wrong or expired")) {
                    DF.log("Stalker getChannelsData ОБНОВЛЕНИЕ АВТОРИЗАЦИИ", jObject.getString("error"));
                    // execute() queues the task on the default serial executor and does not wait.
                    // Both saved arguments are null because getChannelsData takes none.
                    refreshAuthTask = new TaskRefreshAuth(null, null);
                    refreshAuthTask.execute("getChannelsData");
                    return "Обновление авторизации";
                }else return "error " + jObject.getString("error");}
        }
        catch(JSONException e){
            e.printStackTrace();
            return "error " + e ;
        }
        return result;
    }

    /**
     * Loads the programme guide of one channel between the two bounds that tm.fromToDate gives for
     * spinnerValue, true selecting from and false selecting to, and stores it in EPG. It returns
     * the raw body on success and a no-guide message for an empty result. An expired token gives
     * the refresh placeholder, and other failures give a string starting with "error".
     */
    public String getEPG(int channelID, int spinnerValue){
        InputStream inputStream = null;
        String result = "";
        HttpGet httpget = new HttpGet(Settings.apiAddress + "/users/"+userId+"/tv-channels/"+channelID+"/epg?from="+tm.fromToDate(true, spinnerValue)+"&to="+tm.fromToDate(false, spinnerValue));
        httpget.setHeader("Accept", "application/json");
        httpget.setHeader("Accept-Language","ru-RU");
        httpget.setHeader("Authorization", "Bearer "+accessToken);
        try {
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            // json to string
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            result = sb.toString();
        } catch (Exception e) {
            return "error " + e;
        } finally {
            try{if(inputStream != null){
                inputStream.close();
            }
            }catch(Exception squish){
                return "error getEPG Exception squish";}
        }
        try {
            JSONObject jObject = new JSONObject(result);
            String status = jObject.getString("status");
            if (status.equals("OK")) {
                // The empty case is detected on the text "[]" before parsing, so EPG keeps its
                // previous rows when a channel has no guide.
                if(jObject.getString("results").equals("[]")) return "Нет программы передач.";
                JSONArray EPGArray = new JSONArray(jObject.getString("results"));
                // At most one leading entry is dropped. If the first entry starts before the from
                // bound, for example start 900 against from 1000, skipSystemNulls becomes 1 and
                // EPG gets length minus one rows copied from index 1. Only the first entry is
                // compared, so an early entry at index 1 is kept. Both values go through
                // Long.parseLong, and a NumberFormatException is not caught by the JSONException
                // handler below.
                int skipSystemNulls=0;
                if ((Long.parseLong(EPGArray.getJSONObject(skipSystemNulls).getString("start"))<Long.parseLong(tm.fromToDate(true, spinnerValue)))) skipSystemNulls++;
                // EPG is replaced before the loop; with a single entry that is dropped, it becomes
                // an empty array. A missing key mid-loop leaves later rows null, as in
                // getChannelsData.
                EPG = new String[EPGArray.length()-skipSystemNulls][5];
                for (int k=skipSystemNulls; k < EPGArray.length(); k++) {
                    int va=0;
                    // k minus skipSystemNulls shifts each source index down to start at row 0, so
                    // with one skipped entry, source 1 lands in row 0.
                    EPG[k-skipSystemNulls][va++] = EPGArray.getJSONObject(k).getString("id");
                    EPG[k-skipSystemNulls][va++] = EPGArray.getJSONObject(k).getString("start");
                    EPG[k-skipSystemNulls][va++] = EPGArray.getJSONObject(k).getString("end");
                    EPG[k-skipSystemNulls][va++] = EPGArray.getJSONObject(k).getString("name");
                    EPG[k-skipSystemNulls][va++] = EPGArray.getJSONObject(k).getString("in_archive");
                }

            }else if (status.equals("ERROR")) {
                if (jObject.getString("error").equals("Access token wrong or expired")) {
                    DF.log("Stalker getEPG ОБНОВЛЕНИЕ АВТОРИЗАЦИИ", jObject.getString("error"));
                    // The int arguments travel as strings and are parsed back in afterRefreshAuth;
                    // for example channel 42 and spinner 3 become "42" and "3".
                    refreshAuthTask = new TaskRefreshAuth(String.valueOf(channelID), String.valueOf(spinnerValue));
                    refreshAuthTask.execute("getEPG");
                    return "Обновление авторизации";
                }else return "error" + jObject.getString("error");}

        } catch (JSONException e) {
            e.printStackTrace();
            return "error getEPG JSONException "+ e ;
        }
        return result;
    }

    /**
     * Asks for a channel's entries with next=2 and keeps only the first: its id is parsed into
     * nowPlayingProgramID and its end text goes into timeToRefreshEPG. It returns the raw body on
     * success, a no-guide message for "[]", and strings starting with "error" otherwise. An
     * expired token gets no refresh here. A non-numeric id throws NumberFormatException, which the
     * JSONException handler does not catch.
     */
    public String getNowPlaying(int channelID){
        InputStream inputStream = null;
        String result = "";
        HttpGet httpget = new HttpGet(Settings.apiAddress + "/users/"+userId+"/tv-channels/"+channelID+"/epg?next=2");
        httpget.setHeader("Accept", "application/json");
        httpget.setHeader("Accept-Language","ru-RU");
        httpget.setHeader("Authorization", "Bearer "+accessToken);
        try {
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            // json to string
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            result = sb.toString();
        } catch (Exception e) {
            return "error" + e;
        } finally {
            try{if(inputStream != null){
                inputStream.close();
            }
            }catch(Exception squish){
                return "error getNowPlaying Exception squish";}
        }
        try {
            JSONObject jObject = new JSONObject(result);
            String status = jObject.getString("status");
            if (status.equals("OK")) {
                if(jObject.getString("results").equals("[]")) return "Нет программы передач";
                JSONArray EPGArray = new JSONArray(jObject.getString("results"));
                // Both fields are written only on this path, so on any failure they keep the
                // values from an earlier call.
                nowPlayingProgramID = Integer.parseInt(EPGArray.getJSONObject(0).getString("id"));
                timeToRefreshEPG = EPGArray.getJSONObject(0).getString("end");
            }else if (status.equals("ERROR")){
                return "error"+ jObject.getString("error");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "error getNowPlaying " + e;
        }
        return result;
    }

    /**
     * Requests the stream link of a channel and returns the server's "results" text on OK. The
     * endpoint depends on Settings.BroadcastProtocol: 0 selects /link1, while 1 and any other
     * value keep /link. On an expired token it starts a background refresh that repeats this
     * request, whose link is not returned to this caller, and returns the placeholder. A status
     * that is neither OK nor ERROR returns "uncaught".
     */
    public String getChannelLink(int channelID){
        InputStream inputStream = null;
        String result = "";
        String linkRequest = "/link";
        if (Settings.BroadcastProtocol==0) linkRequest = "/link1";
        if (Settings.BroadcastProtocol==1) linkRequest = "/link";
        HttpGet httpget = new HttpGet(Settings.apiAddress + "/users/"+userId+"/tv-channels/"+channelID+linkRequest);
        httpget.setHeader("Accept", "application/json");
        httpget.setHeader("Accept-Language","ru-RU");
        httpget.setHeader("Authorization", "Bearer "+accessToken);
        try {
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            // json to string
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            result = sb.toString();
        } catch (Exception e) {
            return "error" + e;
        } finally {
            try{if(inputStream != null){
                inputStream.close();
            }
            }catch(Exception squish){
                return "error getChannelLink Exception squish";}
        }
        DF.log("Stalker getChannelLinkData result", result);
        try {
            JSONObject jObject = new JSONObject(result);
            String status = jObject.getString("status");
            if (status.equals("OK")) {
                // getString on a nested value returns its JSON text, so callers receive the
                // results value as a string whatever its JSON type.
                return jObject.getString("results");
            }else if (status.equals("ERROR")){
                if (jObject.getString("error").equals("Access token wrong or expired")) {
                    DF.log("Stalker getChannelLink ОБНОВЛЕНИЕ АВТОРИЗАЦИИ", jObject.getString("error"));
                    refreshAuthTask = new TaskRefreshAuth(String.valueOf(channelID), null);
                    refreshAuthTask.execute("getChannelLink");
                    return "Обновление авторизации";
                }else return "error" + jObject.getString("error");}else return "uncaught";
        } catch (JSONException e) {
            e.printStackTrace();
            return "error getChannelLink " + e;
        }
    }

    /**
     * Requests the playback link of one guide entry by its EPG id and returns the "results" text
     * on OK. It returns "error " plus the server error on ERROR, and "uncaught" for any other
     * status. There is no expired-token handling, so an expired token simply comes back as an
     * error string.
     */
    public String getEPGLink(int EPGID){
        InputStream inputStream = null;
        String result = "";
        HttpGet httpget = new HttpGet(Settings.apiAddress + "/users/"+userId+"/epg/"+EPGID+"/link");
        httpget.setHeader("Accept", "application/json");
        httpget.setHeader("Accept-Language","ru-RU");
        httpget.setHeader("Authorization", "Bearer "+accessToken);
        try {
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            // json to string
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            result = sb.toString();
        } catch (Exception e) {
            return "error getEPGLink " + e;
        } finally {
            try{if(inputStream != null){
                inputStream.close();
            }
            }catch(Exception squish){
                return "error getEPGLink Exception squish";}
        }
        DF.log("Stalker getEPGLink result",result);
        try {
            JSONObject jObject = new JSONObject(result);
            String status = jObject.getString("status");
            if (status.equals("OK")) {
                return jObject.getString("results");
            }else if (status.equals("ERROR")){
                return "error "+ jObject.getString("error");
            }else return "uncaught";
        } catch (JSONException e) {
            e.printStackTrace();
            return "error mylog Stalker getEPGLink " + e;
        }
    }

    /**
     * Marks a channel as favourite by posting its id as the form field ch_id. The local channels
     * and favoriteChannels arrays are not changed here; they show the change only after
     * getChannelsData reloads them. On an expired token, chID is saved in the refresh task so the
     * post is repeated after refreshing.
     */
    public String postOneFav(String chID){
        InputStream inputStream = null;
        String result = "";
        HttpPost httppost = new HttpPost(Settings.apiAddress + "/users/"+userId+"/tv-favorites");

        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Authorization", "Bearer "+accessToken);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("ch_id", chID));
        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return "error postOneFav " + e1;
        }

        try {
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            // json to string
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            result = sb.toString();
            DF.log("Stalker postOneFav result",result);
        } catch (Exception e) {
            return "error " + e;
        } finally {
            try{if(inputStream != null){
                inputStream.close();
            }
            }catch(Exception squish){
                return "error postOneFav Exception squish";}
        }

        try {
            JSONObject jObject = new JSONObject(result);
            String status = jObject.getString("status");
            if (status.equals("OK")) {
                return jObject.getString("results");
            }else if (status.equals("ERROR")){
                if (jObject.getString("error").equals("Access token wrong or expired")) {
                    DF.log("Stalker postOneFav ОБНОВЛЕНИЕ АВТОРИЗАЦИИ", jObject.getString("error"));
                    refreshAuthTask = new TaskRefreshAuth(chID, null);
                    refreshAuthTask.execute("postOneFav");
                    return "Обновление авторизации";
                }else return "error " + jObject.getString("error");}else return "uncaught";
        } catch (JSONException e) {
            e.printStackTrace();
            return "error " + e;
        }
    }

    /**
     * Removes a channel from the favourites with a DELETE whose path ends in the channel id. Like
     * postOneFav, it leaves the local arrays as they are and, on an expired token, queues a repeat
     * with the same chID.
     */
    public String deleteOneFav(String chID){
        InputStream inputStream = null;
        String result = "";
        HttpDelete httpdelete = new HttpDelete(Settings.apiAddress + "/users/"+userId+"/tv-favorites/"+chID);
        httpdelete.setHeader("Accept", "application/json");
        httpdelete.setHeader("Authorization", "Bearer "+accessToken);
        try {
            HttpResponse response = httpclient.execute(httpdelete);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            result = sb.toString();
            DF.log("Stalker deleteOneFav result",result);
        } catch (Exception e) {
            return "error " + e;
        } finally {
            try{if(inputStream != null){
                inputStream.close();
            }
            }catch(Exception squish){
                return "error deleteOneFav Exception squish";}
        }
        try {
            JSONObject jObject = new JSONObject(result);
            String status = jObject.getString("status");
            if (status.equals("OK")) {
                return jObject.getString("results");
            }else if (status.equals("ERROR")){
                if (jObject.getString("error").equals("Access token wrong or expired")) {
                    DF.log("Stalker deleteOneFav ОБНОВЛЕНИЕ АВТОРИЗАЦИИ", jObject.getString("error"));
                    refreshAuthTask = new TaskRefreshAuth(chID, null);
                    refreshAuthTask.execute("deleteOneFav");
                    return "Обновление авторизации";
                }else return "error " + jObject.getString("error");}else return "uncaught";
        } catch (JSONException e) {
            e.printStackTrace();
            return "error " + e;
        }
    }

    public String getMessage(){
        InputStream inputStream = null;
        String result = "";
        HttpGet httpget = new HttpGet(Settings.apiAddress + "/users/"+userId+"/message");
        httpget.setHeader("Accept", "application/json");
        httpget.setHeader("Accept-Language","ru-RU");
        httpget.setHeader("Authorization", "Bearer "+accessToken);
        try {
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            // json to string
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            result = sb.toString();
        } catch (Exception e) {
        } finally {
            try{if(inputStream != null){
                inputStream.close();
            }
            }catch(Exception squish){
                return "error getMessage Exception squish";}
        }
        DF.log("Stalker getMessage result",result);
        try {
            JSONObject jObject = new JSONObject(result);
            String status = jObject.getString("status");
            if (status.equals("OK")) {
                DF.log("Stalker getMessage jObject results", jObject.getString("results"));
                // A JSON null in results reads back as the text "null". It is checked before
                // getJSONObject, which would throw on it.
                if(jObject.getString("results").equals("null")) return "null";
                // Only send_msg messages are returned; other types leave this branch and reach the
                // final "null".
                if (jObject.getJSONObject("results").getString("type").equals("send_msg")) {
                    String msg = jObject.getJSONObject("results").getString("msg").replace("<br>", " ");
                    // The comparison is exact and happens after the <br> replacement, so only that
                    // full English sentence is swapped for the Russian one.
                    if (msg.equals("Tariff plan is changed, please restart your STB")) msg = "Тарифный план изменен, пожалуйста, перезапустите приложение.";
                    return msg + "@@" + jObject.getJSONObject("results").getString("send_time");
                }
            }else if (status.equals("ERROR")){
                if(jObject.getString("error").equals("Access token wrong or expired")){
                    DF.log("Stalker getMessage ОБНОВЛЕНИЕ АВТОРИЗАЦИИ", jObject.getString("error"));
                    refreshAuthTask = new TaskRefreshAuth(null, null);
                    refreshAuthTask.execute("getMessage");
                    return "Обновление авторизации";
                }else {
                    DF.log("Stalker getMessage error msg", jObject.getString("error"));
                    // Errors other than an expired token are logged and reported as "null", the
                    // same as having no message.
                    return "null";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            DF.log("Stalker getMessage JSONException e", String.valueOf(e));
        }
        return "null";
    }

    /**
     * Posts a channel id as ch_id to the censored endpoint and returns the "results" text on OK.
     * The local censored column in channels stays as it is until the next getChannelsData. An
     * expired token queues a repeat with the same chID.
     */
    public String postCensoredFlagForChannel(String chID){
        InputStream inputStream = null;
        String result = "";
        HttpPost httppost = new HttpPost(Settings.apiAddress + "/users/"+userId+"/tv-channels/censored");
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Authorization", "Bearer "+accessToken);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("ch_id", chID));
        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return "error postCensoredFlagForChannel " + e1;
        }
        try {
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            // json to string
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            result = sb.toString();
            DF.log("Stalker postCensoredFlagForChannel result",result);
        } catch (Exception e) {
            return "error " + e;
        } finally {
            try{if(inputStream != null){
                inputStream.close();
            }
            }catch(Exception squish){
                return "error postCensoredFlagForChannel Exception squish";}
        }
        try {
            JSONObject jObject = new JSONObject(result);
            String status = jObject.getString("status");
            if (status.equals("OK")) {
                return jObject.getString("results");
            }else if (status.equals("ERROR")){
                if (jObject.getString("error").equals("Access token wrong or expired")) {
                    DF.log("Stalker postCensoredFlagForChannel ОБНОВЛЕНИЕ АВТОРИЗАЦИИ", jObject.getString("error"));
                    refreshAuthTask = new TaskRefreshAuth(chID, null);
                    refreshAuthTask.execute("postCensoredFlagForChannel");
                    return "Обновление авторизации";
                }else return "error " + jObject.getString("error");}else return "uncaught";
        } catch (JSONException e) {
            e.printStackTrace();
            return "error " + e;
        }
    }

    /**
     * Reads the account settings and returns only results.parent_password as text. An expired
     * token queues a repeat whose password is not returned to this caller. Other ERROR texts give
     * "error " plus the text, and a status that is neither falls through to the raw body.
     */
    public String getParentPassword(){
        InputStream inputStream = null;
        String result = "";
        HttpGet httpget = new HttpGet(Settings.apiAddress + "/users/"+userId+"/settings");
        httpget.setHeader("Accept", "application/json");
        httpget.setHeader("Accept-Language","ru-RU");
        httpget.setHeader("Authorization", "Bearer "+accessToken);
        try {
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            // json to string
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            result = sb.toString();
        } catch (Exception e) {
            return "error " + e;
        } finally {
            try{if(inputStream != null){
                inputStream.close();
            }
            }catch(Exception squish){
                return "error ping Exception squish";}
        }
        DF.log("Stalker getParentPassword result",result);
        try {
            JSONObject jObject = new JSONObject(result);
            String status = jObject.getString("status");
            if (status.equals("OK")) {
                // getJSONObject throws if results is not an object, which leads to the "error "
                // return in the catch below.
                return jObject.getJSONObject("results").getString("parent_password");
            } else if (status.equals("ERROR")) {
                if (jObject.getString("error").equals("Access token wrong or expired")) {
                    DF.log("Stalker getParentPassword ОБНОВЛЕНИЕ АВТОРИЗАЦИИ", jObject.getString("error"));
                    refreshAuthTask = new TaskRefreshAuth(null, null);
                    refreshAuthTask.execute("getParentPassword");
                    return "Обновление авторизации";
                }else return "error " + jObject.getString("error");}
        } catch (JSONException e) {
            e.printStackTrace();
            return "error " + e;
        }
        return result;
    }

    /**
     * Sends the new parent password as a form field in a PUT to the settings endpoint and returns
     * the "results" text on OK. On an expired token, the new password is kept in the refresh task
     * as param1 so the PUT can be repeated.
     */
    public String putParentPassword(String newParentPassword){
        InputStream inputStream = null;
        String result = "";
        HttpPut httpput = new HttpPut(Settings.apiAddress + "/users/"+userId+"/settings");
        httpput.setHeader("Accept", "application/json");
        httpput.setHeader("Authorization", "Bearer "+accessToken);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("parent_password", newParentPassword));
        try {
            httpput.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return "error putParentPassword "+e1;
        }
        try {
            HttpResponse response = httpclient.execute(httpput);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            // json to string
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            result = sb.toString();
            DF.log("Stalker putParentPassword result",result);
        } catch (Exception e) {
            return "error "+e;
        } finally {
            try{if(inputStream != null){
                inputStream.close();
            }
            }catch(Exception squish){
                return "error putParentPassword Exception squish";}
        }
        try {
            JSONObject jObject = new JSONObject(result);
            String status = jObject.getString("status");
            if (status.equals("OK")) {
                return jObject.getString("results");
            }else if (status.equals("ERROR")){
                if (jObject.getString("error").equals("Access token wrong or expired")) {
                    DF.log("Stalker putParentPassword ОБНОВЛЕНИЕ АВТОРИЗАЦИИ", jObject.getString("error"));
                    refreshAuthTask = new TaskRefreshAuth(newParentPassword, null);
                    refreshAuthTask.execute("putParentPassword");
                    return "Обновление авторизации";
                }else return "error " + jObject.getString("error");}else return "uncaught";
        } catch (JSONException e) {
            e.printStackTrace();
            return "error " + e;
        }
    }

    /**
     * Posts a type and media id to media-info and returns the "results" text on OK. Both arguments
     * are saved in the refresh task, id as param1 and type as param2, so an expired-token answer
     * leads to the same post being repeated. deleteMediaInfo sends a DELETE to the same path
     * without arguments.
     */
    public String postMediaInfo(String id, String type){
        InputStream inputStream = null;
        String result = "";
        HttpPost httppost = new HttpPost(Settings.apiAddress + "/users/"+userId+"/media-info");
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Authorization", "Bearer "+accessToken);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("type", type));
        nameValuePairs.add(new BasicNameValuePair("media_id", id));
        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return "error postMediaInfo " + e1;
        }
        try {
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            // json to string
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            result = sb.toString();
            DF.log("Stalker postMediaInfo result",result);
        } catch (Exception e) {
            return "error "+e;
        } finally {
            try{if(inputStream != null){
                inputStream.close();
            }
            }catch(Exception squish){
                return "error postMediaInfo Exception squish";}
        }
        try {
            JSONObject jObject = new JSONObject(result);
            String status = jObject.getString("status");
            if (status.equals("OK")) {
                return jObject.getString("results");
            }else if (status.equals("ERROR")){
                if (jObject.getString("error").equals("Access token wrong or expired")) {
                    DF.log("Stalker postMediaInfo ОБНОВЛЕНИЕ АВТОРИЗАЦИИ", jObject.getString("error"));
                    refreshAuthTask = new TaskRefreshAuth(id, type);
                    refreshAuthTask.execute("postMediaInfo");
                    return "Обновление авторизации";
                }else return "error " + jObject.getString("error");}else return "uncaught";
        } catch (JSONException e) {
            e.printStackTrace();
            return "error postMediaInfo "+e;
        }
    }

    /**
     * DELETE on the user's media-info path. Like the other write calls, it returns the "results"
     * text, an "error" string, the refresh placeholder or "uncaught". runDeleteMediaInfo wraps it
     * in a background task.
     */
    public String deleteMediaInfo(){
        InputStream inputStream = null;
        String result = "";
        HttpDelete httpdelete = new HttpDelete(Settings.apiAddress + "/users/"+userId+"/media-info");
        httpdelete.setHeader("Accept", "application/json");
        httpdelete.setHeader("Authorization", "Bearer "+accessToken);
        try {
            HttpResponse response = httpclient.execute(httpdelete);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            result = sb.toString();
            DF.log("Stalker deleteMediaInfo result",result);
        } catch (Exception e) {
            return "error "+e;
        } finally {
            try{if(inputStream != null){
                inputStream.close();
            }
            }catch(Exception squish){
                return "error deleteMediaInfo Exception squish";}
        }
        try {
            JSONObject jObject = new JSONObject(result);
            String status = jObject.getString("status");
            if (status.equals("OK")) {
                return jObject.getString("results");
            }else if (status.equals("ERROR")){
                if (jObject.getString("error").equals("Access token wrong or expired")) {
                    DF.log("Stalker deleteMediaInfo ОБНОВЛЕНИЕ АВТОРИЗАЦИИ", jObject.getString("error"));
                    refreshAuthTask = new TaskRefreshAuth(null, null);
                    refreshAuthTask.execute("deleteMediaInfo");
                    return "Обновление авторизации";
                }else return "error " + jObject.getString("error");}else return "uncaught";
        } catch (JSONException e) {
            e.printStackTrace();
            return "error"+e;
        }
    }

    /**
     * Fetches a JSON object from Settings.networkCheckAddress, without token or user id, and
     * returns {friend, ip, msg} as text. Request and close failures are only swallowed or printed,
     * so the method returns {"", "", ""} rather than throwing for them. Keys are read in order, so
     * a missing ip leaves friend filled and the rest empty.
     */
    public String[] networkCheck(){
        InputStream inputStream = null;
        String result = "";
        String[] answer = {"","",""};
        HttpGet httpget = new HttpGet(Settings.networkCheckAddress + "/");
        httpget.setHeader("Accept", "application/json");
        try {
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            // json to string
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            result = sb.toString();
        } catch (Exception e) {
        } finally {
            try{if(inputStream != null){
                inputStream.close();}
            }catch(Exception squish){squish.printStackTrace();
            }
        }
        DF.log("Stalker networkCheck",result);
        try {
            JSONObject jObject = new JSONObject(result);
            answer[0] = jObject.getString("friend");
            answer[1] = jObject.getString("ip");
            answer[2] = jObject.getString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Rebuilds favoriteChannels from channels in two passes. The first counts rows whose favorite
     * column equals the text "1" to size the array, and the second copies them in channels order.
     * For favorite flags "1", "0", "1", it builds 2 rows whose index column holds "0" and "2".
     * channels must be non-null, so getChannelsData has to have succeeded before a direct call.
     */
    public void createFavoriteList(){
        Log.e("mylog Stalker createFavoriteList","in there");
        favoriteChannelsSize=0;
        for (int i = 0; i < channels.length; i++) {
            // Calling equals on the constant text makes a null favorite cell count as not
            // favourite; values such as "true" or "1.0" do not count either.
            if (String.valueOf(1).equals(channels[i][5])) {
                favoriteChannelsSize++;
            }
        }
        favoriteChannels = new String[favoriteChannelsSize][9];
        int f = 0;
        for (int i = 0; i < channels.length; i++) {
            if (String.valueOf(1).equals(channels[i][5])) {
                favoriteChannels[f][0] = channels[i][0];
                favoriteChannels[f][1] = channels[i][1];
                favoriteChannels[f][2] = channels[i][2];
                favoriteChannels[f][3] = channels[i][3];
                favoriteChannels[f][4] = channels[i][4];
                favoriteChannels[f][5] = channels[i][5];
                favoriteChannels[f][6] = channels[i][6];
                // The row's position in channels, as text, links each favourite back to its full
                // entry.
                favoriteChannels[f][7] = String.valueOf(i);
                // censored moves from column 7 to column 8 because column 7 now holds the index.
                favoriteChannels[f][8] = channels[i][7];
                Log.e("mylog Stalker createFavoriteList favoriteChannels[][1]", favoriteChannels[f][1]);
                f++;
            }
        }
    }

    /**
     * Runs deleteMediaInfo on an AsyncTask so the caller does not perform the request itself.
     * execute() uses the default serial executor, so the task waits behind any other task queued
     * there, and its result is discarded.
     */
    public void runDeleteMediaInfo(){
        DF.log("Stalker runDeleteMediaInfo","in there");
        class TaskDeleteMediaInfo extends AsyncTask<Void, Void, String> {
            @Override
            protected String doInBackground(Void... params) {
                deleteMediaInfo();
                // The task defines no onPostExecute, so nothing reads this value.
                return null;
            }
        }
        TaskDeleteMediaInfo deleteMediaInfoTask = new TaskDeleteMediaInfo();
        deleteMediaInfoTask.execute();
    }

    /**
     * Background job that refreshes the tokens and then repeats a named API call. The job name is
     * passed to execute or executeOnExecutor, and param1 and param2 hold the calling method's
     * arguments as strings, or null when it has none.
     */
    class TaskRefreshAuth extends AsyncTask<String, Void, String> {
        String param1, param2;

        public TaskRefreshAuth(String p1, String p2) {
            this.param1 = p1;
            this.param2 = p2;
        }

        /**
         * Returns "error" when refreshAuthorization fails and otherwise the job name, after the
         * repeat has run; pingToStalker compares this value against its own name. Only the first
         * string passed to execute is used.
         */
        @Override
        protected String doInBackground(String... jobAfterRefreshAuth) {
            //без нового токена повтор снова получил бы отказ и снова запустил бы обновление
            if (refreshAuthorization().startsWith("error")) return "error";
            //повтор - здесь, в фоне: в главном потоке запросы к сети запрещены
            afterRefreshAuth(jobAfterRefreshAuth[0]);
            // The repeated call's own result is not returned; only the job name signals that the
            // refresh succeeded.
            return jobAfterRefreshAuth[0];
        }

        /**
         * Maps a job name back to its method and saved arguments. The pingToStalker case needs
         * nothing because its caller retries after get(), and an unknown name matches no case and
         * does nothing. A repeated call that again meets an expired token starts one more refresh
         * task of its own.
         */
        void afterRefreshAuth(String jobAfterRefreshAuth) {
            DF.log("Stalker TaskRefreshAuth afterRefreshAuth", "");
            switch (jobAfterRefreshAuth) {
                case "pingToStalker":
                    break;
                case "getChannelsData":
                    getChannelsData();
                    break;
                case "getEPG":
                    // param1 and param2 come from String.valueOf of ints in getEPG, so parsing
                    // them back yields the same numbers; a null here would throw
                    // NumberFormatException.
                    getEPG(Integer.parseInt(param1), Integer.parseInt(param2));
                    break;
                case "getChannelLink":
                    getChannelLink(Integer.parseInt(param1));
                    break;
                case "postOneFav":
                    postOneFav(param1);
                    break;
                case "deleteOneFav":
                    deleteOneFav(param1);
                    break;
                case "getMessage":
                    getMessage();
                    break;
                case "postCensoredFlagForChannel":
                    postCensoredFlagForChannel(param1);
                    break;
                case "getParentPassword":
                    getParentPassword();
                    break;
                case "putParentPassword":
                    putParentPassword(param1);
                    break;
                case "postMediaInfo":
                    // Argument order matters: postMediaInfo stored id as param1 and type as
                    // param2.
                    postMediaInfo(param1, param2);
                    break;
                case "deleteMediaInfo":
                    deleteMediaInfo();
                    break;
            }
        }
    }

}
