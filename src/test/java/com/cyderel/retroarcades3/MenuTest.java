package com.cyderel.retroarcades3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp", shadows = ShadowCamera3D.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {

    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(engine.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static MediaPlayer music() {
        return (MediaPlayer) Host.field(engine.class, "mPlayer");
    }

    /** Taps a button of the dialog on screen; the dialog hands the tap on through the main looper. */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The largest red channel in a small area of the last frame. */
    private static int red(Host host, int x, int y) {
        int max = 0;
        for (int dy = 0; dy < 4; dy++) max = Math.max(max, Color.red(host.screen.getPixel(x, y + dy)));
        return max;
    }

    /** Width of the near-white pixels in a band of the last frame, 0 when there are none. */
    private static int whiteWidth(Host host, int y0, int y1) {
        int left = Host.WIDTH, right = -1;
        for (int y = y0; y < y1; y++)
            for (int x = 130; x < 350; x++)
                if (Color.red(host.screen.getPixel(x, y)) > 200 && Color.blue(host.screen.getPixel(x, y)) > 200) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
        return right < 0 ? 0 : right - left;
    }

    @Test
    public void settingButtonsToggleWithTheirMessageAndBackSavesThemForTheNextStart() {
        Host host = Host.start(true);
        host.tap(65, 190);
        assertFalse(game.sonidoFX);
        assertEquals("Sound Settings OFF", game.mensajeError);
        host.tap(65, 270);
        assertFalse(game.musicaFX);
        assertEquals("Music Settings OFF", game.mensajeError);
        assertFalse(music().isPlaying());
        host.tap(65, 350);
        assertEquals(0, game.crtFXint);
        assertEquals("CRT FX OFF", game.mensajeError);
        host.tap(65, 430);
        assertEquals(1, game.controlFXint);
        assertEquals("Right Pad", game.mensajeError);
        host.tap(65, 270);
        assertTrue(music().isPlaying());
        host.tap(65, 270);

        host.keyDown(KeyEvent.KEYCODE_BACK);
        assertTrue(host.activity.isFinishing());
        host = Host.start(true);
        assertFalse(game.sonidoFX);
        assertFalse(game.musicaFX);
        assertEquals(0, game.crtFXint);
        assertEquals(1, game.controlFXint);
        assertNull(music());
    }

    @Test
    public void storedHighScoreShowsAsFiveDigitsAndATamperedOneReadsZero() {
        Host host = Host.start(true);
        host.activity.guardarRecord_seguro(0, 1234);
        host = Host.start(true);
        host.cycles(40);
        assertEquals(1234, game.highscore);
        engine.MiColor.setTextSize(42);
        int digits = (int) engine.MiColor.measureText("01234");
        assertEquals(digits, whiteWidth(host, 506, 545), digits / 10);

        settings().edit().putInt("record0c", settings().getInt("record0c", 0) + 1).commit();
        host = Host.start(true);
        host.cycles(40);
        assertEquals(0, game.highscore);
        assertEquals(0, whiteWidth(host, 470, 545));
    }

    @Test
    public void backOnTheMenuLeavesAndDuringAStageAsksFirst() {
        Host host = Host.start(true);
        host.keyDown(KeyEvent.KEYCODE_BACK);
        assertFalse(music().isPlaying());
        assertTrue(settings().contains("ajuste1") && settings().contains("ajusteint4"));
        assertTrue(host.activity.isFinishing());

        host = Host.start(true);
        host.tap(240, 760);
        host.cycles(2);
        host.keyDown(KeyEvent.KEYCODE_BACK);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertFalse(host.activity.isFinishing());
        int cycles = game.contadorCiclos;
        host.run(100);
        assertEquals(cycles, game.contadorCiclos);
        answer(AlertDialog.BUTTON_NEGATIVE);
        host.cycles(2);
        assertEquals(game.EstadoJuegoJugando, game.estadoJuego);

        host.keyDown(KeyEvent.KEYCODE_BACK);
        answer(AlertDialog.BUTTON_POSITIVE);
        host.cycles(1);
        assertEquals(game.EstadoJuegoMenu1, game.estadoJuego);
    }

    @Test
    public void pauseFreezesAndMutesAndResumeBringsBackMusicFontsAndTheGame() {
        Host host = Host.start(true);
        SensorManager sensors = (SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(sensors).hasListener(host.activity));
        Typeface font = engine.MiColor.getTypeface();
        host.controller.pause();
        engine.MiColor.setTypeface(Typeface.DEFAULT);
        assertFalse(shadowOf(sensors).hasListener(host.activity));
        assertEquals(0f, shadowOf(music()).getLeftVolume(), 0);
        int cycles = game.contadorCiclos;
        host.run(100);
        assertEquals(cycles, game.contadorCiclos);

        host.controller.resume();
        assertTrue(shadowOf(sensors).hasListener(host.activity));
        assertEquals(1f, shadowOf(music()).getLeftVolume(), 0);
        assertEquals(font, engine.MiColor.getTypeface());
        host.cycles(2);
    }

    @Test
    public void playGamesButtonsSignOutShowScreensSignInAndReportHighScores() {
        Host host = Host.start(true);
        assertTrue(host.activity.mGoogleApiClient.isConnected());
        host.cycles(40);
        assertTrue(red(host, 415, 200) > 70);
        assertTrue(red(host, 415, 280) < 60 && Color.green(host.screen.getPixel(415, 280)) > 80);
        host.tap(415, 270);
        Intent screen = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD", screen.getAction());
        assertEquals("leaderboard_placeholder", screen.getStringExtra("leaderboardId"));
        host.tap(415, 350);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(host.activity).getNextStartedActivity().getAction());

        host.tap(415, 190);
        assertFalse(host.activity.mGoogleApiClient.isConnected());
        host.cycles(1);
        assertTrue(red(host, 415, 200) < 60);
        host.tap(415, 270);
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        host.tap(415, 190);
        assertTrue(host.activity.mGoogleApiClient.isConnected());

        host.tap(240, 760);
        host.cycles(1);
        game.score = 6000;
        host.keyDown(KeyEvent.KEYCODE_BACK);
        answer(AlertDialog.BUTTON_POSITIVE);
        host.cycles(1);
        String log = ShadowLog.getLogsForTag("Games").toString();
        assertTrue(log.contains("unlock CgkIgqqM488IEAIQAg"));
        assertFalse(log.contains("unlock CgkIgqqM488IEAIQAw"));
        assertTrue(log.contains("submitScore leaderboard_placeholder 6000"));
    }

    @Test
    public void aFailedConnectionIsResolvedOnceUntilLoginIsTapped() {
        Host host = Host.start(true);
        host.tap(415, 190);
        ConnectionResult failed = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
        host.activity.onConnectionFailed(failed);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.activity.getString(R.string.signin_other_error), shadowOf(shown).getMessage());
        ShadowAlertDialog.reset();
        host.activity.onConnectionFailed(failed);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        host.tap(415, 190);
        host.activity.onConnectionFailed(failed);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutPlayServicesThereIsNoClientNoGamesButtonAndNoAds() {
        Host host = Host.start(false);
        assertNull(host.activity.mGoogleApiClient);
        assertFalse(game.aAdmob);
        host.cycles(40);
        assertTrue(red(host, 415, 200) < 40 && red(host, 415, 280) < 40);
        host.tap(415, 190);
        host.tap(415, 270);
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void aNewStageRequestsAnAdAndTheNextOneShowsIt() {
        Host host = Host.start(true);
        game.contadorAnuncios = 4501;
        host.tap(240, 760);
        host.cycles(1);
        assertFalse(host.activity.anuncioCargado);
        host.activity.cargarAnuncio();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.activity.anuncioCargado);
        assertEquals(1, ShadowLog.getLogsForTag("tag").stream().filter(l -> l.msg.equals("ADS onAdLoaded")).count());
        game.ordenIrSubNivel = true;
        host.cycles(1);
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").get(0).msg.startsWith("show interstitial_placeholder"));
        assertFalse(host.activity.anuncioCargado);
    }

    @Test
    public void aFailedAdLoadSetsTheCounterToRetry() {
        Host host = Host.start(true);
        ConnectivityManager network = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        game.contadorAnuncios = 4501;
        host.tap(240, 760);
        host.cycles(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(host.activity.anuncioCargado);
        assertEquals(6000, game.contadorAnuncios);
    }

    @Test
    public void privacyButtonOpensThePolicy() {
        Host host = Host.start(true);
        host.tap(415, 550);
        Intent open = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://studio.example/privacy-policy/", open.getDataString());
    }
}
