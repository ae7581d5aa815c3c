/*
 * Bridges push callbacks into the app. A new registration id is sent to the game's server, and
 * each pushed message's text is rebroadcast for the app to show.
 */
package com.torrevia.toddlerteasers;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

// Takes the push registrations and messages
public class GCMIntentService extends GCMBaseIntentService
{
    @Override
    protected void onRegistered(Context context, String registrationId)
    {
        ServerUtilities.register(context, registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent)
    {
        Intent display = new Intent("com.torrevia.toddlerteasers.DISPLAY_MESSAGE");
        // A missing extra is passed on as null.
        display.putExtra("message", intent.getStringExtra("message"));
        context.sendBroadcast(display);
    }
}
