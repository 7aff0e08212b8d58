// Starts the plug-in as its host engine does, under Robolectric, and prints the replies to the
// calls named in the system property "calls". Not a test: run it with -Dtest=SubscriptionExample.
package example

import android.app.Activity
import activityhost.ActivityBinding
import billing.SubscriptionPlugin
import channels.BinaryMessenger
import channels.CallChannel
import channels.ChannelCall
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pluginhost.EnginePlugin

@RunWith(RobolectricTestRunner::class)
class SubscriptionExample {
    @Test
    fun run() {
        val engine = newEngine()
        attach(engine)
        // Method names are split on commas without trimming, so a space becomes part of the name.
        val calls = System.getProperty("calls", "getPlatformVersion,preloadSubscribe,subscription,restoreSubscription")
        for (method in calls.split(",")) {
            println("$method -> ${deliver(engine, method)}")
        }
    }

    companion object {
        /**
         * Every call makes a new BinaryMessenger, so two engines never share call handlers.
         */
        fun newEngine() = EnginePlugin.EngineBinding(RuntimeEnvironment.getApplication(), BinaryMessenger())

        /** Attaches a new plug-in to the engine and to an activity. */
        fun attach(engine: EnginePlugin.EngineBinding) = SubscriptionPlugin().apply {
            onAttachedToEngine(engine)
            // The engine is attached first, then the activity. Robolectric takes the activity
            // through setup before it is bound.
            onAttachedToActivity(ActivityBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
        }

        /** Delivers a call on channel icon_camera and gives back the reply. */
        fun deliver(engine: EnginePlugin.EngineBinding, method: String): Any? {
            // Only a reply given before deliver returns is seen. A later reply would set a
            // variable that is no longer read.
            var answer: Any? = "no reply"
            // A handler must be set under exactly this name. Otherwise BinaryMessenger answers not
            // implemented.
            engine.binaryMessenger.deliver("icon_camera", ChannelCall(method), object : CallChannel.Reply {
                override fun success(result: Any?) { answer = result }
                override fun notImplemented() { answer = "not implemented" }
            })
            return answer
        }
    }
}
