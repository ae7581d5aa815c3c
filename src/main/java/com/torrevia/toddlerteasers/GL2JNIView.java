/*
 * Hosts an OpenGL ES 2 surface whose renderer is the view itself: size changes go to
 * GL2JNILib.init and each frame goes to GL2JNILib.step, both on the GL thread. After a frame is
 * drawn, a pending screenshot request is served. The frame's pixels are read, flipped and
 * reordered into a Bitmap, then written as a PNG under ToddlerTeasers.mScreenshotPath.
 */
package com.torrevia.toddlerteasers;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// The engine's OpenGL ES 2 surface: GL2JNILib draws each frame; on request a frame is saved as a PNG.
public class GL2JNIView extends GLSurfaceView implements GLSurfaceView.Renderer
{
    /**
     * Served and cleared by the next onDrawFrame, so one request gives one file.
     */
    public boolean requestScreenshotNextTime = false;
    private final ToddlerTeasers mActivity;
    private int mWidth;
    private int mHeight;

    public GL2JNIView(Context context, ToddlerTeasers activity)
    {
        super(context);
        mActivity = activity;
        setEGLContextClientVersion(2);
        setRenderer(this);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
    }

    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        mWidth = width;
        mHeight = height;
        GL2JNILib.init(width, height);
    }

    public void onDrawFrame(GL10 gl)
    {
        GL2JNILib.step();
        if (requestScreenshotNextTime)
        {
            // Cleared before saving, so a failed save is not retried on the next frame.
            requestScreenshotNextTime = false;
            saveScreenshot();
        }
    }

    private void saveScreenshot()
    {
        if (!ToddlerTeasers.ensureSDCardAccess())
        {
            Log.e("TTE", "no access to " + ToddlerTeasers.mScreenshotPath);
            return;
        }
        // One int per pixel. The read must run on the GL thread, which is where onDrawFrame calls
        // it.
        IntBuffer buffer = IntBuffer.allocate(mWidth * mHeight);
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        int[] rgba = buffer.array();
        int[] argb = new int[rgba.length];
        // GL rows run bottom-up with bytes R,G,B,A; a Bitmap wants rows top-down as ARGB ints
        for (int y = 0; y < mHeight; y++)
        {
            for (int x = 0; x < mWidth; x++)
            {
                // If the int holds 0xAABBGGRR, reversing gives 0xRRGGBBAA and rotating right by
                // eight gives 0xAARRGGBB. Source row y lands at row height-1-y, so with height 4,
                // row 0 becomes row 3.
                int p = Integer.reverseBytes(rgba[y * mWidth + x]);
                argb[(mHeight - 1 - y) * mWidth + x] = (p >>> 8) | (p << 24);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, mWidth, mHeight, Bitmap.Config.ARGB_8888);
        File file = new File(ToddlerTeasers.mScreenshotPath, "screenshot_" + System.currentTimeMillis() + ".png");
        try
        {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // Only reached after the PNG is written and closed.
            mActivity.requestSDRefresh();
        }
        catch (IOException e)
        {
            Log.e("TTE", "screenshot not saved", e);
        }
    }
}
