/*
 * Acts as the hub between the ad networks and the game for the mediation layer. Its constructor
 * creates the ad-type models and placement controllers, and many calls pass straight through to
 * the MaxAds singleton. Ad unit names and ids are resolved by searching the per-type models in a
 * fixed order. Each network callback (load, load fail, display, display fail, click, hide, reward,
 * revenue) looks up its AdUnit, updates that unit's state, sends tracking, and branches on the
 * unit's currentlyUsedAs placement code. Most shared state is reached through
 * Mediation.getInstance(), not through this object's own fields. Mediation source 1 routes to
 * MaxAds, 2 to OdeeoAds, 3 to post-bid ads and 7 to AudioMobAds, and sources 2 and 7 count as
 * audio.
 */
package in.mellavo.admon.src.model;

import J9.i;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

import in.mellavo.AdsGameSpecific;
import in.mellavo.Constants;
import in.mellavo.admon.DecisionMakerInterFace;
import in.mellavo.admon.audio.AudioController;
import in.mellavo.admon.audio.audioMobAds.AudioMobAds;
import in.mellavo.admon.audio.odeeo.OdeeoAds;
import in.mellavo.admon.features.screenTransitionAds.ScreenTransitionAds;
import in.mellavo.admon.model.adTypeModel.AppOpenAdModel;
import in.mellavo.admon.model.adTypeModel.AudioAdRewardedModel;
import in.mellavo.admon.model.adTypeModel.AudioAdSkippableModel;
import in.mellavo.admon.model.adTypeModel.BannerAdModel;
import in.mellavo.admon.model.adTypeModel.InterstitialAdModel;
import in.mellavo.admon.model.adTypeModel.RewardedAdModel;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitAo;
import in.mellavo.admon.model.adUnitModel.AdUnitBanner;
import in.mellavo.admon.model.adUnitModel.AdUnitIt;
import in.mellavo.admon.model.adUnitModel.AdUnitRv;
import in.mellavo.admon.networks.NetworkCallbackInterface;
import in.mellavo.admon.networks.NetworkInterface;
import in.mellavo.admon.src.admonNetwork.max.MaxAds;
import in.mellavo.admon.src.admonNetwork.max.customAdapter.networks.ExternalCustomAdapterController;
import in.mellavo.admon.src.admonNetwork.max.model.banners.singleAdUnit.MaxMediationBanners;
import in.mellavo.admon.src.admonNetwork.max.model.interstitials.singleAdUnit.MaxMediationInterstitials;
import in.mellavo.admon.src.admonNetwork.max.model.videos.MaxMediationRewardedVideos;
import in.mellavo.admon.src.audio.AudioAdHandler;
import in.mellavo.admon.src.controller.AppOpenController;
import in.mellavo.admon.src.controller.BannerController;
import in.mellavo.admon.src.controller.InterstitialController;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.controller.MediationStaHandler;
import in.mellavo.admon.src.controller.MidPuzzleController;
import in.mellavo.admon.src.controller.RewardedController;
import in.mellavo.admon.src.controller.TrackingHandler;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSXpromoAds;
import in.mellavo.common.Track;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one model per ad type and one controller per placement, all created eagerly in the
 * constructor and never reassigned. The callback handlers below usually reach these through
 * Mediation.getInstance() rather than through the fields directly.
 */
public class DecisionMaker extends  DecisionMakerInterFace{
    /**
     * The models hold the name-to-AdUnit maps that every lookup in this class searches.
     */
    private final BannerAdModel bannerAdModel;
    private final InterstitialAdModel interstitialAdModel;
    private final RewardedAdModel rewardedAdModel;
    private final AppOpenAdModel appOpenAdModel;
    private final AudioAdSkippableModel audioAdSkippableModel;
    private final AudioAdRewardedModel audioAdRewardedModel;
    /**
     * One controller per game placement: interstitial, banner, rewarded, app open, mid puzzle and
     * screen transition.
     */
    private final BannerController bannerController;
    private final InterstitialController interstitialController;
    private final RewardedController rewardedController;
    private final AppOpenController appOpenController;
    private final MidPuzzleController midPuzzleController;
    private final MediationStaHandler mediationStaHandler;
    /**
     * The AudioController supplies the eligible audio unit names and the sorted audio CPM lists
     * used for placement 6 and ad types 7 and 8.
     */
    private final AudioController audioController;

    public DecisionMaker(){
        bannerAdModel = new BannerAdModel();
        // The interstitial model receives a reference to this object before the constructor
        // finishes. While its constructor runs, every field assigned after this line is still
        // null.
        interstitialAdModel = new InterstitialAdModel(this);
        rewardedAdModel = new RewardedAdModel();
        appOpenAdModel = new AppOpenAdModel();
        audioAdSkippableModel = new AudioAdSkippableModel();
        audioAdRewardedModel = new AudioAdRewardedModel();
        bannerController = new BannerController();
        interstitialController = new InterstitialController();
        rewardedController = new RewardedController();
        appOpenController = new AppOpenController();
        midPuzzleController = new MidPuzzleController();
        mediationStaHandler = new MediationStaHandler();
        audioController = new AudioController();
    }

    /**
     * Builds the impression payload for the Dart side and sends it through FlutterBridge. The
     * "placementType" key holds the ad type derived from the unit name, and the placementType
     * argument is stored under "sourceType". Every exception is logged rather than thrown, so the
     * revenue handler that calls this always continues to its Firebase event.
     */
    private void sendImpressionInfoToDartModule(String adUnitName, String placementType,double revenue, String adUnitId){
        try {
            String adTypeFromAdUnitName = MediationUtil.getAdTypeNameForAdUnitName(adUnitName);
            JSONObject impressionStats = new JSONObject();
            impressionStats.put("placementType", adTypeFromAdUnitName);
            impressionStats.put("sourceType", placementType);
            impressionStats.put("revenue", revenue);
            new StringBuilder().append("mediation log: max: revenue and adUnitName ").append(revenue).append(" ").append(adUnitName);

            // The rewarded controller returns -1.0 when it has no CPM to report for this id and
            // name pair.
            double maxRvCpmFromAdUnitId = Mediation.getInstance().getMediationRvHandler().getMaxRvCpmForDart(adUnitId, adUnitName);
            // add the cpm value only if its a non default value
            if(maxRvCpmFromAdUnitId != -1.0){
                impressionStats.put("maxRvCpm", maxRvCpmFromAdUnitId);
            }
            // The impression object is nested as a string inside the base params, so the receiver
            // has to parse it a second time.
            JSONObject jsonObject = Mediation.getInstance().getBaseParamsForDartCall("onImpressionReceived",null);

            // This inner try means a failure while adding these two fields still sends the base
            // params without them.
            try {
                jsonObject.put("impressionInfo", impressionStats.toString());
                jsonObject.put("mediationType",AdsGameSpecific.getAdMediationType());
            } catch (Exception e){
                Analytics.logException(e);
            }
            String dataJsonString = jsonObject.toString();
            FlutterBridge.sendDataToFlutterModule(dataJsonString, false);
        }catch (Exception e){
            Analytics.logException(e);
        }
    }

    /**
     * Logs an "ad_impression_shown" event for every revenue callback, whether or not it was
     * flagged as an impression. Revenue is sent as a string built by concatenation, so 0.0025
     * becomes "0.0025". Currency and precision are sent as empty strings.
     */
    private void sendImpressionInfoToFirebase(AdUnit proceedAdUnit, double revenue){
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(Mediation.getInstance().getMActivity());
        Bundle bundle = new Bundle();
        bundle.putString("adunit_id",proceedAdUnit.getAdUnitId());
        bundle.putString("adunit_name",proceedAdUnit.getName());
        bundle.putString("publisher_revenue", "" + revenue);
        bundle.putString("currency", "");
        bundle.putString("network_name",proceedAdUnit.getNetworkServed());
        bundle.putString("precision", "");
        firebaseAnalytics.logEvent("ad_impression_shown",bundle);
    }

    // This is to show the multiplier used for Comparison based on the placement
    private void setUsedMultiplierValuesForPlacementShown(AdUnit proceedAdUnit) {

        if (proceedAdUnit == null)
            return;

        // The placement code decides which controller supplies the multiplier, and the result is
        // stored on the unit. The switch mirrors getCpmComparisonMultiplier, so a new placement
        // has to be added to both.
        int currentlyUsedAs = proceedAdUnit.getCurrentlyUsedAs();

        // Banner (2), rewarded (3) and any unlisted placement keep the multiplier of 1. For
        // example, a unit shown as a mid puzzle ad (5) takes the mid puzzle controller's value
        // instead.
        double multiplier = 1;
        switch (currentlyUsedAs) {

            case 1:
                multiplier = Mediation.getInstance().getMediationItHandler().getCpmComparisonMultiplier(proceedAdUnit);
                break;
            case 3:
                break;
            case 2:
                break;
            case 4:
                multiplier = Mediation.getInstance().getMediationAoHandler().getCpmComparisonMultiplier(proceedAdUnit);
                break;
            case 5:
                multiplier = Mediation.getInstance().getMediationMidPuzzleHandler().getCpmComparisonMultiplier(proceedAdUnit);
                break;
            case 7:
                multiplier = Mediation.getInstance().getMediationStaHandler().getCpmComparisonMultiplier(proceedAdUnit);
                break;
        }
        proceedAdUnit.setShowMultiplier(multiplier);
    }

