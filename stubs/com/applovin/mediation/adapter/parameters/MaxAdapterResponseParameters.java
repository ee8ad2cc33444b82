/* Stand-in for AppLovin MAX's MaxAdapterResponseParameters: the network placement of one ad request. */
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterResponseParameters extends MaxAdapterParameters {
    String getThirdPartyAdPlacementId();
}
