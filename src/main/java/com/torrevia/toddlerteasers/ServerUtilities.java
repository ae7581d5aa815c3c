/*
 * Posts this device's push registration id and device details to the game's server as a form body.
 * It marks the id as registered on the server only when the answer is HTTP 200.
 */
package com.torrevia.toddlerteasers;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// Registers the device's push id with the game's server
public final class ServerUtilities
{
    static final String SERVER_URL = "http://www.kidsapp.example/androidpush/register.php";

    public static void register(Context context, String regId)
    {
        try
        {
            // Only regId is URL-encoded; the other values are appended as returned.
            String parameters = "regId=" + URLEncoder.encode(regId, "UTF-8") + "&clientid=" + ToddlerTeasers.uniqueID()
                    + "&appname=shapes&appversion=5.1.1&devicename=" + ToddlerTeasers.deviceName() + "&devicemodel="
                    + ToddlerTeasers.deviceModel() + "&deviceversion=" + ToddlerTeasers.deviceVersion();
            HttpURLConnection ucon = (HttpURLConnection) new URL(SERVER_URL).openConnection();
            ucon.setDoOutput(true);
            ucon.setRequestMethod("POST");
            ucon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStreamWriter request = new OutputStreamWriter(ucon.getOutputStream());
            request.write(parameters);
            request.close();
            // Reading the status sends the body and waits for the answer; any other status leaves
            // the registered flag unchanged.
            if (ucon.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                GCMRegistrar.setRegisteredOnServer(context, true);
            }
            ucon.disconnect();
        }
        catch (IOException e)
        {
            // Network failures are logged and not rethrown, so the caller carries on.
            Log.e("TTE", "push registration failed: " + e);
        }
    }
}
