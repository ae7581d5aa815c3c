/*
 * Drives the picture and screenshot features through Robolectric shadows. getAPicture opens a
 * chooser dialog where item 0 means the camera and item 1 the gallery. A gallery pick is then
 * passed to whichever activity answers the CROP intent, and the cropped bitmap is saved to the
 * given path before the engine hears didLoadImage. Screenshots come from the renderer's next drawn
 * frame, so that test makes the GL thread's calls by hand.
 */
package com.torrevia.toddlerteasers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class PictureTest extends AppCase
{
    /**
     * Idles first so that the chooser queued by getAPicture is on screen, then clicks the item by
     * its index.
     */
    static void choose(int method)
    {
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(method);
    }

    @Test
    public void aGalleryPictureIsCroppedAndSavedForTheEngine() throws Exception
    {
        ToddlerTeasers a = launch();
        ResolveInfo cropper = new ResolveInfo();
        cropper.activityInfo = new ActivityInfo();
        cropper.activityInfo.packageName = "com.example.cropper";
        cropper.activityInfo.name = "com.example.cropper.Crop";
        // Registering this activity for the CROP intent is what lets the gallery result go on to
        // cropping; the other test leaves it out.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.camera.action.CROP").setType("image/*"), cropper);
        String target = new File(a.getFilesDir(), "face.png").getPath();

        ToddlerTeasers.getAPicture(target);
        choose(1);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));

        // The crop intent is expected to name the registered cropper explicitly and to carry the
        // picked picture's Uri.
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.cropper", "com.example.cropper.Crop"), crop.getComponent());
        assertEquals(Uri.parse("content://media/7"), crop.getData());
        // the cropper hands back a 2x1 picture (Robolectric's legacy bitmaps can't be turned)
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888)));

        // The saved file is read only after this engine call appears.
        waitFor(() -> engineCalls().contains("didLoadImage true"));
        Bitmap saved = BitmapFactory.decodeFile(target);
        assertEquals(Arrays.asList(2, 1), Arrays.asList(saved.getWidth(), saved.getHeight()));
    }

    @Test
    public void withoutCameraOrCropperThePlayerIsTold()
    {
        ToddlerTeasers a = launch();
        ToddlerTeasers.getAPicture(new File(a.getFilesDir(), "face.png").getPath());
        // Nothing answers the camera intent in this test, so item 0 gives a toast instead of a
        // started activity.
        choose(0);
        assertEquals("Camera not found.", ShadowToast.getTextOfLatestToast());

        ToddlerTeasers.getAPicture(new File(a.getFilesDir(), "face.png").getPath());
        choose(1);
        // The gallery pick itself still starts; its result fails only at the cropping step.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/7")));
        assertEquals("Photo cropper not found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScreenshotSavesTheNextFrameAsAPng()
    {
        ToddlerTeasers a = launch();
        // Two frames are drawn but only one file is expected, so a single request saves a single
        // frame, at the 4x2 size the surface was given.
        ToddlerTeasers.saveScreenshot();
        // the GL thread's calls, which Robolectric never makes
        a.mView.onSurfaceChanged(null, 4, 2);
        a.mView.onDrawFrame(null);
        a.mView.onDrawFrame(null);

        File[] shots = new File(ToddlerTeasers.mScreenshotPath).listFiles();
        assertEquals(1, shots.length);
        Bitmap shot = BitmapFactory.decodeFile(shots[0].getPath());
        assertEquals(Arrays.asList(4, 2), Arrays.asList(shot.getWidth(), shot.getHeight()));
        List<Intent> broadcasts = shadowOf(a.getApplication()).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_MOUNTED, broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(Arrays.asList("init 4x2", "step", "step"), engineCalls());
        assertTrue(shots[0].getName().endsWith(".png"));
    }
}
