// Stand-in for the Vungle SDK, which no registry here serves. Ad services are not rebuilt: this only
// lets the app's code run.
package com.vungle.warren;

public class Vungle {
    public enum Consent {
        OPTED_IN
    }
}
