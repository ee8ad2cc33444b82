/*
 * Runs QA automation: initialize checks the config and build number, then starts a loopback HTTP
 * server with this controller as its callback. Only after the server starts does it mark itself
 * running and make sure automation_data.json exists. The server then calls handleRequest for each
 * request; the URI selects an AutomationData update and the returned flag becomes the response
 * body. Before initialize succeeds, every request returns false.
 */
package `in`.mellavo.admon.automation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

class AutomationController : AutomationControllerInterface {
    /**
     * Set to true only after the server has started; handleRequest and setupAutomationFile both do
     * nothing while it is false.
     */
    private var isRunning = false

    override fun handleRequest(uri: String, postData: String): Boolean {
        var isDataUpdated = false
        if (!isRunning) {
            Logger.d("Automation:", "httpServer: automation is not running returning")
            return false
        }
        Logger.d("Automation:", "httpServer: uri at automationcontroller = $uri")
        // URIs must match exactly, including case, as with "/Actions"; any other URI leaves the
        // result false. Experiment and runtime posts go to the same update method.
        when (uri) {
            "/sessionLevelConfig" -> isDataUpdated = AutomationData.instance.saveSessionLevelConfig(postData)
            "/userExperiment" -> isDataUpdated = AutomationData.instance.updateRuntimeAndExperimentData(postData)
            "/userRuntime" -> isDataUpdated = AutomationData.instance.updateRuntimeAndExperimentData(postData)
            "/showDebugger" -> {
                AdmonMediation.instance.mediation.showMediationDebugger()
                // The debugger route always reports true, whatever the call did.
                isDataUpdated = true
            }
            "/userLevel" -> isDataUpdated = AutomationData.instance.updateUserLevelData(postData)
            "/Actions" -> isDataUpdated = AutomationData.instance.handleActions(postData)
        }
        return isDataUpdated
    }

    fun initialize() {
        if (AdmonMediation.instance.admonConfig.automationEnabled() && AdmonMediation.instance.admonConfig.testMode()) {
            // Automation only runs on builds with an odd build number
            if (AdmonMediation.instance.applicationData.buildNumber % 2 == 0) {
                Logger.d("Automation:", "httpServer: buildNumber is even hence returning buildnum = ${AdmonMediation.instance.applicationData.buildNumber}")
                return
            }
            Logger.d("Automation:", "setting up automation file")
            // The constructor starts the server itself and throws when it cannot, e.g. when the
            // port is in use; automation then stays off and the SDK start goes on.
            try {
                AutomationControllerPlatform(PORT, this)
            } catch (e: Exception) {
                Logger.d("Automation:", "httpServer: server not started, automation stays off $e")
                return
            }
            // This is reached only when the constructor did not throw, so a failed start leaves
            // automation off.
            isRunning = true
            Logger.d("Automation:", "automation set to true")
            setupAutomationFile()
        } else {
            Logger.d("Automation:", "httpServer: automationEnabled ${AdmonMediation.instance.admonConfig.automationEnabled()}")
            Logger.d("Automation:", "httpServer: testMode ${AdmonMediation.instance.admonConfig.testMode()}")
        }
    }

    fun getIsAutomationRunning(): Boolean {
        return isRunning
    }

    private fun setupAutomationFile() {
        if (!isRunning) {
            Logger.d("Automation:", "not able to setup file as automation is not running")
            return
        }
        try {
            val jsonString = FileManager.readFile("automation_data.json")
            // Blank file content is treated as an empty object.
            var sessionLevelRuntimeJson = if (jsonString.isBlank()) {
                buildJsonObject { }
            } else {
                Json.parseToJsonElement(jsonString).jsonObject
            }
            // The file is written only when the stored object is empty, so saved automation data
            // is kept across starts.
            if (sessionLevelRuntimeJson.isEmpty()) {
                sessionLevelRuntimeJson = buildJsonObject { }
                Logger.d("Automation:", "Automation: saved to local storage")
                FileManager.writeFile("automation_data.json", sessionLevelRuntimeJson.toString())
            } else {
                Logger.d("Automation:", "Automation: storage already present data = $sessionLevelRuntimeJson")
            }
        } catch (e: Exception) {
            // A failure to read, parse or write is logged only; isRunning stays true.
            Logger.e("Automation:", "exception while update user details status", e)
        }
    }

    /**
     * PORT must be changed before initialize is called to have any effect.
     */
    companion object {
        /** The port the QA tools call on loopback; a setting, so tests can take a free one. */
        var PORT = 8080
    }
}
