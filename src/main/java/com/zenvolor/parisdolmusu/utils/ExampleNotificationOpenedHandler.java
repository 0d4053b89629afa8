/*
 * Handles a tapped push notification whose extra data carries a "url". While the static
 * MainActivity.mainActivity is alive, it loads that URL in the activity on the UI thread. Once
 * that activity is destroyed, it starts a new MainActivity that gets the URL as its "url" extra.
 */
package com.zenvolor.parisdolmusu.utils;

import android.content.Context;
import android.content.Intent;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.zenvolor.parisdolmusu.MainActivity;

import org.json.JSONObject;

public class ExampleNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler
{
    @Override
    public void notificationOpened(OSNotificationOpenResult result)
    {
        JSONObject data = result.notification.payload.additionalData;
        // A notification with no data or no url key is ignored.
        if (data == null || !data.has("url"))
            return;
        final String url = data.optString("url");
        final MainActivity activity = MainActivity.mainActivity;
        if (!activity.isDestroyed())
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    activity.openURL(url);
                }
            });
        }
        else
        {
            Context context = activity.getApplicationContext();
            Intent intent = new Intent(context, MainActivity.class);
            // Needed because the activity is started from an application context, which has no
            // task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("url", url);
            context.startActivity(intent);
        }
    }
}
