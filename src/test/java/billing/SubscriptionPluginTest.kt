package billing

import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import example.SubscriptionExample.Companion.attach
import example.SubscriptionExample.Companion.deliver
import example.SubscriptionExample.Companion.newEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionPluginTest {
    private val engine = newEngine()

    @After
    fun resetStore() {
        PlayStore.purchases.clear()
        PlayStore.paid = false
    }

    private fun answer(restore: Boolean, purchase: Purchase) = mapOf(
        "type" to 0,
        "restore" to restore,
        "parameters" to mapOf(
            "receipt_data" to purchase.purchaseToken,
            "transaction_identifier" to purchase.g(),
            "product_id" to "icoin_premium_7dayfree",
            "original_transaction_identifier" to purchase.a()
        )
    )

    @Test
    fun answersPlatformVersionUntilDetached() {
        val plugin = attach(engine)
        assertEquals("Android 15", deliver(engine, "getPlatformVersion"))
        assertEquals("not implemented", deliver(engine, "nope"))
        plugin.onDetachedFromEngine(engine)
        assertEquals("not implemented", deliver(engine, "getPlatformVersion"))
    }

    @Test
    fun unpaidUserIsRefused() {
        attach(engine)
        assertEquals(mapOf("type" to 2), deliver(engine, "subscription"))
        assertEquals(mapOf("type" to 3), deliver(engine, "restoreSubscription"))
    }

    @Test
    fun paidSubscriptionAnswersThePurchase() {
        attach(engine)
        PlayStore.paid = true
        val reply = deliver(engine, "subscription")
        assertEquals(answer(false, PlayStore.purchases.single()), reply)
    }

    @Test
    fun preloadedPluginRestoresOwnedPurchase() {
        PlayStore.paid = true
        attach(engine)
        deliver(engine, "subscription")
        val purchase = PlayStore.purchases.single()
        PlayStore.paid = false
        val next = newEngine()
        attach(next)
        assertEquals("no reply", deliver(next, "preloadSubscribe"))
        assertEquals(answer(true, purchase), deliver(next, "restoreSubscription"))
        // Unpaid, a launched flow would answer type 2: the owned purchase answers without one.
        assertEquals(answer(false, purchase), deliver(next, "subscription"))
    }
}
