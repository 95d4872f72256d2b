// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an ad service
// that is not reached from here.
// No ad service is rebuilt: nothing here ever loads an ad.
package com.facebook.ads;

/**
 * An ad, as the listeners receive it.
 */
public interface Ad {
}
