/*
 * Sets up the ByteDance open ad SDK and serves load, loaded-check and show calls for six ad
 * formats. Each format has its own concurrent map from code ID to one reusable ad object. A load
 * creates that object on first use and reuses it afterwards, while checks and shows only look it
 * up. The removeCache helpers destroy the object and drop it from its map. The public overrides
 * unpack the request parameter objects and delegate to private per-format helpers. Interstitial
 * requests are further split by ad type between the interstitial and full-screen video maps, and
 * destroy clears one code ID from every map.
 */
package com.brivivan.in.adclub.adapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.brivivan.reo.AdLoadListeners;
import com.brivivan.reo.AdRequestParams;
import com.brivivan.reo.AppIdProvider;
import com.brivivan.reo.AdSlotParams;
import com.brivivan.reo.FeedAd;
import com.brivivan.reo.FullScreenVideoAd;
import com.brivivan.reo.InterstitialAd;
import com.brivivan.reo.NativeAd;
import com.brivivan.reo.RewardVideoAd;
import com.brivivan.reo.ResourceUtils;
import com.brivivan.reo.SplashAd;
import com.brivivan.reo.TextResolver;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TTAdAdapter extends BaseAdapter {
    /**
     * These caches hold at most one ad object per code ID within each format, but the same code ID
     * can sit in several maps at once, so destroy and the interstitial error path remove it from
     * more than one.
     */
    private ConcurrentMap<String, SplashAd> splashAdMap;
    private ConcurrentMap<String, InterstitialAd> interstitialAdMap;
    private ConcurrentMap<String, FullScreenVideoAd> fullScreenVideoAdMap;
    private ConcurrentMap<String, NativeAd> nativeAdMap;
    private ConcurrentMap<String, FeedAd> feedAdMap;
    private ConcurrentMap<String, RewardVideoAd> rewardVideoAdMap;

    public TTAdAdapter() {
        splashAdMap = new ConcurrentHashMap<>();
        interstitialAdMap = new ConcurrentHashMap<>();
        fullScreenVideoAdMap = new ConcurrentHashMap<>();
        nativeAdMap = new ConcurrentHashMap<>();
        feedAdMap = new ConcurrentHashMap<>();
        rewardVideoAdMap = new ConcurrentHashMap<>();
    }

    @Override
    public boolean isInit(Context context) {
        // Returns true for every context without checking the SDK, so each load method goes
        // straight on to its private helper.
        return true;
    }

    @Override
    public void init(Application application) {
        // The app ID comes from AppIdProvider using the base context, and the same context
        // supplies the app name through a string resource looked up by name via ResourceUtils.
        Context applicationContext = application.getBaseContext();
        String appId = AppIdProvider.getInstance(applicationContext).getAppId();
        // Any exception thrown while building the config or starting the SDK is printed and
        // swallowed, so init returns normally and later load calls run whether or not setup
        // succeeded.
        try {
            TTAdSdk.init(
                    applicationContext,
                    new TTAdConfig.Builder()
                            .appId(appId)
                            .useTextureView(true)
                            .appName(applicationContext.getResources().getString(ResourceUtils.getStringId(applicationContext, TextResolver.resolve(""))))
                            .titleBarTheme(TTAdConstant.TITLE_BAR_THEME_LIGHT)
                            .allowShowNotify(true)
                            .debug(false)
                            .directDownloadNetworkType(TTAdConstant.NETWORK_STATE_WIFI, TTAdConstant.NETWORK_STATE_4G)
                            .supportMultiProcess(true)
                            .asyncInit(true)
                            .build());
            // Logs the SDK version reported by the ad manager once the init call has returned.
            Log.w(TextResolver.resolve(""), TextResolver.resolve("") + TTAdSdk.getAdManager().getSDKVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadSplashAd(Activity activity, @NonNull AdRequestParams.SplashRequestParams requestParams,
                             final AdLoadListeners.SplashLoadListener listener) {
        // On the not-initialised path the cached splash for this code ID is destroyed first, so a
        // later load starts from a fresh object, and then the listener, if one was given, receives
        // error code Integer.MAX_VALUE.
        if (!isInit(activity)) {
            removeCacheSplash(requestParams.getCodeId());
            if (null != listener) {
                listener.onError(Integer.MAX_VALUE, TextResolver.resolve(""));
            }
            return;
        }
        // Passes the application context rather than the activity, so the cached SplashAd is
        // created from and loaded with the application context.
        loadSplashAd(activity.getApplicationContext(), requestParams.getCodeId(), requestParams.getWidth(),
                requestParams.getHeight(), requestParams.getContainer(), listener);
    }

    @Override
    public void loadInterstitialAd(Activity activity, AdRequestParams.InterstitialRequestParams requestParams,
                                   final AdLoadListeners.InterstitialLoadListener listener) {
        // Clears both the interstitial and the full-screen entries for this code ID, since either
        // kind of object may have been cached under it.
        if (!isInit(activity)) {
            removeCacheInterstitial(requestParams.getCodeId());
            removeCacheFullScreenVideo(requestParams.getCodeId());
            if (null != listener) {
                listener.onError(Integer.MAX_VALUE, TextResolver.resolve(""));
            }
            return;
        }
        // ad type 0: interstitial, 1: full screen video
        if (requestParams.getAdType() == 0) {
            loadInterstitialAd(activity, requestParams.getCodeId(), requestParams.getAcceptedSize(),
                    listener);
        } else if (1 == requestParams.getAdType()) {
            loadFullScreenVideoAd(activity, requestParams.getCodeId(), listener);
        }
    }

    @Override
    public boolean isInterstitialAdLoaded(Activity activity, AdRequestParams.InterstitialRequestParams requestParams) {
        // Uses the same ad-type split as loadInterstitialAd, so the check reads the map that the
        // matching load wrote; an unknown type reports false.
        if (requestParams.getAdType() == 0) {
            return isInterstitialLoaded(requestParams.getCodeId());
        } else if (1 == requestParams.getAdType()) {
            return isFullScreenVideoLoaded(requestParams.getCodeId());
        }
        return false;
    }

    @Override
    public void showInterstitialAd(Activity activity, AdRequestParams.InterstitialRequestParams requestParams) {
        // An unknown ad type shows nothing, matching the load and check paths.
        if (requestParams.getAdType() == 0) {
            showInterstitialAd(activity, requestParams.getCodeId());
        } else if (1 == requestParams.getAdType()) {
            showFullScreenVideoAd(activity, requestParams.getCodeId());
        }
    }

    @Override
    public void loadRewardVideoAd(Context context, AdRequestParams.RewardVideoRequestParams requestParams, final AdLoadListeners.RewardVideoLoadListener listener) {
        if (!isInit(context)) {
            removeCacheRewardVideo(requestParams.getCodeId());
            if (null != listener) {
                listener.onError(Integer.MAX_VALUE, TextResolver.resolve(""));
            }
            return;
        }
        // Reward name, amount and user ID pass unchanged to RewardVideoAd.load for this code ID.
        loadRewardVideoAd(context, requestParams.getCodeId(), requestParams.getRewardName(),
                requestParams.getRewardAmount(), requestParams.getUserId(), listener);
    }

    @Override
    public boolean isRewardVideoAdLoaded(AdRequestParams.RewardVideoRequestParams requestParams) {
        return isRewardVideoLoaded(requestParams.getCodeId());
    }

    @Override
    public void showRewardVideoAd(Activity activity, AdRequestParams.RewardVideoRequestParams requestParams) {
        showRewardVideoAd(activity, requestParams.getCodeId());
    }

    @Override
    public void loadNativeAd(Context context, AdRequestParams.NativeRequestParams requestParams, final AdLoadListeners.NativeLoadListener listener) {
        if (!isInit(context)) {
            removeCacheNative(requestParams.getCodeId());
            if (null != listener) {
                listener.onError(Integer.MAX_VALUE, TextResolver.resolve(""));
            }
            return;
        }
        loadNativeAd(context, requestParams.getCodeId(), requestParams.getWidth(), requestParams.getHeight(), listener);
    }

    @Override
    public void loadFeedAd(Context context, AdRequestParams.FeedRequestParams requestParams, final AdLoadListeners.FeedLoadListener listener) {
        if (!isInit(context)) {
            removeCacheFeed(requestParams.getCodeId());
            if (null != listener) {
                listener.onError(Integer.MAX_VALUE, TextResolver.resolve(""));
            }
            return;
        }
        loadFeedAd(context, requestParams.getCodeId(), requestParams.getCount(),
                requestParams.getWidth(), requestParams.getHeight(), listener);
    }

    @Override
    public void destroy(String codeId) {
        removeCacheSplash(codeId);
        removeCacheInterstitial(codeId);
        removeCacheNative(codeId);
        removeCacheFullScreenVideo(codeId);
        removeCacheRewardVideo(codeId);
        removeCacheFeed(codeId);
    }

    /**
     * Get-or-create: the first load for a code ID builds a SplashAd and caches it. Later loads for
     * the same code ID call load again on that same object, so the adapter keeps no per-load state
     * of its own.
     */
    private void loadSplashAd(Context context, String codeId, int expectWidthDp, int expectHeightDp, ViewGroup container, final AdLoadListeners.SplashLoadListener listener) {
        SplashAd ad;
        if (splashAdMap.containsKey(codeId)) {
            ad = splashAdMap.get(codeId);
        } else {
            ad = new SplashAd(context);
            splashAdMap.put(codeId, ad);
        }
        ad.load(context, codeId, expectWidthDp, expectHeightDp, container, listener);
    }

    /**
     * Calls destroy on the cached ad before removing it, so the ad object is told to tear itself
     * down rather than only losing its reference.
     */
    private void removeCacheSplash(String codeId) {
        if (splashAdMap.containsKey(codeId)) {
            SplashAd ad = splashAdMap.get(codeId);
            ad.destroy();
            splashAdMap.remove(codeId);
        }
    }

    private void loadInterstitialAd(Activity activity, String codeId, int acceptedSize, final AdLoadListeners.InterstitialLoadListener listener) {
        InterstitialAd ad;
        if (interstitialAdMap.containsKey(codeId)) {
            ad = interstitialAdMap.get(codeId);
        } else {
            ad = new InterstitialAd(activity);
            interstitialAdMap.put(codeId, ad);
        }
        // The accepted size value is wrapped in an AdSlotParams.Size before it reaches
        // InterstitialAd.load.
        ad.load(codeId, new AdSlotParams.Size(acceptedSize), listener);
    }

    private void loadFullScreenVideoAd(Activity activity, String codeId, final AdLoadListeners.InterstitialLoadListener listener) {
        FullScreenVideoAd ad;
        if (fullScreenVideoAdMap.containsKey(codeId)) {
            ad = fullScreenVideoAdMap.get(codeId);
        } else {
            ad = new FullScreenVideoAd(activity);
            fullScreenVideoAdMap.put(codeId, ad);
        }
        ad.load(codeId, listener);
    }

    /**
     * Returns false both when nothing has been cached for the code ID and when the cached ad
     * reports itself not loaded.
     */
    private boolean isInterstitialLoaded(String codeId) {
        InterstitialAd ad = interstitialAdMap.get(codeId);
        if (null == ad) {
            return false;
        }
        return ad.isLoaded();
    }

    private boolean isFullScreenVideoLoaded(String codeId) {
        FullScreenVideoAd ad = fullScreenVideoAdMap.get(codeId);
        if (null == ad) {
            return false;
        }
        return ad.isLoaded();
    }

    /**
     * With no cached ad for the code ID this does nothing and gives the caller no signal, so
     * isInterstitialAdLoaded is the way to learn whether a show can happen.
     */
    private void showInterstitialAd(Activity activity, String codeId) {
        InterstitialAd ad = interstitialAdMap.get(codeId);
        if (null == ad) {
        } else {
            ad.show(activity);
        }
    }

    /**
     * Like showInterstitialAd, this shows nothing and reports nothing when no full-screen ad is
     * cached for the code ID.
     */
    private void showFullScreenVideoAd(Activity activity, String codeId) {
        FullScreenVideoAd ad = fullScreenVideoAdMap.get(codeId);
        if (null == ad) {
        } else {
            ad.show(activity);
        }
    }

    private void removeCacheInterstitial(String codeId) {
        if (interstitialAdMap.containsKey(codeId)) {
            InterstitialAd ad = interstitialAdMap.get(codeId);
            ad.destroy();
            interstitialAdMap.remove(codeId);
        }
    }

    private void removeCacheFullScreenVideo(String codeId) {
        if (fullScreenVideoAdMap.containsKey(codeId)) {
            FullScreenVideoAd ad = fullScreenVideoAdMap.get(codeId);
            ad.destroy();
            fullScreenVideoAdMap.remove(codeId);
        }
    }

    private void loadRewardVideoAd(Context context, String codeId, String rewardName, int rewardAmount, String userId, final AdLoadListeners.RewardVideoLoadListener listener) {
        RewardVideoAd ad;
        if (rewardVideoAdMap.containsKey(codeId)) {
            ad = rewardVideoAdMap.get(codeId);
        } else {
            ad = new RewardVideoAd(context);
            rewardVideoAdMap.put(codeId, ad);
        }
        ad.load(codeId, rewardName, rewardAmount, userId, listener);
    }

    /**
     * Returns false for an uncached code ID as well as for a cached ad that is not yet loaded.
     */
    private boolean isRewardVideoLoaded(String codeId) {
        RewardVideoAd ad = rewardVideoAdMap.get(codeId);
        if (null == ad) {
            return false;
        }
        return ad.isLoaded();
    }

    /**
     * Does nothing when no reward video is cached for the code ID; the cached ad is shown on the
     * activity passed in, not on the context it was created with.
     */
    private void showRewardVideoAd(Activity activity, String codeId) {
        RewardVideoAd ad = rewardVideoAdMap.get(codeId);
        if (null == ad) {
        } else {
            ad.show(activity);
        }
    }

    private void removeCacheRewardVideo(String codeId) {
        if (rewardVideoAdMap.containsKey(codeId)) {
            RewardVideoAd ad = rewardVideoAdMap.get(codeId);
            ad.destroy();
            rewardVideoAdMap.remove(codeId);
        }
    }

    /**
     * Width and height are floats here, while the splash path takes integer dp values.
     */
    private void loadNativeAd(Context context, String codeId, float width, float height, final AdLoadListeners.NativeLoadListener listener) {
        NativeAd ad;
        if (nativeAdMap.containsKey(codeId)) {
            ad = nativeAdMap.get(codeId);
        } else {
            ad = new NativeAd(context);
            nativeAdMap.put(codeId, ad);
        }
        ad.load(context, codeId, width, height, listener);
    }

    private void removeCacheNative(String codeId) {
        if (nativeAdMap.containsKey(codeId)) {
            NativeAd ad = nativeAdMap.get(codeId);
            ad.destroy();
            nativeAdMap.remove(codeId);
        }
    }

    private void loadFeedAd(Context context, String codeId, int count,
                            float width, float height, final AdLoadListeners.FeedLoadListener listener) {
        FeedAd ad;
        if (feedAdMap.containsKey(codeId)) {
            ad = feedAdMap.get(codeId);
        } else {
            // Built as an empty anonymous subclass of FeedAd but cached and reused like every
            // other format.
            ad = new FeedAd(context) {};
            feedAdMap.put(codeId, ad);
        }
        // The requested count, width and height pass straight through to FeedAd.load for this code
        // ID.
        ad.load(codeId, count, width, height, listener);
    }

    /**
     * Same teardown order as the other formats: destroy the cached feed ad, then evict it from the
     * map.
     */
    private void removeCacheFeed(String codeId) {
        if (feedAdMap.containsKey(codeId)) {
            FeedAd ad = feedAdMap.get(codeId);
            ad.destroy();
            feedAdMap.remove(codeId);
        }
    }
}
