/* Stand-in for the Google Mobile Ads SDK: ResponseInfo (type only; no field of it is read). */
package com.google.android.gms.ads;

public final class ResponseInfo {
    private ResponseInfo() {}
}
