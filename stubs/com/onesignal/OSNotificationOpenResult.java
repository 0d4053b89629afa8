// Stand-in for the push SDK's open result (see OneSignal.java): the opened notification's payload.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationOpenResult
{
    public OSNotification notification = new OSNotification();

    public static class OSNotification
    {
        public Payload payload = new Payload();
    }

    public static class Payload
    {
        public JSONObject additionalData;
    }
}