    /**
     * Banner placement into the Flutter view is handled entirely by MaxAds.
     */
    public void addBannerToFlutterView(Activity activity) {
        MaxAds.getInstance().addBannerToFlutterView(activity);
    }

    /**
     * Returns whatever MaxAds builds from the given list, with this class adding nothing.
     */
    public String appendAppOpenCachingAdUnitNames(String currentUnitsToLoad) {
        return MaxAds.getInstance().appendAppOpenCachingAdUnitNames(currentUnitsToLoad);
    }

    public String appendScreenTransitionAdUnitNames(String currentUnitsToLoad) {
        return MaxAds.getInstance().appendScreenTransitionAdUnitNames(currentUnitsToLoad);
    }

    /**
     * Ad unit setup for the MAX provider lives in MaxAds, and this method only forwards to it.
     */
    public void checkAndInitAdUnits() {
        MaxAds.getInstance().checkAndInitAdUnits();
    }

    @Override
    public void checkAndInitAppOpenAds() {
        MaxAds.getInstance().checkAndInitAppOpenAds();
    }

    /**
     * Returns the list unchanged unless custom ad units or limited ad-type init is active. In that
     * case it keeps only the colon-separated names present in the combined map, in their original
     * order, so "a:b:c" with b unknown becomes "a:c". The combined map has only rewarded, app
     * open, interstitial and banner units, so audio names are also removed while filtering is
     * active.
     */
    public String filterInvalidAdUnitNames(String raAdUnitsList) {
        // no need to filter unless custom ad units or limited ad types init are enabled
        if(!MaxAds.getInstance().getCustomAdUnitInitInstance().getCustomAdUnitEnabledForUser() && !Mediation.getInstance().getFeatureController().getLimitedAdTypesInit().getLimitedAdTypesInitEnabled()){
            return raAdUnitsList;
        }
        // get all the valid zones from the map
        HashMap<String, AdUnit> nameToAdUnitMap = getAdUnitsByName(-1);
        // prepare the string array from the raAdUnitsList
        String[] splits = raAdUnitsList.split(":");
        // filter all the invalid zones from the string
        ArrayList<String> specifiedRaAdUnits = new ArrayList<>();
        // Names with no matching entry are skipped, so a duplicate name that is valid appears as
        // many times as it was given.
        for (String split : splits) {
            // if this zone is not in the available list then escape it
            if (!nameToAdUnitMap.containsKey(split)) continue;
            specifiedRaAdUnits.add(split);
        }
        return String.join(":", specifiedRaAdUnits);
    }

    /**
     * Checks OdeeoAds first and only looks at AudioMobAds when nothing is playing there, so one
     * call closes at most one audio ad.
     */
    @Override
    public void forceCloseAudioAd() {
        if(OdeeoAds.INSTANCE.getIsAdPlaying()){
            OdeeoAds.INSTANCE.forceCloseAd();
        }else{
            if(AudioMobAds.INSTANCE.getIsAdPlaying()){
                AudioMobAds.INSTANCE.forceCloseAd();
            }
        }
    }

    @NonNull
    @Override
    public AdUnit getAdUnitForAdUnitId(@NonNull String adUnitId) {
        // Fetch the AdUnit for the id from all the Ad Types
        if(!MediationUtil.isStringValid(adUnitId)){
            return null;
        }
        Mediation mediationInstance = Mediation.getInstance();
        AdUnit proceedAdUnit = mediationInstance.getBannerModel().getAdUnitForAdUnitId(adUnitId);
        if(proceedAdUnit == null){
            proceedAdUnit = Mediation.getInstance().getInterstitialAdModel().getAdUnitForAdUnitId(adUnitId);
        }

        if(proceedAdUnit == null){
            proceedAdUnit = Mediation.getInstance().getRewardedAdModel().getAdUnitForAdUnitId(adUnitId);
        }

        if(proceedAdUnit == null){
            proceedAdUnit = mediationInstance.getAppOpenAdModel().getAdUnitForAdUnitId(adUnitId);
        }

        if(proceedAdUnit == null){
            // The audio models are read from the DecisionMaker registered with Mediation, not from
            // this object's own fields.
            proceedAdUnit = Mediation.getInstance().getDecisionMaker().getAudioAdRewardedModel().getAdUnitForAdUnitId(adUnitId);
        }

        if(proceedAdUnit == null){
            proceedAdUnit = Mediation.getInstance().getDecisionMaker().getAudioAdSkippableModel().getAdUnitForAdUnitId(adUnitId);
        }

        return proceedAdUnit;
    }

    @Override
    public AdUnit getAdUnitForAdUnitName(String zoneId) {
        if(!MediationUtil.isStringValid(zoneId)){
            return null;
        }
        // Fetch the AdUnit for the name from all the Ad Types
        Mediation mediationInstance = Mediation.getInstance();
        AdUnit proceedAdUnit = mediationInstance.getBannerModel().getAdUnitForName(zoneId);
        if(proceedAdUnit == null){
            proceedAdUnit = mediationInstance.getInterstitialAdModel().getAdUnitForName(zoneId);
        }

        if(proceedAdUnit == null){
            proceedAdUnit = mediationInstance.getRewardedAdModel().getAdUnitForName(zoneId);
        }

        if(proceedAdUnit == null){
            proceedAdUnit = mediationInstance.getAppOpenAdModel().getAdUnitForName(zoneId);
        }

        if(proceedAdUnit == null) {
            proceedAdUnit = Mediation.getInstance().getDecisionMaker().getAudioAdRewardedModel().getAdUnitForName(zoneId);
        }

        if(proceedAdUnit == null){
            proceedAdUnit = Mediation.getInstance().getDecisionMaker().getAudioAdSkippableModel().getAdUnitForName(zoneId);
        }

        return proceedAdUnit;
    }

    /**
     * Merges the four non-audio maps into a new HashMap. Because putAll overwrites, a name present
     * in several maps ends up with the entry added last: banner beats interstitial, interstitial
     * beats app open, and app open beats rewarded.
     */
    public HashMap<String, AdUnit> getAdUnitsByName(int mediationSource) {
        HashMap<String, AdUnit> nameToAdUnitMap = new HashMap<>();
        nameToAdUnitMap.putAll(Mediation.getInstance().getRewardedAdModel().getNameToAdUnitMap());
        nameToAdUnitMap.putAll(Mediation.getInstance().getAppOpenAdModel().getNameToAdUnitMap());
        nameToAdUnitMap.putAll(Mediation.getInstance().getInterstitialAdModel().getNameToAdUnitMap());
        nameToAdUnitMap.putAll(Mediation.getInstance().getBannerModel().getNameToAdUnitMap());
        // if not required filter according to mediation source then send the adunits(all) available
        if(mediationSource == -1) return nameToAdUnitMap;
        // filter the adUnits according to mediationSource
        HashMap<String, AdUnit> filteredAdUnits = new HashMap<String, AdUnit>();
        // Keeps only units whose mediation source equals the argument. For example, 3 leaves only
        // the post-bid units, and entries with a null value are dropped.
        for (String adUnitName : nameToAdUnitMap.keySet()) {
            AdUnit adUnitInfo = nameToAdUnitMap.get(adUnitName);
            if(adUnitInfo == null) continue;
            if(adUnitInfo.getMediationSource() != mediationSource) continue;
            filteredAdUnits.put(adUnitName, adUnitInfo);
        }
        return filteredAdUnits;
    }

    @Override
    public String getAdUnitsForAdType(int adType) {
        // for the adtype, fetch the adunits available in the modelMaps
        Mediation mediationInstance = Mediation.getInstance();
        Set<String> namesSet;
        switch (adType) {
            case 1:
                namesSet = mediationInstance.getInterstitialAdModel().getNameToAdUnitMap().keySet();
                break;
            case 7:
                new StringBuilder().append("mediation log: adtype = rewarded").append(Mediation.getInstance().getDecisionMaker().getAudioController().getEligibleAdUnitNamesOnAdType("RA"));
                namesSet = new HashSet<>(Mediation.getInstance().getDecisionMaker().getAudioController().getEligibleAdUnitNamesOnAdType("RA"));
                break;
            case 8:
                new StringBuilder().append("mediation log: adtype = skippable").append(Mediation.getInstance().getDecisionMaker().getAudioController().getEligibleAdUnitNamesOnAdType("SK"));
                namesSet = new HashSet<>(Mediation.getInstance().getDecisionMaker().getAudioController().getEligibleAdUnitNamesOnAdType("SK"));
                break;
            case 2:
                namesSet = mediationInstance.getBannerModel().getNameToAdUnitMap().keySet();
                break;
            case 3:
                namesSet = mediationInstance.getRewardedAdModel().getNameToAdUnitMap().keySet();
                break;
            case 4:
                namesSet = mediationInstance.getAppOpenAdModel().getNameToAdUnitMap().keySet();
                break;
            default:
                namesSet = new HashSet<>();
                break;
        }

        // return the set name list
        if (namesSet.isEmpty()) return "";

        return String.join(":", namesSet);
    }

