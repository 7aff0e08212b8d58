// Stand-in for Google Play Billing's listeners and purchase query, which can't be had here.
package playbilling

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

interface PurchaseUpdatesListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface SetupListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class PurchaseQueryParams(val productType: String) {
    class Builder {
        private lateinit var productType: String
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = PurchaseQueryParams(productType)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
