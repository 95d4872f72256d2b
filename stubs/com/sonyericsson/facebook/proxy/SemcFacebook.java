// Stand-in for the platform's Facebook proxy library (com.sonyericsson.facebook.proxy), which no
// registry serves. The platform's Facebook integration is not on this machine.
package com.sonyericsson.facebook.proxy;

import android.content.Context;

/**
 * The platform's Facebook integration.
 */
public class SemcFacebook {

    SemcFacebook() {
    }

    /** @return whether a Facebook account is set up on the device: not on this machine */
    public boolean isEnabled(Context context) {
        return false;
    }
}
