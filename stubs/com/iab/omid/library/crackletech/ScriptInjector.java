/* Stand-in for the IAB Open Measurement SDK's ScriptInjector: puts the OM SDK script into ad HTML. */
package com.iab.omid.library.crackletech;

import java.util.Locale;

public final class ScriptInjector {
    private ScriptInjector() {}

    /** The script goes right after the opening head tag, else after the opening html tag, else first. */
    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        if (scriptContent == null || scriptContent.isEmpty()) throw new IllegalArgumentException("Script content is empty");
        if (html == null) throw new IllegalArgumentException("HTML is null");
        String tag = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        String lower = html.toLowerCase(Locale.ROOT);
        for (String open : new String[] {"<head", "<html"}) {
            int start = lower.indexOf(open);
            int end = start < 0 ? -1 : lower.indexOf('>', start);
            if (end >= 0) return html.substring(0, end + 1) + tag + html.substring(end + 1);
        }
        return tag + html;
    }
}
