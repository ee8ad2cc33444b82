/*
 * Decides, per action, whether to run it now or defer it. While sessionState is 3, each action is
 * logged and queued. In any other state it runs at once on the caller's thread. Plain Runnables
 * are queued in delayedActions, while activity-handler actions are queued on the config's
 * pre-launch action list. The constructor starts the state at 0, so actions run immediately until
 * something sets it to 3.
 */
package com.adjust.sdk;

import java.util.ArrayList;

class FetchRemoteConfigCoroutine {
    public final ActivityHandler activityHandler;

    /**
     * add appends, so queued Runnables keep their arrival order. The list is not synchronized.
     */
    public final ArrayList<Runnable> delayedActions;
    // 3 while the first session delay is active
    public int sessionState;

    public FetchRemoteConfigCoroutine(ActivityHandler activityHandler) {
        this.activityHandler = activityHandler;
        delayedActions = new ArrayList<>();
        sessionState = 0;
    }

    public final void runOrDelay(Runnable action, String log) {
        if (sessionState == 3) {
            activityHandler.getAdjustConfig().getLogger()
                .debug("Enqueuing \"" + log + "\" action to be executed after first session delay ends");
            delayedActions.add(action);
        } else {
            action.run();
        }
    }

    /**
     * The parameter shadows the field. this.activityHandler supplies the logger and config, while
     * the parameter is the action that is queued, or run with the field as its argument.
     */
    public final void runOrDelay(String failedLog, IRunActivityHandler activityHandler) {
        if (sessionState == 3) {
            this.activityHandler.getAdjustConfig().getLogger()
                .debug("Enqueuing \"" + failedLog + "\" action to be executed after first session delay ends");
            this.activityHandler.getAdjustConfig().preLaunchActions.preLaunchActionsArray.add(activityHandler);
        } else {
            activityHandler.run(this.activityHandler);
        }
    }
}
