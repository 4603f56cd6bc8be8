/*
 * Stand-in for the Play Billing library (its 3.x calls, which no registry here serves) and the
 * Play Store behind it, which is not rebuilt. It connects and answers unpaid: the store holds no
 * purchase, and a billing flow ends with none. Only a test's own call may add to heldPurchases.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {
    object SkuType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        // Answers before returning and never reports a disconnect, while the real client binds to
        // the Play Store and answers later.
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, ""))
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        // Every requested id comes back as a product whatever the type, while the real client
        // returns only products the store sells.
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK, ""), params.skus.map { SkuDetails(it) })
    }

    /**
     * skuType is ignored: every held purchase comes back.
     */
    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(heldPurchases.toList())

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "No payment on this device")
        purchasesUpdatedListener.onPurchasesUpdated(result, null)
        return result
    }

    internal fun acknowledge(params: AcknowledgePurchaseParams): BillingResult {
        val purchase = heldPurchases.find { it.purchaseToken == params.purchaseToken }
            ?: return BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Not owned")
        purchase.isAcknowledged = true
        return BillingResult(BillingResponseCode.OK, "")
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        /**
         * Records nothing, and build never checks for it, while the real 3.x builder throws
         * without it.
         */
        fun enablePendingPurchases() = this

        fun build() = BillingClient(listener!!)
    }

    companion object {
        /** The purchases the store holds: none, unless a test's own call adds one. */
        val heldPurchases: MutableList<Purchase> = CopyOnWriteArrayList()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult = acknowledge(params)

class BillingResult(val responseCode: Int, val debugMessage: String)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

class SkuDetails(val sku: String)

class Purchase(val sku: String, val purchaseToken: String, val purchaseState: Int, isAcknowledged: Boolean) {
    var isAcknowledged = isAcknowledged
        internal set

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val purchasesList: List<Purchase>)
}

class SkuDetailsParams private constructor(val skus: List<String>) {
    class Builder {
        private var skus = listOf<String>()

        fun setSkusList(skusList: List<String>) = apply { skus = skusList }

        fun setType(type: String) = this

        fun build() = SkuDetailsParams(skus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails?) {
    class Builder {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }

        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
