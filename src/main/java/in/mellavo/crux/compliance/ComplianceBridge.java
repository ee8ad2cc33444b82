package in.mellavo.crux.compliance;

import in.mellavo.Util;

/**
 * The consent (CMP) screens are the game's: Dart's request for the second layer goes to JS.
 */
public class ComplianceBridge {
    public static void showCMPSecondLayer() {
        Util.sendJSCallBack("cruxObj.bridges.compliance.showCMPSecondLayer", "");
    }
}
