/*
 * Holds a process-wide table that maps ad unit names such as AMIT0 to an AdUnitPlacementData,
 * built from a default id string and a Double-keyed map of further id strings, and answers lookups
 * against it. The table lives in the companion object, so every AbInfra reads and writes the same
 * map, whether it is reached through instance or constructed directly. loadAdUnitData must run
 * first. It asks AbJsonDownloader for entries keyed by the app build number and keeps them, or,
 * when that yields null or nothing, fills the table from hard-coded entries chosen by the
 * configured game id. Until then, or for a game id with no branch, lookups find nothing and return
 * an empty string or null.
 */
package `in`.mellavo.admon.multiMediation.abInfra

import `in`.mellavo.admon.AdmonMediation

/**
 * Apart from its companion object this class has no state. The instance methods only read or write
 * the companion's shared map, so the AbInfra object a caller holds makes no difference to the
 * results.
 */
class AbInfra {
    companion object {
        /**
         * Backing field for instance. It stays null until the first read of instance creates the
         * object, and because it is private only that getter ever writes it.
         */
        private var abInfra: AbInfra?=null
        /**
         * Creates one AbInfra on the first read and returns that same object on every later read.
         */
        val instance: AbInfra
            get() {
                if (abInfra == null) {
                    abInfra = AbInfra()
                }
                // On the first-read path abInfra was assigned just above, and on later reads an
                // earlier read set it, so the value reaching !! here is the stored object.
                return abInfra!!
            }
        /**
         * The shared lookup table, keyed by ad unit name. It starts empty, is replaced as a whole
         * by a successful remote load, and is filled key by key by loadDefaultAdUnits. The String?
         * key type lets a remote map carry a null key, though both lookup methods always pass a
         * non-null name.
         */
        private var adUnitPlacements:MutableMap<String?, AdUnitPlacementData>  = mutableMapOf()
        /**
         * One downloader, created together with the companion, serves every call to
         * loadAdUnitData.
         */
        private val abInfraJsonDownloader = AbJsonDownloader()
    }

    /**
     * Suspends while the remote ad unit table for this build is fetched, then installs either that
     * table or the built-in one. It must have completed before the lookup methods can return
     * anything but "" or null.
     */
    suspend fun loadAdUnitData(){
        // The build number is read from the mediation singleton's application data and handed to
        // the downloader in string form; for example, 42 is sent as "42".
        val buildNo = AdmonMediation.instance.applicationData.buildNumber
        // A non-null, non-empty result is taken as complete. Nothing here checks that it contains
        // any particular key, so names the remote table leaves out simply miss on lookup.
        val awaitedAdUnitPlacements = abInfraJsonDownloader.getAdUnits(buildNo.toString())
        // Fall back to the built-in ad units when the remote config has none
        if ((awaitedAdUnitPlacements == null) || (awaitedAdUnitPlacements.isEmpty())){
            // Defaults are written into the map currently held, not into a fresh one. On a first
            // call that is the empty initial map. After an earlier successful remote load,
            // however, the remote entries stay, and only the keys defined for this game id are
            // overwritten.
            loadDefaultAdUnits()
        }else {
            // The downloaded map itself becomes the table, dropping every entry held before,
            // defaults included. Later lookups and any later default fill work on this same map
            // object.
            adUnitPlacements = awaitedAdUnitPlacements
        }
    }
    /**
     * Returns the default id for an exact ad unit name, or an empty string when the name has no
     * entry. Unlike getPlacementsInfoForAdUnit it does not strip "_FL", so "AMIT0_FL" matches only
     * a key spelled exactly that way. Example: for game id 8 with defaults loaded, "AMBN0" yields
     * the id ending in 0000000001.
     */
    fun getDefaultAdUnitIdForAdUnit(adUnitName: String): String {
        // The key match is exact and case-sensitive, so "amit0" and "AMIT0 " both miss.
        val adUnitPlacementData = adUnitPlacements[adUnitName]
        // A missing key ends here with the empty string rather than null. This includes every
        // lookup made before the table is loaded and every lookup for a game id with no default
        // branch, so callers must test for "" to detect it.
        if (adUnitPlacementData == null ) {
            return ""
        }
        // defaultAdUnit is returned as stored. Among the built-in entries, MX keys hold a bare
        // digit string and AM keys a ca-app-pub string, so the shape of the id depends on the name
        // asked for.
        return adUnitPlacementData.defaultAdUnit
    }

