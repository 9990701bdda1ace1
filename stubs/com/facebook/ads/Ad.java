/* Stand-in for the Facebook Audience Network SDK: Ad, what every ad object is. */
package com.facebook.ads;

public interface Ad {
    void destroy();
}
