/*
 * Robolectric tests of the sleep-timer screen reached from the player. setTimer opens the player
 * on beat 0, moves to beat 1, opens the timer screen from the player's timer control, picks 2
 * minutes and 30 seconds and taps Set. The first test checks what Set stores, which services and
 * screen it starts, and what the wheels show when the screen is reopened. The second lets
 * Timer_Service run out the stored time.
 */
package onemillion.study_sleep_meditation.binauralbeats.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.NumberPicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import onemillion.study_sleep_meditation.binauralbeats.Host;
import onemillion.study_sleep_meditation.binauralbeats.R;
import onemillion.study_sleep_meditation.binauralbeats.service.MusicService;
import onemillion.study_sleep_meditation.binauralbeats.service.Timer_Service;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    @Rule
    public final Host host = new Host();

    /** Opens the player on the first beat, goes to the next, and sets a sleep timer of 2:30 from there. */
    private SleepTimer setTimer() throws Exception {
        PlayerActivity player = host.openPlayer("beats", 0);
        player.findViewById(R.id.next).performClick();
        host.runServices();
        // One second is past the half-second preparing time Host gives every track, so the next
        // beat is playing.
        host.idle(Duration.ofSeconds(1));
        player.findViewById(R.id.timer_).performClick();
        SleepTimer timer = host.start(shadowOf(player).getNextStartedActivity());
        pick(timer.findViewById(R.id.numberPicker1), 2);
        pick(timer.findViewById(R.id.numberPicker2), 30);
        timer.findViewById(R.id.btn).performClick();
        return timer;
    }

    /** Turns the picker's wheel to value. */
    private void pick(NumberPicker picker, int value) {
        // setValueInternal with true notifies the picker's value-change listener as a scroll does;
        // setValue would not.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    @Test
    public void setRestartsTheShownBeatAndOpensThePlayerInTimerMode() throws Exception {
        SleepTimer timer = setTimer();
        // The player opened this screen with the beat it had moved to: position 1 and that beat's
        // url.
        assertEquals(1, timer.getIntent().getIntExtra("position", -1));
        assertEquals("http://localhost/audio/theta.mp3", timer.getIntent().getStringExtra("url"));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(host.app);
        // 2 min 30 s is stored as 150 seconds; the launch extra below holds the same length as
        // 150000 ms.
        assertEquals(150, preferences.getInt("seconds", 0));
        assertTrue(preferences.getString("data", "").matches("\\d\\d:\\d\\d:\\d\\d"));
        // Set starts MusicService with NEXT before starting Timer_Service, in that order in the
        // queue.
        Intent music = shadowOf(host.app).getNextStartedService();
        assertEquals("com.ecoplayer.beta.NEXT", music.getAction());
        assertEquals("http://localhost/audio/theta.mp3", music.getStringExtra("url"));
        assertEquals(Timer_Service.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        assertTrue(timer.isFinishing());

        Intent opened = shadowOf(timer).getNextStartedActivity();
        assertEquals(150000, opened.getLongExtra("milliseconds", 0));
        assertEquals("beats", opened.getStringExtra("genre"));
        PlayerActivity player = host.start(opened);
        assertEquals("Theta Calm", host.text(player, R.id.title));
        // The pause icon means the reopened player shows the track as playing.
        assertEquals("pause", host.image(player.play));
        // Counting from 02:30: opening the screen may take Robolectric's clock a few milliseconds.
        int shown = host.countdown(player);
        assertEquals(150, shown, 1);
        host.idle(Duration.ofSeconds(1));
        assertEquals(shown - 1, host.countdown(player));

        // Opened again, the wheels show the time that Set would use.
        player.findViewById(R.id.timer_).performClick();
        SleepTimer again = host.start(shadowOf(player).getNextStartedActivity());
        assertEquals(2, ((NumberPicker) again.findViewById(R.id.numberPicker1)).getValue());
        assertEquals(30, ((NumberPicker) again.findViewById(R.id.numberPicker2)).getValue());
    }

    @Test
    public void timerServicePausesPlaybackWhenTheTimeHasPassed() throws Exception {
        setTimer();
        // Delivers the NEXT and Timer_Service intents. The stored time was written moments ago in
        // whole seconds, so the pause lands about 150 s on, within a second.
        host.runServices();
        host.idle(Duration.ofSeconds(148));
        // Null proves nothing was sent before the timer's end.
        assertNull(shadowOf(host.app).getNextStartedService());
        host.idle(Duration.ofSeconds(3));
        Intent pause = shadowOf(host.app).getNextStartedService();
        assertEquals("com.ecoplayer.beta.PAUSE", pause.getAction());
        assertEquals(MusicService.class.getName(), pause.getComponent().getClassName());
    }
}
