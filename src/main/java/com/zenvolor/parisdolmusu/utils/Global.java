/*
 * Holds static helpers used by the activities and the bridge, among them a name lookup of the app
 * domain used as a connectivity check and a fade-out for the splash view. It also posts the push
 * player ID with the Android ID to the server. Only a successful answer writes the stored player
 * ID and the sent flag into the app's private shared preferences, which the two getters read back.
 */
package com.zenvolor.parisdolmusu.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.zenvolor.parisdolmusu.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.net.InetAddress;

public class Global
{
    private static final String PREFERENCES = "parisdolmusu";
    private static final String DEVICE_TOKEN_SENT = "deviceTokenSent";
    private static final String DEVICE_PLAYER_ID = "devicePlayerID";

    /**
     * Only the domain name is resolved, so true says nothing about whether the server answers; any
     * failure, including no network, gives false.
     */
    public static boolean isInternetAvailable()
    {
        try
        {
            InetAddress.getByName(MainActivity.domainURL);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * The fade takes 500 ms, and GONE is set only in the end action, so the view keeps its place
     * in the layout while it fades.
     */
    public static void fadeOutAndHideView(final View view)
    {
        view.animate().alpha(0f).setDuration(500).withEndAction(new Runnable()
        {
            @Override
            public void run()
            {
                view.setVisibility(View.GONE);
            }
        });
    }

    public static String getAndroidID(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Kept as a string: "0" until a post succeeds, then "1".
     */
    public static String getDeviceTokenSent(Context context)
    {
        return getPreferences(context).getString(DEVICE_TOKEN_SENT, "0");
    }

    /**
     * Empty until the first successful post stores the player ID that was sent.
     */
    public static String getDevicePlayerID(Context context)
    {
        return getPreferences(context).getString(DEVICE_PLAYER_ID, "");
    }

    // Runs on sendToken's Timer thread, which has no Looper: the request and its answer stay on it.
    public static void SendPlayerIDToServer(final Context context)
    {
        final String playerID = MainActivity.oneSignalPlayerID;
        RequestParams params = new RequestParams();
        params.put("playerID", playerID);
        params.put("deviceID", getAndroidID(context));
        SyncHttpClient client = new SyncHttpClient();
        // 30000 ms, so a server that never answers holds the calling thread for up to 30 s.
        client.setTimeout(30000);
        client.addHeader("User-Agent", "parisdolmusu_ANDROID");
        client.post(MainActivity.getURL() + "/web_servis/setPlayerID", params, new AsyncHttpResponseHandler(true)
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable)
            {
                Log.e("Global", "Player ID could not be sent: " + statusCode, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                // Both keys are written only here, so a failed post leaves the flag at "0" and any
                // earlier player ID in place. apply() writes them asynchronously.
                getPreferences(context).edit().putString(DEVICE_PLAYER_ID, playerID).putString(DEVICE_TOKEN_SENT, "1").apply();
            }
        });
    }

    public static void vibrate(Activity activity, long milliseconds)
    {
        ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
    }
}
