// Stand-in for the push SDK's subscription state (see OneSignal.java): the player ID, null before init().
package com.onesignal;

public class OSPermissionSubscriptionState
{
    private final SubscriptionState subscriptionStatus;

    OSPermissionSubscriptionState(String userId)
    {
        subscriptionStatus = new SubscriptionState(userId);
    }

    public SubscriptionState getSubscriptionStatus()
    {
        return subscriptionStatus;
    }

    public static class SubscriptionState
    {
        private final String userId;

        SubscriptionState(String userId)
        {
            this.userId = userId;
        }

        public String getUserId()
        {
            return userId;
        }
    }
}
