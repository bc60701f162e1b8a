package com.dj.aisyah.istri.rasulullah.pu_exe;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app under Robolectric, doing only the host's part: it runs the services that the
 * app's intents start and hands bindService the binder of AudioCacheService. launch() is the
 * README's start command; the tests use the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * Static so tests and run() share the instances; start() replaces both.
     */
    static AudioCacheService cacheService;
    static AudioService audioService;

    @Test
    public void launch() {
        AudioplayerActivity activity = start(AudioplayerActivity.class);
        System.out.println(screen(activity));
    }

    /**
     * Launches the activity as the launcher would, then runs what it started.
     */
    static <T extends Activity> T start(Class<T> activityClass) {
        Application app = RuntimeEnvironment.getApplication();
        // Created here so that bindService hands out this same instance's binder.
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Cleared so the first AudioService intent after start() creates a new service.
        audioService = null;
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        // setup() runs the activity through create, start and resume.
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        runServices();
        return activity;
    }

    /**
     * Runs each started service (and what it starts in turn), delivering broadcasts between them.
     */
    static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Runs what activity setup posted before the first service is handled.
        shadowOf(getMainLooper()).idle();
        // Loops until none are left, so services started by a run are handled too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            run(intent);
            shadowOf(getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static void run(Intent intent) {
        try {
            Class<? extends Service> serviceClass =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (serviceClass == AudioCacheService.class) {
                // Robolectric records bindService as a start too; a bind runs no onStartCommand
                if (intent.getAction() != null) {
                    cacheService.onStartCommand(intent, 0, 1);
                }
            } else if (serviceClass == AudioService.class) {
                // One AudioService is kept across intents, so its state carries from one intent to
                // the next.
                if (audioService == null) {
                    audioService = Robolectric.buildService(AudioService.class).create().get();
                }
                audioService.onStartCommand(intent, 0, 1);
            } else {
                // Every other service must be an IntentService, or the cast below throws
                // ClassCastException; each gets a fresh instance that is destroyed after its
                // intent.
                ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create();
                handleIntent((IntentService) controller.get(), intent);
                controller.destroy();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Does an IntentService's work here instead of on its worker thread.
     */
    static void handleIntent(IntentService service, Intent intent) {
        try {
            // onHandleIntent is protected in IntentService; invoking it runs the subclass's
            // override.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Runs what the handler posted to the main looper, such as local broadcasts.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * @return the status line and the rows of the track list
     */
    static String screen(Activity activity) {
        StringBuilder text = new StringBuilder(((TextView) activity.findViewById(R.id.status)).getText());
        // Expects track_list to be a GridView whose row views are TextViews.
        ListAdapter rows = ((android.widget.GridView) activity.findViewById(R.id.track_list)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            text.append("\n  ").append(((TextView) rows.getView(i, null, null)).getText());
        }
        return text.toString();
    }
}
