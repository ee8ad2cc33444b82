/* Stand-in for AppLovin MAX's MaxAdapterParameters: what MAX tells an adapter about a request. */
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterParameters {
    String getAdUnitId();
}
