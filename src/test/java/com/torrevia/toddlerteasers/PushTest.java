/*
 * Checks push registration and messages using the GCMRegistrar stub, which keeps the id and the
 * on-server flag in SharedPreferences. proxyForAll is expected to route the game's requests to
 * this test's LocalServer, so server.status decides whether the game's server accepts a
 * registration. registration() pulls the REGISTRATION intent that launch started, and runService
 * hands an intent to GCMIntentService as the push service would.
 */
package com.torrevia.toddlerteasers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends AppCase
{
    LocalServer server;

    @Before
    public void startServer() throws Exception
    {
        server = new LocalServer();
        server.proxyForAll();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    // The registration that launch handed to the push service's side
    static Intent registration(ToddlerTeasers a)
    {
        // Each call takes the next queued service intent, so this drains the queue and returns
        // null when launch started no registration.
        for (Intent intent = shadowOf(a).getNextStartedService(); intent != null;
                intent = shadowOf(a).getNextStartedService())
        {
            if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction()))
            {
                return intent;
            }
        }
        return null;
    }

    static void runService(Intent intent)
    {
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void firstLaunchRegistersAndTheGamesServerLearnsTheId() throws Exception
    {
        final ToddlerTeasers a = launch();
        Intent registration = registration(a);
        assertEquals(GCMIntentService.class.getName(),
                a.getPackageManager().resolveService(registration, 0).serviceInfo.name);
        // The stub's register puts a random UUID under registration_id, and the id stored later
        // must equal it.
        String regId = registration.getStringExtra("registration_id");

        runService(registration);
        waitFor(() -> GCMRegistrar.isRegisteredOnServer(a));
        assertEquals(regId, GCMRegistrar.getRegistrationId(a));
        assertEquals("/androidpush/register.php regId=" + regId + clientFields(), server.requests.get(0));
    }

    @Test
    public void aRefusedRegistrationStaysUnknownUntilTheNextLaunchRetries() throws Exception
    {
        // A 500 makes the game's register.php post fail, so the on-server flag stays false after
        // that request.
        server.status = 500;
        final ToddlerTeasers a = launch();
        runService(registration(a));
        waitFor(() -> server.requests.size() == 1);
        assertFalse(GCMRegistrar.isRegisteredOnServer(a));
        controller.pause().stop().destroy();

        server.status = 200;
        launch();
        // With an id already stored, the relaunch is expected to start no new registration and
        // only repeat the post, making two requests in all.
        assertNull(registration(controller.get()));
        waitFor(() -> GCMRegistrar.isRegisteredOnServer(a));
        assertEquals(2, server.requests.size());
    }

    @Test
    public void aPushMessageIsShownToThePlayer() throws Exception
    {
        launch();
        runService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Bath time"));
        waitFor(() -> "New Message: Bath time".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void offlineNothingRegisters()
    {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ToddlerTeasers a = launch();
        assertNull(registration(a));
        // The stub's default for a missing id is the empty string.
        assertEquals("", GCMRegistrar.getRegistrationId(a));
    }
}
