/*
 * Drives the store's billing service for three request kinds. Each request is sent at once when a
 * service interface is held; otherwise it queues itself and binds the store. onServiceConnected
 * then runs every queued request in order, so mService, mBound and mPendingRequests are state
 * shared by the requests and the connection callbacks. setContext must be called before any
 * request, because both binding and the package name read mContext. Response codes go to each
 * request's responseCodeReceived, and item states go to ResponseHandler.purchaseResponse.
 */
package com.torrevia.toddlerteasers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.LinkedList;

// Talks to the app store's billing service: binds it, sends it the requests and hands on its answers.
public class BillingService implements ServiceConnection
{
    private static final String TAG = "BillingService";

    private Context mContext;
    /**
     * Non-null only after onServiceConnected got a usable binder, and until a disconnect or
     * unbind. It decides between sending now and queueing.
     */
    private IMarketBillingService mService;
    /**
     * Set from bindService's result, so a request made while a connection is still pending queues
     * behind it instead of binding again.
     */
    private boolean mBound = false;
    // Requests made before the store is connected
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

    /**
     * A subclass supplies the request name, any extra keys through addParams, and where the
     * response code goes.
     */
    abstract class BillingRequest
    {
        private final String mName;

        BillingRequest(String name)
        {
            mName = name;
        }

        // Sends the request once the store is up; answers the failure when no store could be bound
        boolean runRequest()
        {
            if (mService != null)
            {
                run();
                return true;
            }
            // Queued before binding so the coming onServiceConnected finds it. If binding is
            // refused, the entry is taken back, the failure is reported at once and false is
            // returned.
            mPendingRequests.add(this);
            if (mBound || bindToMarketBillingService())
            {
                return true;
            }
            mPendingRequests.remove(this);
            responseCodeReceived(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
            return false;
        }

        void run()
        {
            if (mService == null)
            {
                // Reached when the connection drain runs after a null binder, so the request still
                // gets an answer: RESULT_SERVICE_UNAVAILABLE.
                responseCodeReceived(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
                return;
            }
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, mName);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
            addParams(request);
            Bundle response;
            try
            {
                response = mService.sendBillingRequest(request);
            }
            catch (RemoteException e)
            {
                Log.w(TAG, "billing request failed", e);
                responseCodeReceived(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
                return;
            }
            // A missing code key falls back to RESULT_ERROR's ordinal, and an out-of-range int
            // also maps to RESULT_ERROR: 0 gives RESULT_OK, 9 gives RESULT_ERROR.
            responseCodeReceived(Consts.ResponseCode.valueOf(
                    response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal())));
            String[] itemIds = response.getStringArray(Consts.BILLING_RESPONSE_ITEM_IDS);
            int[] states = response.getIntArray(Consts.BILLING_RESPONSE_PURCHASE_STATES);
            // Ids and states pair up by index and stop at the shorter array. If either array is
            // absent, no item is reported. The code is always reported before any item.
            for (int i = 0; itemIds != null && states != null && i < itemIds.length && i < states.length; i++)
            {
                // An unknown state int becomes CANCELED. The time is this device's clock on
                // receipt, and the payload is read back from the request, so it is null for
                // requests that never set it.
                ResponseHandler.purchaseResponse(mContext, Consts.PurchaseState.valueOf(states[i]), itemIds[i],
                        System.currentTimeMillis(), request.getString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD));
            }
        }

        void addParams(Bundle request)
        {
        }

        abstract void responseCodeReceived(Consts.ResponseCode responseCode);
    }

    class CheckBillingSupported extends BillingRequest
    {
        CheckBillingSupported()
        {
            super(Consts.CHECK_BILLING_SUPPORTED);
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode)
        {
            if (responseCode != Consts.ResponseCode.RESULT_OK)
            {
                Log.w(TAG, "billing not supported: " + responseCode);
            }
            // Only RESULT_OK counts as supported; every other code is logged first.
            ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK);
        }
    }

    public class RequestPurchase extends BillingRequest
    {
        public final String mProductId;
        public final String mDeveloperPayload;

        RequestPurchase(String productId, String developerPayload)
        {
            super(Consts.REQUEST_PURCHASE);
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }

        @Override
        void addParams(Bundle request)
        {
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode)
        {
            // The ResponseHandler overload is picked by this request's static type.
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    public class RestoreTransactions extends BillingRequest
    {
        RestoreTransactions()
        {
            super(Consts.RESTORE_TRANSACTIONS);
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode)
        {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    public void setContext(Context context)
    {
        mContext = context;
    }

    private boolean bindToMarketBillingService()
    {
        Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
        try
        {
            mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
        catch (SecurityException e)
        {
            Log.e(TAG, "no permission to bind the store", e);
        }
        return mBound;
    }

    public boolean checkBillingSupported()
    {
        return new CheckBillingSupported().runRequest();
    }

    public boolean requestPurchase(String productId, String developerPayload)
    {
        return new RequestPurchase(productId, developerPayload).runRequest();
    }

    public boolean restoreTransactions()
    {
        return new RestoreTransactions().runRequest();
    }

    public void onServiceConnected(ComponentName name, IBinder service)
    {
        mService = IMarketBillingService.Stub.asInterface(service);
        // A null binder gives a null interface, so after unbinding, the drain below answers each
        // queued request with RESULT_SERVICE_UNAVAILABLE.
        if (mService == null)
        {
            // no store answers here: let a later request bind again
            unbind();
        }
        while (!mPendingRequests.isEmpty())
        {
            mPendingRequests.removeFirst().run();
        }
    }

    public void onServiceDisconnected(ComponentName name)
    {
        // mBound stays true, so later requests queue for a reconnection rather than binding again.
        mService = null;
    }

    public void unbind()
    {
        if (mBound)
        {
            mContext.unbindService(this);
            mBound = false;
        }
        mService = null;
    }
}