    public int[] getAdUnitsLoadedForAllAdTypes() {
       return MaxAds.getInstance().getAdUnitsLoadedForAllAdTypes();
    }

    public AppOpenAdModel getAppOpenAdModel() {
        return appOpenAdModel;
    }

    @NonNull
    @Override
    public AudioAdRewardedModel getAudioAdRewardedModel() {
        return audioAdRewardedModel;
    }

    @NonNull
    @Override
    public AudioAdSkippableModel getAudioAdSkippableModel() {
        return audioAdSkippableModel;
    }

    public AudioController getAudioController() {
        return audioController;
    }

    @Override
    public int getBannerHiddenCount() {
        return this.bannerAdModel.getBannerHiddenCount();
    }

    @Override
    public BannerAdModel getBannerModel() {
        return this.bannerAdModel;
    }


    @Override
    public NetworkInterface getBidmachineNativeObj() {
        // Builds a new stub on every call. Every method returns false or 0 or does nothing, so a
        // caller sees a network that never initializes, loads or shows.
        return new NetworkInterface() {
            @Override
            public boolean initialize(@NonNull NetworkCallbackInterface networkCallbackInterface) {
                return false;
            }

            @Override
            public boolean loadInterstitialAd(@NonNull String zoneId, double cpm, int requestId, @NonNull NetworkCallbackInterface networkCallbackInterface) {
                return false;
            }

            @Override
            public boolean loadRewardedAd(@NonNull String zoneId, double cpm, int requestId, @NonNull NetworkCallbackInterface networkCallbackInterface) {
                return false;
            }

            @Override
            public boolean loadBannerAd(@NonNull String zoneId) {
                return false;
            }

            @Override
            public boolean showInterstitialAd(@NonNull String zoneId) {
                return false;
            }

            @Override
            public boolean showRewardedAd(@NonNull String zoneId) {
                return false;
            }

            @Override
            public boolean showBannerAd(@NonNull String zoneId) {
                return false;
            }

            @Override
            public boolean isAdLoaded(int requestId) {
                return false;
            }

            @Override
            public boolean isAdActive(int requestId) {
                return false;
            }

            @Override
            public double getRevenue(int requestId) {
                return 0;
            }

            @Override
            public void destroy(int requestId) {

            }

            @Override
            public boolean isNetworkInitialized() {
                return false;
            }

            @Override
            public int getRequestId() {
                return 0;
            }

            @Override
            public void sendLossNotif(int winnerNetworkName, @NonNull String cpmPrice, double loser_bidder) {

            }
        };
    }

    @Override
    public double getCpmComparisonMultiplier(AdUnit proceedAdUnit){

        if (proceedAdUnit == null)
            return 1;

        int currentlyUsedAs = proceedAdUnit.getCurrentlyUsedAs();

        double multiplier = 1;
        switch (currentlyUsedAs) {

            case 1:
                multiplier = Mediation.getInstance().getMediationItHandler().getCpmComparisonMultiplier(proceedAdUnit);
                break;
            case 3:
                break;
            case 2:
                break;
            case 4:
                multiplier = Mediation.getInstance().getMediationAoHandler().getCpmComparisonMultiplier(proceedAdUnit);
                break;
            case 5:
                multiplier = Mediation.getInstance().getMediationMidPuzzleHandler().getCpmComparisonMultiplier(proceedAdUnit);
                break;
            case 7:
                multiplier = Mediation.getInstance().getMediationStaHandler().getCpmComparisonMultiplier(proceedAdUnit);
                break;
        }
        return  multiplier;
    }

    public String getDefaultAppOpenAdUnitNames(){
        return MaxAds.getInstance().getDefaultAppOpenAdUnitNames();
    }


    /**
     * The default interstitial names come from the interstitial handler inside MaxAds.
     */
    public String getDefaultInterstitialAdUnitNames() {
        return MaxAds.getInstance().getMaxMediationInterstitialHandler().getDefaultInterstitialAdUnitNames();
    }

    @Override
    public String getEligibleAdUnitNamesForPlacement(int placement) {
       /*
       1 interstitial
       2 banner
       3 reward
       4 appOpen
       5 mid puzzle
       6 audio
        */
           Mediation mediationInstance = Mediation.getInstance();
        String eligibleAdUnitNamesForPlacement;
        switch (placement) {
            case 1:
                eligibleAdUnitNamesForPlacement = mediationInstance.getMediationItHandler().getEligibleAdUnitNames();
                break;
            case 2:
                eligibleAdUnitNamesForPlacement = mediationInstance.getMediationBannerHandler().getEligibleAdUnitNames();
                break;
            case 3:
                eligibleAdUnitNamesForPlacement = mediationInstance.getMediationRvHandler().getEligibleAdUnitNames();
                break;
            case 4:
                eligibleAdUnitNamesForPlacement = mediationInstance.getMediationAoHandler().getEligibleAdUnitNames();
                break;
            case 5:
                eligibleAdUnitNamesForPlacement = mediationInstance.getMediationMidPuzzleHandler().getEligibleAdUnitNames();
                break;
            case 6:
                eligibleAdUnitNamesForPlacement = Mediation.getInstance().getDecisionMaker().getAudioController().getEligibleAdUnitNames();
                break;
            default:
                eligibleAdUnitNamesForPlacement = "";
                break;
        }

        return filterInvalidAdUnitNames(eligibleAdUnitNamesForPlacement);
    }


    /**
     * Reports the length of the minimum interstitial CPM array kept by the MaxAds interstitial
     * handler.
     */
    public int getHistoricFullScreenAdsCpmLength() {
        return MaxAds.getInstance().getMaxMediationInterstitialHandler().getMinItCpmArrLength();
    }

    @Override
    public boolean getInitStatusOfSource(int adSource) {
        switch (adSource){
            case 1: {
                return MaxAds.getInstance().getMaxInitComplete();
            }
            case 2: {
                return OdeeoAds.INSTANCE.getIsSdkInitialized();
            }
            case 3: {
                return Mediation.getInstance().getFeatureController().getAdsSdk().getPostBidAds().getIsInitialized();
            }
            case 7:{
                return AudioMobAds.INSTANCE.getIsSdkInitialized();
            }
        }
        return false;
    }

    @Override
    public NetworkInterface getInmobiNativeObj() {
        // Like the other stub, this returns a new NetworkInterface in which every method is a
        // no-op or returns false or 0.
        return new NetworkInterface() {
            @Override
            public boolean initialize(@NonNull NetworkCallbackInterface networkCallbackInterface) {
                return false;
            }

            @Override
            public boolean loadInterstitialAd(@NonNull String zoneId, double cpm, int requestId, @NonNull NetworkCallbackInterface networkCallbackInterface) {
                return false;
            }

            @Override
            public boolean loadRewardedAd(@NonNull String zoneId, double cpm, int requestId, @NonNull NetworkCallbackInterface networkCallbackInterface) {
                return false;
            }

            @Override
            public boolean loadBannerAd(@NonNull String zoneId) {
                return false;
            }

            @Override
            public boolean showInterstitialAd(@NonNull String zoneId) {
                return false;
            }

            @Override
            public boolean showRewardedAd(@NonNull String zoneId) {
                return false;
            }

            @Override
            public boolean showBannerAd(@NonNull String zoneId) {
                return false;
            }

            @Override
            public boolean isAdLoaded(int requestId) {
                return false;
            }

            @Override
            public boolean isAdActive(int requestId) {
                return false;
            }

            @Override
            public double getRevenue(int requestId) {
                return 0;
            }

            @Override
            public void destroy(int requestId) {

            }

            @Override
            public boolean isNetworkInitialized() {
                return false;
            }

            @Override
            public int getRequestId() {
                return 0;
            }

            @Override
            public void sendLossNotif(int winnerNetworkName, @NonNull String cpmPrice,  double loser_bidder) {

            }
        };
    }

    public InterstitialAdModel getInterstitialAdModel() {
        return interstitialAdModel;
    }

    @Override
    public boolean getIsAdUnitLoadedOnNetwork(@NonNull String adUnitName){
        AdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
        if (adUnit == null)
            return false;

        switch(adUnit.getMediationSource()) {
            case 2:
                return  OdeeoAds.INSTANCE.getIsAdAvailable(adUnit);
            case 7:
               return AudioMobAds.INSTANCE.getIsAdAvailable(adUnit);
        }
        return false;
    }

    @Override
    public long getLastBannerLoadTime() {
        return this.getBannerModel().getLastBannerLoadTime();
    }

