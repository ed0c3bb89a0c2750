package com.cyderel.retroarcades3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The part of the device that Robolectric leaves to the host: Play Services installed or not,
 * an accelerometer, media info for MediaPlayer, a new process for every start (the engine and the game keep their
 * state in static fields), frames drawn by calling the engine's view, and touches and keys.
 */
final class Host {
    static final int WIDTH = 480;
    static final int HEIGHT = 800;

    private static Map<Field, Object> processStart;

    final ActivityController<engine> controller;
    final engine activity;
    final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    private final Canvas canvas = new Canvas(screen);

    private Host(ActivityController<engine> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts the engine Activity as a new process would, and draws its first frame. */
    static Host start(boolean playServices) {
        newProcess();
        if (playServices) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        }
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(750, 0));
        Host host = new Host(Robolectric.buildActivity(engine.class).setup());
        host.frame();
        return host;
    }

    /** Static fields as a newly started process has them. */
    private static void newProcess() {
        try {
            if (processStart == null) {
                processStart = new HashMap<>();
                for (Class<?> c : new Class<?>[] {engine.class, game.class})
                    for (Field f : c.getDeclaredFields())
                        if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                            f.setAccessible(true);
                            processStart.put(f, copy(f.get(null)));
                        }
            }
            for (Map.Entry<Field, Object> e : processStart.entrySet()) e.getKey().set(null, copy(e.getValue()));
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Arrays are copied, so that what the game writes into them stays out of the saved start. */
    private static Object copy(Object v) {
        return v instanceof Object[] ? ((Object[]) v).clone() : v instanceof int[] ? ((int[]) v).clone() : v;
    }

    /** One frame: the engine's view draws into the screen bitmap, running the game's due cycles. */
    void frame() {
        activity.miPanel.draw(canvas);
    }

    /**
     * Frames until the game has run at least n more cycles (a new stage or the menu counts from
     * 0); fails when the game stands still for a second.
     */
    void cycles(int n) {
        long still = System.currentTimeMillis() + 1000;
        while (n > 0) {
            int before = game.contadorCiclos;
            frame();
            int ran = game.contadorCiclos >= before ? game.contadorCiclos - before : game.contadorCiclos;
            if (ran > 0) still = System.currentTimeMillis() + 1000;
            else if (System.currentTimeMillis() > still) throw new AssertionError("the game stands still");
            n -= ran;
        }
    }

    /** Frames for about ms milliseconds. */
    void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) frame();
    }

    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.miPanel.dispatchTouchEvent(e);
        e.recycle();
    }

    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void keyDown(int keyCode) {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    void keyUp(int keyCode) {
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** A private static field of the engine or the game, as a debugger would read it. */
    static Object field(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What the game's element slot i holds (the game keeps elements in a private class). */
    static Element element(int i) {
        return new Element(((Object[]) field(game.class, "elemento"))[i]);
    }

    static final class Element {
        final boolean creado, esbala;
        final int supertipo, tipo, vida, modo;
        final float x, y;

        private Element(Object p) {
            try {
                Class<?> c = p.getClass();
                creado = c.getDeclaredField("creado").getBoolean(p);
                esbala = c.getDeclaredField("esbala").getBoolean(p);
                supertipo = c.getDeclaredField("supertipo").getInt(p);
                tipo = c.getDeclaredField("tipo").getInt(p);
                vida = c.getDeclaredField("vida").getInt(p);
                modo = c.getDeclaredField("modo").getInt(p);
                x = c.getDeclaredField("x").getFloat(p);
                y = c.getDeclaredField("y").getFloat(p);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }

        /** An alien that the stage counts for its end (not a bullet, belt piece or column). */
        boolean counted() {
            return creado && supertipo == game.SUPERTIPO_ALIEN && !esbala && tipo != 4 && tipo != 5 && tipo != 6;
        }
    }

    void save(String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
