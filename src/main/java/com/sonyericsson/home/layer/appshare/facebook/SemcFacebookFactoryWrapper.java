package com.sonyericsson.home.layer.appshare.facebook;

import com.sonyericsson.facebook.proxy.SemcFacebook;
import com.sonyericsson.facebook.proxy.SemcFacebookFactory;

/**
 * Use this wrap class for creating SemcFacebook object.
 * In unit test case, we can create mocked SemcFacebook object to
 * test our FacebookWrapper class.
 * In actual context, we just create real SemcFacebook object
 * and return it.
 */
public class SemcFacebookFactoryWrapper {

    /**
     * Only used for unit test purpose.
     * In unit test case, the client code will set the object directly.
     */
    private static SemcFacebook mMockedSemcFacebook;

    /**
     * Create SemcFacebook instance.
     * In unit test case, we just return the mock SemcFacebook object.
     * In actual context, we create and return a real object.
     * @return A SemcFacebook instance.
     */
    public static SemcFacebook createSemcFacebook() {
        // The mock takes priority. Otherwise the real factory is used, and its result may be null.
        // FacebookWrapper treats null as no Facebook account.
        return (mMockedSemcFacebook != null) ? mMockedSemcFacebook : SemcFacebookFactory
                .createSemcFacebook();
    }

    /**
     * Always call this method to set mocked SemcFacebook object
     * from test case before running any case.
     * If you don't set the object, then always get real SemcFacebook object
     * in createSemcFacebook().
     * @param mockedSemcFacebook The mocked SemcFacebook object.
     */
    public static void setMockedSemcFacebook(final SemcFacebook mockedSemcFacebook) {
        // This static field affects every later createSemcFacebook() call in the process. Passing
        // null restores the real factory.
        mMockedSemcFacebook = mockedSemcFacebook;
    }
}