    @Override
    public double getMaxLoadedRevenueForGamePlacement(int adtypeForPlacement) {
        // this is to fetch the loaded adUnit with the highest available revenue
        // 1 interstitial, 3 reward
        double maxLoadedRevenue = (double) 0;
        switch (adtypeForPlacement) {
            case 1:
                maxLoadedRevenue = Mediation.getInstance().getMediationItHandler().getMaxAvailableRevenueForPlacement();
                break;
            case 3:
                maxLoadedRevenue = Mediation.getInstance().getMediationRvHandler().getMaxAvailableRevenueForPlacement();
                break;
        }
        return maxLoadedRevenue;
    }

    public AppOpenController getMediationAoHandler() {
        return appOpenController;
    }

    public BannerController getMediationBannerHandler() {
        return bannerController;
    }

    public InterstitialController getMediationItHandler() {
        return interstitialController;
    }

    public MidPuzzleController getMediationMidPuzzleHandler() {
        return midPuzzleController;
    }

    public RewardedController getMediationRvHandler() {
        return rewardedController;
    }

    public MediationStaHandler getMediationStaHandler() {
        return mediationStaHandler;
    }

    /**
     * The count comes from MaxAds for the given source.
     */
    public int getNumberOfAdUnitsInitialized(int source) {
        return MaxAds.getInstance().getNumberOfAdUnitsInitialized(source);
    }

    public RewardedAdModel getRewardedAdModel() {
        return rewardedAdModel;
    }

    /**
     * The session data object is passed to MaxAds and its result is returned as is.
     */
    public JSONObject getSessionData(JSONObject sessionData) {
        // this function will get the sessionData from the provider
        return MaxAds.getInstance().getSessionData(sessionData);
    }

    @Override
    public String[] getSortedCpmArray(int adtypeForPlacement, boolean sortFlag) {
        String[] sortedArray;
        switch (adtypeForPlacement) {
            case 1:
                sortedArray = Mediation.getInstance().getMediationItHandler().getEligibleSortedAdUnitCpmArray(sortFlag);
                break;
            case 2:
                sortedArray = Mediation.getInstance().getMediationBannerHandler().getEligibleSortedAdUnitCpmArray(sortFlag);
                break;
            case 3:
                sortedArray = Mediation.getInstance().getMediationRvHandler().getEligibleSortedAdUnitCpmArray(sortFlag);
                break;
            case 4:
                sortedArray = Mediation.getInstance().getMediationAoHandler().getEligibleSortedAdUnitCpmArray(sortFlag);
                break;
            case 5:
                sortedArray = Mediation.getInstance().getMediationMidPuzzleHandler().getEligibleSortedAdUnitCpmArray(sortFlag);
                break;
            case 6:
                sortedArray = Mediation.getInstance().getDecisionMaker().getAudioController().getSortedAdUnitNamesWithCpm(sortFlag).toArray(new String[0]);
                break;
            default:
                sortedArray = null;
                break;
        }
        return sortedArray;
    }

    @Override
    public long getTimeFromLastBannerHide() {
        return this.bannerAdModel.getTimeFromLastBannerHide();
    }

    @Override
    public long getTimeFromLastBannerViewRequest() {
        return this.getBannerModel().getTimeFromLastGameViewRequest();
    };

