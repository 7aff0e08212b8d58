// Stand-in for the Flutter-style host engine's plug-in interface, which can't be had here.
package pluginhost

import android.content.Context
import channels.BinaryMessenger

interface EnginePlugin {
    fun onAttachedToEngine(binding: EngineBinding)
    fun onDetachedFromEngine(binding: EngineBinding)

    /** What the engine hands a plug-in when it attaches it. */
    class EngineBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
