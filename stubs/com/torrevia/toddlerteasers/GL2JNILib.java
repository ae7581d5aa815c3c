// Stand-in for the native game engine (libgl2jni), which is not part of this repository.
// The engine and its renderer are not rebuilt: each call logs what it received (tag GL2JNILib).
package com.torrevia.toddlerteasers;

import android.util.Log;

/**
 * Each static method only logs its name and arguments as one info line under tag GL2JNILib, and
 * AppCase.engineCalls reads these back through ShadowLog in call order.
 */
public class GL2JNILib
{
    private static final String TAG = "GL2JNILib";

    private static void log(String call)
    {
        Log.i(TAG, call);
    }

    public static void init(int width, int height)
    {
        log("init " + width + "x" + height);
    }

    public static void step()
    {
        log("step");
    }

    public static void didLoadImage(boolean loaded)
    {
        log("didLoadImage " + loaded);
    }

    public static void transactionEndedWithCode(String item, int code)
    {
        log("transactionEndedWithCode " + item + " " + code);
    }

    public static void restoreEndedWithCode(int code)
    {
        log("restoreEndedWithCode " + code);
    }

    public static void soundLoadComplete()
    {
        log("soundLoadComplete");
    }

    public static void pendingSoundsShiftAll(float delta)
    {
        log("pendingSoundsShiftAll " + delta);
    }

    public static void fileDownloadEnded(String fileName, int success)
    {
        log("fileDownloadEnded " + fileName + " " + success);
    }

    public static void pressedNo()
    {
        log("pressedNo");
    }

    public static void pressedYes()
    {
        log("pressedYes");
    }

    public static void addServerMessage(String type, String message, String background, String interval,
            String xp, String sound, String extra)
    {
        log("addServerMessage " + type + "|" + message + "|" + background + "|" + interval + "|" + xp + "|"
                + sound + "|" + extra);
    }
}
