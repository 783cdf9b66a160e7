// Stand-in for the AdColony mediation adapter, which no registry here serves. Ad services are not
// rebuilt: this only lets the app's code run.
package com.jirbo.adcolony;

import android.os.Bundle;

public class AdColonyBundleBuilder {
    public static Bundle build() {
        return new Bundle();
    }
}
