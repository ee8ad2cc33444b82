/*
 * Assembles a standalone HTML page sized to the configured width and height, with one empty ad
 * container for the generated script to fill. buildHtml puts the style tag in the head and the
 * script tags at the end of the body, and buildScriptTag delegates the inline code to
 * AdScriptBuilder.
 */
package ad.tag

/**
 * Builds the complete HTML document for the ad.
 */
class AdHtmlBuilder(private val config: AdConfig) {

    fun buildHtml(): String {
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
                ${buildStyleTag()}
            </head>
            <body>
                <div id="ad"></div>
                ${buildScriptTag()}
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * The body is fixed to the config's width by height in pixels with overflow hidden, so a
     * larger creative is clipped rather than scrolled.
     */
    fun buildStyleTag(): String {
        return """
            <style>
                * { 
                    margin: 0; 
                    padding: 0; 
                    box-sizing: border-box;
                }
                body { 
                    width: ${config.width}px; 
                    height: ${config.height}px; 
                    overflow: hidden;
                    background-color: transparent;
                }
                #ad { 
                    width: 100%; 
                    height: 100%;
                    position: relative;
                }
                #ad img {
                    max-width: 100%;
                    height: auto;
                    display: block;
                }
                #ad a {
                    display: block;
                }
            </style>
        """.trimIndent()
    }

    /**
     * The inline script comes before the external script element, so the rp_ globals and the
     * callback function already exist when it runs; if the external script fails to load, onerror
     * reports the fallback 'script-load-error'.
     */
    fun buildScriptTag(): String {
        val scriptBuilder = AdScriptBuilder(config)
        return """
            <script type="text/javascript">
                ${scriptBuilder.buildScript()}
            </script>
            <script type="text/javascript" 
                    src="${config.magniteScriptUrl}"
                    onerror="AndroidAdInterface.onAdFallback('script-load-error');">
            </script>
        """.trimIndent()
    }
}
