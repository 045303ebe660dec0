/*
 * Plays one streamed track at a time for the player screen, driven by the action of each start
 * intent. NEXT drops any current MediaPlayer and prepares a new one from the intent's "url" extra
 * in the background. onPrepared then starts it and broadcasts PlayerActivity.ACTION_START so the
 * screen learns that playback began. A later ACTION_START resumes the held player and PAUSE pauses
 * it; both are ignored while no player is held.
 */
package onemillion.study_sleep_meditation.binauralbeats.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import onemillion.study_sleep_meditation.binauralbeats.screen.PlayerActivity;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener {

    private static final String TAG = "MusicService";
    MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ("com.ecoplayer.beta.NEXT".equals(action)) {
            // A new track replaces the one held; it starts playing once prepared (onPrepared).
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            try {
                mediaPlayer.setDataSource(intent.getStringExtra("url"));
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                Log.e(TAG, "Cannot load " + intent.getStringExtra("url"), e);
                // Clearing the field makes START and PAUSE do nothing until a NEXT loads a track.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } else if (mediaPlayer != null) {
            if (PlayerActivity.ACTION_START.equals(action)) {
                mediaPlayer.start();
            } else if ("com.ecoplayer.beta.PAUSE".equals(action) && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        sendBroadcast(new Intent(PlayerActivity.ACTION_START));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
