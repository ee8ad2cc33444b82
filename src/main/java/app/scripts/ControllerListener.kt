package app.scripts

/** A presenter whose screen the SDK may close. */
interface ControllerListener {
    fun finishActivity()
}
