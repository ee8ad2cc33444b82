package app.anr

/**
 * Matches by thread name only, so any thread named UnityMain counts.
 */
internal object UnityThreadUtil {
    /** true if the current thread is the Unity main thread.  */
    fun isUnityMainThread() = "UnityMain" == Thread.currentThread().name
}
