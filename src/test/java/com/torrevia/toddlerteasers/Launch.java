package com.torrevia.toddlerteasers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// The start: runs ToddlerTeasers on Robolectric as a device would, then closes it as a leaving player.
// It asserts nothing; `mvn test -Dtest=Launch` runs it.
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void run()
    {
        ShadowLog.stream = System.out;
        installStore();
        ActivityController<ToddlerTeasers> controller = Robolectric.buildActivity(ToddlerTeasers.class);
        controller.create().start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
    }

    // The device's store: the billing stand-in answers the store's bind intent
    static void installStore()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
                new ComponentName(Consts.MARKET_PACKAGE, MarketBillingService.class.getName()),
                new MarketBillingService());
    }
}
