package com.selnenix.cartunes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.audiofx.Equalizer;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.selnenix.cartunes.activities.MainActivity;
import com.selnenix.cartunes.stubs.FakeMediaStore;
import com.selnenix.cartunes.stubs.LastFmApiServer;
import com.selnenix.cartunes.themes.ThemeManager;

import de.umass.lastfm.Caller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: does the host's part only. It fills the media store stand-in from tracks.csv, puts
 * the Last.fm stand-in in the web's place, launches MainActivity, runs the services the app
 * starts, plays by tapping the wheel and writes a PNG of each screen it opens to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();

    @Test
    public void start() throws Exception {
        FakeMediaStore.install();
        // The web is the Last.fm stand-in on loopback: album art the store lacks comes from there
        LastFmApiServer lastFm = new LastFmApiServer();
        Caller.getInstance().setApiRootUrl(lastFm.start());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        runStartedServices();
        snap(main.get(), "main");

        // Robolectric's equalizer holds no band levels or current preset until they are set, and
        // reading one throws; a device's starts flat, on no preset (-1)
        Equalizer equalizer = main.get().getServiceController().getEqualizer();
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            equalizer.setBandLevel(band, (short) 0);
        }
        equalizer.usePreset((short) -1);

        // The wheel's top button plays and pauses
        View wheel = main.get().findViewById(R.id.wheel);
        tapWheel(wheel, 90);
        snap(main.get(), "playing");

        // The wheel's lower right button opens the library; the menu opens the rest
        tapWheel(wheel, 315);
        open(main.get(), "library");
        int[] items = {R.id.action_equalizer, R.id.action_theme_store, R.id.action_settings};
        String[] names = {"equalizer", "theme_store", "settings"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main.get()).clickMenuItem(items[i]);
            open(main.get(), names[i]);
        }
        lastFm.stop();
    }

    /** As the system does: creates each service the app started (once) and hands it the start. */
    private void runStartedServices() throws ClassNotFoundException {
        ShadowApplication shadowApp = shadowOf(mApp);
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            ComponentName component = intent.getComponent();
            ServiceController<? extends Service> service = mServices.get(component.getClassName());
            if (service == null) {
                service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
                mServices.put(component.getClassName(), service);
                IBinder binder = service.get().onBind(intent);
                if (binder != null) {
                    // Screens that bind from now on get the binder, and those already bound get it now
                    shadowApp.setComponentNameAndServiceForBindService(component, binder);
                    for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
                        connection.onServiceConnected(component, binder);
                    }
                }
            }
            service.withIntent(intent).startCommand(0, mServices.size());
        }
        idle();
    }

    /** Taps the wheel on the button at the angle (degrees counter-clockwise from the right). */
    private void tapWheel(View wheel, double degrees) throws ClassNotFoundException {
        float radius = ThemeManager.getInstance().getThemeIntValue(R.attr.playerWheelButtonRadius) / 100f * wheel.getWidth() / 2;
        float x = wheel.getWidth() / 2f + (float) Math.cos(Math.toRadians(degrees)) * radius;
        float y = wheel.getHeight() / 2f - (float) Math.sin(Math.toRadians(degrees)) * radius;
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        runStartedServices();
    }

    /** Opens the screen the activity asked for, photographs it and closes it again. */
    private void open(Activity from, String name) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        runStartedServices();
        snap(screen.get(), name);
        screen.pause().stop().destroy();
        idle();
    }

    /** Lets the main thread and the background work (album art, loaders) finish for a moment. */
    private static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void snap(Activity activity, String name) throws IOException {
        idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartExample: wrote " + new File(dir, name + ".png").getAbsolutePath());
    }
}
