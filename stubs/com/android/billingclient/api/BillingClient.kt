// Stand-in for Google Play Billing, which can't be had here: a store whose user has not paid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import playbilling.PurchaseQueryParams
import playbilling.PurchaseUpdatesListener
import playbilling.SetupListener

/** The purchases this device's user owns, shared by every client. Its user has not paid. */
object PlayStore {
    val purchases = mutableListOf<Purchase>()
    var paid = false
}

class BillingClient private constructor(private val listener: PurchaseUpdatesListener) {
    var isReady = false
        private set

    fun startConnection(listener: SetupListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun queryPurchasesAsync(params: PurchaseQueryParams, listener: (BillingResult, List<Purchase>) -> Unit) {
        listener(BillingResult(BillingResponseCode.OK), PlayStore.purchases.filter { it.productType == params.productType })
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: (BillingResult, List<ProductDetails>) -> Unit) {
        listener(BillingResult(BillingResponseCode.OK), params.productList.map {
            ProductDetails(it.productId, it.productType, listOf(ProductDetails.SubscriptionOfferDetails("offer-" + it.productId)))
        })
    }

    /** Unpaid, the user cancels; paid, the flow's product is bought and kept in the store. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) {
        if (!PlayStore.paid) {
            return listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        }
        val details = params.productDetailsParamsList[0].productDetails
        val number = PlayStore.purchases.size + 1
        val purchase = Purchase("token-$number", "order-$number", details.productId, details.productType)
        PlayStore.purchases += purchase
        listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    class Builder {
        private lateinit var listener: PurchaseUpdatesListener
        fun setListener(listener: PurchaseUpdatesListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    companion object {
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int)

class ProductDetails(val productId: String, val productType: String, val subscriptionOfferDetails: List<SubscriptionOfferDetails>) {
    class SubscriptionOfferDetails(val offerToken: String)
}

/** g() is the order id, c() the product id, a() and f() the original order id. */
class Purchase(val purchaseToken: String, private val orderId: String, private val productId: String, val productType: String) {
    val purchaseState = PurchaseState.PURCHASED

    fun g() = orderId
    fun c() = productId
    fun a() = orderId
    fun f() = orderId

    object PurchaseState {
        const val PURCHASED = 1
    }
}

class QueryProductDetailsParams(val productList: List<Product>) {
    class Builder {
        private lateinit var productList: List<Product>
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    class Product(val productId: String, val productType: String) {
        class Builder {
            private lateinit var productId: String
            private lateinit var productType: String
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val productDetailsParamsList: List<ProductDetailsParams>) {
    class Builder {
        private lateinit var list: List<ProductDetailsParams>
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list)
    }

    class ProductDetailsParams(val productDetails: ProductDetails, val offerToken: String) {
        class Builder {
            private lateinit var productDetails: ProductDetails
            private lateinit var offerToken: String
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
            fun build() = ProductDetailsParams(productDetails, offerToken)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