    @Override
    public int getUserPhaseLimitedAdTypes() {
        int currentPhase = 1;
        try {
            if (Mediation.getInstance().gameSpecificAdmonCallback.getIsLimitedAdTypesInitEnabled()) {
                currentPhase = (int) FileManager.getLongDataFromSharedPref("prefs_mediation", "limited_ads_user_phase");
                new StringBuilder().append("mediation log: current user Phase is: ").append(currentPhase);
                return currentPhase;
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return -1;
    }

    public void grantConsent(boolean shouldSetApplovinMXB) {
        MaxAds.getInstance().grantConsent(shouldSetApplovinMXB);
    }

    /**
     * The MaxAds handler decides whether it handles the call, and its boolean result is returned
     * unchanged.
     */
    public boolean handleDartCall(i call) {
        //handle the dart call here
        //first check if the dart call is specific to max
        return MaxAds.getInstance().handleDartCall(call);
    }

    public void handleOnLowMemoryWarning() {
        MaxAds.getInstance().handleOnLowMemoryWarning();
    }

    /**
     * The hidden count and the hidden timestamp change only when MaxAds reports the banner as
     * hidden. They are the values read back by getBannerHiddenCount and getTimeFromLastBannerHide.
     */
    public boolean hideBanner() {
       // hide the banner and then increase the banner hidden count so that we can do banner load at the specified interval
        boolean hideResult = MaxAds.getInstance().hideBanner();
        if(hideResult) {
            Mediation.getInstance().getBannerModel().incrementBannerHiddenCount();
            Mediation.getInstance().getBannerModel().setLastBannerHiddenTime();
        }
        return hideResult;
    }

    public void initAdUnitMaps(boolean doForceInit) {
        // The native init-done call reaches the game on every call, even when the default units
        // are skipped below.
        Mediation.getInstance().gameSpecificAdmonCallback.makeNativeInitDoneCall();

        // skip the default ad units when limited ad types init is on for the user, unless forced
        if(!doForceInit && Mediation.getInstance().getFeatureController().getLimitedAdTypesInit().isLimitedAdTypesInitFeatureOnForUser())
            return;

        // Registers five default units: an interstitial, a banner, two rewarded units, and a
        // backfill unit that goes to the interstitial handler. Calling this again with force
        // passes the same units to initAdUnit again.
        MaxMediationInterstitials.maxITObj.initAdUnit(new AdUnitIt(1, "INTERSTITIAL", 1, Constants.APPLOVIN_MAX_INTERSTITIAL, "interstitial", "max_vi", 1, 1));

        // initialize the banner adUnit
        MaxMediationBanners.maxBNObj.initAdUnit(new AdUnitBanner(3, "BANNER", 2, Constants.APPLOVIN_MAX_BANNER, "banner", "max_banner", 2, 1));

        // initializing the rewarded adUnits
        MaxMediationRewardedVideos.maxRVObj.initAdUnit(new AdUnitRv(0, "VIDEO_1", 3, Constants.APPLOVIN_MAX_VIDEO_1, "w2e", "max_1", 3, 1));
        MaxMediationRewardedVideos.maxRVObj.initAdUnit(new AdUnitRv(5, "VIDEO_2", 3, Constants.APPLOVIN_MAX_VIDEO_2, "w2e", "max_2", 3, 1));

        MaxMediationInterstitials.maxITObj.initAdUnit(new AdUnitIt(2, "RV_BACKFILL", 1, Constants.APPLOVIN_MAX_RV_BACKFILL, "w2e", "max_rv_backfill", 3, 1));
    }

    @Override
    public boolean initMediation(int adSource) {
        new StringBuilder().append(" mediation log: audioads: DecisionMaker: initMediation adSource = ").append(adSource);
        switch (adSource) {
            case 2: {
                OdeeoAds.INSTANCE.initialize();
                return true;
            }
            case 7: {
                AudioMobAds.INSTANCE.initialize();
                return true;
            }
        }
        return false;
    }

    public void initMediationDefault() {
       MaxAds.getInstance().initMediationDefault();
    }

    /**
     * The force flag is passed unchanged to MaxAds.init.
     */
    public void initProvider(boolean doForceInit) {
        MaxAds.getInstance().init(doForceInit);
    }

    /**
     * Splits the list on ":" and checks each known name with its source: MaxAds for 1, post-bid
     * for 3. Audio units (2, and 7, which has no case) count as unavailable here. The first
     * available unit returns true at once.
     */
    public boolean isAnyAdUnitAvailable(String adUnits, int adTypeForPlacement) {
        String[] specifiedAdUnits = adUnits.split(":");
        // go through adUnits and check if any of the adUnits are available
        for (String adUnit: specifiedAdUnits) {
            AdUnit adUnitObj = getAdUnitForAdUnitName(adUnit);
            // if no adUnit is there for this name then just escape this loop
            if(adUnitObj == null) continue;
            // check for all the providers and their particular adUnits loaded ads as well
            int mediationSource = adUnitObj.getMediationSource();
            boolean isAdAvailable = false;
            switch (mediationSource) {
                case 1:
                    isAdAvailable = MaxAds.getInstance().isAdUnitAvailable(adUnit);
                    break;
                case 2:
                    break;
                case 3:
                    // check postbidAds for the adAvailability
                    isAdAvailable = Mediation.getInstance().getFeatureController().getAdsSdk().getPostBidAds().isAnyAdUnitAvailable(adUnit);
                    break;
            }
            // if any of the adUnits are available then just return true
            if(isAdAvailable){
                return true;
            }
        }
        // check for PS promo also here
        // compare the number of rewarded only adUnits with the adUnits available
        if(PSXpromoAds.canShowPSXpromoAds() && Mediation.getInstance().getMediationRvHandler().checkIfOnlyRewardedVideosReq(specifiedAdUnits)){
            // if this is true then return the true here
            return true;
        }
        // if at the end none of the adUnit is found then just return false
        return false;
    }

    @Override
    public boolean isAnyFullScreenAdPlaying() {
        return MaxAds.getInstance().isAnyFullScreenAdPlaying();
    }

    @Override
    public boolean isCachingMultipleItEnabledForUser() {
       return Mediation.getInstance().getMediationItHandler().isCachingMultipleItEnabledForUser();
    }

    public int numberOfAppOpenAdUnitsLoaded() {
       return MaxAds.getInstance().numberOfAppOpenAdUnitsLoaded();
    }

    @Override
    public void onAdClicked(int winnerNetworkName, String adUnitName) {
        AdUnit theAdUnit = getAdUnitForAdUnitName(adUnitName);
        // this indicates some faulty adUnit was supplied so escape.
        if(theAdUnit == null) return;

        // setting the lastClick time for the adUnit
        theAdUnit.setLastClickTime();
        MonitorAdUnit.getMonitorAdUnitObj().setLastAdUnitUsed(theAdUnit);
        MonitorAdUnit.saveMonitorAdUnitObj();

        // update for ad click for the mediation
        Mediation.getInstance().updateForAdClick(theAdUnit);
        // update ad click for the PSfeature controller
        Mediation.getInstance().getFeatureController().getAdsSdk().onAdClick(theAdUnit.getPsAdType(), theAdUnit.getCurrentlyUsedAs(), winnerNetworkName, theAdUnit.getName());
        // The tracking field is "id@placement@waterfall". For example, id "u1", placement "p" and
        // no waterfall give "u1@p@".
        String mb = theAdUnit.getAdUnitId() + "@" + theAdUnit.getNetworkPlacement() + "@";
        if (theAdUnit.getWaterFallName() != null) {
            mb += theAdUnit.getWaterFallName();
        }
        TrackingHandler.getInstance().sendAdTrackingWithAdUnitId(theAdUnit, "click"
                , theAdUnit.getAdReviewCreativeId(), theAdUnit.getNetworkServed(), mb);
        // unified tracking
        Mediation.getInstance().getUnifiedTracking().clickTracking(theAdUnit);

        // update the force close logic if ad Click is done in the app ads
        int adTypeForAdUnit = theAdUnit.getMediationAdType();
        // Only interstitial, rewarded and app open ad types (1, 3, 4) feed the force-close logic.
        if(adTypeForAdUnit == 1
                || adTypeForAdUnit == 3
                || adTypeForAdUnit == 4){
            Mediation.getInstance().getFeatureController().getForceCloseAds().onAdClicked();
        }

        // appOpen will not be shown after a banner Click
        if(theAdUnit.getCurrentlyUsedAs() == 2){
            AdsGameSpecific.setFlagNotShowAppOpenAdOnResume("banner_click");
        }
    }

    @Override
    public void onAdDisplayFailed(int winnerNetworkName, String adUnitName, String failReason) {
        AdUnit theAdUnit = getAdUnitForAdUnitName(adUnitName);
        // this indicates some faulty adUnit was supplied so escape.
        if(theAdUnit == null) return;
        int adTypeForAdUnit = theAdUnit.getMediationAdType();
        // unifiedTracking: fire the viewFail call
        Mediation.getInstance().getUnifiedTracking().viewFailTracking(theAdUnit, failReason);
        if(adTypeForAdUnit == 1
                || adTypeForAdUnit == 3
                || adTypeForAdUnit == 4){

            String adNetworkName = "";
            if(theAdUnit.getNetworkServed() != null) {
                adNetworkName = theAdUnit.getNetworkServed() + "@";
            }
            // Only the first 50 characters are kept. An 80-character reason is cut to 50, and a
            // 20-character reason is sent whole after "network@".
            adNetworkName += failReason.substring(0, Math.min(50, failReason.length())); // sending at most the first 50 characters of the fail reason

            // send view fail tracking to the server
            String mb = theAdUnit.getAdUnitId() + "@";
            if (theAdUnit.getWaterFallName() != null) {
                mb = mb + theAdUnit.getWaterFallName();
            }
            TrackingHandler.getInstance().sendAdTrackingWithAdUnitId(theAdUnit, "view_fail", "" + theAdUnit.getAdTimeToShow()
                    , adNetworkName, mb);

            // setting adAppPause to false
            Mediation.getInstance().setIsAdAppPause(false, "-1");


            if (Mediation.getInstance().getFeatureController().getViewFailRetry().getItRetryCount() > 0 || Mediation.getInstance().getFeatureController().getViewFailRetry().getRvRetryCount() > 0) {
                // view retry tracking
                TrackingHandler.getInstance().sendAdTrackingWithAdUnitId(theAdUnit, "view_retry", "fail"
                        , theAdUnit.getNetworkServed(), mb);
            }

            Mediation.getInstance().getFeatureController().getAdsSdk().getItAdsPersonalisationController().setItViewCallFromMainPuzzle(false);
        }

        // GameSpecific callbacks onAdView Failed
        switch (theAdUnit.getCurrentlyUsedAs()){
            case 1:
                Mediation.getInstance().getMediationItHandler().showInterstitialRetry();
                // setup other interstitial ad load
                Mediation.checkAndScheduleNextItCallNative(false);
                break;
            case 3:
                Mediation.getInstance().getMediationRvHandler().showRewardedVideoRetry();
                break;
            case 4:
                AdsGameSpecific.afterAppOpenAdView();
                break;
            case 5:
                Mediation.getInstance().updateForAdViewFail(1);
                break;
            case 7:
                Mediation.getInstance().updateForAdViewFail(7);
                break;
            case 6:
                Mediation.getInstance().gameSpecificAdmonCallback.afterAudioAdViewFail(0, "", "normal", false);
                break;
        }

        // This runs for every resolved unit, including placements with no case in the switch
        // above.
        MonitorAdUnit.getMonitorAdUnitObj().updateAdUnitOnMediationResume();
    }

    /**
     * Called when callback for adView is received; tracks the view and runs the
     * placement specific callbacks
     * @param winnerNetworkName
     * @param adUnitName
     * @param cpm
     */
    @Override
    public void onAdDisplayed(int winnerNetworkName, String adUnitName, double cpm) {

        // The retry counters are read in this method and only reset at its end. Moving the reset
        // earlier would stop "view_retry" success from ever being sent.
        AdUnit theAdUnit = getAdUnitForAdUnitName(adUnitName);
        // this indicates some faulty adUnit was supplied so escape.
        if(theAdUnit == null) return;

        int adTypeForAdUnit = theAdUnit.getMediationAdType();
        // unified tracking: the force close time is sent only for non banner, non audio ads

        long forceClosetime = -1;
        // Banners and audio units report a force-close time of -1, while every other unit reports
        // the configured time.
        if(theAdUnit.getMediationAdType() != 2 && !getIsAdMediationSourceIsAudio(theAdUnit.getMediationSource())){
            forceClosetime = Mediation.getInstance().getFeatureController().getForceCloseAds().getForceCloseTime();
        }
        // The network CPM is multiplied by 1000 for unified tracking, so 0.002 is sent as 2.0.
        Mediation.getInstance().getUnifiedTracking().viewTracking(theAdUnit, cpm * 1000, forceClosetime);

        // for interstitial, reward and appOpen ads send the log for view
        if(adTypeForAdUnit == 1
        || adTypeForAdUnit == 3
        || adTypeForAdUnit == 4){
            Mediation.getInstance().getFeatureController().getForceCloseAds().onAdDisplayed(theAdUnit);
            // ad view tracking
            String viewStat = theAdUnit.getAdTimeToShow() + "@" + theAdUnit.getTimeFromLastView() + "@" + theAdUnit.getRequestCount();
            String mb = theAdUnit.getAdUnitId() + "@" + theAdUnit.getNetworkPlacement() + "@";
            if (theAdUnit.getWaterFallName() != null) {
                mb += theAdUnit.getWaterFallName();
            }
            TrackingHandler.getInstance().sendAdTrackingWithAdUnitId(theAdUnit, "view", viewStat, theAdUnit.getNetworkServed(), mb);

            // send the log for viewRetry only if there was a view_fail previously
            if (Mediation.getInstance().getFeatureController().getViewFailRetry().getItRetryCount() > 0 || Mediation.getInstance().getFeatureController().getViewFailRetry().getRvRetryCount() > 0) {
                // view retry tracking
                TrackingHandler.getInstance().sendAdTrackingWithAdUnitId(theAdUnit, "view_retry", "success"
                        , theAdUnit.getNetworkServed(), mb);
            }

            // Differentiating Between Mid Interstitial Ads and Regular Ads
            String name = theAdUnit.getName();
            // Mid puzzle (5) and screen transition (7) placements are tracked under a fixed name
            // instead of the unit name, so their volume samples are grouped by placement.
            if (theAdUnit.getCurrentlyUsedAs() == 5) {
                name = "mid_interstitial";
            } else if (theAdUnit.getCurrentlyUsedAs() == 7) {
                name = "screen_transition";
            }
            TrackingHandler.getInstance().trackDeviceVolumePercentage(name, "start");

            /* ad review tracking */
            try {
                TrackingHandler.getInstance().sendAdTrackingCreative(theAdUnit, theAdUnit.getAdReviewCreativeId(), theAdUnit.getNetworkServed(), theAdUnit.getNetworkPlacement(), "", "" + cpm);
            } catch (Exception e) {
                Analytics.logException(e);
            }
        }

        // The view time and view count are updated on every resolved unit, including banners and
        // audio units, before Mediation is told about the view.
        theAdUnit.setLastViewTime();
        theAdUnit.incViewCount();
        Mediation.getInstance().updateForAdView(theAdUnit);

        // Every full-screen placement except audio sets the flag that skips the next app open ad
        // on resume. Placement 2 sets nothing here, since banner clicks set the flag in
        // onAdClicked.
        switch (theAdUnit.getCurrentlyUsedAs()) {
            case 1:
                Mediation.getInstance().getFeatureController().getAdsSdk().getItAdsPersonalisationController().resetParameters();
                AdsGameSpecific.setFlagNotShowAppOpenAdOnResume("IT");
                break;
            case 3:
                RewardedController rvHandler = Mediation.getInstance().getMediationRvHandler();
                rvHandler.setVideoSeenCompletely(false);
                rvHandler.setVideoStartTime();
                AdsGameSpecific.setFlagNotShowAppOpenAdOnResume("RV");
                break;
            case 4:
                AdsGameSpecific.setFlagNotShowAppOpenAdOnResume("appOpen");
                AdsGameSpecific.afterAppOpenAdView();
                break;
            case 5:
                AdsGameSpecific.setFlagNotShowAppOpenAdOnResume("mid_puzzle_ad");
                break;
            case 7:
                AdsGameSpecific.setFlagNotShowAppOpenAdOnResume("screen_transition_ad");
                break;
            case 6:
                AdsGameSpecific.afterAudioAdView();
                break;
        }
        // inform the ads sdk about the ad view
        Mediation.getInstance().getFeatureController().getAdsSdk().onAdDisplayed(theAdUnit.getCurrentlyUsedAs(), Mediation.getInstance().getScreen());

        // set the RetryCount as 0 and unify the retry calls
        Mediation.getInstance().getFeatureController().getViewFailRetry().setItRetryCount(0);
        Mediation.getInstance().getFeatureController().getViewFailRetry().setRvRetryCount(0);
    }

    @Override
    public void onAdHidden(int winnerNetworkName, String adUnitName) {
        AdUnit theAdUnit = getAdUnitForAdUnitName(adUnitName);
        // this indicates some faulty adUnit was supplied so escape.
        if(theAdUnit == null) return;
        int adTypeForAdUnit = theAdUnit.getMediationAdType();
        if(adTypeForAdUnit == 1
        || adTypeForAdUnit == 3
        || adTypeForAdUnit == 4){
            theAdUnit.setLastCloseTime();
            // setting adAppPause to false
            Mediation.getInstance().setIsAdAppPause(false, "-1");
            String cc = Mediation.getInstance().getFeatureController().getForceCloseAds().getDidForceCloseAd() + "@" + theAdUnit.getTimeFromLastView();
            String mb = theAdUnit.getAdUnitId() + "@" + theAdUnit.getNetworkPlacement();
            TrackingHandler.getInstance().sendAdTrackingWithAdUnitId(theAdUnit, "close", cc, theAdUnit.getNetworkServed(), mb);

            boolean forceClose = Mediation.getInstance().getFeatureController().getForceCloseAds().getDidForceCloseAd();

            Mediation.getInstance().getUnifiedTracking().closeTracking(theAdUnit, forceClose);

            // Differentiating Between Mid Interstitial Ads and Regular Ads
            String name = theAdUnit.getName();
            if (theAdUnit.getCurrentlyUsedAs() == 5) {
                name = "mid_interstitial";
            } else if (theAdUnit.getCurrentlyUsedAs() == 7) {
                name = "screen_transition";
            }
            TrackingHandler.getInstance().trackDeviceVolumePercentage(name, "end");

            Mediation.getInstance().getFeatureController().getForceCloseAds().onAdHidden();

            // ad hidden for the PS features as well
            Mediation.getInstance().getFeatureController().getAdsSdk().updatePendingImpressionDetails();
        }

        // Here for screen Transition the grant of the coins is done
        if(theAdUnit.getCurrentlyUsedAs() == 7){
            ScreenTransitionAds staObj = Mediation.getInstance().getFeatureController().getAdsSdk().getStaObj();
            if(staObj.getRewardFlowSwitch() && staObj.getRewardValue() > 0) {
                Mediation.getInstance().gameSpecificAdmonCallback.grantCoinOnAdView(staObj.getRewardValue(), "SCREEN_TRANSITION");
            }
        }

        // GameSpecific callbacks onAdView Closed
        switch (theAdUnit.getCurrentlyUsedAs()){
            case 1:
                FileManager.saveLongDataInSharedPref("prefs_mediation", "time_since_last_it", 0L);
                AdsGameSpecific.interstitialAdDismiss();
                // reload max ads if the adUnit came from post bid
                if(theAdUnit.getMediationSource() == 3){
                    MaxAds.getInstance().checkAndReload();
                }
                break;
            case 3:
                // An interstitial-type unit serving the rewarded placement triggers onUserRewarded
                // here, because the grant then depends on the flag that call sets.
                if(theAdUnit.getMediationAdType() == 1) {
                    onUserRewarded(theAdUnit.getName());
                }
                Mediation.getInstance().getMediationRvHandler().checkAndGrantReward(theAdUnit);
                FileManager.saveLongDataInSharedPref("prefs_mediation", "time_since_last_rv", 0L);
                // setup other interstitial ad load
                Mediation.checkAndScheduleNextItCallNative(false);
                break;
            case 4:
                FileManager.saveLongDataInSharedPref("prefs_mediation", "time_since_last_ao", 0L);
                Mediation.getInstance().gameSpecificAdmonCallback.afterAppOpenAdClose();
                break;
            case 5:
                FileManager.saveLongDataInSharedPref("prefs_mediation", "time_since_last_mp", 0L);
                Mediation.getInstance().gameSpecificAdmonCallback.midPuzzleAdDismiss();
                Mediation.getInstance().getMediationMidPuzzleHandler().setRvNotShownDueToForceClose(false);
                break;
            case 7:
                FileManager.saveLongDataInSharedPref("prefs_mediation", "time_since_last_sta", 0L);
                Mediation.getInstance().gameSpecificAdmonCallback.screenTransitionAdDismiss();
                break;
            case 6:
                AdsGameSpecific.afterAudioAdClose();
        }
    }

    @Override
    public void onAdLoadFailed(int requestId, String adUnitName, String failReason) {
        AdUnit theAdUnit = getAdUnitForAdUnitName(adUnitName);
        // this indicates some faulty adUnit was supplied so escape.
        if(theAdUnit == null) return;
        Mediation.getInstance().getUnifiedTracking().loadFail(theAdUnit, failReason);

        theAdUnit.setLoadInProgress(false);
        theAdUnit.setLoaded(false);

        // retry attempts are counted only for non post bid, non audio sources
        if(theAdUnit.getMediationSource() != 3 && !getIsAdMediationSourceIsAudio(theAdUnit.getMediationSource())) {
            theAdUnit.incRetryAttempt();
        }

        // onAdLoadFailed for the PS features
        Mediation.getInstance().getFeatureController().getAdsSdk().onAdLoadFailed(theAdUnit);

        if(!getIsAdMediationSourceIsAudio(theAdUnit.getMediationSource())) {
            Mediation.getInstance().updateAdUnitLoadStatus(false, theAdUnit);
        }
    }

    /**
     * here we save the cpm of the adUnit loaded and provide that as the cpm value to
     * the client
     * @param requestId
     * @param adUnitName
     * @param cpm
     */
    @Override
    public void onAdLoaded(int requestId, String adUnitName, double cpm) {
       // Network CPM is stored multiplied by 1000, so 0.0015 becomes 1.5. The unit is marked
       // loaded with fresh timestamps and its retry attempts reset.
       AdUnit theAdUnit = getAdUnitForAdUnitName(adUnitName);
        // this indicates some faulty adUnit was supplied so escape.
        if(theAdUnit == null) return;
        theAdUnit.setCpm(cpm * 1000);
        Mediation.getInstance().getUnifiedTracking().loadTracking(theAdUnit);

        theAdUnit.setLoadInProgress(false);
        theAdUnit.setAdLoadTime();
        theAdUnit.setLastLoadTime();
        theAdUnit.resetRetryAttempt();
        theAdUnit.setLoaded(true);

        // set the lastLoaded adUnit in the map
        MonitorAdUnit.getMonitorAdUnitObj().setLastLoadedAdUnit(theAdUnit);

        // onAdLoaded for the PS features
        Mediation.getInstance().getFeatureController().getAdsSdk().onAdLoaded(theAdUnit);

        // update the load status for non max, non audio sources
        if(theAdUnit.getMediationSource() != 1 && !getIsAdMediationSourceIsAudio(theAdUnit.getMediationSource())) {
            Mediation.getInstance().updateAdUnitLoadStatus(true, theAdUnit);
        }

        int adType = theAdUnit.getMediationAdType();

        // if the caching is enabled then send the required data to the dart module
        Mediation instance = Mediation.getInstance();
        // With interstitial caching V2 or V3 on, every interstitial or rewarded load sends
        // "onAdLoaded" to Dart. The payload carries the loaded interstitial count as a string, and
        // the max interstitial CPM when that is not -1.0.
        if(instance.getMediationItHandler().isItCachingV2EnabledForUser() ||
                instance.getMediationItHandler().isItCachingV3EnabledForUser()){
            boolean isInterstitialOrRewarded = adType == 1 || adType == 3;
            if(isInterstitialOrRewarded){
                // prepare data and then send it to the dart module
                JSONObject dataForDart = Mediation.getInstance().getBaseParamsForDartCall("onAdLoaded", null);
                try {
                    String itAds = "" + Mediation.getInstance().getInterstitialAdModel().getNumberOfLoadedAdUnits();
                    dataForDart.put("itLoaded", itAds);
                    double maxItCpmFromAdUnitId = instance.getMediationItHandler().getMaxItCpmForDart(theAdUnit.getAdUnitId());
                    if(maxItCpmFromAdUnitId != -1.0){
                        dataForDart.put("maxItCpm", maxItCpmFromAdUnitId);
                    }
                } catch (JSONException e) {
                    Analytics.logException(e);
                }
                // now send the data to the dart module
                String dataJsonString = dataForDart.toString();
                FlutterBridge.sendDataToFlutterModule(dataJsonString, false);
            }
        }
        
    }

    public void onBackPressed() {
        MaxAds.getInstance().onBackPressed();
    }

    public void onCreate() {
        MaxAds.getInstance().onCreate();
    }

    public void onDestroy() {
        MaxAds.getInstance().onDestroy();
    }

    @Override
    public void onMediationSdkInitialized(int sdkSource) {
        Mediation.getInstance().getFeatureController().getAdsSdk().getUnifiedTracking().initCallback();
        audioAdSkippableModel.onSdkInitialized(sdkSource);
        audioAdRewardedModel.onSdkInitialized(sdkSource);

    }

    /**
     * Pause and resume reach all three providers, while start, stop and restart only reach MaxAds.
     */
    public void onPause() {
        MaxAds.getInstance().onPause();
        OdeeoAds.INSTANCE.onPause();
        AudioMobAds.INSTANCE.onPause();
    }

    public void onRestart() {
        MaxAds.getInstance().onRestart();
    }

    public void onResume() {
        MaxAds.getInstance().onResume();
        OdeeoAds.INSTANCE.onResume();
        AudioMobAds.INSTANCE.onResume();
    }

    @Override
    public void onRevenuePaid(int winnerNetworkName, @NonNull String adUnitName, double revenue,
                              boolean isImpression, String networkName, String waterfallTitle, String currencyCode,
                              String error) {
        AdUnit theAdUnit = getAdUnitForAdUnitName(adUnitName);
        // this indicates some faulty adUnit was supplied so escape.
        if(theAdUnit == null) return;

        // notify the custom adapters that the ad was shown
        ExternalCustomAdapterController.getInstance().handleAdShownEvent(theAdUnit.getName(), error);
        new StringBuilder().append("mediation log: testing caching for adUnit: ").append(theAdUnit.getAdUnitId()).append(" ")
                .append(theAdUnit.isInterstitialShownAsRewardedVideo());

        String adType = "";

        // The placement name derived from currentlyUsedAs is the value passed as the impression's
        // source type.
        String audType = MediationUtil.getAdTypeNameForGamePlacement(theAdUnit.getCurrentlyUsedAs());

        String adTypeTracking = theAdUnit.getNetworkServed() + "." + Mediation.getInstance().getScreen();
        if(!waterfallTitle.isEmpty()){
            adTypeTracking = theAdUnit.getNetworkServed() + "@" + waterfallTitle + "." + Mediation.getInstance().getScreen(); // waterfall name added here for proper tracking
        }

        // populate adFormat here
        if(theAdUnit.isInterstitialShownAsAppOpen() || theAdUnit.isRvBackfillShownAsAppOpen()){
            adType = "app_open";
        } else if (theAdUnit.isInterstitialShownAsRewardedVideo()){
            adType = "w2e";
        } else if (theAdUnit.isRewardedVideoShownAsInterstitial() || theAdUnit.isRvBackfillShownAsInterstitial()){
            adType = "inter";
        } else if (theAdUnit.isAppOpenShownAsScreenTransitionAd() || theAdUnit.isInterstitialShownAsScreenTransitionAd()
        || theAdUnit.isRvBackFillShownAsScreenTransitionAd()){
            adType = "screen_transition";
        }

        // adFormat included in the tracking stat
        if(!adType.isEmpty()){
            adTypeTracking += "." + adType;
        }

        String ilrdType = MediationUtil.getIlrdTrackK(winnerNetworkName);
        String networkPlacement = theAdUnit.getNetworkPlacement();
        String networkServed = theAdUnit.getName();
        String zoneId = theAdUnit.getAdUnitId();
        // For the audio placement (6) the id and name swap positions in the counter, and the
        // network served is sent as "audio_ads".
        if(theAdUnit.getCurrentlyUsedAs() == 6)
        {
            networkPlacement = theAdUnit.getAdUnitId();
            zoneId = theAdUnit.getName();
            networkServed = "audio_ads";
        }
        Track.trackCounter(ilrdType, networkPlacement, networkServed, zoneId,
                adTypeTracking, theAdUnit.getCreativeId() + "@" + theAdUnit.getName(), networkName, "", "" );


        // cpm caching tracking for full screen, non audio ads when caching is enabled
        if (theAdUnit.getMediationAdType() != 2 && !getIsAdMediationSourceIsAudio(theAdUnit.getMediationSource())
        && (Mediation.getInstance().getMediationItHandler().isAnyItCachingEnabled() ||
                Mediation.getInstance().getMediationRvHandler().isRvCachingEnabledForUser())) {
            TrackingHandler.getInstance().fireViewCPMCachingTracking(theAdUnit, adType, revenue);
        }

        theAdUnit.setLastRevenueReceivedTime();

        // calculate and store revenue
        String revenueToSend = String.format(Locale.US, "%.12f", revenue);

        // store revenueInfo for the max to calculate the device wise revenue received
        if(!getIsAdMediationSourceIsAudio(theAdUnit.getMediationSource()))
        AdsGameSpecific.calculateAndStoreAdRevenueOnClientForMax(theAdUnit.getNetworkPlacement(), theAdUnit.getName(), theAdUnit.getAdUnitId(), theAdUnit.getNetworkServed() + "." + Mediation.getInstance().getScreen(), revenueToSend, currencyCode, String.valueOf(theAdUnit.getMediationSource()));

        /* Send ad Impression event to dartModule */
        try {
            // Dart, ads SDK and historic CPM updates happen only for impressions on named units.
            // An exception there is logged so the Firebase event is still sent.
            if(isImpression) {
                if(theAdUnit.getName() != null) {
                    sendImpressionInfoToDartModule(theAdUnit.getName(), audType, revenue, theAdUnit.getAdUnitId());
                    // PS feature tracking
                    Mediation.getInstance().getFeatureController().getAdsSdk().onImpressionReceived(theAdUnit.getName(), theAdUnit.getPsAdType(), theAdUnit.getCurrentlyUsedAs(), winnerNetworkName, revenue, theAdUnit.getShowMultiplier());
                    // store the cpm revenue for historic data on device
                    Mediation.getInstance().getFeatureController().getHistoricDataNative().updateHistoricCpmData(theAdUnit.getName(), revenue);
                }
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }

        sendImpressionInfoToFirebase(theAdUnit, revenue);

        new StringBuilder().append("mediation log: max: impression data received: ")
                .append(theAdUnit.getNetworkServed()).append(" - ").append(theAdUnit.getAdUnitId())
                .append(" - ").append(theAdUnit.getCreativeId()).append(" - ").append(revenue)
                .append(" - ").append(theAdUnit.getNetworkPlacement()).append(" - ").append(theAdUnit.getName())
                .append(" - ").append(Mediation.getInstance().getScreen());
    }

    public void onStart() {
        MaxAds.getInstance().onStart();
    }

    public void onStop() {
        MaxAds.getInstance().onStop();
    }

    @Override
    public void onUserRewarded(String adUnitName) {
        AdUnit theAdUnit = getAdUnitForAdUnitName(adUnitName);
        // this indicates some faulty adUnit was supplied so escape.
        if(theAdUnit == null) return;

        // if it's a rewardedVideo shown as interstitial then just escape and dont perform any of the post rewarded task
        if(theAdUnit.isRewardedVideoShownAsInterstitial()) return;

        // set video seen completely flag to true
        Mediation.getInstance().getMediationRvHandler().setVideoSeenCompletely(true);
        String mb = theAdUnit.getAdUnitId() + "@" + theAdUnit.getNetworkPlacement() + "@";
        if(theAdUnit.getWaterFallName() != null){
            mb += theAdUnit.getWaterFallName();
        }
        TrackingHandler.getInstance().sendAdTrackingWithAdUnitId(theAdUnit, "grant_approved", theAdUnit.getAdReviewCreativeId(),
                theAdUnit.getNetworkServed(), mb);
        // unified tracking for this
        Mediation.getInstance().getUnifiedTracking().grantApprovedTracking(theAdUnit);
        // for the forceClose the grantApproved is done for the rewardedVideos
        Mediation.getInstance().getFeatureController().getForceCloseAds().onGrantApproved();
    }

    @Override
    public void postBidInitComplete() {
        Mediation.getInstance().getInterstitialAdModel().initPostBidAdUnits();
        Mediation.getInstance().getRewardedAdModel().initPostBidAdUnits();
    }

    public void revokeConsent(boolean shouldRevoke) {
       MaxAds.getInstance().revokeConsent(shouldRevoke);
    }

    @Override
    public void sendDataBeforeAdLoad() {
        Mediation.getInstance().getFeatureController().sendDataBeforeAdLoad();
    }

    @Override
    public boolean sendRequestForAdUnit(@NonNull String adUnitName, @NonNull String tracking_pos) {
        new StringBuilder().append(" mediation log: audioads: DecisionMaker: sendRequestForAdUnit: adUnitName = ").append(adUnitName).append(" reason = ").append(tracking_pos);
        // load the specified adUnit
        AdUnit theAdUnit = getAdUnitForAdUnitName(adUnitName);

        // this indicates some faulty adUnit was supplied so escape.
        if (theAdUnit == null) return false;

        // if the adUnit is already loaded then just escape this block
        if(theAdUnit.getLoaded()) return false;
        boolean requestSuccess = false;
        switch(theAdUnit.getMediationSource()) {
            case 2:
                requestSuccess =  OdeeoAds.INSTANCE.requestAdUnit(theAdUnit);
                break;
            case 7:
                requestSuccess =  AudioMobAds.INSTANCE.requestAdUnit(theAdUnit);
                break;
        }
        if (requestSuccess) {
            Mediation.getInstance().getUnifiedTracking().requestTracking(theAdUnit, tracking_pos);
        }
        return requestSuccess;
    }

    /* This is to send the unified tracking for all the Games that uses the Mediation layer */
    public void sendSessionStartUnifiedTracking() {
        Mediation.getInstance().getUnifiedTracking().initCallback();
        boolean isLimitedFeatureEnabled = MaxAds.getInstance().maxFeatureControllerInstance.getSelectiveInitInstance().getSelectiveInitFeatureEligibility();
        boolean isCustomUnitEnabled = MaxAds.getInstance().getCustomAdUnitInitInstance().getCustomAdUnitEnabledForUser();
        boolean isAudioFeatureOn = AudioAdHandler.isFeatureOnForTheUser() == 1;
        Mediation.getInstance().getUnifiedTracking().placementTypeInfo(isLimitedFeatureEnabled,isCustomUnitEnabled,isAudioFeatureOn);
    }

    public void setMediationUid(String uid) {
        MaxAds.getInstance().setMediationUid(uid);
    }

    @Override
    public boolean showAnyAdUnitAvailable(String[] adUnitNames, int adTypeForPlacement) {
        for(String adUnitName : adUnitNames){
            AdUnit theAdUnit = getAdUnitForAdUnitName(adUnitName);
            // this indicates some faulty adUnit was supplied so escape.
            if(theAdUnit == null) {
                try {
                    Track.trackCounter("ad_tracking_debug", MediationUtil.getAdTypeNameForGamePlacement(adTypeForPlacement), "null_value_tracking",
                            "", adUnitName, "adUnit_null", "", "", "");
                } catch (Exception e) {
                    Analytics.logException(e);
                }
                continue;
            }
            theAdUnit.resetCurrentlyUsedAs();
            theAdUnit.setCurrentlyUsedAs(adTypeForPlacement);
            boolean isAdLoaded = false;
            switch (theAdUnit.getMediationSource()) {
                case 1:
                    isAdLoaded = MaxAds.getInstance().showAnyAdUnitAvailable(adUnitName, adTypeForPlacement);
                    break;
                case 2:
                    isAdLoaded = OdeeoAds.INSTANCE.showAnyAdUnitAvailable(theAdUnit);
                    break;
                case 7:
                    isAdLoaded = AudioMobAds.INSTANCE.showAnyAdUnitAvailable(theAdUnit);
                    break;
                case 3:
                    isAdLoaded = Mediation.getInstance().getFeatureController().getAdsSdk().getPostBidAds().showAnyAdUnitAvailable(adUnitName);
                    break;
            }

            // A shown unit is treated as used: its CPM is set to 0, it is marked not loaded, and
            // it is recorded as the last used unit. Its multiplier is then stored for the
            // placement.
            if(isAdLoaded){
                // set the showMultiplier here and then
                theAdUnit.setCpm(0);
                theAdUnit.setLoaded(false);
                theAdUnit.setCurrentlyUsedAs(adTypeForPlacement);
                MonitorAdUnit.getMonitorAdUnitObj().setLastAdUnitUsed(theAdUnit);
                setUsedMultiplierValuesForPlacementShown(theAdUnit);
                return true;
            }

            // nothing shown for this adUnit, try the next one
            theAdUnit.resetCurrentlyUsedAs();
        }

        // fall back to the PS promo when only rewarded videos are requested
        if(PSXpromoAds.canShowPSXpromoAds() && Mediation.getInstance().getMediationRvHandler().checkIfOnlyRewardedVideosReq(adUnitNames)){
            // if this is true then return the true here
            PSXpromoAds.showPlacement();
            return true;
        }

        // if at the end nothing is shown then just return false
        return false;
    }


    public void showMediationDebugger() {
       MaxAds.getInstance().showMediationDebugger();
    }

    public void showOrHideFlutterBanner(Activity activity, boolean shouldShow) {
        MaxAds.getInstance().showOrHideFlutterBanner(activity, shouldShow);
    }

    @Override
    public void updateAdInfo(String adUnitName, String networkServed, String networkPlacement, String creativeId, String adReviewCreativeId, String waterFallName) {
        AdUnit theAdUnit = getAdUnitForAdUnitName(adUnitName);
        // this indicates some faulty adUnit was supplied so escape.
        if(theAdUnit == null) return;
        new StringBuilder().append("mediation log: updating ad data for adUnit: ").append(theAdUnit.getName()).append(" network: ").append(networkServed)
        .append(" networkPlacement: ").append(networkPlacement).append(" creativeId: ").append(creativeId);
        // update stat for networkServed, networkPlacement and creativeId
        if(networkServed != null) theAdUnit.setNetworkServed(networkServed);
        if(networkPlacement != null) theAdUnit.setNetworkPlacement(networkPlacement);
        if(creativeId != null) theAdUnit.setCreativeId(creativeId);
        if(adReviewCreativeId != null) theAdUnit.setAdReviewCreativeId(adReviewCreativeId);
        if(waterFallName != null) theAdUnit.setWaterFallName(waterFallName);
    }

    /**
     * Session-start unified tracking is sent after MaxAds has applied the new ad unit data, so the
     * feature flags it reads reflect that data.
     */
    public void updateAdUnits(String adUnitData) {
        MaxAds.getInstance().updateAdUnits(adUnitData);
        sendSessionStartUnifiedTracking();
    }

    @Override
    public void updateNameToAdUnitMap(int adType, @NonNull String name, @Nullable AdUnit adUnit) {
        switch (adType) {
            case 1:
                getInterstitialAdModel().updateNameToAdUnitMap(name, (AdUnitIt) adUnit);
                break;
            case 2:
                getBannerModel().updateNameToAdUnitMap(name, (AdUnitBanner) adUnit);
                break;
            case 3:
                getRewardedAdModel().updateNameToAdUnitMap(name, (AdUnitRv) adUnit);
                break;
            case 4:
                getAppOpenAdModel().updateNameToAdUnitMap(name, (AdUnitAo) adUnit);
                break;
        }
    }

    /**
     * The argument is passed unchanged to MaxAds.
     */
    public void updateSessionDataReceivedFromDart(i jsonObject) {
        // pass the session data to the max provider
       MaxAds.getInstance().updateSessionDataReceivedFromDart(jsonObject);
    }

    /**
     * The display, load, load-fail and revenue handlers use this to keep audio units out of
     * force-close, retry, load-status and client revenue handling.
     */
    public boolean getIsAdMediationSourceIsAudio(int mediationSource) {
        // 2 and 7 are the audio ad sources
        return mediationSource == 2 || mediationSource == 7;
    }
}
