// Stand-in for the Google Mobile Ads SDK, which no registry here serves. Ad services are not rebuilt:
// this only lets the app's code run.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;
}
