// Stand-in for the Google Mobile Ads SDK, which no registry here serves. Ad services are not rebuilt:
// no ad is fetched or shown. Loading finishes asynchronously through the main looper, and show()
// reports opened, the reward, then closed, or fails to show for a finishing activity.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public class RewardedAd {
    private boolean loaded = false;

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(PublisherAdRequest request, final RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                loaded = true;
                callback.onRewardedAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        loaded = false;
        if (activity.isFinishing()) {
            callback.onRewardedAdFailedToShow(RewardedAdCallback.ERROR_CODE_APP_NOT_FOREGROUND);
            return;
        }
        callback.onRewardedAdOpened();
        callback.onUserEarnedReward(new RewardItem() {
        });
        callback.onRewardedAdClosed();
    }
}
