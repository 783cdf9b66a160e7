// Stand-in for the Google Mobile Ads SDK, which no registry here serves. Ad services are not rebuilt:
// this only lets the app's code run.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
