// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which no registry serves.
// No ad service is rebuilt: nothing here ever loads an ad.
package com.facebook.ads;

/**
 * An ad, as the listeners receive it.
 */
public interface Ad {
}
