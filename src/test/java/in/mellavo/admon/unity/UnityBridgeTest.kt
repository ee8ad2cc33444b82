package `in`.mellavo.admon.unity

import `in`.mellavo.admon.feature.FeatureHost
import `in`.mellavo.admon.unity.callbacks.UnityAudioMediationListeners
import `in`.mellavo.admon.unity.callbacks.UnityFeatureListeners
import `in`.mellavo.admon.unity.callbacks.UnityMediationListeners
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** A Unity game drives the mediation through UnityAdmonMediation, with its config and listeners as Java proxies. */
@RunWith(RobolectricTestRunner::class)
class UnityBridgeTest {
    private val unityEvents = CopyOnWriteArrayList<String>()

    /** What Unity's AndroidJavaProxy does: every call lands in one handler. */
    private inline fun <reified T> unityProxy(crossinline answer: (String, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            answer(method.name, args ?: emptyArray())
        } as T

    @Test
    fun unityGameShowsAnInterstitial() {
        val admon = FeatureHost.start(before = { FeatureHost.saveMediationConfig() })
        // The Unity game's config answers as the game's TestAdmonConfig does.
        val config = unityProxy<UnityAdmonConfigProxy> { name, args ->
            FeatureHost.config.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == args.size }?.invoke(FeatureHost.config, *args)
        }
        val listener: (String, Array<Any?>) -> Any? = { name, _ -> unityEvents.add(name); null }
        UnityAdmonMediation.instance.setCallbacks(unityProxy<UnityMediationListeners>(listener),
            unityProxy<UnityFeatureListeners>(listener), unityProxy<UnityAudioMediationListeners>(listener))
        // The mediation is running already: a second initialize only registers the Unity listeners.
        UnityAdmonMediation.instance.initialize(UnityAdmonConfig(config))
        FeatureHost.waitFor { admon.mediation.isInterstitialAvailable(false) }
        assertTrue(UnityAdmonMediation.instance.showInterstitial())
        FeatureHost.waitFor { "onInterstitialAdHidden" in unityEvents }
        // The bridge hands each callback to its own pool thread, so displayed may land after hidden.
        FeatureHost.waitFor { "onInterstitialAdDisplayed" in unityEvents }
    }
}
