/*
 * Builds a map from three key/value pairs: each pair becomes an AbstractMap.SimpleEntry, and the
 * array of three entries is handed to f_2.a, whose result is returned.
 */
package in.mellavo;

import com.mbridge.msdk.config.component.common.express.f_2;

import java.util.AbstractMap;
import java.util.Map;

public abstract class EntryMapHelper {

     static public Map mapOfPairs(Object obj, Object s, Object obj2, Object s2, Object obj3, Object s3) {
        return f_2.a(new Map.Entry[] {new AbstractMap.SimpleEntry<Object, Object>(obj, s), new AbstractMap.SimpleEntry<Object, Object>(obj2, s2), new AbstractMap.SimpleEntry<Object, Object>(obj3, s3)});
    }
}
