/*
 * Adapts the Baidu ads SDK to the shared BaseAdapter contract by keeping one reusable ad object
 * per placement id for each format, each format in its own concurrent map. Each public load method
 * first checks isInit. On failure it destroys any cached ad for that placement and reports code
 * Integer.MAX_VALUE; otherwise it forwards to a private helper that creates the ad object on first
 * use and reuses it afterwards. Show and is-loaded calls look the ad up by placement id and use
 * the request's ad type to pick the interstitial or full-screen video map, while destroy clears
 * every format for a placement.
 */
package com.brivivan.in.adclub.adapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.baidu.mobads.AdSettings;
import com.baidu.mobads.AdView;
import com.brivivan.reo.AdLoadListeners;
import com.brivivan.reo.AdRequestParams;
import com.brivivan.reo.AppIdProvider;
import com.brivivan.reo.BaiduFeedAd;
import com.brivivan.reo.BaiduFullScreenVideoAd;
import com.brivivan.reo.BaiduInterstitialAd;
import com.brivivan.reo.BaiduNativeAd;
import com.brivivan.reo.BaiduSplashAd;
import com.brivivan.reo.TextResolver;

import java.util.concurrent.ConcurrentHashMap;

public class BaiduAdAdapter extends BaseAdapter {

    /**
     * Caches keyed by placement id: a placement holds at most one ad object per format, and a
     * repeat load reuses that object instead of creating another.
     */
    private ConcurrentHashMap<String,BaiduSplashAd> splashAdMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String,BaiduInterstitialAd> interstitialAdMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String,BaiduFullScreenVideoAd> fullScreenVideoAdMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String,BaiduNativeAd> nativeAdMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String,BaiduFeedAd> feedAdMap = new ConcurrentHashMap<>();

