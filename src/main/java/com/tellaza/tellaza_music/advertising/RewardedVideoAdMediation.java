/*
 * Puts a rewarded video ad in front of music downloads. The constructor sets ad-network consent,
 * builds one shared request with AdColony extras and loads the first ad. showRewardedVideo sends
 * update downloads, those with a non-empty exclusion, straight to DownloadFiles without an ad.
 * Otherwise it shows the loaded ad, pausing playback while it is open and starting the download
 * when the reward is earned or the ad cannot be shown. It reloads a fresh ad after each one is
 * used. If no ad is loaded, the download starts at once and a reload begins.
 */
package com.tellaza.tellaza_music.advertising;

import android.util.Log;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.tellaza.tellaza_music.MainActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.Vungle;

public class RewardedVideoAdMediation {
    private MainActivity mainActivity = null;
    private RewardedAd rewardedAd = null;
    private PublisherAdRequest adRequest = null;

    /**
     * The callbacks read this field rather than the argument, so a newer call to showRewardedVideo
     * before a reward arrives changes which file is downloaded.
     */
    private String m_sDownloadJSON = "";
    /**
     * This flag is set from the playing state just before the ad is shown, so restartPlayback
     * resumes only music that the ad itself paused.
     */
    private boolean m_bRestartPlayback = false;
    
    public RewardedVideoAdMediation(MainActivity mainActivity) {
        this.mainActivity = mainActivity;

        VungleConsent.updateConsentStatus(Vungle.Consent.OPTED_IN,
                "1.0.0");

        // The request is built once here and reused by every later loadAd call.
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        builder.addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build());
        adRequest = builder.build();

        Chartboost.setPIDataUseConsent(this.mainActivity, Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);

        rewardedAd = createAndLoadRewardedAdAdmob();
    }

    /**
     * A RewardedAd is used once, so this makes and starts loading a new instance each time; load
     * results are only logged.
     */
    public RewardedAd createAndLoadRewardedAdAdmob() {
        RewardedAd ad = new RewardedAd(this.mainActivity,
                "ca-app-pub-0000000000000000/0000000000");
        RewardedAdLoadCallback adLoadCallback =
                new RewardedAdLoadCallback() {
                    @Override
                    public void onRewardedAdLoaded() {
                        // Ad successfully loaded.
                        Log.d("TAG","Ad successfully loaded.");
                    }
                    @Override
                    public void onRewardedAdFailedToLoad(int errorCode) {
                        // Cases fall through on purpose
                        switch (errorCode) {
                            // For example, INVALID_REQUEST logs all three messages and
                            // NETWORK_ERROR logs the last two. Any other code logs only the final
                            // line.
                            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                                Log.d("TAG","The ad request was invalid; for instance, the ad unit ID was incorrect.");
                            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                                Log.d("TAG","The ad request was unsuccessful due to network connectivity.");
                            case AdRequest.ERROR_CODE_NO_FILL:
                                Log.d("TAG","The ad request was successful, but no ad was returned due to lack of ad inventory.");
                        }
                        Log.d("TAG","Ad failed to load.");

                        // Ad failed to load.
                    }
                };
        ad.loadAd(adRequest, adLoadCallback);

        return ad;
    }

    public void showRewardedVideo(String sDownloadJSON){
        m_sDownloadJSON = sDownloadJSON;
        if(!isMusicFileUpdate(m_sDownloadJSON))
        {
            if (rewardedAd.isLoaded()) {
                m_bRestartPlayback = false;
                if (mainActivity.getPlayingStatus()) {
                    m_bRestartPlayback = true;
                }
                RewardedAdCallback adCallback = new RewardedAdCallback() {
                    @Override
                    public void onRewardedAdOpened() {
                        // Ad opened.
                        Log.d("TAG", "The rewarded ad opened.");

                        mainActivity.javascriptPlayerPause();
                        mainActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(mainActivity, "Download starts after advertising.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onRewardedAdClosed() {
                        // Ad closed.

                        Log.d("TAG", "The rewarded ad closed.");
                        // Closing triggers no download, so a user who closes the ad before earning
                        // the reward gets no file; only onUserEarnedReward starts it.
                        rewardedAd = createAndLoadRewardedAdAdmob();
                        restartPlayback();
                    }

                    @Override
                    public void onUserEarnedReward(RewardItem reward) {
                        // User earned reward.
                        DownloadFile(m_sDownloadJSON, false);
                    }

                    @Override
                    public void onRewardedAdFailedToShow(int errorCode) {
                        // Ad failed to display.
                        Log.d("TAG", "The rewarded ad failed.");

                        // Playback resumes, the spent ad is replaced and the download starts without
                        // an ad.
                        rewardedAd = createAndLoadRewardedAdAdmob();
                        DownloadFile(m_sDownloadJSON, false);
                        restartPlayback();
                    }
                };
                // The outcome arrives through adCallback, so this returns before any download
                // starts.
                rewardedAd.show(mainActivity, adCallback);
            } else {
                Log.d("TAG", "The rewarded ad wasn't loaded yet.");
                // With no ad ready, the download proceeds without one and a new ad starts loading
                // for the next request.
                rewardedAd = createAndLoadRewardedAdAdmob();

                DownloadFile(m_sDownloadJSON, false);
            }
        }else{
            // Updates skip the ad entirely; true suppresses the "Download started." toast.
            DownloadFile(m_sDownloadJSON, true);
        }
    }

    private void restartPlayback() {
        if (m_bRestartPlayback) {
            mainActivity.javascriptPlayerPlay();
        }
    }

    /**
     * Each download gets its own new thread, because DownloadFiles.run blocks while it polls
     * DownloadManager.
     */
    public void DownloadFile(String sDownloadJSON, boolean bIsUpdate) {
        DownloadFiles df = new DownloadFiles(sDownloadJSON, this.mainActivity, bIsUpdate);
        new Thread(df).start();
    }

    private boolean isMusicFileUpdate(String sDownloadJSON)
    {
        // This DownloadFiles is created only to call isDownloadUpdate and is never run.
        DownloadFiles df = new DownloadFiles(sDownloadJSON, this.mainActivity, false);
        return df.isDownloadUpdate(sDownloadJSON);
    }
}
