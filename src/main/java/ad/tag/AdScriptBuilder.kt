/*
 * Generates the page's inline JavaScript: a response handler and a renderer, followed by rp_
 * global assignments built from the config. buildScript concatenates them in that order. The
 * callback name defaults to onAdsLoaded, the name of the generated handler. Each quoted config
 * value passes through jsEscape.
 */
package ad.tag

class AdScriptBuilder(private val config: AdConfig) {

    fun buildScript(): String {
        return """
            ${getOnAdsLoadedSource()}
            ${getRenderAdSource()}
            ${buildConfigScript()}
        """.trimIndent()
    }

    /**
     * onAdsLoaded first reports the response summary, and falls back if that report throws, the
     * status is not ok, or the ads list is empty. It then reports each ad in order, skipping any
     * whose report throws, and stops at the first ad with status ok to try rendering it. If
     * nothing rendered, the fallback reason comes from the first ad. Example: ads [error
     * "timeout", ok non-script] are both reported, renderAd returns false, and the fallback is
     * 'timeout'.
     */
    fun getOnAdsLoadedSource(): String {
        return """
function onAdsLoaded(response) {
    var status = response.status;
    var reason = response.reason || '';
    var tracking = response.tracking || '';
    var inventory = response.inventory || null;
    var ads = response.ads || [];
    
    try {
        AndroidAdInterface.onResponseReceived(
            status,
            reason,
            tracking,
            inventory ? JSON.stringify(inventory) : '{}'
        );
    } catch(e) {
        AndroidAdInterface.onAdFallback('callback-error');
        return;
    }
    
    if (status !== "ok") {
        AndroidAdInterface.onAdFallback(reason || 'response-status-error');
        return;
    }
    
    if (ads.length === 0) {
        AndroidAdInterface.onAdFallback('no-ads');
        return;
    }
    
    var adRendered = false;
    
    for (var i = 0; i < ads.length; i++) {
        var ad = ads[i];
        
        try {
            AndroidAdInterface.onAdDataReceived(
                i,
                ad.status || '',
                ad.reason || '',
                ad.impression_id || '',
                parseInt(ad.size_id) || 0,
                parseFloat(ad.cpm) || 0,
                ad.deal || '',
                ad.type || '',
                ad.ad_id || '',
                ad.creative_id || '',
                parseInt(ad.w) || 0,
                parseInt(ad.h) || 0
            );
        } catch(e) {
            continue;
        }
        
        if (ad.status === "ok") {
            adRendered = renderAd(ad);
            break;
        }
    }
    
    if (!adRendered) {
        AndroidAdInterface.onAdFallback(ads[0].reason || 'no-ok-ads');
    }
}
        """.trimIndent()
    }

    /**
     * renderAd handles only type "script". It replaces the container's contents with a borderless
     * iframe and writes the ad's script into a fresh document there. The closing tag is written as
     * <\/script> so the string does not end the outer script element. It then reports onAdRendered
     * and returns true. Any other type returns false and leaves the page unchanged.
     */
    fun getRenderAdSource(): String {
        return """
function renderAd(ad) {
    var container = document.getElementById('ad');
    
    if (ad.type === "script") {
        var iframe = document.createElement('iframe');
        iframe.style.width = '100%';
        iframe.style.height = '100%';
        iframe.style.border = 'none';
        iframe.style.overflow = 'hidden';
        iframe.setAttribute('scrolling', 'no');
        
        container.innerHTML = '';
        container.appendChild(iframe);
        
        var iframeDoc = iframe.contentDocument || iframe.contentWindow.document;
        iframeDoc.open();
        iframeDoc.write('<!DOCTYPE html><html><head><style>body{margin:0;padding:0;}</style></head><body>');
        iframeDoc.write('<script>' + ad.script + '<\/script>');
        iframeDoc.write('</body></html>');
        iframeDoc.close();
        
        AndroidAdInterface.onAdRendered(
            ad.impression_id || '',
            parseInt(ad.size_id) || 0,
            parseFloat(ad.cpm) || 0,
            ad.deal || ''
        );
        return true;
    }
    return false;
}
        """.trimIndent()
    }

    /**
     * Each optional value emits its assignment only when non-null, otherwise an empty line.
     * Inventory and visitor are embedded as toJson output wrapped in JSON.stringify rather than
     * escaped.
     */
    fun buildConfigScript(): String {
        val inventoryJs = config.inventory?.let { 
            "rp_inventory = JSON.stringify(${it.toJson()});" 
        } ?: ""
        
        val visitorJs = config.visitor?.let { 
            "rp_visitor = JSON.stringify(${it.toJson()});" 
        } ?: ""
        
        val trackingJs = config.tracking?.let { 
            "rp_tracking = '${jsEscape(it)}';" 
        } ?: ""
        
        val smartFileJs = config.smartFile?.let { 
            "rp_smartfile = '${jsEscape(it)}';" 
        } ?: ""
        
        val keywordJs = config.keyword?.let { 
            "rp_kw = '${jsEscape(it)}';" 
        } ?: ""
        
        val supplyChainJs = config.supplyChain?.let { 
            "rp_schain = '${jsEscape(it)}';" 
        } ?: ""
        
        return """
            rp_account = '${jsEscape(config.account)}';
            rp_site = '${jsEscape(config.site)}';
            rp_zonesize = '${jsEscape(config.zoneSize)}';
            rp_adtype = 'jsonp';
            rp_callback = '${jsEscape(config.callback ?: "onAdsLoaded")}';
            rp_width = '${jsEscape(config.width)}';
            rp_height = '${jsEscape(config.height)}';
            ${trackingJs}
            ${smartFileJs}
            ${keywordJs}
            ${supplyChainJs}
            ${inventoryJs}
            ${visitorJs}
        """.trimIndent()
    }

    private fun jsEscape(value: Any?): String {
        val text = value.toString()
        val sb = StringBuilder(text.length)
        for (c in text) {
            when (c) {
                '\\' -> sb.append("\\\\")
                '\'' -> sb.append("\\'")
                '"' -> sb.append("\\\"")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '<', '>', '&', '\u2028', '\u2029' ->
                    sb.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                else -> if (c < ' ') {
                    sb.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                } else {
                    sb.append(c)
                }
            }
        }
        return sb.toString()
    }
}
