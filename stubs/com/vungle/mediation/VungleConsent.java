// Stand-in for the Vungle mediation adapter, which no registry here serves. Ad services are not
// rebuilt: this only lets the app's code run.
package com.vungle.mediation;

import com.vungle.warren.Vungle;

public class VungleConsent {
    public static void updateConsentStatus(Vungle.Consent consent, String consentMessageVersion) {
    }
}
