/*
 * Checks the activity's screen and the UI entry points the engine calls as statics of
 * ToddlerTeasers: the layout, the ad web view, the text field, dialogues, sharing and device
 * details. Tests idle after such calls before asserting, and view() is given resource names. The
 * stop test and the sharing test meet at shouldRestoreFromStop, which sharing sets so that leaving
 * for a chooser does not finish the activity.
 */
package com.torrevia.toddlerteasers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ScreenTest extends AppCase
{
    @Test
    public void launchLaysOutTheScreenLoadsTheHiddenAdAndClearsOldCacheFiles() throws Exception
    {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File old = new File(cache, "old.png");
        File fresh = new File(cache, "fresh.png");
        assertTrue(old.createNewFile() && fresh.createNewFile());
        // Two days is 172,800,000 ms. Launch is expected to delete the backdated file and keep the
        // new one, so the age limit lies somewhere in between.
        old.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);

        ToddlerTeasers a = launch();

        FrameLayout layout = view(a, "layout_main");
        // The game's GL view is expected as the first child of layout_main.
        assertSame(a.mView, layout.getChildAt(0));
        WebView ad = view(a, "webview");
        // The ad page is loaded at launch but stays hidden until showAds.
        assertEquals(View.INVISIBLE, ad.getVisibility());
        assertEquals("http://www.kidsapp.example/ttpush/ads/ad.php?size=640&on=android" + clientFields(),
                shadowOf(ad).getLastLoadedUrl());
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void stopFinishesUnlessARestoreIsAwaitedAndDestroyLetsGo()
    {
        ToddlerTeasers a = launch();
        // While a restore is awaited, stop leaves the activity alive; once the flag is cleared,
        // the next stop finishes it.
        a.shouldRestoreFromStop = true;
        controller.pause().stop();
        assertFalse(a.isFinishing());

        controller.restart().resume();
        a.shouldRestoreFromStop = false;
        controller.pause().stop();
        assertTrue(a.isFinishing());

        controller.destroy();
        assertTrue(shadowOf(a.getApplication()).getRegisteredReceivers().isEmpty());
        assertEquals(1, shadowOf(a.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void textFieldTakesTheEnginesInputTypeContentAndPlaceholder()
    {
        ToddlerTeasers a = launch();
        EditText edit = view(a, "textinput");

        // The first argument shows or hides the field. A second argument of 1 gives a number pad
        // here, and with 0 the third argument picks the kind: 2 is an email address and 0 is plain
        // text.
        ToddlerTeasers.showTextEdit(1, 1, 1);
        idle();
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
        assertTrue(edit.hasFocus());
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        ToddlerTeasers.showTextEdit(1, 0, 2);
        idle();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit.getInputType());
        ToddlerTeasers.showTextEdit(1, 0, 0);
        idle();
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType());

        // These calls are checked without idling, so the content and placeholder take effect
        // before the calls return, unlike showTextEdit.
        ToddlerTeasers.setTextFieldContent("Anna");
        ToddlerTeasers.setTextFieldPlaceholder("Your name");
        assertEquals("Anna", ToddlerTeasers.getTextFieldContent());
        assertEquals("Your name", edit.getHint().toString());

        // Hiding sets GONE, not INVISIBLE, and closes the soft keyboard.
        ToddlerTeasers.showTextEdit(0, 0, 0);
        idle();
        assertEquals(View.GONE, edit.getVisibility());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void adsShowOnlyWhileOnlineAndReload()
    {
        ToddlerTeasers a = launch();
        WebView ad = view(a, "webview");

        // showAds(1) shows the ad only while isOnline returns 1. When offline, as below, the same
        // call leaves the ad hidden.
        ToddlerTeasers.showAds(1);
        idle();
        assertEquals(View.VISIBLE, ad.getVisibility());
        ToddlerTeasers.reloadAds();
        idle();
        assertEquals(1, shadowOf(ad).getReloadInvocations());

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, ToddlerTeasers.isOnline());
        ToddlerTeasers.showAds(1);
        idle();
        assertEquals(View.INVISIBLE, ad.getVisibility());
    }

    @Test
    public void dialoguesShowTheMessageAndHandTheButtonsToTheEngine()
    {
        launch();
        ToddlerTeasers.showDialogue("Well done!", 1);
        // A type of 1 shows the message as a toast, posted to the game's uiThread looper, which is
        // idled here rather than through idle().
        shadowOf(ToddlerTeasers.uiThread.getLooper()).idle();
        assertEquals("Well done!", ShadowToast.getTextOfLatestToast());

        ToddlerTeasers.showDialogue3("Leave the game?", 2, "Stay", "Leave");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave the game?", shadowOf(dialog).getMessage().toString());
        // The positive button reports pressedNo and the negative one reports pressedYes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("pressedNo", engineCalls().get(engineCalls().size() - 1));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("pressedYes", engineCalls().get(engineCalls().size() - 1));
    }

    @Test
    public void sharingOpensTheModalBrowserOrTheChoosers()
    {
        ToddlerTeasers a = launch();
        ToddlerTeasers.shareWithTwitter("I won!");
        idle();
        Dialog browser = ShadowDialog.getLatestDialog();
        // The modal browser's content holds one container, with the WebView at index 0 and the
        // close image at index 1.
        ViewGroup page = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        // The text is form-encoded, so a space becomes + and ! becomes %21, and the site address
        // and hashtag are appended.
        assertEquals("https://twitter.com/intent/tweet?text=I+won%21&url=http%3A%2F%2Fwww.kidsapp.example"
                + "&hashtags=toddlerteasers", shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl());
        ImageView close = (ImageView) page.getChildAt(1);
        assertTrue(close.getDrawable().getIntrinsicWidth() > 0);
        close.performClick();
        assertTrue(shadowOf(browser).hasBeenDismissed());

        ToddlerTeasers.shareWithFacebook("I won!");
        idle();
        page = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://m.facebook.com/dialog/feed?app_id="));
        assertTrue(url, url.contains("&description=I+won%21&redirect_uri=http%3A%2F%2Fwww.kidsapp.example"
                + "%2Fandroidpush%2Ffbshare.php%3Fclientid%3D"));

        // androidShare wraps a text intent in a chooser and sets shouldRestoreFromStop, so leaving
        // for the chooser does not finish the game on stop.
        ToddlerTeasers.androidShare("I won!");
        idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("I won!", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(a.shouldRestoreFromStop);

        ToddlerTeasers.sendEmail("mum@example.com", "Score", "42");
        idle();
        // The mail intent sits inside a chooser, so it is read from the chooser's EXTRA_INTENT.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("mum@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Score", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void deviceInfoComesFromTheAndroidIdElseTheTelephone()
    {
        ToddlerTeasers a = launch();
        // This is read before ANDROID_ID is set, so it is the fallback, 36 characters long. Once
        // ANDROID_ID is set, that id is returned as it was stored.
        String fallback = ToddlerTeasers.uniqueID();
        assertEquals(36, fallback.length());
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", ToddlerTeasers.uniqueID());
        assertEquals(Build.MODEL, ToddlerTeasers.deviceModel());
        assertEquals(Build.DEVICE, ToddlerTeasers.deviceName());
        assertEquals(Build.VERSION.RELEASE, ToddlerTeasers.deviceVersion());
    }
}
