/*
 * Receives Tapjoy currency balance results and passes a successful balance to
 * Ads.updateTapjoyCash, which hands it to the game callback; failures are not forwarded.
 */
package in.mellavo.common;

import com.tapjoy.TJGetCurrencyBalanceListener;

class CustomCurrencyBalanceListener implements TJGetCurrencyBalanceListener {
    CustomCurrencyBalanceListener() {
    }

    public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
        StringBuilder sb = new StringBuilder();
        sb.append("received ");
        sb.append(currencyName);
        sb.append(" total amount = ");
        sb.append(balance);
        // The full balance is sent, not a change in it.
        Ads.updateTapjoyCash(balance);
    }

    public void onGetCurrencyBalanceResponseFailure(String error) {
        StringBuilder sb = new StringBuilder();
        sb.append("error ");
        sb.append(error);
    }
}
