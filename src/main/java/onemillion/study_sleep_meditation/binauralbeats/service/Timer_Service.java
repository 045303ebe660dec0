/*
 * Pauses playback when the sleep timer runs out. Each start reads the time the timer was set and
 * its length from the default shared preferences. It works out how much of that length has already
 * passed and posts pause on the main looper for what remains. When pause runs, it sends PAUSE to
 * MusicService and stops this service.
 */
package onemillion.study_sleep_meditation.binauralbeats.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Timer_Service extends Service {

    private static final String TAG = "Timer_Service";
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable pause = new Runnable() {
        @Override
        public void run() {
            Intent serviceIntent = new Intent(getApplicationContext(), MusicService.class);
            serviceIntent.setAction("com.ecoplayer.beta.PAUSE");
            getApplicationContext().startService(serviceIntent);
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // SleepTimer stores the time it was set ("data", HH:mm:ss) and the timer's length ("seconds").
        SharedPreferences mpref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        // A new start replaces any pending pause instead of adding a second one.
        handler.removeCallbacks(pause);
        try {
            // Format then parse keeps only the time of day of both instants, so passed is the gap
            // between clock times; an unset "data" makes parse throw.
            long passed = simpleDateFormat.parse(simpleDateFormat.format(new Date())).getTime()
                    - simpleDateFormat.parse(mpref.getString("data", "")).getTime();
            if (passed < 0) {
                // The timer was set before midnight.
                passed += TimeUnit.DAYS.toMillis(1);
            }
            // E.g. 150 seconds set 1 s ago: 150000 - 1000 = 149000 ms delay.
            handler.postDelayed(pause, TimeUnit.SECONDS.toMillis(mpref.getInt("seconds", 0)) - passed);
        } catch (ParseException e) {
            Log.e(TAG, "No time set", e);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(pause);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
