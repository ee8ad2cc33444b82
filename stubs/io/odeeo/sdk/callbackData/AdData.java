/* Stand-in for Odeeo's AdData: the eCPM of an available ad. */
package io.odeeo.sdk.callbackData;

public class AdData {
    public final double eCPM;

    public AdData(double eCPM) {
        this.eCPM = eCPM;
    }

    public double getECPM() { return eCPM; }
}
