// Stand-in for the push SDK's subscription state (see OneSignal.java).
package com.onesignal;

public class OSPermissionSubscriptionState
{
    private final OSSubscriptionState subscriptionStatus;

    OSPermissionSubscriptionState(String userId)
    {
        subscriptionStatus = new OSSubscriptionState(userId);
    }

    public OSSubscriptionState getSubscriptionStatus()
    {
        return subscriptionStatus;
    }
}
