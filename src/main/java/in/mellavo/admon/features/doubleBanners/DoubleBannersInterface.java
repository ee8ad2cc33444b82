/*
 * Declares the banner operations a double-banner feature relies on. These cover creating
 * AdUnitBanner units from an ad unit id and optional placement, and creating their views. They
 * also cover loading, showing or hiding each unit, setting dynamic bid key-value pairs, and
 * counting initialised and loaded units.
 */
package in.mellavo.admon.features.doubleBanners;

import in.mellavo.admon.model.adUnitModel.AdUnitBanner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DoubleBannersInterface {

   void bannerCreateAdView(@NotNull AdUnitBanner adUnit);

   boolean checkAndVerifyAdUnitBasedOnSelectiveInit(@NotNull String adUnitId);

   @NotNull
   AdUnitBanner createBannerAdUnit(@NotNull String adUnitId, @Nullable String placement);

   @Nullable
   AdUnitBanner getAdUnitWithNullAdView();

   long getNumberOfAdUnitsInitialised();

   int getNumberOfAdUnitsLoaded();

   void hideBanner(@NotNull AdUnitBanner adUnit);

   boolean load(@NotNull AdUnitBanner adUnit);

   boolean setDynamicBids(@NotNull AdUnitBanner adUnit, @NotNull String key, @NotNull String value, boolean enabled);

   void showBanner(@NotNull AdUnitBanner adUnit, boolean visible, @NotNull String placement);
}
