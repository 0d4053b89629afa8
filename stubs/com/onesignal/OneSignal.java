// Stand-in for the OneSignal push notification SDK, which no registry here serves and whose push
// server can't be had: init() registers the device under a new random player ID. Called members only.
package com.onesignal;

import android.app.NotificationManager;
import android.content.Context;

import java.util.UUID;

public class OneSignal
{
    public enum OSInFocusDisplayOption { Notification }

    public interface NotificationOpenedHandler
    {
        void notificationOpened(OSNotificationOpenResult result);
    }

    private static Context appContext;
    private static String userId;

    public static Builder startInit(Context context)
    {
        appContext = context.getApplicationContext();
        return new Builder();
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState()
    {
        return new OSPermissionSubscriptionState(userId);
    }

    public static void clearOneSignalNotifications()
    {
        ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static class Builder
    {
        /**
         * The handler is dropped here, whereas OneSignal calls it when a notification is opened.
         */
        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler)
        {
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option)
        {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe)
        {
            return this;
        }

        public void init()
        {
            if (userId == null)
                userId = UUID.randomUUID().toString();
        }
    }
}
