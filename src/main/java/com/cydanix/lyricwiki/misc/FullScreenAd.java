/*
 * Shows a full-screen interstitial ad after a countdown that carries over between instances. The
 * constructor starts a timer with 1-second ticks from the stored remaining time, and each tick
 * saves what is left under KEY_AD_REMAINING_TIME. When the timer ends, the ad loads with the DFP
 * unit and, after one failure, with the other unit. display shows a loaded ad and clears the
 * stored time, or else calls the callback at once. destroy stops the timer and turns later display
 * and loadAd calls into no-ops.
 */
package com.cydanix.lyricwiki.misc;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.cydanix.lyricwiki.LyricallyApp;

public final class FullScreenAd {
    /**
     * Registered as test devices only when LyricallyApp reports a debug build; the emulator is
     * added in every build.
     */
    private static final String[] TEST_DEVICE_IDS = {
        "1223329A8DEC88BFF50999AABA5124C8",
        "C91C77188415709E933D79CC433D2E51",
        "465758B97BD1A2945EFC5D52084A9046",
        "2CBBEF1808E6D78CCA5D5BF547B3DBD0",
        "EA414A67831CDD4FB0C71379409C7912",
        "1266317C96C881C1CA9012C857D8957D",
        "A430A16949A83B1BFF4158F8DD058F75",
        "F295BDBC4ABE50A49FF2BA92F0101384",
        "348520D86FDB249C1CECB2B3C99CC9E7",
        "A7103B6469AEBCAF04FFCF3FF0BD0DA3"
    };
    private static final String TAG = FullScreenAd.class.getSimpleName();
    private Context mContext;

    private PublisherInterstitialAd mInterstitialAd;
    /**
     * Set by destroy and never cleared; display and loadAd check it before doing anything.
     */
    private boolean mIsDestroyed;
    private AdTimer mTimer;

    public FullScreenAd(Context context) {
        mContext = context;
        startTimer();
    }

    private PublisherAdRequest buildAdRequest() {
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

        if (LyricallyApp.isDebugBuild()) {
            for (String deviceId : TEST_DEVICE_IDS) {
                builder.addTestDevice(deviceId);
            }
        }

        return builder.build();
    }

    public void destroy() {
        mIsDestroyed = true;
        mContext = null;

        mInterstitialAd = null;

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void display(final AdFinishedCallback callback) {
        // After destroy the callback is not called at all.
        if (!mIsDestroyed) {
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                // Clearing the saved time makes the next startTimer read the 900000 ms default, so
                // a full countdown follows a shown ad.
                Preferences.removeGlobal("KEY_AD_REMAINING_TIME");

                AdListener adListener = new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();

                        if (callback != null) {
                            callback.onAdFinished();
                        }
                        // Dropped after closing so the same ad is not shown twice; later display
                        // calls take the callback branch until a new ad loads.
                        mInterstitialAd = null;
                    }
                };

                mInterstitialAd.setAdListener(adListener);
                mInterstitialAd.show();

            } else if (callback != null) {
                callback.onAdFinished();
            }
        }
    }

    /**
     * Throws before creating the ad when Play services are unavailable, so mInterstitialAd keeps
     * its previous value.
     */
    private void loadAd(final boolean useDfpTag) throws GooglePlayServicesUnavailableException {
        if (!mIsDestroyed) {
            if (!GooglePlayServices.isAvailable()) {
                throw new GooglePlayServicesUnavailableException();
            }

            mInterstitialAd = new PublisherInterstitialAd(mContext);

            AdListener adListener = new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    Log.e(TAG, "Ad failed to load! (errorCode: " + errorCode + ")");

                    try {
                        // A failed load of the DFP unit retries once with the other ad unit.
                        if (useDfpTag) {
                            // The retry passes false, and that call does not retry, so loading
                            // stops after the second unit fails.
                            loadAd(false);
                        }

                    } catch (GooglePlayServicesUnavailableException e) {
                        Log.e(TAG, "Google Play services are unavailable when trying to load ad using DFP tag!", e);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    Log.d(TAG, "Ad has finished loading.");
                }
            };

            mInterstitialAd.setAdListener(adListener);

            if (useDfpTag) {
                mInterstitialAd.setAdUnitId("YOUR_DFP_AD_UNIT_ID");

            } else {
                mInterstitialAd.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
            }

            PublisherAdRequest adRequest = buildAdRequest();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    private void startTimer() {
        // Resumes the countdown saved by the last timer. When nothing is stored, 900000 ms (15
        // minutes) is used, and the check below resets the -1 written by onFinish, or 0, to the
        // same value.
        long adRemainingTime = Preferences.getGlobalLong("KEY_AD_REMAINING_TIME", 900000L);
        if (adRemainingTime < 1) {
            adRemainingTime = 900000L;
        }

        mTimer = new AdTimer(adRemainingTime);
        mTimer.start();
    }

    public interface AdFinishedCallback {
        void onAdFinished();
    }

    private final class AdTimer extends CountDownTimer {
        private long mRemainingTime;

        private AdTimer(long millisInFuture) {
            // Ticks every 1000 ms, so about one second of progress at most is missing from the
            // saved time.
            super(millisInFuture, 1000L);
            Log.d(TAG, "Timer starting with " + millisInFuture + "ms on the clock and 1000ms per tick");
        }

        private void cacheRemainingTime() {
            Preferences.storeGlobal("KEY_AD_REMAINING_TIME", mRemainingTime);
        }

        @Override
        public void onFinish() {
            // -1 marks the countdown as ended; startTimer treats any value below 1 as a new
            // 15-minute wait.
            Preferences.storeGlobal("KEY_AD_REMAINING_TIME", -1L);
            Log.d(TAG, "Timer finished");

            try {
                loadAd(true);
            } catch (GooglePlayServicesUnavailableException e) {
                Log.e(TAG, "Google Play services are unavailable when trying to load ad!", e);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mRemainingTime = millisUntilFinished;

            Log.d(TAG, "Timer tick with " + millisUntilFinished + "ms left");
            cacheRemainingTime();
        }
    }
}
