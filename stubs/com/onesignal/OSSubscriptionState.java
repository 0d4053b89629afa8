// Stand-in for the push SDK's subscription status (see OneSignal.java): the player ID, null before init().
package com.onesignal;

public class OSSubscriptionState
{
    private final String userId;

    OSSubscriptionState(String userId)
    {
        this.userId = userId;
    }

    public String getUserId()
    {
        return userId;
    }
}
