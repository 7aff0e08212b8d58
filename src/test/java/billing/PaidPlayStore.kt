// Test-only stand-in for the Play Store's billing service, whose user has paid: it answers in place
// of the billing client, as a Robolectric shadow. Without it the client finds no service and
// answers as for a user who has not paid.
package billing

import android.app.Activity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "com.android.billingclient.api.BillingClientImpl", isInAndroidSdk = false)
class PaidPlayStore {
    /**
     * Stays false until startConnection runs, so isReady reports whether a connection was started
     * on this instance.
     */
    private var ready = false

    /** The client's purchase listener; in this program it is also the setup listener. */
    private lateinit var updates: PurchasesUpdatedListener

    @Implementation
    fun isReady() = ready

    @Implementation
    fun startConnection(listener: BillingClientStateListener) {
        ready = true
        // The cast throws ClassCastException if the setup listener is not also a
        // PurchasesUpdatedListener. launchBillingFlow reads updates, so calling it before
        // startConnection throws because the lateinit is unset.
        updates = listener as PurchasesUpdatedListener
        // Setup finishes inside startConnection, so the listener is called back before
        // startConnection returns, with ready already true.
        listener.onBillingSetupFinished(ok)
    }

    /**
     * The params are ignored: every query gets every stored purchase. toList hands out a copy, so
     * later purchases do not change a list that was already answered.
     */
    @Implementation
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(ok, purchases.toList())

    @Implementation
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        // The JSON-taking constructor is reached by reflection with isAccessible set. Whatever the
        // params ask for, the answer is always this one subscription with one offer: base plan
        // "week", token "offer", no pricing phases.
        val details = ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }
            .newInstance("""{"productId":"icoin_premium_7dayfree","type":"subs","title":"t","name":"n","subscriptionOfferDetails":[{"basePlanId":"week","offerIdToken":"offer","pricingPhases":[]}]}""")
        listener.onProductDetailsResponse(ok, listOf(details))
    }

    /** Buys the subscription and keeps it. */
    @Implementation
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // Numbers start at 1 and follow the list size: with one purchase stored, the next gets
        // orderId GPA.2 and token-2. Clearing the list restarts the numbering.
        val number = purchases.size + 1
        purchases += Purchase("""{"orderId":"GPA.$number","productId":"icoin_premium_7dayfree","purchaseToken":"token-$number","purchaseState":0}""", "")
        // Only the newly added purchase is reported, and the listener runs before
        // launchBillingFlow returns. The activity and params are not read.
        updates.onPurchasesUpdated(ok, purchases.takeLast(1))
        return ok
    }

    /**
     * This state belongs to the class, not to an instance, so purchases outlive one client and are
     * seen by the next one. Tests must clear them.
     */
    companion object {
        /** The purchases that the paid user owns. */
        val purchases = mutableListOf<Purchase>()
        private val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
    }
}
