// Stand-in for the Flutter-style host engine's activity hooks, which can't be had here.
package activityhost

import android.app.Activity

interface ActivityHooks {
    fun onAttachedToActivity(binding: ActivityBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityBinding)
    fun onDetachedFromActivity()
}

class ActivityBinding(val activity: Activity)
