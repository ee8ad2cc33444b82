/*
 * Holds an OM partner together with an ad session and its event object, both of which stay null
 * until something assigns them.
 */
package app.measurement

import com.iab.omid.library.jungroup.adsession.AdEvents
import com.iab.omid.library.jungroup.adsession.AdSession
import com.iab.omid.library.jungroup.adsession.Partner

class AdSessionHolder(
    partner: Partner
) {
    val partner: Partner = partner
    var adSession: AdSession? = null
    var adEvents: AdEvents? = null
}
