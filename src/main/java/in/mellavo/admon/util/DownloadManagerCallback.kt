package `in`.mellavo.admon.util

/**
 * Result of a file download or server request: the response body, or a reason (may be null).
 */
interface DownloadManagerCallback {
    fun onSuccess(data: String)

    fun onFailure(reason: String?)
}
