/*
 * Holds post-bid tuning settings with built-in defaults and overwrites them from one
 * colon-separated config string via loadRuntimes. Each position in that string maps to one field:
 * nine positions are required and up to four more are optional. Check the returned Boolean,
 * because parsing stops at the first malformed field and fields set before it keep their new
 * values. toString writes the values out as '@'-joined pairs, a different format from the one
 * loadRuntimes reads.
 */
package `in`.mellavo.admon.adSources.postbid

import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import java.util.Locale

class PostBidRuntimes {
    //load if impression diff is less than this
    var userMinDiff = -1

    //load in these networks
    var eligibleNetworks: MutableList<String>? = null

    //historic data imp cutoff
    var historicImps = 25

    //request auction interval
    var requestInterval = 15

    //countries to load in
    var countries: List<String> = ArrayList()

    //load multiplier at session start
    var sessionStartRequestCpmMultiplier = 1.10
    /**
     * These four come in '_'-joined pairs from positions 6 and 7 of the runtimes string.
     */
    var requestCpmMultiplier1 = 1.0
    var requestCpmMultiplier2 = 1.05
    var reloadCpmMultiplier1 = 0.9
    var reloadCpmMultiplier2 = 0.95

    //delay before starting the sdk
    var initDelay = 0

    //multiplier for current admob ecpm to set floor
    var admobRequestFloorMultiplier = 1.0

    //multiplier for admob reponse revenue to set floor for bidding
    var admobLoadedRevenueMultiplier = 1.0

    var showOnlyAdmob = false

    var admobMinMemory = 20000

