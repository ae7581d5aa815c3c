/*
 * Routes billing answers from BillingService to the one registered PurchaseObserver, whose post
 * methods move them onto its Handler's thread. All methods share the static observer under the
 * class lock. With none registered, answers are dropped, though purchase states are still written
 * to the history first.
 */
package com.torrevia.toddlerteasers;

import android.content.Context;

// Hands the answers of BillingService to the registered PurchaseObserver and keeps the purchase history.
public class ResponseHandler
{
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer)
    {
        // A later call replaces the earlier observer; null stops all delivery.
        sPurchaseObserver = observer;
    }

    public static synchronized void checkBillingSupportedResponse(boolean supported)
    {
        if (sPurchaseObserver != null)
        {
            sPurchaseObserver.postBillingSupported(supported);
        }
    }

    public static synchronized void responseCodeReceived(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode)
    {
        if (sPurchaseObserver != null)
        {
            sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
        }
    }

    public static synchronized void responseCodeReceived(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode)
    {
        if (sPurchaseObserver != null)
        {
            sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
        }
    }

    public static synchronized void purchaseResponse(Context context, Consts.PurchaseState purchaseState,
            String itemId, long purchaseTime, String developerPayload)
    {
        // Opens and closes its own database for each item, so a row is written even when no
        // observer listens.
        PurchaseDatabase db = new PurchaseDatabase(context);
        db.insertOrder(itemId, purchaseState, purchaseTime, developerPayload);
        db.close();
        if (sPurchaseObserver != null)
        {
            // Quantity is always 1 here.
            sPurchaseObserver.postPurchaseStateChange(purchaseState, itemId, 1, purchaseTime, developerPayload);
        }
    }
}
