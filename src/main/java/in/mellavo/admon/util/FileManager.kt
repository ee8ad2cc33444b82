/*
 * Passes file access to utilPlatform: reads run on the caller's thread, while writes go
 * fire-and-forget onto ExecutorUtil's IO scope.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation

object FileManager {
    fun readFile(source: String): String {
        return AdmonMediation.instance.utilPlatform.readFile(source)
    }

    fun writeFile(destination: String, content: String) {
        ExecutorUtil.launchIO { AdmonMediation.instance.utilPlatform.writeFile(destination, content)  }
    }
}