    /**
     * Splits the string on ':' and overwrites fields by position, returning true only if at least
     * nine positions exist and no check or parse fails. The third argument only tags log lines,
     * except that when it is 3 requestInterval is first set to 30, which position 3 can still
     * override.
     */
    fun loadRuntimes(runtimes: String, isFirstSession: Boolean, `var`: Int): Boolean {
        Logger.d("PostBid:", `var`.toString() + ": loading runtimes: " + runtimes)

        if (`var` == 3) requestInterval = 30

        try {
            // A string that MediationUtil.isValidString rejects returns false, leaving every field
            // unchanged apart from the interval set above.
            if (!MediationUtil.isValidString(runtimes)) return false

            val strArray = runtimes.split(":")
            // Positions 0 to 8 are required; 9 to 12 are read only when present, so nine-field
            // strings still load.
            if (strArray.size < 9) return false

            //userdiff
            if (MediationUtil.isValidString(strArray[0])) {
                // Expects 'first_other', e.g. '5_10' gives 5 in a first session and 10 otherwise;
                // any other piece count fails the whole load.
                val userDiff = strArray[0].split("_").toMutableList()
                if (userDiff.size != 2) return false
                userMinDiff = if (isFirstSession) userDiff[0].toInt() else userDiff[1].toInt()
            }

            //eligibleNetworks
            if (MediationUtil.isValidString(strArray[1])) {
                eligibleNetworks = strArray[1].split("_").toMutableList()
                // A lone '-1' makes the load return false, after eligibleNetworks has already been
                // set to that list.
                if (eligibleNetworks!!.size == 1 && eligibleNetworks!![0] == "-1") return false
            }

            //historicImps
            if (MediationUtil.isValidString(strArray[2])) {
                historicImps = strArray[2].toInt()
            }

            //requestInterval
            if (MediationUtil.isValidString(strArray[3])) {
                requestInterval = strArray[3].toInt()
            }

            //countries
            if (MediationUtil.isValidString(strArray[4])) {
                // Lower-cased with Locale.ROOT so the result does not depend on the device
                // language, e.g. 'AB_CD' becomes [ab, cd].
                countries = strArray[4].lowercase(Locale.ROOT).split("_")
            }

            //sessionStartRequestCpmMultiplier
            if (MediationUtil.isValidString(strArray[5])) {
                sessionStartRequestCpmMultiplier = strArray[5].toDouble()
            }

            //requestCpmMultiplier
            if (MediationUtil.isValidString(strArray[6])) {
                // Two multipliers joined by '_', such as '1.0_1.05'; fields read before a failure
                // here keep their new values.
                val requestCpmMultiplier = strArray[6].split("_")
                if (requestCpmMultiplier.size != 2) return false
                requestCpmMultiplier1 = requestCpmMultiplier[0].toDouble()
                requestCpmMultiplier2 = requestCpmMultiplier[1].toDouble()
            }

            //reloadCpmMultiplier
            if (MediationUtil.isValidString(strArray[7])) {
                val reloadCpmMultiplier = strArray[7].split("_")
                if (reloadCpmMultiplier.size != 2) return false
                reloadCpmMultiplier1 = reloadCpmMultiplier[0].toDouble()
                reloadCpmMultiplier2 = reloadCpmMultiplier[1].toDouble()
            }

            //initDelay
            if (MediationUtil.isValidString(strArray[8])) {
                initDelay = strArray[8].toInt()
            }

            //Multilier
            if (strArray.size >= 10 && MediationUtil.isValidString(strArray[9])) {
                // Here and at position 10, an unparsable number falls back to 1.0 instead of
                // failing the load.
                admobRequestFloorMultiplier = strArray[9].toDoubleOrNull() ?: 1.0
            }

            if (strArray.size >= 11 && MediationUtil.isValidString(strArray[10])) {
                admobLoadedRevenueMultiplier = strArray[10].toDoubleOrNull() ?: 1.0
            }

            if (strArray.size >= 12 && MediationUtil.isValidString(strArray[11])) {
                // Only the exact text '1' enables it; any other accepted value turns it off.
                showOnlyAdmob = strArray[11] == "1"
            }

            if (strArray.size >= 13 && MediationUtil.isValidString(strArray[12])) {
                // Uses toInt, so a non-numeric value throws and the load returns false, unlike the
                // two multipliers above.
                admobMinMemory = strArray[12].toInt()
            }

            Logger.d("PostBid:", `var`.toString() + ": Runtimes: eligibleNetworks: " + eligibleNetworks)
            Logger.d("PostBid:", `var`.toString() + ": Runtimes: historicImps: " + historicImps)
            Logger.d("PostBid:", `var`.toString() + ": Runtimes: requestInterval: " + requestInterval)
            Logger.d("PostBid:", `var`.toString() + ": Runtimes: countries: " + countries)
            Logger.d("PostBid:", `var`.toString() + ": Runtimes: requestCpmMultiplier1: " + requestCpmMultiplier1)
            Logger.d("PostBid:", `var`.toString() + ": Runtimes: requestCpmMultiplier2: " + requestCpmMultiplier2)
            Logger.d("PostBid:", `var`.toString() + ": Runtimes: reloadCpmMultiplier1: " + reloadCpmMultiplier1)
            Logger.d("PostBid:", `var`.toString() + ": Runtimes: reloadCpmMultiplier2: " + reloadCpmMultiplier2)
            Logger.d("PostBid:", `var`.toString() + ": Runtimes: initDelay: " + initDelay)
            Logger.d("PostBid:", `var`.toString() + ": Runtimes: admobRequestFloorMultiplier " + admobRequestFloorMultiplier)
            Logger.d("PostBid:", `var`.toString() + ": Runtimes: admobLodedRevenueMultiplier " + admobLoadedRevenueMultiplier)
            Logger.d("PostBid:", `var`.toString() + ": Runtimes: showOnlyAdmob " + showOnlyAdmob)
            Logger.d("PostBid:", `var`.toString() + ": Runtimes: admobMinMemory " + admobMinMemory)

            return true
        } catch (e: Exception) {
            Logger.e("PostBid:", `var`.toString() + ": Runtimes: error ", e)
        }

        return false
    }

    /**
     * Emits name=value pairs joined by '@', and a null eligibleNetworks prints as 'null'.
     */
    override fun toString(): String {
        return "userMinDiff=$userMinDiff" +
                "@eligibleNetworks=" + eligibleNetworks?.joinToString("_") +
                "@historicImps=" + historicImps +
                "@requestInterval=" + requestInterval +
                "@countries=" + countries.joinToString("_") +
                "@sessionStartRequestCpmMultiplier=" + sessionStartRequestCpmMultiplier +
                "@requestCpmMultiplier1=" + requestCpmMultiplier1 +
                "@requestCpmMultiplier2=" + requestCpmMultiplier2 +
                "@reloadCpmMultiplier1=" + reloadCpmMultiplier1 +
                "@reloadCpmMultiplier2=" + reloadCpmMultiplier2 +
                "@initDelay=" + initDelay +
                "@admobRequestFloorMultiplier=" + admobRequestFloorMultiplier +
                "@admobLoadedRevenueMultiplier=" + admobLoadedRevenueMultiplier +
                "@showOnlyAdmob=" + showOnlyAdmob +
                "@admobMinMemory=" + admobMinMemory
    }

}
