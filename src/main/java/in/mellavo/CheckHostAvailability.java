/*
 * Runs a reachability check for one host name on an AsyncTask background thread, storing the
 * result in Util.isPingWorking and also returning it. A static flag is set in onPreExecute and
 * cleared in onPostExecute, so a task started while another is still running skips the check and
 * returns false.
 */
package in.mellavo;

import android.os.AsyncTask;

import java.net.InetAddress;

class CheckHostAvailability extends AsyncTask<String, Void, Boolean> {
    private boolean continueWithCheck = true;
    private static boolean checkInProgress = false;

    @Override
    protected Boolean doInBackground(String... params) {
        if(!continueWithCheck){
            return false;
        }
        String host = params[0];
        InetAddress inet = null;

        // Try pinging the host
        try {
            inet = InetAddress.getByName(host);
            // isReachable waits up to 4000 ms; an unknown host or any other exception counts as
            // unreachable.
            Util.isPingWorking = inet.isReachable(4000);
        } catch (Exception e) {
            // Ping failed
            Util.isPingWorking = false;
        }
        return Util.isPingWorking;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        checkInProgress = false;
    }

    @Override
    protected void onPreExecute() {
        if(checkInProgress){
            continueWithCheck = false;
        }
        checkInProgress = true;
    }
}
