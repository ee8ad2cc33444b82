/*
 * Parses a colon-separated runtime string into interstitial and rewarded-video day windows plus
 * two auto-retry switches, which SequentialAdLoading reads directly through the protected fields.
 * The user's payer status picks which half of each window segment applies.
 */
package in.mellavo.admon.src.admonNetwork.max.features.sequentialAdLoading;

import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;

public class SequentialAdLoadingRuntime {

  protected int itMinDiff = -1;
  protected int itMaxDiff = -1;
  protected int rvMinDiff = -1;
  protected int rvMaxDiff = -1;
  protected boolean disableItAutoRetries = false;
  protected boolean disableRvAutoRetries = false;

  /**
   * Expected form is "it:rv:retries", where it and rv are each "payer_nonpayer", each half is
   * "min@max", and retries is "it_rv" with 1 meaning disable. For a non-payer, "0@-1_3@10::1_0"
   * gives itMin 3, itMax 10, rv left at -1 and disableItAutoRetries true. String.split drops
   * trailing empty strings, so "x:y:" counts as two segments and returns false.
   */
  public boolean loadRuntime(String runtimeData) {
    try {
      String[] splittedSegmentsData = runtimeData.split(":");
      if (splittedSegmentsData.length < 3) {
        return false;
      }

      // Only the exact string "1" marks a payer.
      boolean isPayer =
          Mediation.getInstance().gameSpecificAdmonCallback.getIsPayer().equals("1") ? true : false;

      // A malformed segment keeps its defaults and the method still returns true, while a number
      // that fails to parse returns false after logging and keeps any fields already set.
      if (MediationUtil.isStringValid(splittedSegmentsData[0])) { // it data
        String[] splittedSegmentData = splittedSegmentsData[0].split("_");
        if (splittedSegmentData.length == 2) {
          String[] splittedSegmentDayDiff =
              (isPayer ? splittedSegmentData[0] : splittedSegmentData[1]).split("@");
          if (splittedSegmentDayDiff.length == 2) {
            itMinDiff = Integer.parseInt(splittedSegmentDayDiff[0]);
            itMaxDiff = Integer.parseInt(splittedSegmentDayDiff[1]);
          }
        }
      }

      if (MediationUtil.isStringValid(splittedSegmentsData[1])) { // rv data
        String[] splittedSegmentData = splittedSegmentsData[1].split("_");
        if (splittedSegmentData.length == 2) {
          String[] splittedSegmentDayDiff =
              (isPayer ? splittedSegmentData[0] : splittedSegmentData[1]).split("@");
          if (splittedSegmentDayDiff.length == 2) {
            rvMinDiff = Integer.parseInt(splittedSegmentDayDiff[0]);
            rvMaxDiff = Integer.parseInt(splittedSegmentDayDiff[1]);
          }
        }
      }

      if (MediationUtil.isStringValid(splittedSegmentsData[2])) { // auto retries data
        String[] splittedSegmentData = splittedSegmentsData[2].split("_");
        if (splittedSegmentData.length == 2) {
          disableItAutoRetries = Integer.parseInt(splittedSegmentData[0]) == 1 ? true : false;
          disableRvAutoRetries = Integer.parseInt(splittedSegmentData[1]) == 1 ? true : false;
        }
      }
    } catch (Exception e) {
      Analytics.logException(e);
      return false;
    }
    return true;
  }
}
