/*
 * Drives SubscriptionPlugin through its channel under Robolectric and compares the replies.
 * Without the PaidPlayStore shadow, subscription is answered type 1 and restoreSubscription type
 * 3. With the shadow, purchases are kept in the shadow's shared list, which is cleared after every
 * test. The expected purchase replies are built from that stored Purchase.
 */
package billing

import com.android.billingclient.api.Purchase
import example.SubscriptionExample.Companion.attach
import example.SubscriptionExample.Companion.deliver
import example.SubscriptionExample.Companion.newEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SubscriptionPluginTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with its own engine and
     * messenger.
     */
    private val engine = newEngine()

    /**
     * Without this, a purchase from one test would carry into the next, breaking the single() and
     * size checks and shifting the order numbers.
     */
    @After
    fun resetStore() = PaidPlayStore.purchases.clear()

    /**
     * The reply expected for a purchase. restore is true for restoreSubscription and false for
     * subscription, and the other fields are taken from the Purchase itself.
     */
    private fun answer(restore: Boolean, purchase: Purchase) = mapOf(
        "type" to 0,
        "restore" to restore,
        "parameters" to mapOf(
            "receipt_data" to purchase.purchaseToken,
            "transaction_identifier" to purchase.orderId,
            "product_id" to "[icoin_premium_7dayfree]",
            "original_transaction_identifier" to purchase.originalJson
        )
    )

    @Test
    fun answersPlatformVersionUntilDetached() {
        val plugin = attach(engine)
        assertEquals("Android 15", deliver(engine, "getPlatformVersion"))
        assertEquals("not implemented", deliver(engine, "nope"))
        plugin.onDetachedFromEngine(engine)
        // After detaching, the messenger has no handler left for the channel, so it answers not
        // implemented itself.
        assertEquals("not implemented", deliver(engine, "getPlatformVersion"))
    }

    @Test
    fun unpaidUserIsRefused() {
        attach(engine)
        assertEquals(mapOf("type" to 1), deliver(engine, "subscription"))
        assertEquals(mapOf("type" to 3), deliver(engine, "restoreSubscription"))
    }

    @Test
    @Config(shadows = [PaidPlayStore::class], instrumentedPackages = ["com.android.billingclient"])
    fun paidSubscriptionAnswersThePurchase() {
        attach(engine)
        val reply = deliver(engine, "subscription")
        assertEquals(answer(false, PaidPlayStore.purchases.single()), reply)
    }

    @Test
    @Config(shadows = [PaidPlayStore::class], instrumentedPackages = ["com.android.billingclient"])
    fun preloadedPluginRestoresOwnedPurchase() {
        attach(engine)
        deliver(engine, "subscription")
        val purchase = PaidPlayStore.purchases.single()
        val next = newEngine()
        attach(next)
        // "no reply" is deliver's default, so it means neither success nor notImplemented was
        // called before deliver returned.
        assertEquals("no reply", deliver(next, "preloadSubscribe"))
        assertEquals(answer(true, purchase), deliver(next, "restoreSubscription"))
        // The owned purchase answers at once: no second one is bought.
        assertEquals(answer(false, purchase), deliver(next, "subscription"))
        // Still one purchase: the second engine reused the stored purchase instead of launching
        // another billing flow.
        assertEquals(1, PaidPlayStore.purchases.size)
    }
}
