/* Stand-in for Facebook's CallbackManager: hands activity results to the Facebook SDK's callbacks. */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** No Facebook dialog is started in this build, so no result is Facebook's to take. */
    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
