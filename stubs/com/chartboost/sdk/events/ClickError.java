/* Stand-in for Chartboost's ClickError. */
package com.chartboost.sdk.events;

public class ClickError {
}
