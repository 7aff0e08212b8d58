/*
 * Wraps the Play Billing client for one subscription product: it connects on demand, loads that
 * product's details and first offer token, loads the first subscription the user already has,
 * launches the purchase flow and reports results to a PurchaseListener. Work that needs a
 * connection goes through runWhenReady, which either runs it at once or parks it in
 * pendingRequests until onBillingSetupFinished runs it. initialize must finish its queries before
 * launchSubscription, because the launch reads productDetails and offerToken filled by an async
 * query. Purchase results arrive later in onPurchasesUpdated, which hands them to the listener
 * stored by launchSubscription.
 */
package billing

import android.app.Activity
import android.content.Context
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

class PurchaseManager(context: Context) : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * initialize and launchSubscription both use this key, so while setup is pending a later
     * request replaces an earlier one in pendingRequests.
     */
    private val pendingKey = "get_sku"

    /**
     * Registering this object as the purchase listener makes results of launchBillingFlow arrive
     * in onPurchasesUpdated.
     */
    private var billingClient: BillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()

    /**
     * Set by the queryProductDetails callback; stays null until that finishes, or if no product
     * comes back.
     */
    private var productDetails: ProductDetails? = null

    /**
     * Taken from the first subscription offer of productDetails; launchSubscription needs it
     * non-null together with productDetails.
     */
    private var offerToken: String? = null

    /**
     * Belongs to the flow in progress: set just before launchBillingFlow and cleared once a result
     * is delivered, so each flow reports at most once.
     */
    private var purchaseListener: PurchaseListener? = null

    /**
     * First subscription purchase found by queryPurchases; launchSubscription uses it to skip the
     * flow, and restoreSubscription reports it.
     */
    private var lastPurchase: Purchase? = null

    /**
     * Callbacks waiting on connection setup, keyed by request name; onBillingSetupFinished runs
     * and removes them all.
     */
    private val pendingRequests = HashMap<String, ConnectionCallback>()

    private interface ConnectionCallback {
        fun onResult(success: Boolean)
    }

    // Runs the callback at once when the client is ready, else keeps it until setup finishes.
    private fun runWhenReady(key: String, callback: ConnectionCallback) {
        if (billingClient.isReady) {
            callback.onResult(true)
        } else {
            pendingRequests[key] = callback
            // The setup result comes back through onBillingSetupFinished on this object, which
            // then runs the stored callback.
            billingClient.startConnection(this)
        }
    }

    interface PurchaseListener {
        /**
         * Callers here pass the purchase's product list as text in productId and the purchase's
         * raw JSON in originalTransactionId.
         */
        fun onSuccess(purchaseToken: String, transactionId: String?, productId: String?,originalTransactionId:String?)
        /**
         * Codes used by this class: 1 for a connect error or other failure, 2 for a user cancel, 3
         * when there is no purchase to restore.
         */
        fun onFailure(code: Int, message: String?)

    }




    private fun queryPurchases() {
        val params = QueryPurchasesParams.newBuilder().setProductType("subs").build()
        // Keeps only the first purchase; an empty list sets lastPurchase back to null.
        billingClient.queryPurchasesAsync(params) { purchaseResult, purchaseResultList ->
            lastPurchase = purchaseResultList.firstOrNull()
        }
    }

    /**
     * Listens to updates to the billing client.
     *
     * Response code OK reports the purchases to the pending listener,
     * USER_CANCELED and any other code report a failure.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        Log.v("", "The BillingClient onPurchasesUpdated result = $billingResult")
        Log.v("", "The BillingClient onPurchasesUpdated purchases = ${purchases?.size}")
        // An OK code with a null list falls to the last branch and is reported as code 1.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                purchaseListener?.onSuccess(purchase.purchaseToken, purchase.orderId, purchase.products.toString(),purchase.originalJson
                )
                // Clearing inside the loop means only the first purchase in the list reaches the
                // listener.
                purchaseListener = null
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user canceling the purchase flow.
            purchaseListener?.onFailure(2, "user canceled")
            purchaseListener = null
        } else {
            // Handle any other error codes.
            purchaseListener?.onFailure(1, "failed")
            purchaseListener = null
        }
    }

    /**
     * Callback for setup process. Runs the pending connection callbacks with the setup result.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.i(
            "",
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) "The BillingClient is ready. You can query purchases here." else "Google Pay Unavailable code: " + billingResult.responseCode
        )
        // Removing through the iterator drops each callback after it runs, so a later setup does
        // not run it again; success is true only for OK.
        with(pendingRequests.iterator()) {
            forEach() {
                it.value.onResult(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                this.remove()
            }
        }
    }

    /**
     * This event is triggered whenever the client disconnects from Google Play.
     */
    override fun onBillingServiceDisconnected() {
        // No reconnect happens here; the next runWhenReady call sees isReady false and starts a
        // connection again.
        Log.v("", "The BillingClient disconnected.")
    }

    fun launchSubscription(callback: PurchaseListener,activity:Activity) {
        Log.i("", "The BillingClient  purchase lastPurchase purchaseState = ${lastPurchase?.purchaseState}")

        // A subscription already owned is reported as success without opening the flow; a pending
        // or unknown state goes on to the flow.
        if (lastPurchase != null && lastPurchase!!.purchaseState == Purchase.PurchaseState.PURCHASED) {
            callback.onSuccess(
                lastPurchase!!.purchaseToken,
                lastPurchase!!.orderId,
                lastPurchase!!.products.toString(),
                lastPurchase!!.originalJson
            )
            return;
        }

        runWhenReady(pendingKey, object : ConnectionCallback {
            override fun onResult(success: Boolean) {
                if (success) {
                    // Uses the product and offer token loaded by an earlier queryProductDetails
                    // call.
                    val productDetailsParamsList = listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails!!)
                            .setOfferToken(offerToken!!).build()
                    )

                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList).build()

                    // Launch the billing flow
                    purchaseListener = callback
                    billingClient.launchBillingFlow(activity, billingFlowParams)
                } else {
                    // A failed setup is reported as code 1.
                    callback.onFailure(1, "connect error")
                }
            }
        })
    }

    fun queryProductDetails() {
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("icoin_premium_7dayfree")
                            .setProductType("subs").build()
                    )
                ).build()

        // Runs async; with an empty list both productDetails and offerToken end up null.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            productDetails = productDetailsList.getOrNull(0)
            offerToken =
                productDetails?.subscriptionOfferDetails?.getOrNull(0)?.offerToken
        }

    }

    fun restoreSubscription(callback: PurchaseListener) {
        // Reports whatever lastPurchase holds without checking its purchase state and without
        // querying again.
        if (lastPurchase != null) {
            callback.onSuccess(
                lastPurchase!!.purchaseToken,
                lastPurchase!!.orderId,
                lastPurchase!!.products.toString(),
                lastPurchase!!.originalJson
            )
        } else {
            // Code 3 with an empty message when no purchase was loaded.
            callback.onFailure(3, "")
        }
    }


    /**
     * Connects if needed, then starts both async queries; their fields may still be null right
     * after this returns.
     */
    fun initialize() {
        runWhenReady(pendingKey, object : ConnectionCallback {
            override fun onResult(success: Boolean) {
                if (success) {
                    queryProductDetails()
                    queryPurchases()
                }
            }
        })
    }


}
