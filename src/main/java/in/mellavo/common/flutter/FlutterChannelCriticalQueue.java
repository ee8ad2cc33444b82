package in.mellavo.common.flutter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds what is sent to a Flutter engine before its operator exists. Critical items go ahead of
 * the others (in the order they came), so the boot config reaches Dart before the messages that
 * were queued while the engine started.
 */
public class FlutterChannelCriticalQueue {

    public interface QueueProcessor {
        void process(CriticalInfo criticalInfo);
    }

    public static class CriticalInfo {
        public final String params;
        public final boolean isActivity;

        CriticalInfo(String params, boolean isActivity) {
            this.params = params;
            this.isActivity = isActivity;
        }
    }

    private final List<CriticalInfo> items = new ArrayList<>();
    private int criticalCount = 0;

    public synchronized void addToQueue(String params, boolean isActivity, boolean critical) {
        CriticalInfo info = new CriticalInfo(params, isActivity);
        if (critical) {
            items.add(criticalCount++, info);
        } else {
            items.add(info);
        }
    }

    /**
     * Hands every queued item to the processor in order and empties the queue.
     */
    public void processQueue(QueueProcessor processor) {
        List<CriticalInfo> pending;
        synchronized (this) {
            pending = new ArrayList<>(items);
            items.clear();
            criticalCount = 0;
        }
        for (CriticalInfo info : pending) {
            processor.process(info);
        }
    }
}
