package app.scripts

import java.io.File

// SDK가 사용하는 핵심 JS 파일 경로를 계산
class ResolveCoreJsPathJob(private val manager: JsAssetLoader) {

    fun run(): String {
        // The path is cached on the manager, so the folder is created only on the first call, when
        // no path is cached yet.
        var coreFilePath = manager.coreJSFilePath
        if (coreFilePath == null) {
            val folder = manager.context.filesDir.absolutePath + "/draraTix_js"
            val folderFile = File(folder)
            if (folderFile.exists().not()) folderFile.mkdirs()
            // 캐싱(Caching) 로직 파일 이름 지정
            manager.coreJSFilePath = "$folder/draraTix_sdk_core.js"
            coreFilePath = manager.coreJSFilePath!!
        }
        return coreFilePath
    }
}
