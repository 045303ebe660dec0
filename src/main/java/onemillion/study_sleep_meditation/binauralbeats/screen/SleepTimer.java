/*
 * Lets the user pick a sleep time of 1–60 minutes and 0–59 seconds. The button stores the current
 * clock time and the total seconds in the default shared preferences, asks MusicService to play
 * the URL passed in by PlayerActivity, and starts Timer_Service. It then opens PlayerActivity with
 * that time in milliseconds and timer=true, and finishes itself.
 */
package onemillion.study_sleep_meditation.binauralbeats.screen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import onemillion.study_sleep_meditation.binauralbeats.R;
import onemillion.study_sleep_meditation.binauralbeats.service.MusicService;
import onemillion.study_sleep_meditation.binauralbeats.service.Timer_Service;

public class SleepTimer extends AppCompatActivity {

    /**
     * Scratch fields that hold the time text of the last button click.
     */
    Calendar calendar;
    SimpleDateFormat simpleDateFormat;
    String date_time;

    Button button;
    /**
     * These are static, so the last values picked carry over to the next time this screen opens,
     * and the wheels show them; the defaults are 1 minute and 0 seconds.
     */
    static int min =1, sec;
    /**
     * The editor is assigned at the end of onCreate; clicks can only come after onCreate returns,
     * so it is set before the button uses it.
     */
    SharedPreferences.Editor mEditor;
    SharedPreferences mpref;
    private int position;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sleep_timer);

        button = findViewById(R.id.btn);
        NumberPicker numberPicker =  findViewById(R.id.numberPicker1);
        if (numberPicker != null)
        {
            // The minute wheel starts at 1, so the shortest timer is 60 seconds; neither wheel
            // wraps around.
            numberPicker.setMinValue(1);
            numberPicker.setMaxValue(60);
            numberPicker.setValue(min);
            numberPicker.setWrapSelectorWheel(false);
            numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
            {
                @Override
                public void onValueChange( NumberPicker picker, int oldVal, int newVal)
                {
                    // The field changes only when the wheel moves; if it is never touched, the
                    // static value from before, which the wheel shows, is used.
                    min = newVal;
                }
            });
        }

        NumberPicker numberPicker_sec =  findViewById(R.id.numberPicker2);
        if (numberPicker_sec != null)
        {
            numberPicker_sec.setMinValue(0);
            numberPicker_sec.setMaxValue(59);
            numberPicker_sec.setValue(sec);
            numberPicker_sec.setWrapSelectorWheel(false);
            numberPicker_sec.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
            {
                @Override
                public void onValueChange( NumberPicker picker, int oldVal, int newVal)
                {
                    sec = newVal;
                }
            });
        }

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                calendar = Calendar.getInstance();
                simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                date_time = simpleDateFormat.format(calendar.getTime());
                mEditor.putString("data", date_time).commit();
                // 2 minutes and 30 seconds gives 150 seconds; the largest total is 60*60+59 =
                // 3659.
                long seconds = (min * 60) + sec;
                mEditor.putInt("seconds", (int) seconds).commit();
                long secondsToMillis =TimeUnit.SECONDS.toMillis(seconds);

                // NEXT with the URL makes the service load the track again, so playback starts
                // along with the timer.
                Intent serviceIntent = new Intent(getApplicationContext(), MusicService.class);
                serviceIntent.putExtra("url", getIntent().getStringExtra("url"));
                serviceIntent.setAction("com.ecoplayer.beta.NEXT");
                getApplicationContext().startService(serviceIntent);

                // "data" is written again after the service request, replacing the first value
                // with a later time.
                calendar = Calendar.getInstance();
                simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                date_time = simpleDateFormat.format(calendar.getTime());
                mEditor.putString("data", date_time).commit();

                Intent timerIntent = new Intent(getApplicationContext(), Timer_Service.class );
                startService(timerIntent);

                // This opens a new PlayerActivity. timer=true and milliseconds make its onCreate
                // start the countdown from the pick at once, and the static position and countdown
                // are shared with the earlier instance.
                Intent intent = new Intent(getApplicationContext(), PlayerActivity.class );
                intent.putExtra("min",min);
                intent.putExtra("sec",sec);
                intent.putExtra("set","true");
                intent.putExtra("genre", getIntent().getStringExtra("genre"));
                intent.putExtra("position",getIntent().getIntExtra("position",1));
                intent.putExtra("milliseconds",secondsToMillis);
                intent.putExtra("timer",true);
                intent.putExtra("url",getIntent().getStringExtra("url"));
                startActivity(intent);
                // This screen is closed, so back does not return to the picker.
                finish();
            }
        });

        mpref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mEditor = mpref.edit();
    }
}
