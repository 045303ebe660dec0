/*
 * Robolectric tests of the player screen, each opening it through the Host rule the way the genre
 * list does, with beat data read from the test database. They check the beat shown for a position,
 * pausing the image animation by tapping it, and the share chooser. They also check how the
 * countdown behaves on pause, when it ends, when the screen closes while a track loads, and when
 * taps or closing come before the data. Host closes the activities it started after each test.
 */
package onemillion.study_sleep_meditation.binauralbeats.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.flaviofaria.kenburnsview.KenBurnsView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import onemillion.study_sleep_meditation.binauralbeats.Host;
import onemillion.study_sleep_meditation.binauralbeats.R;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void opensTheBeatAtThePositionOfTheGenre() throws Exception {
        PlayerActivity player = host.openPlayer("beats", 2);
        assertEquals("Alpha Flow", host.text(player, R.id.title));
        assertEquals("10", host.text(player, R.id.hz));
        assertEquals("ic_launcher", host.image(player.findViewById(R.id.image_)));
    }

    @Test
    public void tappingTheImagePausesAndResumesItsAnimation() throws Exception {
        KenBurnsView kbv = host.openPlayer("beats", 0).findViewById(R.id.image_);
        kbv.performClick();
        // Equal matrices from two frames in a row mean the animation stopped; after the second tap
        // they must differ.
        assertEquals(frame(kbv), frame(kbv));
        kbv.performClick();
        assertNotEquals(frame(kbv), frame(kbv));
    }

    private Matrix frame(KenBurnsView kbv) throws InterruptedException {
        // Advances both the wall clock and the main looper by 50 ms before drawing, so a running
        // animation moves between two calls.
        Thread.sleep(50);
        host.idle(Duration.ofMillis(50));
        kbv.draw(new Canvas(Bitmap.createBitmap(kbv.getWidth(), kbv.getHeight(), Bitmap.Config.ARGB_8888)));
        // Copied so a later draw cannot change the matrix already taken.
        return new Matrix(kbv.getImageMatrix());
    }

    @Test
    public void shareOffersTheStoreLink() throws Exception {
        PlayerActivity player = host.openPlayer("beats", 0);
        player.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=onemillion.study_sleep_meditation.binauralbeats"));
    }

    @Test
    public void pauseStopsTheOnlyCountdown() throws Exception {
        PlayerActivity player = host.openPlayer("beats", 0);
        player.play.performClick();
        // Play on a track still loading starts the countdown; the track's start starts it again.
        player.play.performClick();
        host.runServices();
        host.idle(Duration.ofSeconds(2));
        // The third tap pauses; a second countdown left running would keep lowering the shown
        // value over the next 3 s.
        player.play.performClick();
        int shown = host.countdown(player);
        host.idle(Duration.ofSeconds(3));
        assertEquals(shown, host.countdown(player));
    }

    @Test
    public void theEndOfTheCountdownPausesAndGoesHome() throws Exception {
        PlayerActivity player = host.openPlayer("beats", 0);
        // Eleven minutes outlast the countdown, so its end has already paused playback and started
        // the home screen.
        host.idle(Duration.ofMinutes(11));
        assertEquals(0, host.countdown(player));
        assertEquals("play_button", host.image(player.play));
        // openPlayer already handed its NEXT intent to MusicService, so the next queued service
        // start is the one the countdown's end made.
        assertEquals("com.ecoplayer.beta.PAUSE", shadowOf(host.app).getNextStartedService().getAction());
        assertTrue(shadowOf(player).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void tapsBeforeTheDataArriveAndClosingBeforeItDoNothing() throws Exception {
        // Built without Host and without position or url. The database reference posts its node to
        // the main looper, so the data is still queued when the activity is destroyed. idle(ZERO)
        // then runs it, to show that nothing reaches the closed screen.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(host.app, PlayerActivity.class).putExtra("genre", "beats")).create().start().resume();
        controller.get().play.performClick();
        controller.pause().stop().destroy();
        host.idle(Duration.ZERO);
        assertEquals("", host.text(controller.get(), R.id.title));
    }

    @Test
    public void closingWhileTheTrackLoadsStopsTheCountdown() throws Exception {
        PlayerActivity player = host.openPlayer("beats", 0);
        player.play.performClick();
        player.play.performClick();
        host.close();
        host.idle(Duration.ofMinutes(11));
        assertNull(shadowOf(player).getNextStartedActivity());
    }
}
