// Stand-in for Google's GCM client library, which no package registry serves; the push service
// itself is not rebuilt. The registration id and the on-server flag live in the app's
// SharedPreferences; register() issues the id itself, as the push service would, and hands it to the
// app's GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar
{
    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar()
    {
    }

    public static void checkDevice(Context context)
    {
        if (Build.VERSION.SDK_INT < 8)
        {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * Only a handling service is checked here; the real library also checks permissions and the
     * broadcast receiver.
     */
    public static void checkManifest(Context context)
    {
        if (context.getPackageManager().queryIntentServices(serviceIntent(context, INTENT_REGISTRATION), 0).isEmpty())
        {
            throw new IllegalStateException("No service in the manifest handles " + INTENT_REGISTRATION);
        }
    }

    /**
     * Sender ids are ignored here; the real library sends them to the push service, which returns
     * the id.
     */
    public static void register(Context context, String... senderIds)
    {
        context.startService(serviceIntent(context, INTENT_REGISTRATION)
                .putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString()));
    }

    public static String getRegistrationId(Context context)
    {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context)
    {
        return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag)
    {
        preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    public static void onDestroy(Context context)
    {
        // nothing is held between calls
    }

    static void setRegistrationId(Context context, String regId)
    {
        preferences(context).edit().putString(PROPERTY_REG_ID, regId).putBoolean(PROPERTY_ON_SERVER, false).commit();
    }

    private static Intent serviceIntent(Context context, String action)
    {
        return new Intent(action).setPackage(context.getPackageName());
    }

    private static SharedPreferences preferences(Context context)
    {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
