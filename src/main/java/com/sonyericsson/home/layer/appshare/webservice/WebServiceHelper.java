package com.sonyericsson.home.layer.appshare.webservice;

/**
 * A helper to simplify talking to {@link WebService}.
 */
public class WebServiceHelper {

    static final String BASE_MARKET_URI = "https://play.google.com/store/apps/details?id=";

    private WebService mWebService;

    /**
     * @param webService
     *            The web service object to use.
     */
    public WebServiceHelper(WebService webService) {
        mWebService = webService;
    }

    /**
     * Does a check to see if the supplied package name is available in the store for this user.
     *
     * @param packageName
     *            The package name to check for.
     * @return A url to the application in the Play app if it's available, null otherwise.
     * @throws ServerMethodException
     *             Thrown if web service operation failed for some reason.
     */
    public String getVerifiedMarketUrl(String packageName) throws ServerMethodException {
        // A null package name returns null without a network call. A "not available" reply also
        // returns null, while failures throw.
        String result = null;
        if (packageName != null) {
            boolean isAvailable = mWebService.isAppAvailable(packageName);
            if (isAvailable) {
                result = BASE_MARKET_URI + packageName;
            }
        }
        return result;
    }

    /**
     * Creates an Google Play uri without doing any verification. Just assumes this is
     * available in Google Play.
     *
     * @param packageName
     *            The package name to get the uri for.
     * @return The created uri.
     */
    public static String getMarketUrl(String packageName) {
        // No server round trip is made. The string matches what getVerifiedMarketUrl returns when
        // the app is available.
        return BASE_MARKET_URI + packageName;
    }

}
