/*
 * Exposes subscription calls over a call channel: it answers method calls by name, creates one
 * PurchaseManager lazily and forwards purchase and restore requests to it. Each request's Reply is
 * wrapped in a callback that turns the manager's result into a map whose "type" is 0 on success or
 * the failure code, with "restore" telling the two kinds of request apart. context is set on
 * engine attachment and activity on activity attachment; both must have happened before
 * "subscription" is called, as reading an unset lateinit field throws.
 */
package billing

import android.app.Activity
import android.content.Context
import android.os.Build

import activityhost.ActivityBinding
import activityhost.ActivityHooks

import channels.CallChannel
import channels.ChannelCall

import pluginhost.EnginePlugin

/** SubscriptionPlugin */
class SubscriptionPlugin: EnginePlugin, CallChannel.CallHandler, ActivityHooks {

  /**
   * Null until the first billing call; then kept, so the connection and loaded data are reused by
   * later calls.
   */
  private var purchaseManager: PurchaseManager? = null

  private lateinit var context: Context
  /**
   * Set only in onAttachedToActivity.
   */
  private lateinit var activity: Activity
  private lateinit var channel : CallChannel

  private fun ensurePurchaseManager() {
      // Creates the purchase manager on first use.
      if (purchaseManager == null) {
        // initialize starts the connection and queries at once, so "preloadSubscribe" can load
        // data before a purchase is requested.
        purchaseManager = PurchaseManager(context)
          purchaseManager?.initialize()
      }
  }

  /** Plugin registration. */
  override fun onAttachedToEngine(flutterPluginBinding: EnginePlugin.EngineBinding) {
    context = flutterPluginBinding.applicationContext
    channel = CallChannel(flutterPluginBinding.binaryMessenger, "icon_camera")
    channel.setCallHandler(this)
  }

  override fun onMethodCall(call: ChannelCall, result: CallChannel.Reply) {
      if (call.method == "getPlatformVersion") {
          // Gives text such as "Android 13".
          result.success(("Android " + Build.VERSION.RELEASE))
      } else if (call.method == "subscription") {
          ensurePurchaseManager()
          // The reply is sent later, from the callback, once the manager has a result.
          purchaseManager?.launchSubscription(SubscriptionCallback(result),activity)
      } else if (call.method == "restoreSubscription") {
          ensurePurchaseManager()
          purchaseManager?.restoreSubscription(RestoreCallback(result))
      }else if (call.method == "preloadSubscribe") {
          ensurePurchaseManager()
      }else {
          // Any other method name is answered as not implemented.
          result.notImplemented()
      }
  }

    class SubscriptionCallback(private val result: CallChannel.Reply) :
        PurchaseManager.PurchaseListener {
        override fun onFailure(code: Int, message: String?) {
            // Only the code goes back, e.g. {"type": 2} for a cancel; the message is dropped.
            result.success(mapOf(Pair("type", code)))
        }

        override fun onSuccess(
            purchaseToken: String,
            transactionId: String?,
            productId: String?,
            originalTransactionId: String?
        ) {
            // restore is false here even when launchSubscription answers from an already-owned
            // purchase instead of a new flow.
            result.success(
                mapOf(
                    Pair("type", 0),
                    Pair("restore", false),
                    Pair(
                        "parameters",
                        mapOf(
                            Pair("receipt_data", purchaseToken),
                            Pair("transaction_identifier", transactionId),
                            Pair("product_id", productId),
                            Pair("original_transaction_identifier", originalTransactionId)
                        )
                    )

                )
            )
        }
    }



    /**
     * Same map shape as SubscriptionCallback, but with restore set to true.
     */
    class RestoreCallback(private val result: CallChannel.Reply) : PurchaseManager.PurchaseListener {
        override fun onFailure(code: Int, message: String?) {
            result.success(mapOf(Pair("type", code)))
        }

        override fun onSuccess(
            purchaseToken: String,
            transactionId: String?,
            productId: String?,
            originalTransactionId: String?
        ) {
            result.success(
                mapOf(
                    Pair("type", 0),
                    Pair("restore", true),
                    Pair(
                        "parameters",
                        mapOf(
                            Pair("receipt_data", purchaseToken),
                            Pair("transaction_identifier", transactionId),
                            Pair("product_id", productId.toString()),
                            Pair("original_transaction_identifier", originalTransactionId)
                        )
                    )

                )
            )
        }

    }

  override fun onDetachedFromEngine(binding: EnginePlugin.EngineBinding) {
    // Stops calls reaching this plugin; the purchase manager and its client are kept.
    channel.setCallHandler(null)
  }

    override fun onAttachedToActivity(binding: ActivityBinding) {
        activity = binding.activity
    }

    /**
     * The config-change and detach hooks do nothing, so activity keeps the last value set in
     * onAttachedToActivity.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityBinding) {
    }

    override fun onDetachedFromActivity() {

    }
}
