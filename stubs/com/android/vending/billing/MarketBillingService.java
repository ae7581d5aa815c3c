// Stand-in for the app store's billing service (the store is not part of this repository).
// It answers unpaid: billing is supported, every purchase is cancelled by the user (nothing is ever
// bought), and a restore succeeds with no purchases.
package com.android.vending.billing;

import android.os.Bundle;

public class MarketBillingService extends IMarketBillingService.Stub
{
    // The store's response codes
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    public Bundle sendBillingRequest(Bundle request)
    {
        String method = request.getString("BILLING_REQUEST");
        int code = RESULT_DEVELOPER_ERROR;
        if ("CHECK_BILLING_SUPPORTED".equals(method) || "RESTORE_TRANSACTIONS".equals(method))
        {
            code = RESULT_OK;
        }
        else if ("REQUEST_PURCHASE".equals(method))
        {
            code = RESULT_USER_CANCELED;
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", code);
        return response;
    }
}
