/* Stand-in for the Google Mobile Ads SDK: LoadAdError, the error of a failed ad load. */
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    private final ResponseInfo responseInfo;

    public LoadAdError(int code, String message, String domain, AdError cause, ResponseInfo responseInfo) {
        super(code, message, domain);
        this.responseInfo = responseInfo;
    }

    /** Null: a request refused before it reached an ad server has no response. */
    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }
}
