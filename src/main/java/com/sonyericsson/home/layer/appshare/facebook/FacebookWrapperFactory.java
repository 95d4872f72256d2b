package com.sonyericsson.home.layer.appshare.facebook;

import android.content.Context;

/**
 * The factory of FacebookWrapper.
 * Allows the creation of Facebook wrapper objects
 * with a valid application context. Use this factory so we
 * can unit test the FacebookWrapper class.
 */
public class FacebookWrapperFactory {

    /**
     * Used only for unit test.
     */
    private static FacebookWrapper sMockedFacebookWrapper;

    /**
     * Create Facebook wrapper.
     * @param context Context that can be used.
     * @return the not null Facebook wrapper object if creation is successful.
     */
    public static FacebookWrapper createFacebookWrapper(final Context context) {
        // A registered mock wins, even for a null context. Without a mock, a null context gives
        // null rather than a wrapper.
        return (sMockedFacebookWrapper != null) ? sMockedFacebookWrapper :
            (context != null ? new FacebookWrapper(context) : null);
    }

    /**
     * Set the mocked FacebookWrapper for unit test usage.
     * @param facebookWrapper the mocked FacebookWrapper to be set.
     */
    public static void setMockedFacebookWrapper(final FacebookWrapper facebookWrapper) {
        // The mock is static and shared by all callers. It stays until it is set back to null.
        sMockedFacebookWrapper = facebookWrapper;
    }

}