    /**
     * Returns the whole placement entry, or null when there is none. One trailing "_FL" is removed
     * first, so "AMIT0_FL" and "AMIT0" return the same entry. removeSuffix is case-sensitive and
     * strips only once: "AMIT0_fl" is looked up unchanged, and "AMIT0_FL_FL" becomes "AMIT0_FL".
     */
    fun getPlacementsInfoForAdUnit(adUnitName:String): AdUnitPlacementData? {
        return adUnitPlacements[adUnitName.removeSuffix("_FL")]
    }

    /**
     * Fills the table with hard-coded entries for the game id reported by the mediation config.
     * Each branch only sets keys and never removes one. A game id outside the seven handled values
     * (8, 9, 11, 14, 15, 26 and 24) leaves the table exactly as it was, which on a first load
     * means empty.
     */
    private fun loadDefaultAdUnits() {
        // gameId() is called again in each else-if until one matches, so a fallback makes up to
        // seven calls. The branches test distinct values, so their order never changes which one
        // runs.
        if (AdmonMediation.instance.admonConfig.gameId() == 8) {
            // Game id 8 sets eight keys. Here the three Double-keyed entries all point to the id
            // that AMBN1 below uses as its default, while AMBN1's single entry points back to this
            // key's default, so the two units name each other.
            adUnitPlacements["AMBN0"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000001",
                mutableMapOf(
                    Pair(0.02, "ca-app-pub-0000000000000000/0000000002"),
                    Pair(0.04, "ca-app-pub-0000000000000000/0000000002"),
                    Pair(0.06, "ca-app-pub-0000000000000000/0000000002")
                )
            )
            adUnitPlacements["AMBN1"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000002",
                mutableMapOf(
                    Pair(0.02, "ca-app-pub-0000000000000000/0000000001"),
                )
            )
            adUnitPlacements["AMIT0"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000003",
                mutableMapOf(
                    Pair(0.03, "ca-app-pub-0000000000000000/0000000004"),
                    Pair(0.05, "ca-app-pub-0000000000000000/0000000005")
                )
            )
            // AMIT1 has the same default and the same two entries as AMRV0 at the end of this
            // branch.
            adUnitPlacements["AMIT1"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000006",
                mutableMapOf(
                    Pair(0.07, "ca-app-pub-0000000000000000/0000000007"),
                    Pair(0.08, "ca-app-pub-0000000000000000/0000000008")
                )
            )
            // AMIT2 shares its default id with AMIT0, and all three of its Double-keyed entries
            // point to that same id, so each key resolves to the default itself.
            adUnitPlacements["AMIT2"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000003",
                mutableMapOf(
                    Pair(0.02, "ca-app-pub-0000000000000000/0000000003"),
                    Pair(0.04, "ca-app-pub-0000000000000000/0000000003"),
                    Pair(0.06, "ca-app-pub-0000000000000000/0000000003"),
                    )
            )
            // MXIT0's default is a bare digit string rather than the ca-app-pub form the AM keys
            // use, yet its three entries are in the ca-app-pub form. getDefaultAdUnitIdForAdUnit
            // returns the digit string unchanged.
            adUnitPlacements["MXIT0"] = AdUnitPlacementData(
                "0000000000000001",
                mutableMapOf(
                    Pair(0.02, "ca-app-pub-0000000000000000/0000000003"),
                    Pair(0.04, "ca-app-pub-0000000000000000/0000000003"),
                    Pair(0.06, "ca-app-pub-0000000000000000/0000000003"),
                )
            )
            // MXRV0 gets an empty map, the only empty one in the game 8 branch.
            adUnitPlacements["MXRV0"] = AdUnitPlacementData(
                "0000000000000002",
                mutableMapOf(
                )
            )
            // AMRV0 is the last key set for game 8. There is no AMRV1, MXBN or MXIT1 key for this
            // game id, so lookups for those names return "" or null.
            adUnitPlacements["AMRV0"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000006",
                mutableMapOf(
                    Pair(0.07, "ca-app-pub-0000000000000000/0000000007"),
                    Pair(0.08, "ca-app-pub-0000000000000000/0000000008")
                )
            )
        }
        else if (AdmonMediation.instance.admonConfig.gameId() == 9) {
            // Game id 9 sets twenty keys: AMBN, AMIT and AMRV 0 through 3, MXBN and MXIT 0 through
            // 2, and MXRV 0 and 1. Every entry gets an empty map, so only defaultAdUnit carries
            // data here.
            adUnitPlacements["AMBN0"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000009",
                mutableMapOf()
            )
            adUnitPlacements["AMBN1"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000010",
                mutableMapOf()
            )
            adUnitPlacements["AMBN2"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000011",
                mutableMapOf()
            )
            adUnitPlacements["AMBN3"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000012",
                mutableMapOf()
            )

            adUnitPlacements["AMIT0"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000013",
                mutableMapOf()
            )
            adUnitPlacements["AMIT1"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000014",
                mutableMapOf()
            )
            adUnitPlacements["AMIT2"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000015",
                mutableMapOf()
            )
            adUnitPlacements["AMIT3"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000016",
                mutableMapOf()
            )
            adUnitPlacements["AMRV0"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000017",
                mutableMapOf()
            )
            adUnitPlacements["AMRV1"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000018",
                mutableMapOf()
            )
            adUnitPlacements["AMRV2"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000019",
                mutableMapOf()
            )
            adUnitPlacements["AMRV3"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000020",
                mutableMapOf()
            )

            // The MX keys in this branch use bare digit strings as defaults, like MXIT0 for game
            // 8.
            adUnitPlacements["MXBN0"] = AdUnitPlacementData(
                "0000000000000003",
                mutableMapOf()
            )
            adUnitPlacements["MXBN1"] = AdUnitPlacementData(
                "0000000000000004",
                mutableMapOf()
            )
            adUnitPlacements["MXBN2"] = AdUnitPlacementData(
                "0000000000000005",
                mutableMapOf()
            )

            adUnitPlacements["MXIT0"] = AdUnitPlacementData(
                "0000000000000006",
                mutableMapOf()
            )
            adUnitPlacements["MXIT1"] = AdUnitPlacementData(
                "0000000000000007",
                mutableMapOf()
            )
            adUnitPlacements["MXIT2"] = AdUnitPlacementData(
                "0000000000000008",
                mutableMapOf()
            )
            // MXRV stops at 1 for this game id, so MXRV2 and MXRV3 are absent and their lookups
            // miss.
            adUnitPlacements["MXRV0"] = AdUnitPlacementData(
                "0000000000000009",
                mutableMapOf()
            )
            adUnitPlacements["MXRV1"] = AdUnitPlacementData(
                "0000000000000010",
                mutableMapOf()
            )
        }
        else if (AdmonMediation.instance.admonConfig.gameId()  == 11) {
            // Game id 11 sets the full twenty-four keys, each prefix with suffixes 0 through 3,
            // all with empty maps.
            adUnitPlacements["AMBN0"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000021",
                mutableMapOf()
            )
            adUnitPlacements["AMBN1"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000022",
                mutableMapOf()
            )
            adUnitPlacements["AMBN2"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000023",
                mutableMapOf()
            )
            adUnitPlacements["AMBN3"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000024",
                mutableMapOf()
            )
            adUnitPlacements["AMIT0"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000025",
                mutableMapOf()
            )
            adUnitPlacements["AMIT1"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000026",
                mutableMapOf()
            )
            adUnitPlacements["AMIT2"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000027",
                mutableMapOf()
            )
            adUnitPlacements["AMIT3"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000028",
                mutableMapOf()
            )
            adUnitPlacements["AMRV0"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000029",
                mutableMapOf()
            )
            adUnitPlacements["AMRV1"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000030",
                mutableMapOf()
            )
            adUnitPlacements["AMRV2"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000031",
                mutableMapOf()
            )
            adUnitPlacements["AMRV3"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000032",
                mutableMapOf()
            )
            // The MX defaults for game 11 are bare digit strings. Each MX prefix has four keys
            // here, unlike game 9, which has three MXBN keys, three MXIT keys and two MXRV keys.
            adUnitPlacements["MXBN0"] = AdUnitPlacementData(
                "0000000000000011",
                mutableMapOf()
            )
            adUnitPlacements["MXBN1"] = AdUnitPlacementData(
                "0000000000000012",
                mutableMapOf()
            )
            adUnitPlacements["MXBN2"] = AdUnitPlacementData(
                "0000000000000013",
                mutableMapOf()
            )
            adUnitPlacements["MXBN3"] = AdUnitPlacementData(
                "0000000000000014",
                mutableMapOf()
            )
            adUnitPlacements["MXIT0"] = AdUnitPlacementData(
                "0000000000000015",
                mutableMapOf()
            )
            adUnitPlacements["MXIT1"] = AdUnitPlacementData(
                "0000000000000016",
                mutableMapOf()
            )
            adUnitPlacements["MXIT2"] = AdUnitPlacementData(
                "0000000000000017",
                mutableMapOf()
            )
            adUnitPlacements["MXIT3"] = AdUnitPlacementData(
                "0000000000000018",
                mutableMapOf()
            )
            adUnitPlacements["MXRV0"] = AdUnitPlacementData(
                "0000000000000019",
                mutableMapOf()
            )
            adUnitPlacements["MXRV1"] = AdUnitPlacementData(
                "0000000000000020",
                mutableMapOf()
            )
            adUnitPlacements["MXRV2"] = AdUnitPlacementData(
                "0000000000000021",
                mutableMapOf()
            )
            adUnitPlacements["MXRV3"] = AdUnitPlacementData(
                "0000000000000022",
                mutableMapOf()
            )
        }
        else if (AdmonMediation.instance.admonConfig.gameId()  == 14) {
            // Game id 14 sets seventeen keys. Besides game 8, it is the only branch with non-empty
            // maps: AMIT0 to AMIT2 and AMRV0 to AMRV1 each carry four entries, keyed 0.1, 0.3, 0.5
            // and 0.7.
            adUnitPlacements["AMBN0"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000033",
                mutableMapOf()
            )
            adUnitPlacements["AMBN1"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000034",
                mutableMapOf()
            )
            adUnitPlacements["AMBN2"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000035",
                mutableMapOf()
            )
            adUnitPlacements["AMBN3"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000036",
                mutableMapOf()
            )

            // AMIT3 is not set for game 14, so a lookup for it returns "" or null even though the
            // AMBN keys go up to 3.
            adUnitPlacements["AMIT0"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000037",
                mutableMapOf(
                    Pair(0.1, "ca-app-pub-0000000000000000/0000000038"),
                    Pair(0.3, "ca-app-pub-0000000000000000/0000000039"),
                    Pair(0.5, "ca-app-pub-0000000000000000/0000000040"),
                    Pair(0.7, "ca-app-pub-0000000000000000/0000000041"),

                    )
            )
            adUnitPlacements["AMIT1"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000042",
                mutableMapOf(
                    Pair(0.1, "ca-app-pub-0000000000000000/0000000043"),
                    Pair(0.3, "ca-app-pub-0000000000000000/0000000044"),
                    Pair(0.5, "ca-app-pub-0000000000000000/0000000045"),
                    Pair(0.7, "ca-app-pub-0000000000000000/0000000046"),

                    )
            )
            adUnitPlacements["AMIT2"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000047",
                mutableMapOf(
                    Pair(0.1, "ca-app-pub-0000000000000000/0000000048"),
                    Pair(0.3, "ca-app-pub-0000000000000000/0000000049"),
                    Pair(0.5, "ca-app-pub-0000000000000000/0000000050"),
                    Pair(0.7, "ca-app-pub-0000000000000000/0000000051"),
                )
            )
            // AMRV1 below reuses this entry's ids for the 0.1 and 0.5 keys and has its own ids for
            // 0.3 and 0.7.
            adUnitPlacements["AMRV0"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000052",
                mutableMapOf(
                    Pair(0.1, "ca-app-pub-0000000000000000/0000000053"),
                    Pair(0.3, "ca-app-pub-0000000000000000/0000000054"),
                    Pair(0.5, "ca-app-pub-0000000000000000/0000000055"),
                    Pair(0.7, "ca-app-pub-0000000000000000/0000000056"),
                )
            )
            adUnitPlacements["AMRV1"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000057",
                mutableMapOf(
                    Pair(0.1, "ca-app-pub-0000000000000000/0000000053"),
                    Pair(0.3, "ca-app-pub-0000000000000000/0000000058"),
                    Pair(0.5, "ca-app-pub-0000000000000000/0000000055"),
                    Pair(0.7, "ca-app-pub-0000000000000000/0000000059"),

                    )
            )

            // As for game 9, MXBN and MXIT run 0 through 2 and MXRV 0 through 1, all with empty
            // maps and bare digit-string defaults.
            adUnitPlacements["MXBN0"] = AdUnitPlacementData(
                "0000000000000023",
                mutableMapOf()
            )
            adUnitPlacements["MXBN1"] = AdUnitPlacementData(
                "0000000000000024",
                mutableMapOf()
            )
            adUnitPlacements["MXBN2"] = AdUnitPlacementData(
                "0000000000000025",
                mutableMapOf()
            )

            adUnitPlacements["MXIT0"] = AdUnitPlacementData(
                "0000000000000026",
                mutableMapOf()
            )
            adUnitPlacements["MXIT1"] = AdUnitPlacementData(
                "0000000000000027",
                mutableMapOf()
            )
            adUnitPlacements["MXIT2"] = AdUnitPlacementData(
                "0000000000000028",
                mutableMapOf()
            )
            adUnitPlacements["MXRV0"] = AdUnitPlacementData(
                "0000000000000029",
                mutableMapOf()
            )
            adUnitPlacements["MXRV1"] = AdUnitPlacementData(
                "0000000000000030",
                mutableMapOf()
            )
        }
        else if (AdmonMediation.instance.admonConfig.gameId()  == 15) {
            // Game id 15 has the same twenty-four-key shape as game 11: four keys per prefix, each
            // with an empty map, and only the ids differ.
            adUnitPlacements["AMBN0"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000060",
                mutableMapOf()
            )
            adUnitPlacements["AMBN1"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000061",
                mutableMapOf()
            )
            adUnitPlacements["AMBN2"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000062",
                mutableMapOf()
            )
            adUnitPlacements["AMBN3"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000063",
                mutableMapOf()
            )

            adUnitPlacements["AMIT0"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000064",
                mutableMapOf()
            )
            adUnitPlacements["AMIT1"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000065",
                mutableMapOf()
            )
            adUnitPlacements["AMIT2"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000066",
                mutableMapOf()
            )
            adUnitPlacements["AMIT3"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000067",
                mutableMapOf()
            )
            adUnitPlacements["AMRV0"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000068",
                mutableMapOf()
            )
            adUnitPlacements["AMRV1"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000069",
                mutableMapOf()
            )
            adUnitPlacements["AMRV2"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000070",
                mutableMapOf()
            )
            adUnitPlacements["AMRV3"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000071",
                mutableMapOf()
            )

            // The MX defaults here are again bare digit strings, one per key from MXBN0 to MXRV3.
            adUnitPlacements["MXBN0"] = AdUnitPlacementData(
                "0000000000000031",
                mutableMapOf()
            )
            adUnitPlacements["MXBN1"] = AdUnitPlacementData(
                "0000000000000032",
                mutableMapOf()
            )
            adUnitPlacements["MXBN2"] = AdUnitPlacementData(
                "0000000000000033",
                mutableMapOf()
            )
            adUnitPlacements["MXBN3"] = AdUnitPlacementData(
                "0000000000000034",
                mutableMapOf()
            )

            adUnitPlacements["MXIT0"] = AdUnitPlacementData(
                "0000000000000035",
                mutableMapOf()
            )
            adUnitPlacements["MXIT1"] = AdUnitPlacementData(
                "0000000000000036",
                mutableMapOf()
            )
            adUnitPlacements["MXIT2"] = AdUnitPlacementData(
                "0000000000000037",
                mutableMapOf()
            )
            adUnitPlacements["MXIT3"] = AdUnitPlacementData(
                "0000000000000038",
                mutableMapOf()
            )
            adUnitPlacements["MXRV0"] = AdUnitPlacementData(
                "0000000000000039",
                mutableMapOf()
            )
            adUnitPlacements["MXRV1"] = AdUnitPlacementData(
                "0000000000000040",
                mutableMapOf()
            )
            adUnitPlacements["MXRV2"] = AdUnitPlacementData(
                "0000000000000041",
                mutableMapOf()
            )
            adUnitPlacements["MXRV3"] = AdUnitPlacementData(
                "0000000000000042",
                mutableMapOf()
            )
        }
        else if (AdmonMediation.instance.admonConfig.gameId()  == 26) {
            // Game id 26 repeats the twenty-four-key, empty-map shape of games 11 and 15 with its
            // own ids. It is tested before 24 only by position, since the equality checks cannot
            // overlap.
            adUnitPlacements["AMBN0"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000072",
                mutableMapOf()
            )
            adUnitPlacements["AMBN1"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000073",
                mutableMapOf()
            )
            adUnitPlacements["AMBN2"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000074",
                mutableMapOf()
            )
            adUnitPlacements["AMBN3"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000075",
                mutableMapOf()
            )

            adUnitPlacements["AMIT0"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000076",
                mutableMapOf()
            )
            adUnitPlacements["AMIT1"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000077",
                mutableMapOf()
            )
            adUnitPlacements["AMIT2"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000078",
                mutableMapOf()
            )
            adUnitPlacements["AMIT3"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000079",
                mutableMapOf()
            )
            adUnitPlacements["AMRV0"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000080",
                mutableMapOf()
            )
            adUnitPlacements["AMRV1"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000081",
                mutableMapOf()
            )
            adUnitPlacements["AMRV2"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000082",
                mutableMapOf()
            )
            adUnitPlacements["AMRV3"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000083",
                mutableMapOf()
            )

            adUnitPlacements["MXBN0"] = AdUnitPlacementData(
                "0000000000000043",
                mutableMapOf()
            )
            adUnitPlacements["MXBN1"] = AdUnitPlacementData(
                "0000000000000044",
                mutableMapOf()
            )
            adUnitPlacements["MXBN2"] = AdUnitPlacementData(
                "0000000000000045",
                mutableMapOf()
            )
            adUnitPlacements["MXBN3"] = AdUnitPlacementData(
                "0000000000000046",
                mutableMapOf()
            )

            adUnitPlacements["MXIT0"] = AdUnitPlacementData(
                "0000000000000047",
                mutableMapOf()
            )
            adUnitPlacements["MXIT1"] = AdUnitPlacementData(
                "0000000000000048",
                mutableMapOf()
            )
            adUnitPlacements["MXIT2"] = AdUnitPlacementData(
                "0000000000000049",
                mutableMapOf()
            )
            adUnitPlacements["MXIT3"] = AdUnitPlacementData(
                "0000000000000050",
                mutableMapOf()
            )
            adUnitPlacements["MXRV0"] = AdUnitPlacementData(
                "0000000000000051",
                mutableMapOf()
            )
            adUnitPlacements["MXRV1"] = AdUnitPlacementData(
                "0000000000000052",
                mutableMapOf()
            )
            adUnitPlacements["MXRV2"] = AdUnitPlacementData(
                "0000000000000053",
                mutableMapOf()
            )
            adUnitPlacements["MXRV3"] = AdUnitPlacementData(
                "0000000000000054",
                mutableMapOf()
            )
        }
        else if (AdmonMediation.instance.admonConfig.gameId() == 24) {
            // Game id 24 sets nineteen keys: AMBN, AMIT and AMRV 0 through 3, MXBN 0 through 2,
            // and two keys each for MXIT and MXRV, all with empty maps.
            adUnitPlacements["AMBN0"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000084",
                mutableMapOf()
            )
            adUnitPlacements["AMBN1"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000085",
                mutableMapOf()
            )
            adUnitPlacements["AMBN2"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000086",
                mutableMapOf()
            )
            adUnitPlacements["AMBN3"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000087",
                mutableMapOf()
            )

            adUnitPlacements["AMIT0"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000088",
                mutableMapOf()
            )
            adUnitPlacements["AMIT1"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000089",
                mutableMapOf()
            )
            adUnitPlacements["AMIT2"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000090",
                mutableMapOf()
            )
            adUnitPlacements["AMIT3"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000091",
                mutableMapOf()
            )

            adUnitPlacements["AMRV0"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000092",
                mutableMapOf()
            )
            adUnitPlacements["AMRV1"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000093",
                mutableMapOf()
            )
            adUnitPlacements["AMRV2"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000094",
                mutableMapOf()
            )
            adUnitPlacements["AMRV3"] = AdUnitPlacementData(
                "ca-app-pub-0000000000000000/0000000095",
                mutableMapOf()
            )

            adUnitPlacements["MXBN0"] = AdUnitPlacementData(
                "0000000000000055",
                mutableMapOf()
            )
            adUnitPlacements["MXBN1"] = AdUnitPlacementData(
                "0000000000000056",
                mutableMapOf()
            )
            adUnitPlacements["MXBN2"] = AdUnitPlacementData(
                "0000000000000057",
                mutableMapOf()
            )

            // MXIT2 and MXIT3 are not set for game 24, so those names fall through to the "" and
            // null results of the two lookups.
            adUnitPlacements["MXIT0"] = AdUnitPlacementData(
                "0000000000000058",
                mutableMapOf()
            )
            adUnitPlacements["MXIT1"] = AdUnitPlacementData(
                "0000000000000059",
                mutableMapOf()
            )
            adUnitPlacements["MXRV0"] = AdUnitPlacementData(
                "0000000000000060",
                mutableMapOf()
            )
            adUnitPlacements["MXRV1"] = AdUnitPlacementData(
                "0000000000000061",
                mutableMapOf()
            )
        }
    }
}
