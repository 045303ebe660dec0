package onemillion.study_sleep_meditation.binauralbeats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import onemillion.study_sleep_meditation.binauralbeats.screen.PlayerActivity;
import onemillion.study_sleep_meditation.binauralbeats.service.MusicService;

/**
 * What Android does on a device: runs the services and activities the app starts, and its media engine.
 * As a rule of a test, it closes the activities at the end, as the next test is another run of the app.
 */
public class Host extends ExternalResource {

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();

    public Host() {
        // Every data source is a stream that takes half a second to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 500));
    }

    /** Opens the player as the genre list does: the beat at position starts playing, then the player opens. */
    public PlayerActivity openPlayer(String genre, int position) throws Exception {
        List<Object> beats = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference(genre).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The children come as a Map in key order, so position counts the beats in that
                // order.
                beats.addAll(((Map<?, ?>) snapshot.getValue()).values());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Runs the posted delivery of the data, which waits on the main looper.
        idle(Duration.ZERO);
        String url = (String) ((Map<?, ?>) beats.get(position)).get("audioUrl");
        app.startService(new Intent(app, MusicService.class).setAction("com.ecoplayer.beta.NEXT").putExtra("url", url));
        // Delivers the NEXT now, so preparation has begun before the player opens.
        runServices();
        return start(new Intent(app, PlayerActivity.class)
                .putExtra("genre", genre).putExtra("position", position).putExtra("url", url));
    }

    /** Starts the activity that the intent names. */
    public <T extends Activity> T start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, as when it comes to the
        // front.
        activities.add(Robolectric.buildActivity(cls, intent).setup());
        return (T) activities.get(activities.size() - 1).get();
    }

    @Override
    protected void after() {
        close();
    }

    /** Closes the open activities, as the user does by leaving them. */
    public void close() {
        for (ActivityController<?> activity : activities) {
            // This is the order Android uses when the user leaves a screen.
            activity.pause().stop().destroy();
        }
        activities.clear();
    }

    /** Hands each intent the app started a service with to that service, creating it on the first. */
    public void runServices() throws Exception {
        Intent intent;
        // Taking intents off the queue delivers each one once; intents that a command starts are
        // handled in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                // There is one instance per class, reused by later intents, as Android keeps a
                // single running service.
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, 1);
        }
    }

    public <T extends Service> T service(Class<T> cls) {
        // Throws until runServices has created that service.
        return cls.cast(services.get(cls.getName()).get());
    }

    public void idle(Duration duration) {
        // Moves the main looper's clock on and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    public String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The seconds that the player's countdown shows. */
    public int countdown(Activity player) {
        String[] shown = text(player, R.id.text_view_countdown).split(":");
        // "02:30" gives 150.
        return Integer.parseInt(shown[0]) * 60 + Integer.parseInt(shown[1]);
    }

    /** The name of the drawable an image view shows. */
    public String image(ImageView view) {
        // Works only for drawables set from a resource id.
        return app.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
