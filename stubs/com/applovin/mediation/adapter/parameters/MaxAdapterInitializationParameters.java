/* Stand-in for AppLovin MAX's MaxAdapterInitializationParameters. */
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterInitializationParameters extends MaxAdapterParameters {
}
