package com.torrevia.toddlerteasers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// What the tests share: the activity started as Launch starts it, and the engine's side of the calls.
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase
{
    ActivityController<ToddlerTeasers> controller;

    @Before
    public void installStore()
    {
        Launch.installStore();
    }

    ToddlerTeasers launch()
    {
        controller = Robolectric.buildActivity(ToddlerTeasers.class).create().start().resume().visible();
        idle();
        return controller.get();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Waits for the app's own threads, running the main looper meanwhile
    static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // What the engine (GL2JNILib) was handed, in order
    static List<String> engineCalls()
    {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GL2JNILib"))
        {
            calls.add(item.msg);
        }
        return calls;
    }

    // The fields that the app adds to each request to the game's server
    static String clientFields()
    {
        return "&clientid=" + ToddlerTeasers.uniqueID() + "&appname=shapes&appversion=5.1.1&devicename="
                + Build.DEVICE + "&devicemodel=" + Build.MODEL + "&deviceversion=" + Build.VERSION.RELEASE;
    }

    static <T extends View> T view(ToddlerTeasers activity, String name)
    {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }
}
