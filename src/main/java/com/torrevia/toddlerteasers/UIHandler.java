package com.torrevia.toddlerteasers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

// Runs on showDialogue's HandlerThread and shows the engine's message (msg.obj) to the player.
public class UIHandler extends Handler
{
    public UIHandler(Looper looper)
    {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg)
    {
        Toast.makeText(ToddlerTeasers.myself, (String) msg.obj, Toast.LENGTH_LONG).show();
    }
}
