/*
 * Drives purchases through the activity's static billing entry points against different stores
 * bound for the billing intent. It checks what reached the engine's log and the purchase history.
 * The default store comes from AppCase's @Before; replaceStore swaps in another binder before
 * launch.
 */
package com.torrevia.toddlerteasers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

public class BillingTest extends AppCase
{
    // A store that sells: only the tests have it
    static class PayingStore extends IMarketBillingService.Stub
    {
        /**
         * Answers every request with code 0, RESULT_OK; only a purchase gets one item, with state
         * 0, PURCHASED.
         */
        public Bundle sendBillingRequest(Bundle request)
        {
            Bundle response = new Bundle();
            response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, 0);
            if (Consts.REQUEST_PURCHASE.equals(request.getString(Consts.BILLING_REQUEST_METHOD)))
            {
                response.putStringArray(Consts.BILLING_RESPONSE_ITEM_IDS,
                        new String[] { request.getString(Consts.BILLING_REQUEST_ITEM_ID) });
                response.putIntArray(Consts.BILLING_RESPONSE_PURCHASE_STATES, new int[] { 0 });
            }
            return response;
        }
    }

    static void replaceStore(IBinder store)
    {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
                new ComponentName(Consts.MARKET_PACKAGE, "store"), store);
    }

    @Test
    public void theStoreStandInCancelsAPurchaseAndRestoresNothing()
    {
        launch();
        assertEquals(1, ToddlerTeasers.purchaseItem("shapes.all", ""));
        ToddlerTeasers.restoreTransactions();
        idle();
        // Expects code 1, RESULT_USER_CANCELED by ordinal, for the purchase, and 0, RESULT_OK, for
        // the restore.
        assertEquals(Arrays.asList("transactionEndedWithCode shapes.all 1", "restoreEndedWithCode 0"), engineCalls());
    }

    @Test
    public void withNoStoreBillingIsUnsupportedAndAPurchaseFails()
    {
        replaceStore(null);
        launch();
        ToddlerTeasers.purchaseItem("shapes.all", "");
        idle();
        // A null binder leaves BillingService without an interface, so the queued purchase is
        // answered with RESULT_SERVICE_UNAVAILABLE, whose ordinal is 2.
        assertEquals(Arrays.asList("transactionEndedWithCode shapes.all 2"), engineCalls());
        boolean warned = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TTE"))
        {
            warned |= item.msg.equals("BILLING NOT SUPPORTED");
        }
        assertTrue(warned);
    }

    @Test
    public void aPaidPurchaseReachesTheEngineAndTheHistory()
    {
        replaceStore(new PayingStore());
        ToddlerTeasers a = launch();
        ToddlerTeasers.purchaseItem("shapes.all", "");
        idle();
        assertEquals(Arrays.asList("transactionEndedWithCode shapes.all 0"), engineCalls());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("purchase.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor rows = db.rawQuery("SELECT productId, state FROM history", null);
        assertTrue(rows.moveToFirst());
        assertEquals("shapes.all", rows.getString(0));
        assertEquals(Consts.PurchaseState.PURCHASED.ordinal(), rows.getInt(1));
        // One row only: the billing-supported check's answer carries no items, so just the
        // purchase is recorded.
        assertEquals(1, rows.getCount());
        rows.close();
        db.close();
    }
}
