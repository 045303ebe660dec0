package onemillion.study_sleep_meditation.binauralbeats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import onemillion.study_sleep_meditation.binauralbeats.screen.PlayerActivity;

/** The start: opens the player on the second beat of the genre "beats" and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        PlayerActivity player = host.openPlayer("beats", 1);
        // Three seconds cover the half-second preparation, so the output shows the player after
        // the track has started.
        host.idle(Duration.ofSeconds(3));
        System.out.println("title: " + host.text(player, R.id.title));
        System.out.println("hz: " + host.text(player, R.id.hz));
        System.out.println("countdown: " + host.text(player, R.id.text_view_countdown));
        System.out.println("play control: " + host.image(player.play));
    }
}
