/*
 * Plays binaural-beat tracks from a Firebase Realtime Database node named by the "genre" extra.
 * Each data change rebuilds beatsData, and the item at staticPosition fills the title, the hz text
 * and a Ken Burns image. Every control sends MusicService a start intent carrying the track URL
 * and an action string (NEXT, START or PAUSE). A countdown, 10 minutes by default or the
 * milliseconds passed by SleepTimer, runs while playing; when it shows 00:00 it pauses playback
 * and brings up the home screen. An ACTION_START broadcast, received only while resumed, ends the
 * loading state and starts the countdown.
 */
package onemillion.study_sleep_meditation.binauralbeats.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.flaviofaria.kenburnsview.KenBurnsView;
import com.flaviofaria.kenburnsview.RandomTransitionGenerator;
import com.flaviofaria.kenburnsview.Transition;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import onemillion.study_sleep_meditation.binauralbeats.R;
import onemillion.study_sleep_meditation.binauralbeats.model.Beats;
import onemillion.study_sleep_meditation.binauralbeats.service.MusicService;

import pl.droidsonroids.gif.GifImageView;

public class PlayerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * One string with two uses: the broadcast filter registered in onResume, and the service
     * action sent when play is tapped on a track that has finished loading.
     */
    public static final String ACTION_START = "com.ecoplayer.beta.START";
    private static final String TAG = "MainActivity";
    /**
     * True while the Ken Burns animation runs; taps on the image flip it.
     */
    private boolean moving = true;
    private KenBurnsView kbv;
    /**
     * Rebuilt on every database callback, in the snapshot map's iteration order; every lookup
     * indexes it with staticPosition.
     */
    private ArrayList<Beats> beatsData = new ArrayList<>();
    private AppCompatImageView timer;
    private AppCompatImageView next;
    private AppCompatImageView prev;
    public GifImageView play;
    private AppCompatImageView share;
    /**
     * genre and staticPosition are static, so every instance of this screen, including one opened
     * by SleepTimer, shares them while the process lives.
     */
    public static  String genre;
    public static int staticPosition;
    private AppCompatTextView title, hz;
    public static final String POSITION = "position";
    public static final String GENRE = "genre";

    /**
     * Static; true means the next play tap pauses. onCreate and prev/next set it to true before
     * any broadcast has arrived.
     */
    private static Boolean isPlay;
    /**
     * True from a prev/next request until the ACTION_START broadcast; it decides whether a play
     * tap sends NEXT (reload the URL) or START.
     */
    private boolean isLoading = true;
    private static CountDownTimer mCountDownTimer;
    private boolean mTimerRunning;
    /**
     * 600000 ms is 10 minutes, which updateCountDownText shows as 10:00.
     */
    private static final long START_TIME_IN_MILLIS = 600000;

    private long mTimeLeftInMillis = START_TIME_IN_MILLIS;
    private TextView mTextViewCountDown;
    private DatabaseReference myRef;
    private ValueEventListener valueEventListener;


    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, so fullScreen comes first.
        fullScreen();
        setContentView(R.layout.player_screen);
        isPlay = true;
        // With no extra the position is 1, the second item, so the list must hold at least two
        // items.
        staticPosition = getIntent().getIntExtra(POSITION, 1);
        genre = getIntent().getStringExtra(GENRE);
        // Views are bound before the database listener is attached, because its callback writes
        // into title, hz and the image.
        bindView();
        initFirebase();
        // A SleepTimer pick of 2 min 30 s arrives as 150000 ms and is shown as 02:30.
        mTimeLeftInMillis = getIntent().getLongExtra("milliseconds", START_TIME_IN_MILLIS );
        // SleepTimer has already asked the service to play, so the screen shows pause, leaves
        // loading and starts the countdown straight away.
        if (getIntent().getBooleanExtra("timer", false)) {
            play.setImageResource(R.drawable.pause);
            setPlayButtonClickable(play);
            isLoading = false;
            startTimer();
        }
    }

    private void fullScreen() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * All five controls share this activity's onClick, which tells them apart by view id.
     */
    private void bindView() {
        mTextViewCountDown = findViewById(R.id.text_view_countdown);
        share = findViewById(R.id.share);
        play = findViewById(R.id.play);
        prev = findViewById(R.id.prev);
        timer = findViewById(R.id.timer_);
        next = findViewById(R.id.next);
        title = findViewById(R.id.title);
        hz = findViewById(R.id.hz);

        share.setOnClickListener(this);
        timer.setOnClickListener(this);
        prev.setOnClickListener(this);
        play.setOnClickListener(this);
        next.setOnClickListener(this);
    }

    public static final String MyPREFERENCES = "MyPrefs" ;
    SharedPreferences sharedpreferences;

    /**
     * Stores the genre extra and the current position in "MyPrefs", unless the intent carries a
     * "notification" extra; commit writes synchronously.
     */
    private void saveData(){
        SharedPreferences.Editor editor = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE).edit();
        if(getIntent().getStringExtra("notification") == null)
        {
            editor.putString(GENRE,getIntent().getStringExtra(GENRE));
            editor.putInt(POSITION,staticPosition);
            editor.commit();
        }
    }
    /**
     * Reads the pair back, with position 1 and genre "beats" when nothing is stored.
     */
    private void loadData(){
        SharedPreferences preferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        staticPosition = preferences.getInt(POSITION,1);
        genre = preferences.getString(GENRE,"beats");

    }

    /**
     * Re-enables play, which prev/next disable while a track loads.
     */
    private void setPlayButtonClickable(GifImageView playButton)
    {
        playButton.setClickable(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts sent while the screen is
        // paused never reach it. The pair must stay balanced, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        registerReceiver(broadcastReceiver , new IntentFilter(ACTION_START));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Runs after each data change and on prev/next. Glide loads the current item's image into the
     * KenBurnsView, caching it on disk, with the launcher icon as placeholder. Each random
     * pan/zoom lasts 6000 ms with an accelerate-decelerate curve.
     */
    public void kenBurnAnim() {
        kbv = findViewById(R.id.image_);

        Glide.with(this)
                .load(beatsData.get(staticPosition).getImgUrl())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.ic_launcher)
                .into(kbv);

        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        RandomTransitionGenerator randomTransitionGenerator = new RandomTransitionGenerator(6000, interpolator);
        kbv.setTransitionGenerator(randomTransitionGenerator);
        // Tapping the image pauses or resumes the animation, and moving tracks which of the two
        // comes next.
        kbv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (moving) {
                    kbv.pause();
                    moving = false;
                } else {
                    kbv.resume();
                    moving = true;
                }
            }
        });

        kbv.setTransitionListener(new KenBurnsView.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
            }

            @Override
            public void onTransitionEnd(Transition transition) {
            }
        });

    }


    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void initFirebase() {

        // Reads the "genre" intent extra directly; it is the same value onCreate copied into the
        // static genre.
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // The database node is the genre extra; the listener fires again whenever the node changes,
        // until onDestroy removes it.
        myRef = database.getReference(getIntent().getStringExtra("genre"));
        valueEventListener = myRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // This typed read is only logged; the UI is built from the raw map below.
                Beats post = dataSnapshot.getValue(Beats.class);
                Log.e("post", "onDataChange: " + post);
                // Get Post object and use the values to update the UI
                System.out.println(post);
                // The node's value is read as a map from child key to that child's field map.
                Map<String, Object> value = (Map<String, Object>) dataSnapshot.getValue();

                collectBeatData(value);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Failed to read value
                System.out.println("The read failed: " + error.getCode() + error.getMessage() + error.getDetails());
            }
        });
    }

    /**
     * Clearing first makes each callback replace the list rather than append to it. hz goes
     * through String.valueOf so that a stored number such as 10 becomes "10". After the rebuild,
     * the title and image are refreshed for staticPosition, which must lie between 0 and size-1.
     */
    private void collectBeatData(Map<String, Object> value) {
        beatsData.clear();
        for (Map.Entry<String, Object> beat : value.entrySet()) {
            Map<String, Object> beats = (Map<String, Object>) beat.getValue();

            Beats data = new Beats();
            data.setAudioUrl((String) beats.get("audioUrl"));
            data.setDetails((String) beats.get("details"));
            data.setHz(String.valueOf(beats.get("hz")));
            data.setImgUrl((String) beats.get("imgUrl"));
            data.setName((String) beats.get("name"));
            beatsData.add(data);

        }

        setDataAsStaticPos();
        kenBurnAnim();
    }


    @Override
    public void onClick(View v) {
        // Until the beats have arrived, only share has something to act on.
        if (beatsData.isEmpty() && v.getId() != R.id.share) {
            return;
        }
        // Three cases: play after loading (NEXT), resume (START), and pause (PAUSE). The first two
        // both show the pause icon and start the countdown.
        if (v.getId() == R.id.play) {
            if (!isPlay) {
                if (isLoading) {
                    Intent serviceIntent = new Intent(getApplicationContext(), MusicService.class);
                    serviceIntent.putExtra("url", beatsData.get(staticPosition).getAudioUrl());
                    serviceIntent.setAction("com.ecoplayer.beta.NEXT");
                    getApplicationContext().startService(serviceIntent);

                    isPlay = true;
                    play.setImageResource(R.drawable.pause);
                    setPlayButtonClickable(play);

                    startTimer();
                } else {

                    Intent serviceIntent = new Intent(getApplicationContext(), MusicService.class);
                    serviceIntent.putExtra("url", beatsData.get(staticPosition).getAudioUrl());
                    serviceIntent.setAction(ACTION_START);
                    getApplicationContext().startService(serviceIntent);

                    isPlay = true;
                    play.setImageResource(R.drawable.pause);
                    setPlayButtonClickable(play);

                    startTimer();
                }
            } else {

                // Pausing keeps mTimeLeftInMillis, so the next play continues the countdown from
                // where it stopped.
                Intent serviceIntent = new Intent(getApplicationContext(), MusicService.class);
                serviceIntent.putExtra("url", beatsData.get(staticPosition).getAudioUrl());
                serviceIntent.setAction("com.ecoplayer.beta.PAUSE");
                getApplicationContext().startService(serviceIntent);

                isPlay = false;
                pauseTimer();
                play.setImageResource(R.drawable.play_button);
                setPlayButtonClickable(play);
            }
        } else if (v.getId() == R.id.prev) {
            isLoading = true;
            // Clamped at 0: tapping prev on the first item requests that same track again.
            if (staticPosition > 0) {
                staticPosition = staticPosition - 1;
            }
            // Play shows the loading image and stays disabled until the broadcast re-enables it.
            play.setImageResource(R.drawable.songload);
            play.setClickable(false);

            Intent serviceIntent = new Intent(getApplicationContext(), MusicService.class);
            serviceIntent.putExtra("url", beatsData.get(staticPosition).getAudioUrl());
            serviceIntent.setAction("com.ecoplayer.beta.NEXT");
            getApplicationContext().startService(serviceIntent);
            isPlay = true;

            setDataAsStaticPos();
            kenBurnAnim();
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            // The countdown goes back to 10:00 even after a sleep-timer pick. It is not restarted
            // here; the broadcast restarts it, because isLoading is now true.
            mTimeLeftInMillis = START_TIME_IN_MILLIS;
            updateCountDownText();

        } else if (v.getId() == R.id.next) {
            isLoading = true;
            // Clamped at size-1: with 5 items, next at position 4 stays on 4 and reloads it.
            if (staticPosition < beatsData.size() - 1) {
                staticPosition = staticPosition + 1;
            }
            play.setImageResource(R.drawable.songload);
            play.setClickable(false);

            Intent serviceIntent = new Intent(getApplicationContext(), MusicService.class);
            serviceIntent.putExtra("url", beatsData.get(staticPosition).getAudioUrl());
            serviceIntent.setAction("com.ecoplayer.beta.NEXT");
            getApplicationContext().startService(serviceIntent);
            isPlay = true;

            setDataAsStaticPos();
            kenBurnAnim();
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            mTimeLeftInMillis = START_TIME_IN_MILLIS;
            updateCountDownText();

        }else if(v.getId() ==R.id.timer_){
            // SleepTimer gets the genre, the position and the URL, so it can restart playback and
            // reopen this screen with the chosen time.
            Intent intent = new Intent(getApplicationContext(), SleepTimer.class);
            intent.putExtra(GENRE,getIntent().getStringExtra(GENRE));
            intent.putExtra(POSITION,staticPosition);
            intent.putExtra("url", beatsData.get(staticPosition).getAudioUrl());
            startActivity(intent);
        }
        else if(v.getId() == R.id.share){
            // Sends plain text holding the store link through a chooser; any exception, such as
            // ActivityNotFoundException, is only printed.
            try {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, "My application name");
                String shareText = "\nLet me recommend you this application for binaural beats\n\n";
                shareText = shareText + "https://play.google.com/store/apps/details?id=" + "onemillion.study_sleep_meditation.binauralbeats" + "\n\n";
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(i, "choose one"));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    private void startTimer() {
        // The countdown picks up from mTimeLeftInMillis, so after a pause it carries on from where
        // it stopped; it ticks once per second.
        // Only one countdown runs: the one before is cancelled.
        pauseTimer();
        // Ticks every 1000 ms. With 150000 ms left, the ticks count down through 149xxx ms and
        // onward, and onFinish forces the value to 0, which shows 00:00.
        mCountDownTimer = new CountDownTimer(mTimeLeftInMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mTimeLeftInMillis = millisUntilFinished;
                updateCountDownText();
            }

            @Override
            public void onFinish() {
                mTimerRunning = false;
                mTimeLeftInMillis = 0;
                updateCountDownText();
            }
        }.start();

        mTimerRunning = true;

    }

    /**
     * Cancels without touching mTimeLeftInMillis, so startTimer resumes from the remaining time.
     * The null check covers the first call.
     */
    private void pauseTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mTimerRunning = false;
    }

    /**
     * Restarts from 10 minutes. It calls cancel directly, so a countdown must already exist.
     */
    private void resetTimer() {
        mCountDownTimer.cancel();
        mTimeLeftInMillis = START_TIME_IN_MILLIS;
        updateCountDownText();
        startTimer();
    }

    private void updateCountDownText(){
        // 125000 ms gives 125 s, shown as 02:05. Integer division drops the part below a second,
        // so 900 ms left already shows 00:00 and counts as the end.
        int minutes = (int) (mTimeLeftInMillis / 1000) / 60;
        int seconds = (int) (mTimeLeftInMillis / 1000) % 60;

        String timeLeftFormatted = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);

        mTextViewCountDown.setText(timeLeftFormatted);
        // When the display reaches 00:00, playback is stopped and the home screen is brought up.
        if(minutes == 0 && seconds == 0)
        {
            pauseMusic();
        }
    }

    /**
     * Sends PAUSE, stops the countdown and restores the play icon. It then starts the launcher's
     * home intent, which sends the app to the background without finishing this activity.
     */
    private void pauseMusic()
    {
        Intent serviceIntent = new Intent(getApplicationContext(), MusicService.class);
        serviceIntent.putExtra("url", beatsData.get(staticPosition).getAudioUrl());
        serviceIntent.setAction("com.ecoplayer.beta.PAUSE");
        getApplicationContext().startService(serviceIntent);

        isPlay = false;
        pauseTimer();
        play.setImageResource(R.drawable.play_button);
        setPlayButtonClickable(play);
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);

    }

    /**
     * Reads both texts from the item at staticPosition.
     */
    private void setDataAsStaticPos() {
        title.setText(beatsData.get(staticPosition).getName());
        hz.setText(beatsData.get(staticPosition).getHz());
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A timer launch starts the countdown again on every broadcast, even when nothing is
            // loading.
            if (isLoading || getIntent().getBooleanExtra("timer", false)) {
                play.setImageResource(R.drawable.pause);
                setPlayButtonClickable(play);
                // Clearing isLoading makes the next play tap send START instead of NEXT.
                isLoading = false;
                startTimer();
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
        // Removing the listener stops later database changes from rebuilding the list and touching
        // this destroyed screen's views.
        myRef.removeEventListener(valueEventListener);
        // A play tap starts a timer before the track has loaded, so any timer is cancelled.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }
}
