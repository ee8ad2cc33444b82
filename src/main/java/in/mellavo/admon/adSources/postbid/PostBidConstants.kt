/*
 * Holds post-bid identifiers, which are two unit names, three nested placement maps and fixed
 * string constants. The unit names are recomputed on every read from the mediation singleton's
 * multi-mediation flag. A placement lookup indexes an outer string key, then an inner ad-type
 * code, and either step can return null.
 */
package `in`.mellavo.admon.adSources.postbid

import `in`.mellavo.admon.AdmonMediation

class PostBidConstants {
    companion object {
        /**
         * The getter is evaluated on each read, so it follows the current flag of
         * AdmonMediation.instance.mediation: a true flag gives "PBRV0" and a false flag gives
         * "REWARDED_PB".
         */
        val PB_REWARDED_AD_UNIT_NAME: String
            get() = if (AdmonMediation.instance.mediation.getIsMultiMediationEnabled()) "PBRV0" else "REWARDED_PB"
        /**
         * This makes the same per-read choice as the rewarded name: a true flag gives "PBIT0" and
         * a false flag gives "INTERSTITIAL_PB".
         */
        val PB_INTERSTITIAL_AD_UNIT_NAME: String
            get() = if (AdmonMediation.instance.mediation.getIsMultiMediationEnabled()) "PBIT0" else "INTERSTITIAL_PB"
        // Keyed by "<client>_<flavor>", then by ad type (1 = interstitial, 3 = rewarded)
        val PB_BIDMACHINE_PLACEMENT_ID: Map<String, Map<Int, String>> = mapOf("8_0" to mapOf(1 to "bd_IT_pid", 3 to "bd_RV_pid"), "8_1" to mapOf(1 to "CW_bd_IT_pid_iOS", 3 to "CW_bd_RV_pid_iOS"), "14_0" to mapOf(1 to "WB_bd_IT_pid", 3 to "WB_bd_RV_pid"), "11_0" to mapOf(1 to "WJ_bd_IT_pid", 3 to "WJ_bd_RV_pid"), "11_1" to mapOf(1 to "WJ_bd_IT_pid_iOS", 3 to "WJ_bd_RV_pid_iOS"), "41_0" to mapOf(1 to "CJ_bd_IT_pid", 3 to "CJ_bd_RV_pid"), "31_0" to mapOf(1 to "TR_bd_IT_pid", 3 to "TR_bd_RV_pid"), "31_1" to mapOf(1 to "TR_bd_IT_pid_iOS", 3 to "TR_bd_RV_pid_iOS"))
        /**
         * It has the same eight outer keys as the BidMachine and AdMob maps, so one key indexes
         * all three. An unknown key, or an ad type other than 1 or 3, gives null.
         */
        val PB_INMOBI_PLACEMENT_ID: Map<String, Map<Int, String>> = mapOf("8_0" to mapOf(1 to "10000282487", 3 to "10000282611"), "8_1" to mapOf(1 to "10000450861", 3 to "10000451065"), "14_0" to mapOf(1 to "10000434115", 3 to "10000434116"), "11_0" to mapOf(1 to "10000497475", 3 to "10000497476"), "11_1" to mapOf(1 to "10000497479", 3 to "10000497481"), "41_0" to mapOf(1 to "10000497489", 3 to "10000497491"), "31_0" to mapOf(1 to "10000497493", 3 to "10000497495"), "31_1" to mapOf(1 to "10000497501", 3 to "10000497497"))
        /**
         * AdMob post-bid ad units (placeholders in AdMob's id form), with the same keys and ad-type
         * codes as the BidMachine map.
         */
        val PB_ADMOB_PLACEMENT_ID: Map<String, Map<Int, String>> = mapOf("8_0" to mapOf(1 to "ca-app-pub-0000000000000000/0000000201", 3 to "ca-app-pub-0000000000000000/0000000202"), "8_1" to mapOf(1 to "ca-app-pub-0000000000000000/0000000203", 3 to "ca-app-pub-0000000000000000/0000000204"), "14_0" to mapOf(1 to "ca-app-pub-0000000000000000/0000000205", 3 to "ca-app-pub-0000000000000000/0000000206"), "11_0" to mapOf(1 to "ca-app-pub-0000000000000000/0000000207", 3 to "ca-app-pub-0000000000000000/0000000208"), "11_1" to mapOf(1 to "ca-app-pub-0000000000000000/0000000209", 3 to "ca-app-pub-0000000000000000/0000000210"), "41_0" to mapOf(1 to "ca-app-pub-0000000000000000/0000000211", 3 to "ca-app-pub-0000000000000000/0000000212"), "31_0" to mapOf(1 to "ca-app-pub-0000000000000000/0000000213", 3 to "ca-app-pub-0000000000000000/0000000214"), "31_1" to mapOf(1 to "ca-app-pub-0000000000000000/0000000215", 3 to "ca-app-pub-0000000000000000/0000000216"))
        /**
         * As const values, these are inlined into callers at compile time, so changing one means
         * rebuilding dependent code.
         */
        const val ADMON_BIDMACHINE_SOURCE_ID: String = "BIDMACHINE_SOURCE_ID_PLACEHOLDER"
        const val ADMON_INMOBI_ACCOUNT_ID: String = "INMOBI_ACCOUNT_ID_PLACEHOLDER"
        /**
         * Unlike the unit names above, these ids stay fixed whatever the multi-mediation flag
         * says.
         */
        const val PB_INTERSTITIAL_AD_UNIT_ID: String = "pb_it_adUnit"
        const val PB_REWARDED_AD_UNIT_ID: String = "pb_rv_adUnit"
        /**
         * The four keys below each pair an it or rv segment with var1 or var2.
         */
        const val RUNTIME_ADMON_POST_BID_IT_VAR1: String = "admon_pb_it_var1"
        const val RUNTIME_ADMON_POST_BID_IT_VAR2: String = "admon_pb_it_var2"
        const val RUNTIME_ADMON_POST_BID_RV_VAR1: String = "admon_pb_rv_var1"
        const val RUNTIME_ADMON_POST_BID_RV_VAR2: String = "admon_pb_rv_var2"
        const val LOAD_FAIL_REASON_SDK_UNINITIALIZED: String = "sdk_not_initialized"
    }
}
