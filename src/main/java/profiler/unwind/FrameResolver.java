/*
 * Declares one resolve operation that takes a long, an optional Long and a resume callback, and
 * returns an untyped Object.
 */
package profiler.unwind;

import async.ResumeCallback;

public interface FrameResolver {
   Object resolve(long value, Long extra, ResumeCallback callback);
}