    @Override
    public void init(Application application) {
        // The app sid is read before the try block, so an exception thrown while looking it up is
        // not caught here.
        String applicationCode = AppIdProvider.getInstance(application.getBaseContext()).getAppSid();
        try {
            // Any exception from registering the sid or from logging the SDK version is printed
            // and swallowed, so init returns normally.
            AdView.setAppSid(application.getBaseContext(), applicationCode);
            Log.w(TextResolver.resolve(""), TextResolver.resolve("") + AdSettings.getSDKVersion());
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void loadSplashAd(Activity activity, AdRequestParams.SplashRequestParams requestParams, AdLoadListeners.SplashLoadListener listener) {
        // When the adapter is not initialised, any cached splash for this placement is destroyed
        // so a stale object is not reused, and the listener, if present, gets code
        // Integer.MAX_VALUE.
        if(!isInit(activity)){
            removeCacheSplash(requestParams.getPlacementId());
            if(listener!=null){
                listener.onAdFailed(Integer.MAX_VALUE,TextResolver.resolve(""));
            }
            return;
        }
        // Unpacks the placement id and container and hands off to the private overload, which does
        // the get-or-create caching.
        loadSplashAd(activity, requestParams.getPlacementId(),requestParams.getContainer(), listener);
    }

    @Override
    public void loadInterstitialAd(Activity activity, AdRequestParams.InterstitialRequestParams requestParams, AdLoadListeners.InterstitialLoadListener listener) {
        if(!isInit(activity)){
            // Both the interstitial and full-screen video caches are cleared, because either kind
            // can be stored under the same placement id.
            removeCacheInterstitial(requestParams.getPlacementId());
            removeCacheFullScreenVideo(requestParams.getPlacementId());
            if(listener!=null){
                listener.onAdFailed(Integer.MAX_VALUE,TextResolver.resolve(""));
            }
            return;
        }
        // Interstitial loading is not offered for this network
        if(listener!=null){
            // Past the init check the request is still rejected, with Integer.MIN_VALUE, which
            // keeps this case distinct from the Integer.MAX_VALUE not-initialised code.
            listener.onAdFailed(Integer.MIN_VALUE,TextResolver.resolve(""));
        }
    }

    @Override
    public void loadNativeAd(Context context, AdRequestParams.NativeRequestParams requestParams, AdLoadListeners.NativeLoadListener listener) {
        if(!isInit(context)){
            removeCacheNative(requestParams.getPlacementId());
            if(listener!=null){
                listener.onAdFailed(Integer.MAX_VALUE,TextResolver.resolve(""));
            }
            return;
        }
        // Native requests pass only the placement id on; no other request field reaches the native
        // object.
        loadNativeAd(context, requestParams.getPlacementId(), listener);
    }

    @Override
    public void loadFeedAd(Context context, AdRequestParams.FeedRequestParams requestParams, AdLoadListeners.FeedLoadListener listener) {
        if(!isInit(context)){
            removeCacheFeed(requestParams.getPlacementId());
            if(listener!=null){
                listener.onAdFailed(Integer.MAX_VALUE,TextResolver.resolve(""));
            }
            return;
        }
        loadFeedAd(context, requestParams.getPlacementId(), listener);
    }

    @Override
    public void destroy(String placementId) {
        // Tears down every format for the placement. Each removal does nothing when that format
        // has no entry, so destroy can be called for an id that was never loaded, or twice in a
        // row.
        removeCacheSplash(placementId);
        removeCacheInterstitial(placementId);
        removeCacheNative(placementId);
        removeCacheFullScreenVideo(placementId);
        removeCacheFeed(placementId);
    }

    /**
     * Calls destroy on the cached object before dropping its map entry; the other removeCache
     * helpers follow the same pattern for their own map.
     */
    private void removeCacheSplash(String placementId){
        if(splashAdMap.containsKey(placementId)){
            splashAdMap.get(placementId).destroy();
            splashAdMap.remove(placementId);
        }
    }

    private void removeCacheInterstitial(String placementId){
        if(interstitialAdMap.containsKey(placementId)){
            interstitialAdMap.get(placementId).destroy();
            interstitialAdMap.remove(placementId);
        }
    }

    private void removeCacheFullScreenVideo(String placementId){
        if(fullScreenVideoAdMap.containsKey(placementId)){
            fullScreenVideoAdMap.get(placementId).destroy();
            fullScreenVideoAdMap.remove(placementId);
        }
    }

    private void removeCacheNative(String placementId){
        if(nativeAdMap.containsKey(placementId)){
            nativeAdMap.get(placementId).destroy();
            nativeAdMap.remove(placementId);
        }
    }

    private void removeCacheFeed(String placementId){
        if(feedAdMap.containsKey(placementId)){
            feedAdMap.get(placementId).destroy();
            feedAdMap.remove(placementId);
        }
    }

    /**
     * Gets or creates the splash object. A new object is stored before load runs, so a destroy for
     * the same id can reach it while its load is still in progress.
     */
    private void loadSplashAd(Activity activity, String placementId,ViewGroup container, AdLoadListeners.SplashLoadListener listener){
        BaiduSplashAd baiduSplashAd;
        if (splashAdMap.containsKey(placementId)){
            baiduSplashAd = splashAdMap.get(placementId);
        }else {
            baiduSplashAd = new BaiduSplashAd();
            splashAdMap.put(placementId, baiduSplashAd);
        }
        baiduSplashAd.load(activity,placementId,container,listener);
    }

    private void loadInterstitialAd(Activity activity, String placementId, AdLoadListeners.InterstitialLoadListener listener){
        BaiduInterstitialAd interstitialAd;
        if (interstitialAdMap.containsKey(placementId)){
            interstitialAd = interstitialAdMap.get(placementId);
        }else {
            // Interstitial and full-screen video objects are built with the activity, unlike the
            // splash, native and feed objects, which take no constructor argument.
            interstitialAd = new BaiduInterstitialAd(activity);
            interstitialAdMap.put(placementId, interstitialAd);
        }
        interstitialAd.load(activity,placementId,listener);
    }

    private void loadFullScreenVideoAd(Activity activity, String placementId, AdLoadListeners.InterstitialLoadListener listener){
        BaiduFullScreenVideoAd fullScreenVideoAd;
        if (fullScreenVideoAdMap.containsKey(placementId)){
            fullScreenVideoAd = fullScreenVideoAdMap.get(placementId);
        }else {
            fullScreenVideoAd = new BaiduFullScreenVideoAd(activity);
            fullScreenVideoAdMap.put(placementId, fullScreenVideoAd);
        }
        fullScreenVideoAd.load(activity,placementId,listener);
    }

    private void loadNativeAd(Context context, String placementId, AdLoadListeners.NativeLoadListener listener){
        BaiduNativeAd nativeAd;
        if (nativeAdMap.containsKey(placementId)){
            nativeAd = nativeAdMap.get(placementId);
        }else {
            nativeAd = new BaiduNativeAd();
            nativeAdMap.put(placementId, nativeAd);
        }
        nativeAd.load(context,placementId,listener);
    }

    private void loadFeedAd(Context context, String placementId, AdLoadListeners.FeedLoadListener listener){
        BaiduFeedAd feedAd;
        if (feedAdMap.containsKey(placementId)){
            feedAd = feedAdMap.get(placementId);
        }else {
            feedAd = new BaiduFeedAd();
            feedAdMap.put(placementId, feedAd);
        }
        feedAd.load(context, placementId,listener);
    }

    /**
     * Returns true for every context, so each load method always gets past its not-initialised
     * branch.
     */
    @Override
    public boolean isInit(Context context) {
        return true;
    }

    /**
     * Answers from the cache alone: a placement with no cached interstitial reads as not loaded;
     * otherwise the result is the object's own isLoaded.
     */
    private boolean isInterstitialLoaded(Activity activity, String placementId){
        BaiduInterstitialAd interstitialAd = interstitialAdMap.get(placementId);
        if (interstitialAd == null){
            return false;
        }
        return interstitialAd.isLoaded();
    }

    private boolean isFullScreenVideoLoaded(Activity activity, String placementId){
        BaiduFullScreenVideoAd fullScreenVideoAd = fullScreenVideoAdMap.get(placementId);
        if (fullScreenVideoAd == null){
            return false;
        }
        return fullScreenVideoAd.isLoaded();
    }

    /**
     * Does nothing when no interstitial is cached for the placement, so a show before any load has
     * no effect.
     */
    private void showInterstitialAd(Activity activity, String placementId){
        BaiduInterstitialAd interstitialAd = interstitialAdMap.get(placementId);
        if (interstitialAd == null){
            return;
        }
        interstitialAd.show(activity);
    }

    private void showFullScreenVideoAd(Activity activity, String placementId){
        BaiduFullScreenVideoAd fullScreenVideoAd = fullScreenVideoAdMap.get(placementId);
        if (fullScreenVideoAd == null){
            return;
        }
        fullScreenVideoAd.show(activity);
    }

    /**
     * Reward video requests are accepted but not acted on here: nothing is created or cached, and
     * the listener is not called.
     */
    @Override
    public void loadRewardVideoAd(Context context, AdRequestParams.RewardVideoRequestParams requestParams, AdLoadListeners.RewardVideoLoadListener listener) {
    }

    @Override
    public boolean isRewardVideoAdLoaded(AdRequestParams.RewardVideoRequestParams requestParams) {
        // Always false, consistent with the empty load above.
        return false;
    }

    @Override
    public void showRewardVideoAd(Activity activity, AdRequestParams.RewardVideoRequestParams requestParams) {
    }

    @Override
    public void showInterstitialAd(Activity activity, AdRequestParams.InterstitialRequestParams requestParams) {
        // Ad type 0 selects the plain interstitial and 1 the full-screen video; any other value
        // does nothing.
        if (requestParams.getAdType() == 0) {
            showInterstitialAd(activity, requestParams.getPlacementId());
        } else if(1==requestParams.getAdType()) {
            showFullScreenVideoAd(activity, requestParams.getPlacementId());
        }
    }

    @Override
    public boolean isInterstitialAdLoaded(Activity activity, AdRequestParams.InterstitialRequestParams requestParams) {
        // Uses the same type split as showInterstitialAd; an unknown type reports false rather
        // than throwing.
        if (requestParams.getAdType() == 0) {
            return isInterstitialLoaded(activity, requestParams.getPlacementId());
        } else if(1==requestParams.getAdType()) {
            return isFullScreenVideoLoaded(activity, requestParams.getPlacementId());
        }
        return false;
    }
}
