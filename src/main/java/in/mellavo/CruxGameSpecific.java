/*
 * Static helpers that move psProfiler bridge-call data between the bridge, local storage and the
 * JavaScript side, and that forward throwables to analytics. loadBridgeCallData marks the previous
 * session's data as loaded and passes any stored text to a JS callback before JS init. It then
 * asks the bridge to request a save, and persistBridgeCallData writes given text to local storage.
 */
package in.mellavo;

import android.util.Log;

import in.mellavo.common.Analytics;
import in.mellavo.crux.psProfiler.PsProfilerBridge;

public class CruxGameSpecific {

    private static final String TAG = "psProfiler";

    public static void getBridgeCallDataForSave(){
        PsProfilerBridge.requestPersistBridgeCallData();
    }

    public static void persistBridgeCallData(String fileName, String data){
        GameSpecific.saveToLocalStorage(fileName, data);
    }

    public static void loadBridgeCallData(String fileName){
        // The flag is set before reading, so it stays set even when loading throws.
        PsProfilerBridge.setPrevSessionDataLoaded(true);
        try{
            String psPrfCall = GameSpecific.loadFromLocalStorage(fileName);
            // Null or empty stored text skips the callback, but the save request below still runs.
            if(psPrfCall != null && !psPrfCall.isEmpty()){
                Util.sendJSCallbackBeforeJSInit("cruxObj.bridges.psProfiler.onBridgeCallDataReceived", psPrfCall);
            }

            // Everything is success, now ask game to persist data when needed
            CruxGameSpecific.getBridgeCallDataForSave();
        }catch (Exception e){
            Log.e(TAG, "Error loading bridge call data", e);
        }
    }

    public static void reportCruxException(Throwable throwable) {
        if (throwable == null){
            return;
        }
        
        // Any exception raised while logging is swallowed, so reporting never throws back to the
        // caller.
        try {
            if (throwable instanceof Exception) {
                Analytics.logException((Exception) throwable);
            } else {
                // Wrap non-Exception Throwables (Error, OutOfMemoryError, etc.)
                Analytics.logException(new Exception(throwable));
            }
        } catch (Exception e){
            // ignore
        }
    }

    // Bridge communication constants
    public static final String NATIVE_JS = "NativeJS";
    public static final String NATIVE_DART = "NativeDart";
    public static final String DART_NATIVE = "DartNative";
}
