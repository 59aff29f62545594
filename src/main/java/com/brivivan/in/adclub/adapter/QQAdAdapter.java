/*
 * Adapts the GDT ads SDK, started through GDTADManager, to the BaseAdapter contract for splash,
 * interstitial, full-screen video, native, feed and reward video ads. Each format keeps one ad
 * object per placement id in its own concurrent map; a load creates the object on first use,
 * stores it, and reuses it on later loads for the same id. Public load methods gate on isInit.
 * When it is false they destroy any cached ad and fail with Integer.MAX_VALUE; otherwise they pass
 * request fields such as timeout, width, count and reward details down to the ad object. Show and
 * is-loaded calls only consult the caches, and destroy releases all six formats for a placement.
 */
package com.brivivan.in.adclub.adapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.qq.e.comm.managers.GDTADManager;
import com.brivivan.reo.AdLoadListeners;
import com.brivivan.reo.AdRequestParams;
import com.brivivan.reo.AppIdProvider;
import com.brivivan.reo.QQFeedAd;
import com.brivivan.reo.QQFullScreenVideoAd;
import com.brivivan.reo.QQInterstitialAd;
import com.brivivan.reo.QQNativeAd;
import com.brivivan.reo.QQRewardVideoAd;
import com.brivivan.reo.QQSplashAd;
import com.brivivan.reo.TextResolver;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class QQAdAdapter extends BaseAdapter {
    /**
     * Independent caches keyed by placement id, so one id can hold an object in several maps at
     * once, for example a splash and a feed.
     */
    private ConcurrentMap<String, QQSplashAd> splashAdMap = new ConcurrentHashMap<>();
    private ConcurrentMap<String, QQInterstitialAd> interstitialAdMap = new ConcurrentHashMap<>();
    private ConcurrentMap<String, QQFullScreenVideoAd> fullScreenVideoAdMap = new ConcurrentHashMap<>();
    private ConcurrentMap<String, QQNativeAd> nativeAdMap = new ConcurrentHashMap<>();
    private ConcurrentMap<String, QQFeedAd> feedAdMap = new ConcurrentHashMap<>();
    private ConcurrentMap<String, QQRewardVideoAd> rewardVideoAdMap = new ConcurrentHashMap<>();

    @Override
    public void init(Application application) {
        // Passes the application and the app id from AppIdProvider to the SDK manager. Nothing
        // here catches exceptions, so a failure propagates to whoever calls init.
        GDTADManager.getInstance().initWith(application, AppIdProvider.getInstance(application).getAppId());
    }

    @Override
    public boolean isInit(Context context) {
        // Always true, so every load goes straight to its caching helper.
        return true;
    }

    @Override
    public void loadSplashAd(Activity activity, @NonNull AdRequestParams.SplashRequestParams splashRequestParams, AdLoadListeners.SplashLoadListener splashLoadListener) {
        // The placement id is read first because both the cache cleanup and the load need it.
        String placementId = splashRequestParams.getPlacementId();
        if (!isInit(activity)) {
            removeCacheSplash(placementId);
            if (splashLoadListener != null) {
                // The return inside the listener check and the one after it end the method the
                // same way; with a null listener the cache is still cleared, but no failure is
                // reported.
                splashLoadListener.onAdFailed(Integer.MAX_VALUE, TextResolver.resolve(""));
                return;
            }
            return;
        }
        // The request timeout goes to the splash object as given; no default or range check is
        // applied here.
        loadSplashAd(activity, placementId, splashRequestParams.getTimeout(), splashRequestParams.getContainer(), splashLoadListener);
    }

    @Override
    public void loadInterstitialAd(Activity activity, AdRequestParams.InterstitialRequestParams interstitialRequestParams, AdLoadListeners.InterstitialLoadListener interstitialLoadListener) {
        String placementId = interstitialRequestParams.getPlacementId();
        // The not-initialised path clears both the interstitial and full-screen caches, because
        // the ad type that chooses between them is not read on this path.
        if (!isInit(activity)) {
            removeCacheInterstitial(placementId);
            removeCacheFullScreenVideo(placementId);
            if (interstitialLoadListener != null) {
                interstitialLoadListener.onAdFailed(Integer.MAX_VALUE, TextResolver.resolve(""));
            }
        } else if (interstitialRequestParams.getAdType() == 0) {
            // Ad type 0 loads a plain interstitial and 1 a full-screen video. Any other value
            // falls through, so nothing loads and the listener is never called.
            loadInterstitialAd(activity, placementId, interstitialLoadListener);
        } else if (1 == interstitialRequestParams.getAdType()) {
            loadFullScreenVideoAd(activity, placementId, interstitialLoadListener);
        }
    }

    @Override
    public void loadNativeAd(Context context, AdRequestParams.NativeRequestParams nativeRequestParams, AdLoadListeners.NativeLoadListener nativeLoadListener) {
        String placementId = nativeRequestParams.getPlacementId();
        if (!isInit(context)) {
            removeCacheNative(placementId);
            if (nativeLoadListener != null) {
                nativeLoadListener.onAdFailed(Integer.MAX_VALUE, TextResolver.resolve(""));
                return;
            }
            return;
        }
        // The width arrives as a float and is rounded to an int inside the helper.
        loadNativeAd(context, placementId, nativeRequestParams.getAdWidth(), nativeLoadListener);
    }

    @Override
    public void loadFeedAd(Context context, AdRequestParams.FeedRequestParams feedRequestParams, AdLoadListeners.FeedLoadListener feedLoadListener) {
        String placementId = feedRequestParams.getPlacementId();
        if (!isInit(context)) {
            removeCacheFeed(placementId);
            if (feedLoadListener != null) {
                feedLoadListener.onAdFailed(Integer.MAX_VALUE, TextResolver.resolve(""));
                return;
            }
            return;
        }
        // The requested count is handed to the feed object unchanged.
        loadFeedAd(context, placementId, feedRequestParams.getCount(), feedLoadListener);
    }

    @Override
    public void destroy(String placementId) {
        // The order of these calls does not matter: each one destroys and drops only its own
        // format's entry, and ignores ids it does not hold.
        removeCacheSplash(placementId);
        removeCacheInterstitial(placementId);
        removeCacheFullScreenVideo(placementId);
        removeCacheRewardVideo(placementId);
        removeCacheNative(placementId);
        removeCacheFeed(placementId);
    }

    private void loadSplashAd(Activity activity, String placementId, int timeout, ViewGroup viewGroup, AdLoadListeners.SplashLoadListener splashLoadListener) {
        QQSplashAd splashAd;
        // Reusing the cached object means repeat loads for one placement go through the same
        // QQSplashAd, which receives the new timeout, container and listener each time.
        if (this.splashAdMap.containsKey(placementId)) {
            splashAd = this.splashAdMap.get(placementId);
        } else {
            splashAd = new QQSplashAd();
            this.splashAdMap.put(placementId, splashAd);
        }
        splashAd.load(activity, placementId, timeout, viewGroup, splashLoadListener);
    }

    private void removeCacheSplash(String placementId) {
        if (this.splashAdMap.containsKey(placementId)) {
            this.splashAdMap.get(placementId).destroy();
            this.splashAdMap.remove(placementId);
        }
    }

    private void loadInterstitialAd(Activity activity, String placementId, AdLoadListeners.InterstitialLoadListener interstitialLoadListener) {
        QQInterstitialAd interstitialAd;
        if (this.interstitialAdMap.containsKey(placementId)) {
            interstitialAd = this.interstitialAdMap.get(placementId);
        } else {
            // Interstitial and full-screen objects are constructed with the activity of the first
            // load for the placement; later loads reuse that object but pass the current activity
            // to load.
            interstitialAd = new QQInterstitialAd(activity);
            this.interstitialAdMap.put(placementId, interstitialAd);
        }
        interstitialAd.load(activity, placementId, interstitialLoadListener);
    }

    private void loadFullScreenVideoAd(Activity activity, String placementId, AdLoadListeners.InterstitialLoadListener interstitialLoadListener) {
        QQFullScreenVideoAd fullScreenVideoAd;
        if (this.fullScreenVideoAdMap.containsKey(placementId)) {
            fullScreenVideoAd = this.fullScreenVideoAdMap.get(placementId);
        } else {
            fullScreenVideoAd = new QQFullScreenVideoAd(activity);
            this.fullScreenVideoAdMap.put(placementId, fullScreenVideoAd);
        }
        fullScreenVideoAd.load(activity, placementId, interstitialLoadListener);
    }

    /**
     * Answers from the cache alone: false when nothing is cached for the placement, otherwise the
     * object's own isLoaded.
     */
    private boolean isInterstitialLoaded(Activity activity, String placementId) {
        QQInterstitialAd interstitialAd = this.interstitialAdMap.get(placementId);
        if (interstitialAd == null) {
            return false;
        }
        return interstitialAd.isLoaded();
    }

    private boolean isFullScreenVideoLoaded(Activity activity, String placementId) {
        QQFullScreenVideoAd fullScreenVideoAd = this.fullScreenVideoAdMap.get(placementId);
        if (fullScreenVideoAd == null) {
            return false;
        }
        return fullScreenVideoAd.isLoaded();
    }

    /**
     * With no cached object this returns quietly, so calling show before any load neither throws
     * nor reports anything.
     */
    private void showInterstitialAd(Activity activity, String placementId) {
        QQInterstitialAd interstitialAd = this.interstitialAdMap.get(placementId);
        if (interstitialAd == null) {
            return;
        }
        interstitialAd.show(activity);
    }

    private void showFullScreenVideoAd(Activity activity, String placementId) {
        QQFullScreenVideoAd fullScreenVideoAd = this.fullScreenVideoAdMap.get(placementId);
        if (fullScreenVideoAd == null) {
            return;
        }
        fullScreenVideoAd.show(activity);
    }

    @Override
    public void showInterstitialAd(Activity activity, AdRequestParams.InterstitialRequestParams interstitialRequestParams) {
        // Type 0 shows the interstitial, 1 the full-screen video, and any other value shows
        // nothing.
        if (interstitialRequestParams.getAdType() == 0) {
            showInterstitialAd(activity, interstitialRequestParams.getPlacementId());
        } else if (1 == interstitialRequestParams.getAdType()) {
            showFullScreenVideoAd(activity, interstitialRequestParams.getPlacementId());
        }
    }

    @Override
    public boolean isInterstitialAdLoaded(Activity activity, AdRequestParams.InterstitialRequestParams interstitialRequestParams) {
        // Unknown ad types report false, so a caller that checks before showing never treats them
        // as ready.
        if (interstitialRequestParams.getAdType() == 0) {
            return isInterstitialLoaded(activity, interstitialRequestParams.getPlacementId());
        }
        if (1 == interstitialRequestParams.getAdType()) {
            return isFullScreenVideoLoaded(activity, interstitialRequestParams.getPlacementId());
        }
        return false;
    }

    private void removeCacheInterstitial(String placementId) {
        // Destroy is called on the cached object before its entry is removed; ids with no entry
        // are left alone, as in the other removeCache helpers.
        if (this.interstitialAdMap.containsKey(placementId)) {
            this.interstitialAdMap.get(placementId).destroy();
            this.interstitialAdMap.remove(placementId);
        }
    }

    private void removeCacheFullScreenVideo(String placementId) {
        if (this.fullScreenVideoAdMap.containsKey(placementId)) {
            this.fullScreenVideoAdMap.get(placementId).destroy();
            this.fullScreenVideoAdMap.remove(placementId);
        }
    }

    private void removeCacheRewardVideo(String placementId) {
        if (this.rewardVideoAdMap.containsKey(placementId)) {
            this.rewardVideoAdMap.get(placementId).destroy();
            this.rewardVideoAdMap.remove(placementId);
        }
    }

    private void loadNativeAd(Context context, String placementId, float adWidth, AdLoadListeners.NativeLoadListener nativeLoadListener) {
        QQNativeAd nativeAd;
        if (this.nativeAdMap.containsKey(placementId)) {
            nativeAd = this.nativeAdMap.get(placementId);
        } else {
            nativeAd = new QQNativeAd();
            this.nativeAdMap.put(placementId, nativeAd);
        }
        // Math.round on a float yields an int, so a width of 320.4 becomes 320 and 320.5 becomes
        // 321.
        nativeAd.load(context, placementId, Math.round(adWidth), nativeLoadListener);
    }

    private void removeCacheNative(String placementId) {
        if (this.nativeAdMap.containsKey(placementId)) {
            this.nativeAdMap.get(placementId).destroy();
            this.nativeAdMap.remove(placementId);
        }
    }

    private void loadFeedAd(Context context, String placementId, int count, AdLoadListeners.FeedLoadListener feedLoadListener) {
        QQFeedAd feedAd;
        if (this.feedAdMap.containsKey(placementId)) {
            feedAd = this.feedAdMap.get(placementId);
        } else {
            // A new feed object is an empty anonymous subclass of QQFeedAd that adds no behaviour
            // of its own.
            feedAd = new QQFeedAd() {
            };
            this.feedAdMap.put(placementId, feedAd);
        }
        feedAd.load(context, placementId, count, feedLoadListener);
    }

    private void removeCacheFeed(String placementId) {
        if (this.feedAdMap.containsKey(placementId)) {
            this.feedAdMap.get(placementId).destroy();
            this.feedAdMap.remove(placementId);
        }
    }

    @Override
    public void loadRewardVideoAd(Context context, AdRequestParams.RewardVideoRequestParams rewardVideoRequestParams, AdLoadListeners.RewardVideoLoadListener rewardVideoLoadListener) {
        // Reward video uses the same gate as the other formats: when not initialised, the cached
        // reward ad is destroyed and the listener gets Integer.MAX_VALUE.
        String placementId = rewardVideoRequestParams.getPlacementId();
        if (!isInit(context)) {
            removeCacheRewardVideo(placementId);
            if (rewardVideoLoadListener != null) {
                rewardVideoLoadListener.onAdFailed(Integer.MAX_VALUE, TextResolver.resolve(""));
                return;
            }
            return;
        }
        // Reward name, amount and custom data come from the request and are passed on every load,
        // including loads that reuse a cached object.
        loadRewardVideoAd(context, placementId, rewardVideoRequestParams.getRewardName(), rewardVideoRequestParams.getRewardAmount(), rewardVideoRequestParams.getCustomData(), rewardVideoLoadListener);
    }

    @Override
    public boolean isRewardVideoAdLoaded(AdRequestParams.RewardVideoRequestParams rewardVideoRequestParams) {
        // Checks only the cache by placement id, so a placement that was never loaded reads as not
        // loaded.
        return isRewardVideoLoaded(rewardVideoRequestParams.getPlacementId());
    }

    @Override
    public void showRewardVideoAd(Activity activity, AdRequestParams.RewardVideoRequestParams rewardVideoRequestParams) {
        showRewardVideoAd(activity, rewardVideoRequestParams.getPlacementId());
    }

    private void loadRewardVideoAd(Context context, String placementId, String rewardName, int rewardAmount, String customData, AdLoadListeners.RewardVideoLoadListener rewardVideoLoadListener) {
        QQRewardVideoAd rewardVideoAd;
        if (this.rewardVideoAdMap.containsKey(placementId)) {
            rewardVideoAd = this.rewardVideoAdMap.get(placementId);
        } else {
            rewardVideoAd = new QQRewardVideoAd();
            this.rewardVideoAdMap.put(placementId, rewardVideoAd);
        }
        rewardVideoAd.load(context, placementId, rewardName, rewardAmount, customData, rewardVideoLoadListener);
    }

    private boolean isRewardVideoLoaded(String placementId) {
        QQRewardVideoAd rewardVideoAd = this.rewardVideoAdMap.get(placementId);
        if (rewardVideoAd == null) {
            return false;
        }
        return rewardVideoAd.isLoaded();
    }

    private void showRewardVideoAd(Activity activity, String placementId) {
        // With no cached reward ad for the placement, the call returns without showing anything.
        QQRewardVideoAd rewardVideoAd = this.rewardVideoAdMap.get(placementId);
        if (rewardVideoAd == null) {
            return;
        }
        rewardVideoAd.show(activity);
    }
}
