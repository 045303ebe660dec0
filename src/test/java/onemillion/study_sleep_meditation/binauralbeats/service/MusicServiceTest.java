/*
 * Robolectric tests of MusicService as the player drives it. Play and pause must act on both the
 * MediaPlayer and the countdown. Prev and next must load another beat, with the screen showing a
 * loading state until the track is prepared. Each tap only queues a service intent, so the tests
 * call runServices to deliver it before checking.
 */
package onemillion.study_sleep_meditation.binauralbeats.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import onemillion.study_sleep_meditation.binauralbeats.Host;
import onemillion.study_sleep_meditation.binauralbeats.R;
import onemillion.study_sleep_meditation.binauralbeats.screen.PlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void playPausesAndResumesTrackAndCountdown() throws Exception {
        PlayerActivity player = host.openPlayer("beats", 0);
        // Five seconds is well past the half-second preparation Host sets, so the track has
        // started.
        host.idle(Duration.ofSeconds(5));
        MusicService music = host.service(MusicService.class);
        assertTrue(music.mediaPlayer.isPlaying());

        player.play.performClick();
        host.runServices();
        assertFalse(music.mediaPlayer.isPlaying());
        assertEquals("play_button", host.image(player.play));
        int shown = host.countdown(player);
        host.idle(Duration.ofSeconds(5));
        // Paused, the countdown holds its value over 5 s.
        assertEquals(shown, host.countdown(player));

        player.play.performClick();
        host.runServices();
        assertTrue(music.mediaPlayer.isPlaying());
        assertEquals("pause", host.image(player.play));
        host.idle(Duration.ofSeconds(2));
        // Resumed, it drops by exactly 2 over 2 s.
        assertEquals(shown - 2, host.countdown(player));
    }

    @Test
    public void nextAndPreviousLoadTheNeighbourWithinTheList() throws Exception {
        PlayerActivity player = host.openPlayer("beats", 0);
        host.idle(Duration.ofSeconds(3));
        assertEquals("http://localhost/audio/delta.mp3", tap(player, R.id.prev));
        tap(player, R.id.next);
        tap(player, R.id.next);
        assertEquals("http://localhost/audio/alpha.mp3", tap(player, R.id.next));
        assertEquals("Alpha Flow", host.text(player, R.id.title));
        assertEquals("10", host.text(player, R.id.hz));
        // Right after next, before preparation ends, the countdown is full, and the play control
        // shows the loading image and ignores taps.
        assertEquals(600, host.countdown(player));
        assertEquals("songload", host.image(player.play));
        assertFalse(player.play.isClickable());

        // Two seconds pass the 500 ms preparation; onPrepared's broadcast returns the control to
        // pause and makes it clickable.
        host.idle(Duration.ofSeconds(2));
        assertTrue(host.service(MusicService.class).mediaPlayer.isPlaying());
        assertTrue(player.play.isClickable());
        assertEquals("pause", host.image(player.play));
        assertTrue(host.countdown(player) < 600);
    }

    /** Taps a control and gives the url it sent MusicService to load. */
    private String tap(PlayerActivity player, int id) throws Exception {
        player.findViewById(id).performClick();
        // peek leaves the intent queued so runServices still delivers it.
        String url = shadowOf(host.app).peekNextStartedService().getStringExtra("url");
        host.runServices();
        return url;
    }
}
