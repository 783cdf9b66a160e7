// Stand-in for the Chartboost SDK, which no registry here serves. Ad services are not rebuilt: this
// only lets the app's code run.
package com.chartboost.sdk;

import android.content.Context;

public class Chartboost {
    public enum CBPIDataUseConsent {
        NO_BEHAVIORAL
    }

    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
    }
}
