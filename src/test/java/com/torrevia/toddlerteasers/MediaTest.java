/*
 * Checks the activity's static music and sound entry points against Robolectric's media shadows,
 * looking at player state, the sound pool and the engine's log.
 */
package com.torrevia.toddlerteasers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.io.File;
import java.util.Arrays;

public class MediaTest extends AppCase
{
    // The device's decoder: every source lasts a second
    @Before
    public void decoder()
    {
        // MediaInfo(1000, 0) means one second long and ready with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
    }

    static State music(ToddlerTeasers a)
    {
        return shadowOf(a._music).getState();
    }

    @Test
    public void musicPlaysPausesWithTheActivityAndStops() throws Exception
    {
        final ToddlerTeasers a = launch();
        ToddlerTeasers.music_play("Silence.wav");
        // Waited for, since the player starts off the test thread.
        waitFor(() -> music(a) == State.STARTED);
        controller.pause();
        assertEquals(State.PAUSED, music(a));
        controller.resume();
        assertEquals(State.STARTED, music(a));
        ToddlerTeasers.music_stop();
        assertEquals(State.IDLE, music(a));

        // A missing file never starts the player; the sleep gives any background start time to
        // happen.
        ToddlerTeasers.music_play("no_such_tune");
        Thread.sleep(200);
        assertEquals(State.IDLE, music(a));
    }

    @Test
    public void soundDurationIsThePlayersPlusFiftyMillisecondsKeptByName()
    {
        launch();
        // 1000 ms becomes 1.0 s plus 0.05 s. The second call, made after the provider says 3000
        // ms, still gives 1.05, so the first result is kept for that name.
        assertEquals(1.05f, ToddlerTeasers.sound_duration("silence.wav", 0), 1e-4f);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
        assertEquals(1.05f, ToddlerTeasers.sound_duration("silence.wav", 0), 1e-4f);
        assertEquals(0f, ToddlerTeasers.sound_duration("no_such_sound", 0), 0f);
    }

    @Test
    public void aCachedSoundPlaysWhenLoadedAndTellsTheEngine() throws Exception
    {
        ToddlerTeasers a = launch();
        File moo = new File(a.getCacheDir(), "moo.wav");
        assertTrue(moo.createNewFile());
        ToddlerTeasers.sound_play("moo.wav", 1);
        Thread.sleep(5);
        // Only a path the pool was asked to load can be marked loaded, so sound_play must have
        // reached the pool by now.
        shadowOf(a._sounds).notifyPathLoaded(moo.getPath(), true);
        idle();
        assertTrue(shadowOf(a._sounds).wasPathPlayed(moo.getPath()));
        // Only the first word of the second call is compared, as the rest carries arguments.
        assertEquals(Arrays.asList("soundLoadComplete", "pendingSoundsShiftAll"),
                Arrays.asList(engineCalls().get(0), engineCalls().get(1).split(" ")[0]));

        String gone = new File(a.getCacheDir(), "gone.wav").getPath();
        ToddlerTeasers.sound_play("gone.wav", 1);
        // nothing was loaded: the pool knows no such sound
        assertThrows(IllegalArgumentException.class, () -> shadowOf(a._sounds).notifyPathLoaded(gone, true));
    }
}
