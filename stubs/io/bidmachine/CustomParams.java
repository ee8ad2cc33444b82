/* Stand-in for BidMachine's CustomParams: extra key-value parameters of a request. */
package io.bidmachine;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomParams {
    private final Map<String, String> params = new LinkedHashMap<>();

    public CustomParams addParam(String key, String value) {
        params.put(key, value);
        return this;
    }
}
