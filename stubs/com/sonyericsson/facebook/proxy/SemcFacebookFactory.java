// Stand-in for the platform's Facebook proxy library (com.sonyericsson.facebook.proxy), which no
// registry serves. The platform's Facebook integration is not on this machine.
package com.sonyericsson.facebook.proxy;

/**
 * Makes {@link SemcFacebook} instances.
 */
public final class SemcFacebookFactory {

    private SemcFacebookFactory() {
    }

    public static SemcFacebook createSemcFacebook() {
        return new SemcFacebook();
    }
}
