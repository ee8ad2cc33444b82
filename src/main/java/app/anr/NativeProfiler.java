/*
 * Declares a profiler contract that combines record serialization with thread-event callbacks.
 * Implementations set up a native sampler, register the calling thread for monitoring, receive
 * blocked, blocked-interval and unblocked events, and return captured intervals or a string map,
 * either of which may be null.
 */
package app.anr;

import java.util.List;
import java.util.Map;

import records.AdRecordSerializer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import intervals.CapturedInterval;

import threads.ThreadEventListener;

public interface NativeProfiler extends AdRecordSerializer, ThreadEventListener {
   boolean setupNativeSampler();

   boolean monitorCurrentThread();

   /**
    * These three callbacks re-declare ThreadEventListener methods, each taking a non-null thread
    * and a long timestamp.
    */
   @Override
   void onThreadBlocked(@NotNull Thread thread, long timestamp);

   @Override
   void onThreadBlockedInterval(@NotNull Thread thread, long timestamp);

   @Override
   void onThreadUnblocked(@NotNull Thread thread, long timestamp);

   @Override
   void cleanCollections();

   @Nullable
   List<CapturedInterval> getCapturedIntervals(@Nullable Boolean flag);

   @Nullable
   Map<String, String> getTorriNex();
}
