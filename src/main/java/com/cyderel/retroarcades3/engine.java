/*
 * Runs the whole game inside one full-screen Activity and supplies the engine the game object
 * calls into: drawing, text, sprites, sound, settings storage, ads and Google Play Games. The
 * inner Panel view draws a frame in every onDraw, first calling miJuego.initGame once and then
 * miJuego.processGame. Each onDraw ends by invalidating the view again, so frames keep coming.
 * Touch, trackball, key and accelerometer input either goes to the game object or is written into
 * static and volatile fields that the game reads while it runs. Most drawing state is static and
 * shared by every call: the Sprites array, the two Paints, the current target canvas and the
 * virtual-screen offsets. Drawing calls only work during onDraw, after engineCanvas has been set.
 */
package com.cyderel.retroarcades3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameUtils;

import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class engine extends Activity implements SensorEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    // Constantes
    /**
     * Anchor codes read by drawSprite(id,x,y,anchor) and setTextAlign. POS_UP_LEFT (0) means no
     * shift, and any unmatched code also falls back to that.
     */
    public static final int POS_UP_LEFT = 0;
    public static final int POS_UP_RIGHT = 1;
    public static final int POS_DOWN_LEFT = 2;
    public static final int POS_DOWN_RIGHT = 3;
    public static final int POS_CENTER = 4;
    public static final int POS_UP_CENTER = 5;
    public static final int POS_DOWN_CENTER = 6;

    Context mContext;

    // Media players
    private static MediaPlayer mPlayer;
    /**
     * Becomes true when playMusic starts a track and false after stopMusic. onPause, onResume and
     * stopMusic only touch mPlayer while it is true, so they never call it before a track exists.
     */
    private static boolean musicplaying;

    LinearLayout miLinear;

    // My main Panel
    Panel miPanel;

    // My Game
    private game miJuego = new game(this);

    Display display = null;

    // General running state
    private static int AppState;

    /**
     * While false, Panel.game() skips processGame. Frames are still requested, but the game does
     * not advance. onPause and dialogoSalirse clear it; onResume and both dialog buttons set it
     * again.
     */
    public static boolean AplicacionVisible = true;
    // -------------------------------------------------

    // Controles externos
    /**
     * Written by onSensorChanged on the sensor callback and read by the game while it runs, so
     * both axis fields are volatile.
     */
    public volatile float acelerometroX = 0;
    public volatile float acelerometroY = 0;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    // Atributos del dispositivo
    /**
     * Device size in pixels. onCreate fills it in from the display metrics before the virtual
     * screen is worked out.
     */
    public static int AnchoDevice = 480;
    public static int AltoDevice = 800;

    /**
     * Copy of the colour last set through setColor, plus the last alignment set through
     * setTextAlign. The shadow and outline text methods use this copy to put the main colour back
     * after drawing in another colour.
     */
    private static int rGlobal,gGlobal,bGlobal,alphaGlobal,anchorGlobal;

    /**
     * Target density passed to BitmapFactory for every resource load. onCreate sets it to 240
     * before any sprite is loaded.
     */
    public static int EngineInDensity = 160;

    /**
     * Multiplier from virtual coordinates to device pixels, used by trValue and its X/Y variants.
     * onCreate sets it to 1, so virtual units equal pixels.
     */
    public static float ScaleGraphicsDevice = 1;

    /**
     * Device size divided by ScaleGraphicsDevice. calculateScreenValues sets it again whenever the
     * device size changes.
     */
    public static int AnchoVirtualScreen=0;
    public static int AltoVirtualScreen=0;

    /**
     * Size of the logical screen the game asked for through defineVirtualScreen. Until that call
     * it equals the full virtual screen.
     */
    public static int AnchoVirtualScreenDefined;
    public static int AltoVirtualScreenDefined;

    /**
     * Pixel offsets that centre the defined virtual screen on the device. trValueX and trValueY
     * add them, and clearLimits draws the letterbox bars with them.
     */
    public static int DesplazamientoTrValueX=0;
    public static int DesplazamientoTrValueY=0;

    /**
     * Last size passed to setText, kept because Paint alone gives no simple way to read it back
     * for the game.
     */
    public static int lastTextSize = 10;

    // Operaciones internas

    /**
     * engineDefaultCanvas is the view canvas captured at the start of each onDraw. engineCanvas is
     * where all draw calls go, either that canvas or a sprite canvas from setSpriteCanvas.
     */
    public Canvas engineCanvas;
    public Canvas engineDefaultCanvas;

    private static long LastTimeLogo;
    private static int ContadorLogoBenu;

    // Maximum number of sounds and strips
    /**
     * Fixed capacities for the sound, music and strip slots, and MaxChannels for how many
     * SoundPool streams play at once. An index at or beyond a limit throws ArrayIndexOutOfBounds.
     */
    public static final int MaxSprites = 200;
    private static final int MaxSounds = 10;
    private static final int MaxMusics = 5;
    private static final int MaxChannels = 3;
    private static final int MaxStrips = 50;

    // Almacen de elementos
    public static Bitmap[] Sprites = new Bitmap[MaxSprites];
    private static SoundPool sPool;
    /**
     * Sound holds the sample IDs returned by sPool.load, while Music holds raw resource IDs that
     * MediaPlayer.create opens later.
     */
    private static int[] Sound = new int[MaxSounds];
    private static int[] Music = new int[MaxMusics];
    private static int[] Streams = new int[MaxChannels];
    private static int contadorStreams = 0;
    /**
     * Whole strip bitmaps decoded by loadSpritesHorizontal and loadSpritesVertical. They are kept
     * alive because each sprite cut from a strip is created from it with Bitmap.createBitmap.
     */
    private static Bitmap[] Strips = new Bitmap[MaxStrips];

    /**
     * Next free slot in Strips. It only moves forward; each successful strip load uses one slot
     * out of the 50.
     */
    private static int contadorStrips = 0;

    /**
     * Volume of the current track, kept so onResume can restore it after onPause muted the player.
     */
    private static float musicVolumenInterno;

    // Teclas virtuales
    /**
     * Virtual pad state set on key down and cleared on key up. The same keys also set the matching
     * game.ir* flags.
     */
    public static boolean PadRIGHT = false;
    public static boolean PadLEFT = false;
    public static boolean PadUP = false;
    public static boolean PadDOWN = false;
    public static boolean PadCENTER = false;
    public static boolean KeyMENU = false;

    /**
     * MiColor is the Paint for lines, rectangles, circles and text. FiltroSprite is the Paint for
     * every bitmap draw, and it carries the colour filter and alpha set by the setColorFilter and
     * setAlpha methods.
     */
    public static Paint MiColor;
    public static Paint FiltroSprite;

    // ************** ADMOB ******************

    private InterstitialAd mInterstitialAd;

    /**
     * Built once in iniciarAnunciosAdmob and reused by every cargarAnuncio. It stays null when
     * Google services are missing, but game.aAdmob is then false, so it is never used.
     */
    private AdRequest adRequest;

    /**
     * Turns raw accelerometer axes into screen-relative ones. In portrait rotations (0 or 180) X
     * is device X negated and Y is device Y. In landscape the two axes are swapped, with no
     * negation.
     */
    @Override
    public final void onSensorChanged(SensorEvent evt) {
        // The display is read on every event, so the mapping follows rotation changes without
        // registering again.
        final int rotacion = display.getRotation();
        if ((rotacion == Surface.ROTATION_0) || (rotacion == Surface.ROTATION_180)) {
            acelerometroX = -evt.values[0];
            acelerometroY = evt.values[1];
        } else {
            acelerometroX = evt.values[1];
            acelerometroY = evt.values[0];
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Starts the Mobile Ads SDK and builds the shared request, but only when Play Services reports
     * SUCCESS. Otherwise it turns ads off for the whole game through game.aAdmob, and then
     * cargarAnuncio and mostrarAnuncio do nothing.
     */
    public void iniciarAnunciosAdmob() {

        mInterstitialAd = null;
        anuncioCargado = false;

        if (servicioGoogleDisponible()){

            // The completion callback is empty. Loading does not wait for initialization;
            // cargarAnuncio only needs adRequest, which is set right after.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) { }
            });

            adRequest = new AdRequest.Builder().build();

            if (game.muestraTags) Log.w("tag", "ADS INICIARANUNCIOS ADMOB Iniciado");
        }
        else {
            game.aAdmob = false;
            if (game.muestraTags) Log.w("tag", "ADS INICIARANUNCIOS ADMOB Servicios Google no disponibles!");
        }
    }

    /**
     * True only when GoogleApiAvailability returns ConnectionResult.SUCCESS. Any other code, such
     * as missing or outdated services, counts as unavailable.
     */
    private boolean servicioGoogleDisponible() {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        return (code == ConnectionResult.SUCCESS) ;
    }

    /**
     * haTerminado is set in onDestroy so that a late mostrarAnuncio never shows an ad on a
     * finished Activity. anuncioCargado is set on the SDK callback thread and read from the game,
     * so both are volatile. anuncioPedido is true from a load request until its answer.
     */
    volatile boolean haTerminado = false;
    volatile boolean anuncioCargado = false;
    volatile boolean anuncioPedido = false;

    /**
     * Requests one interstitial and stores it in mInterstitialAd when it arrives. The early return
     * means the game can call this every frame without starting duplicate loads while an ad is
     * waiting.
     */
    public void cargarAnuncio(){
        if (anuncioCargado || anuncioPedido) return;
        if (game.aAdmob) {
             anuncioPedido = true;
             // The load is asynchronous. Exactly one of the two callbacks later sets either the ad
             // and anuncioCargado, or a null ad.
             InterstitialAd.load(this, getString(R.string.AdmobIntersticial_id), adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            mInterstitialAd = interstitialAd;
                            anuncioCargado = true;
                            anuncioPedido = false;
                            if (game.muestraTags) Log.w("tag", "ADS onAdLoaded");
                        }
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // On failure anuncioCargado stays false, so a later cargarAnuncio call
                            // tries again. The game's contadorAnuncios counter is also set to
                            // 6000.
                            mInterstitialAd = null;
                            anuncioPedido = false;
                            game.contadorAnuncios = 6000;
                            if (game.muestraTags) Log.w("tag", "ADS " + loadAdError.toString());
                        }
                    });
        }
    }

    /**
     * Shows the loaded interstitial if there is one. It clears anuncioCargado first in every case,
     * so the next cargarAnuncio fetches a fresh ad instead of treating the one just shown as still
     * available, and drops the ad, which shows only once.
     */
    public void mostrarAnuncio(){
        anuncioCargado = false;
        if (game.aAdmob) {
            if (game.muestraTags) Log.w("tag", "ADS MOSTRAR ANUNCIO Va a mostrar un anuncio de Admob");
            if (mInterstitialAd != null) {
                // If the Activity has been destroyed, the ad is not shown.
                if (!haTerminado) mInterstitialAd.show(this);
                mInterstitialAd = null;
            } else {
                if (game.muestraTags) Log.w("tag", "ADS The interstitial ad wasn't ready yet.");
            }
        }
    }
    // ****************** AJUSTES ***********************

    public static final String SHARED_PREFS_NAME = "gamesettings";

    /**
     * Assigned in onCreate. Every settings method below dereferences it, so none of them can run
     * before onCreate.
     */
    SharedPreferences preferences = null;

    /**
     * Builds the preference key for a boolean setting, for example 5 gives "ajuste5". The trim has
     * no effect because an int's string form has no spaces.
     */
    public String nombreAjuste(int ajuste){
        return "ajuste"+((""+ajuste).trim());
    }

    /**
     * Returns Defecto when the key was never saved.
     */
    public boolean leerAjuste(int ajuste, boolean Defecto){
        return preferences.getBoolean(nombreAjuste(ajuste), Defecto);
    }

    /**
     * commit writes synchronously, so the value is on disk before this returns. This matters when
     * the app may be killed right after.
     */
    public void guardarAjuste(int ajuste, boolean Valor){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(nombreAjuste(ajuste), Valor);
        editor.commit();
    }

    public String nombreAjusteInt(int ajuste){
        return "ajusteint"+((""+ajuste).trim());
    }

    public int leerAjusteInt(int ajuste, int Defecto){
        return preferences.getInt(nombreAjusteInt(ajuste), Defecto);
    }

    public void guardarAjusteInt(int ajuste, int valor){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(nombreAjusteInt(ajuste), valor);
        // Same synchronous commit as guardarAjuste, but into the separate "ajusteint" key space.
        // An int setting and a boolean setting with the same number never collide.
        editor.commit();
    }

    /**
     * Key builders for per-level records and stars, for example level 3 gives "record3" and
     * "estrella3". Completion flags use the record key with a "COM" prefix.
     */
    public String nombreRecord(int nivel){
        return "record"+((""+nivel).trim());
    }

    public String nombreEstrella(int nivel){
        return "estrella"+((""+nivel).trim());
    }

    /**
     * False for any level never marked through guardarCompletado.
     */
    public boolean leerCompletado(int nivel){
        return preferences.getBoolean("COM"+nombreRecord(nivel), false);
    }

    public int leerEstrella(int nivel){
        return preferences.getInt(nombreEstrella(nivel), 0);
    }

    /**
     * Plain record stored under the bare record key. It is separate from the two keys used by the
     * _seguro pair, so the two stores do not share values.
     */
    public int leerRecord_old(int nivel){
        return preferences.getInt(nombreRecord(nivel), 0);
    }

    /**
     * Writes only when the new score is higher, so a stored record never goes down.
     */
    public void guardarRecord_old(int nivel, int puntos){
        if (leerRecord_old(nivel)<puntos) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(nombreRecord(nivel), puntos);
            editor.commit();
        }
    }

    /**
     * Reads a record stored as an encoded value n plus a check value c, and returns the score only
     * when c matches the check worked out again from n. For a level with nothing saved, n and c
     * are both 0, d comes out as 23, which does not match, and the result is 0.
     */
    public int leerRecord_seguro(int nivel){
        int n = preferences.getInt(nombreRecord(nivel)+"n", 0);
        int c = preferences.getInt(nombreRecord(nivel)+"c", 0);
        // Same formula as in guardarRecord_seguro. For a score of 100, n = 307, 307 % 1023 = 307
        // and 307 % 113 = 81, so d = 307 - 81 + 23 = 249, and decoding gives (307 - 7) / 3 = 100.
        int d = (n % 1023)-(n % 113)+23;
        if (d==c)
            return (n-7)/3;
        else {
            // records hackeados
            return 0;
        }
    }

    /**
     * Stores a higher score as the encoded pair read by leerRecord_seguro. A lower or equal score
     * leaves both keys unchanged. A stored pair that fails the check reads as 0, so any positive
     * score replaces it.
     */
    public void guardarRecord_seguro(int nivel, int puntos){
        if (leerRecord_seguro(nivel)<puntos) {

            // Encoding is n = 3 * score + 7, and the matching check value c goes under the "c"
            // key. Both go into one editor commit, so the pair is written together.
            int n = puntos*3+7;
            int c = (n % 1023)-(n % 113)+23;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(nombreRecord(nivel)+"n", n);
            editor.putInt(nombreRecord(nivel)+"c", c);
            editor.commit();
        }
    }

    /**
     * Only ever sets the flag to true; nothing here clears it.
     */
    public void guardarCompletado(int nivel){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("COM"+nombreRecord(nivel), true);
        editor.commit();
    }

    /**
     * Keeps the highest star count for each level; a lower count is ignored.
     */
    public void guardarEstrella(int nivel, int Cantidad){
        if (leerEstrella(nivel)<Cantidad) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(nombreEstrella(nivel), Cantidad);
            editor.commit();
        }
    }

    /**
     * Gold balance, 300 until something has been saved.
     */
    public int leerOro(){
        return preferences.getInt("oro", 300);
    }

    public void guardarOro(int oro){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("oro", oro);
        editor.commit();
    }

    /**
     * Read, add and write with no locking. It expects a single caller at a time. A negative oro
     * takes gold away, and nothing stops the balance going below zero.
     */
    public void sumarOro(int oro){
        guardarOro(leerOro()+oro);
    }

    /**
     * Sets up the window, the Panel and its layout, preferences, screen values, the sound pool,
     * sensors, ads and the Google API client, in that order. Panel's constructor creates MiColor
     * and FiltroSprite, so those Paints exist before any draw call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Preparar mPanel
        miPanel = new Panel(this);

        DisplayMetrics metrics = new DisplayMetrics();
        // Full display size, used both to size the Panel and as the base for the virtual-screen
        // values.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        AnchoDevice = metrics.widthPixels;
        AltoDevice = metrics.heightPixels;

        // Preparar layout
        miLinear = new LinearLayout(this);
        miLinear.setOrientation(LinearLayout.VERTICAL);
        // The Panel gets a fixed pixel size taken from the metrics rather than a match-parent
        // layout.
        miLinear.addView(miPanel, AnchoDevice, AltoDevice);

        setContentView(miLinear);

        // Must come before anything that reads settings. Drawing has not started yet because the
        // view is not laid out.
        preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        // Abajo
        miLinear.setGravity(Gravity.BOTTOM);

        // Escala y densidad de carga de los graficos
        ScaleGraphicsDevice = 1;
        // Fixed values chosen before calculateScreenValues. With a scale of 1, virtual size equals
        // device size, and bitmaps decode for a density of 240.
        EngineInDensity = 240;
        // Calculo de medidas virtuales
        calculateScreenValues();

        // Sound definitions
        sPool = new SoundPool(MaxChannels, AudioManager.STREAM_MUSIC, 0);

        // Acelerómetro
        mContext = this.getApplicationContext();
        // The default display is kept for onSensorChanged, which reads its rotation on every
        // event. The listener itself is registered in onResume, not here.
        display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Comprueba los servicios de Google
        if (!servicioGoogleDisponible()) {
            // Turns ads off before the aAdmob check below, so iniciarAnunciosAdmob is not entered
            // when Play Services is missing.
            game.aAdmob = false;
            if (game.muestraTags) Log.w("tag", "ADS SERVICIOS GOOGLE NO DISPONIBLES!!!!");
        }

        // Inicia la monetización
        if (game.aAdmob) iniciarAnunciosAdmob();

        // Fin de la monetización

        mGoogleApiClient = null;
        // The client is only built when Play Services is available. Every Games method checks for
        // null first, so without services they do nothing.
        if (servicioGoogleDisponible()) mGoogleApiClient =
                new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .build();

    }

    // Codigo para los GoogleGames
    public GoogleApiClient mGoogleApiClient;

    /**
     * Request codes used to tell results apart in onActivityResult: file selection versus the
     * sign-in resolution launched by BaseGameUtils.
     */
    private static int RC_SELECCIONAR_FICHERO = 1001;
    private static int RC_SIGN_IN = 9001;
    /**
     * mResolvingConnectionFailure stops a second resolution dialog from opening while one is
     * showing. mAutoStartSignInFlow allows one automatic sign-in attempt at startup.
     * mSignInClicked records an explicit request from signInClicked.
     */
    private boolean mResolvingConnectionFailure = false;
    private boolean mAutoStartSignInFlow = true;
    private boolean mSignInClicked = false;

    /**
     * Connecting in onStart and disconnecting in onStop ties the Games session to the Activity
     * being visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mGoogleApiClient!=null) mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient!=null) mGoogleApiClient.disconnect();
    }

    /**
     * Called when connecting fails. A resolution such as the sign-in screen is launched only for
     * the first automatic attempt or after an explicit signInClicked. Any other failure is
     * ignored, so a player who declined is not asked again.
     */
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (mResolvingConnectionFailure) {
            // Already resolving
            return;
        }
        // Launch the sign-in flow if the button was clicked or if auto sign-in is enabled
        if (mSignInClicked || mAutoStartSignInFlow) {
            // Both triggers are used up before resolving. A later failure only starts another
            // resolution after a new signInClicked.
            mAutoStartSignInFlow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = true;
            // Attempt to resolve the connection failure using BaseGameUtils.
            if (!BaseGameUtils.resolveConnectionFailure(this,
                    mGoogleApiClient, connectionResult,
                    RC_SIGN_IN, getString(R.string.signin_other_error))) {
                // If BaseGameUtils could not start a resolution, the flag is cleared at once,
                // because no RC_SIGN_IN result will arrive to clear it.
                mResolvingConnectionFailure = false;
            }
        }
    }

    public void onConnected(Bundle bundle) {
    }

    /**
     * Reconnects straight away after a suspension. It is only reachable when the client exists,
     * because the callbacks are registered on it.
     */
    @Override
    public void onConnectionSuspended(int i) {
        mGoogleApiClient.connect();
    }

    /**
     * Marks the attempt as explicit, so that if connect fails, onConnectionFailed starts the
     * sign-in resolution again.
     */
    public void signInClicked() {
        if (mGoogleApiClient!=null) {
            mSignInClicked = true;
            mGoogleApiClient.connect();
        }
    }

    /**
     * Signs out and disconnects, and clears mSignInClicked so a failure callback does not start
     * sign-in again.
     */
    public void signOutclicked() {
        if (mGoogleApiClient!=null) {
            mSignInClicked = false;
            Games.signOut(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * These four Games calls do nothing unless the client exists and is connected. The game can
     * call them at any time, signed in or not.
     */
    public void recordsGoogleGames() {
        if (mGoogleApiClient!=null)
            if (mGoogleApiClient.isConnected())
                startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient,
                        getString(R.string.leaderboard_id), 1), 1);
    }

    public void logrosGoogleGames() {
        if (mGoogleApiClient!=null)
            if (mGoogleApiClient.isConnected())
                startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), 2);
    }


    public void desbloqueaLogro(String codigo) {
        if (mGoogleApiClient!=null)
            if (mGoogleApiClient.isConnected())
                Games.Achievements.unlock(mGoogleApiClient, codigo);
    }

    public void subirRecord(int puntos) {
        if (mGoogleApiClient!=null)
            if (mGoogleApiClient.isConnected())
                Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_id), puntos);
    }

    /**
     * Sets haTerminado after destruction so mostrarAnuncio does not show an ad on this Activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        haTerminado = true;
    }

    /**
     * Handles the two request codes this Activity starts. Results for the leaderboard (1) and
     * achievements (2) screens need no handling and fall through.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both sign-in flags are cleared whatever the result, so a later failure can resolve
        // again. Only a successful result reconnects.
        if (requestCode == RC_SIGN_IN) {
            mSignInClicked = false;
            mResolvingConnectionFailure = false;
            if (resultCode == RESULT_OK) {
                mGoogleApiClient.connect();
            }
        }

        // Reads the chosen file into ficheroTexto through the content resolver, which opens both
        // content: and file: Uris. An IOException is logged and leaves ficheroTexto as it was.
        if (requestCode == RC_SELECCIONAR_FICHERO) {
            if (resultCode == RESULT_OK) {
                // Get the Uri of the selected file
                Uri uri = data.getData();
                try {
                    InputStream fis = getContentResolver().openInputStream(uri);
                    InputStreamReader isr = new InputStreamReader (fis);
                    // Reads in 10000-char pieces until the end, keeping only the chars read.
                    char[] inputBuffer = new char[10000];
                    StringBuilder leido = new StringBuilder();
                    for (int n; (n = isr.read (inputBuffer)) > 0; ) leido.append(inputBuffer, 0, n);
                    ficheroTexto = leido.toString();
                    isr.close ();
                } catch (IOException ioe) {
                    Log.e("tag", "ERROR !!!!!!!!!!!!");
                }

            }
        }


    }

    /**
     * Text from the last file picked through seleccionarFicheroTexto, or the default string until
     * one is read.
     */
    public static String ficheroTexto = "(por defecto)";

    // Juego
    private void calculateScreenValues() {
        // Virtual size is device size divided by the scale. With the scale of 1 set in onCreate, a
        // 1080x1920 device gives a 1080x1920 virtual screen.
        AnchoVirtualScreen = (int) (AnchoDevice / ScaleGraphicsDevice);
        AltoVirtualScreen = (int) (AltoDevice / ScaleGraphicsDevice);



        // Until defineVirtualScreen is called, the defined virtual screen is the whole virtual
        // screen and has no centring offset.
        AnchoVirtualScreenDefined = AnchoVirtualScreen;
        AltoVirtualScreenDefined = AltoVirtualScreen;

        DesplazamientoTrValueX = 0;
        DesplazamientoTrValueY = 0;
    }

    // Called when leaving the activity
    @Override
    protected void onPause() {
        // Pausing stops game updates and sensor events and mutes the music instead of stopping it,
        // so onResume can carry on from the same position.
        super.onPause();

        AplicacionVisible = false;

        // The listener is registered only while the Activity is in front, so the accelerometer
        // does not run in the background.
        mSensorManager.unregisterListener(this);
        if (musicplaying) {
            // Volume 0 rather than pause keeps the track playing silently, and musicplaying stays
            // true.
            mPlayer.setVolume(0,0);
        }
    }
    // Called when re-starting
    @Override
    protected void onResume() {
        super.onResume();

        AplicacionVisible = true;

        // Resets game.mensajeErrorTiempo each time the Activity comes back.
        game.mensajeErrorTiempo = 0;

        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);

        if (musicplaying) {
            mPlayer.setVolume(musicVolumenInterno,musicVolumenInterno);
        }

        // Fonts are loaded again on every resume, not only once at start.
        miJuego.cargarFuentes();

    }

    // Render class
    class Panel extends View {

        // Constructor
        public Panel(Context context) {
            // Focus in touch mode is needed for the Activity's onKeyDown and onKeyUp to receive
            // key events while the view is showing.
            super(context);

            setFocusable(true);
            setFocusableInTouchMode(true);

            // Fill some structures
            MiColor = new Paint();
            // The shared Paints are created here, and not as static fields, so they exist before
            // the first onDraw calls into the game. They start as opaque white, with text at size
            // 10.
            MiColor.setAntiAlias(true);
            MiColor.setTextSize(10);
            MiColor.setARGB(255, 255, 255, 255);

            FiltroSprite = new Paint();
            FiltroSprite.setAntiAlias(true);
            FiltroSprite.setARGB(255, 255, 255, 255);

            // Requests the first frame. Every onDraw after that requests the next one.
            invalidate();
        }

        // Render
        @Override
        protected void onDraw(Canvas canvas) {


            // Definir el engineCanvas
            engineDefaultCanvas = canvas;

            // Esta es la preparación y asignación del lienzo por defecto de la clase game
            engineCanvas = engineDefaultCanvas;


            // AppState is static, so it survives Activity re-creation within the same process.
            // initGame therefore runs only on the first frame the process ever draws.
            switch (AppState) {
                // Inicialización
                case (0): {
                    // Initialization takes a whole frame and draws nothing from the game.
                    // processGame first runs on the next frame.
                    miJuego.initGame();
                    AppState = 1;
                }
                break;
                // After initialization every frame goes to game(). The default case is empty.
                case (1): {
                    // Default = game
                    game();
                }
                default: {
                }

            }

            // Request the next redraw
            invalidate();
        }

        // Interna - JUEGO!!!
        private void game() {

            // No hacer nada
            if (!AplicacionVisible) return;

            // All game logic and drawing for the frame happen inside processGame, through the
            // engine's draw methods acting on engineCanvas.
            miJuego.processGame();
        }

        // TOUCH SCREEN EVENTS
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // Touch handling is left entirely to the game. Its return value decides whether the
            // view consumes the event.
            return miJuego.onTouch(event);

        }

        /**
         * Trackball events go to the game the same way as touch.
         */
        public boolean onTrackballEvent(MotionEvent event) {

            return miJuego.onTrackball(event);

        }

        /**
         * Updates the device size and works out the virtual screen values again for a new width
         * and height, holding the holder's lock so the size does not change midway.
         */
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            synchronized (holder) {
                AnchoDevice = width;
                AltoDevice = height;
                calculateScreenValues();
            }
        }

    }

    /**
     * Maps gamepad and D-pad keys to both the static Pad flags and the game.ir* flags, and gives
     * Back its own behaviour. Unlisted keys return false so the system handles them as usual.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                KeyMENU = true;
                break;

            // A and D-pad centre share game.irDis1. Y also sets PadCENTER but drives game.irDis2,
            // so the game can tell the two fire buttons apart.
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                PadCENTER = true;
                game.irDis1 = true;
                break;

            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                PadRIGHT = true;
                game.irDer = true;
                break;

            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                PadLEFT = true;
                game.irIzq = true;
                break;

            case KeyEvent.KEYCODE_BUTTON_Y:
                PadCENTER = true;
                game.irDis2 = true;
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                PadUP = true;
                game.irArr = true;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                PadDOWN = true;
                game.irAba = true;
                break;
            // Back exits at once when game.estadoJuego is 1. In any other state it asks first
            // through dialogoSalirse.
            case KeyEvent.KEYCODE_BACK:
                if (game.estadoJuego==1) salirse();
                else dialogoSalirse();
                break;
            // Returning false passes keys such as the volume keys on to the system.
            default:
                return false;
        }
        return true;
    }

    /**
     * Mirror of onKeyDown: each released key clears the flags its press set. Back is not listed
     * here, so its release falls to default and returns false.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_MENU:
                KeyMENU = false;
                break;

            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                PadCENTER = false;
                game.irDis1 = false;
                break;

            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                PadRIGHT = false;
                game.irDer = false;
                break;

            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                PadLEFT = false;
                game.irIzq = false;
                break;

            case KeyEvent.KEYCODE_BUTTON_Y:
                PadCENTER = false;
                game.irDis2 = false;
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                PadUP = false;
                game.irArr = false;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                PadDOWN = false;
                game.irAba = false;

                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Stops the music and lets the game shut down before leaving. finishAffinity closes this
     * Activity and any below it in the task.
     */
    private void salirse(){
        stopMusic();
        miJuego.finishGame();
        miJuego.despuesDeFinishGame();
        // Cerramos Google Games
        if (mGoogleApiClient!=null) mGoogleApiClient.disconnect();
        // Closes every Activity in the task, not only this one.
        finishAffinity();
    }

    /**
     * Shows a modal yes/no dialog that cannot be cancelled. While it is up, AplicacionVisible is
     * false, so the game is frozen.
     */
    public void dialogoSalirse() {

        // Game updates stop before the dialog appears, so the game cannot move under it.
        AplicacionVisible = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.salir))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.salirSi), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AplicacionVisible = true;
                        // Yes does not close the app. It unfreezes the game and sets
                        // game.ordenIrMenu1, which the game handles on its next frame.
                        game.ordenIrMenu1 = true;
                    }
                })
                .setNegativeButton(getString(R.string.salirNo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AplicacionVisible = true;
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens the system picker for plain-text files. The result arrives in onActivityResult under
     * RC_SELECCIONAR_FICHERO.
     */
    public void seleccionarFicheroTexto() {
            Intent chooseFile;
            chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
            chooseFile.setType("text/plain");
            chooseFile.addCategory(Intent.CATEGORY_OPENABLE);

            startActivityForResult(chooseFile, RC_SELECCIONAR_FICHERO);

    }

    //******************** ENGINE ***********************

    public long currentTime(){
        // Wall-clock milliseconds. It jumps if the user changes the system time.
        return System.currentTimeMillis();
    }

    /**
     * Asks for garbage collection first, so the free figure does not count unreachable objects
     * that are still waiting to be collected. freeMemory is free space inside the current heap,
     * not the most the heap could still grow.
     */
    public long freeMemoryAvailable(){
        Runtime.getRuntime().gc();
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * Integer X step for moving from (x0,y0) toward (x1,y1), with velocidad being the step along
     * the longer axis. For example, from (0,0) to (10,5) at speed 4: distx 10, MaxDist 10, dist
     * 11, and 4 * 10 / 11 = 3.
     */
    public int pathX(int x0, int y0, int x1, int y1, int velocidad){
        int retorno=0;
        int MaxDist,dist;
        int distx=Math.abs(x0-x1);
        int disty=Math.abs(y0-y1);
        if (distx>disty) MaxDist=distx;
        else MaxDist=disty;

        // Adding 1 keeps the divisor at least 1 when the two points are the same, and it makes
        // each step slightly shorter than velocidad.
        dist = MaxDist + 1;

        // Sin distancia horizontal no hay paso horizontal
        if (distx<1) return 0;

        // The result truncates toward zero, so at low speeds along the shorter axis the step can
        // be 0. With the example above, pathY gives 4 * 5 / 11 = 1.
        retorno = (velocidad*distx)/dist;

        if (x0<x1)
            return retorno;
        else
            return -retorno;
    }

    /**
     * Integer Y step, the partner of pathX, with the same MaxDist + 1 divisor. The step is
     * positive when y1 is below y0 in screen terms, and negative otherwise.
     */
    public int pathY(int x0, int y0, int x1, int y1, int velocidad){
        int retorno=0;
        int MaxDist,dist;
        int distx=Math.abs(x0-x1);
        int disty=Math.abs(y0-y1);
        if (distx>disty) MaxDist=distx;
        else MaxDist=disty;

        dist = MaxDist + 1;

        retorno = (velocidad*disty)/dist;

        if (y0<y1)
            return retorno;
        else
            return -retorno;
    }
    /**
     * Float X step with the same method as the int version. Here 0.1 is added to the divisor
     * instead of 1, which keeps it above zero while changing the result far less. For (0,0) to
     * (10,5) at speed 4: 40 / 10.1 ≈ 3.96.
     */
    public float pathX(float x0, float y0, float x1, float y1, float velocidad){
        float retorno=0;
        float MaxDist,dist;
        float distx=Math.abs(x0-x1);
        float disty=Math.abs(y0-y1);
        if (distx>disty) MaxDist=distx;
        else MaxDist=disty;

        // 0.1 is added so identical points do not divide by zero.
        dist = MaxDist + 0.1f;

        retorno = (velocidad*distx)/dist;

        if (x0<x1)
            return retorno;
        else
            return -retorno;
    }

    public float pathY(float x0, float y0, float x1, float y1, float velocidad){
        float retorno=0;
        float MaxDist,dist;
        float distx=Math.abs(x0-x1);
        float disty=Math.abs(y0-y1);
        if (distx>disty) MaxDist=distx;
        else MaxDist=disty;

        dist = MaxDist + 0.1f;

        retorno = (velocidad*disty)/dist;

        if (y0<y1)
            return retorno;
        else
            return -retorno;
    }

    /**
     * Hands subject and body to any app that accepts ACTION_SEND of text/plain, through a chooser.
     * No recipient is set.
     */
    public void enviarEmail(String eAsunto, String eTexto) {
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, eAsunto);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, eTexto);
        startActivity(Intent.createChooser(intent, "Send Quote"));
    }

    /**
     * The argument is ignored. Drawing goes back to the view canvas captured at the start of the
     * current onDraw.
     */
    public void setDefaultCanvas(Canvas mCanvas){
        engineCanvas = engineDefaultCanvas;
    }

    /**
     * Sends later draw calls into sprite bitmap spriteCanvasId until setDefaultCanvas. The Canvas
     * constructor throws on immutable bitmaps, such as those from BitmapFactory.decodeResource
     * without inMutable, and also on an empty slot. Both cases return false and leave the target
     * as it was.
     */
    public boolean setSpriteCanvas(int spriteCanvasId){
        try {
            engineCanvas = new Canvas(Sprites[spriteCanvasId]);
            return true;
        } catch (Exception ex) { return false; }
    }

    /**
     * clipRect intersects with the canvas's current clip, so calls add up. The clip stays on that
     * canvas until the canvas is replaced, as the view canvas is on the next onDraw.
     */
    public void setClip(int x, int y, int x2, int y2){
        engineCanvas.clipRect(new RectF(x, y, x2, y2));
    }

    /**
     * Virtual-to-device conversion: scale, truncate, then add the centring offset. With scale 1
     * and DesplazamientoTrValueX 40, an x of 10 becomes 50.
     */
    public int trValueX(int valor){
        return ((int) (valor*ScaleGraphicsDevice))+ DesplazamientoTrValueX;
    }
    public int trValueY(int valor){
        return ((int) (valor*ScaleGraphicsDevice))+ DesplazamientoTrValueY;
    }

    /**
     * Scale only, with no offset. It suits lengths, such as shadow distances, rather than
     * positions.
     */
    public int trValue(int valor){
        return ((int) (valor*ScaleGraphicsDevice));
    }

    /**
     * Makes a blank, mutable ARGB_8888 bitmap, so it can be a target for setSpriteCanvas. The old
     * bitmap in the slot is recycled first. On an empty slot that step fails on its own, and the
     * new bitmap is still created.
     */
    public boolean createSprite(int id, int w, int h){
        try {
            removeSprite(id);
            Sprites[id] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            return true;
        } catch (Exception ex) { return false; }
    }

    /**
     * Creates cantidad sprites of the same size in consecutive slots from id. It stops at the
     * first failure, and slots already made stay in place.
     */
    public boolean createSprites(int id, int cantidad, int w, int h){
        for (int i=0;i<cantidad;i++)
            if (!createSprite(id+i, w, h)) return false;
        return true;
    }

    /**
     * Recycles the slot's bitmap to free its memory, but leaves the reference in the array.
     * Drawing that slot again before reloading it fails. An empty slot makes the call return
     * false.
     */
    public boolean removeSprite(int id)
    {
        try {
            if (!Sprites[id].isRecycled())
                Sprites[id].recycle();
            return true;
        } catch (Exception ex) { return false; }
    }

    /**
     * Size in pixels after decoding, so it already includes the density scaling from
     * EngineInDensity.
     */
    public int getSpriteWidth(int id) { return Sprites[id].getWidth(); }
    public int getSpriteHeight(int id) { return Sprites[id].getHeight(); }

    /**
     * Same as loadSprite but decodes to ARGB_4444, which uses half the memory of 8888 and has
     * lower colour depth.
     */
    public boolean loadSprite4444(int id, int resource){
        try {
            removeSprite(id);
            BitmapFactory.Options optionsScale = new BitmapFactory.Options();
            optionsScale.inTargetDensity= EngineInDensity;
            optionsScale.inPreferredConfig = Bitmap.Config.ARGB_4444;
            Sprites[id] = BitmapFactory.decodeResource(getResources(), resource, optionsScale);
            return true;
        } catch (Exception ex) { return false; }
    }

    /**
     * Decodes a resource into slot id at EngineInDensity, scaled from the resource's own density
     * bucket. The old bitmap is recycled first. A decode failure that throws returns false.
     */
    public boolean loadSprite(int id, int resource){
        try {
            removeSprite(id);
            BitmapFactory.Options optionsScale = new BitmapFactory.Options();
            optionsScale.inTargetDensity= EngineInDensity;
            Sprites[id] = BitmapFactory.decodeResource(getResources(), resource, optionsScale);
            return true;
        } catch (Exception ex) { return false; }
    }

    /**
     * inSampleSize shrinks the decode by that factor per side; 2 gives half width and half height.
     * BitmapFactory treats values below 1 as 1.
     */
    public boolean loadScaledSprite(int id, int resource, int inSample) {
        try {
            removeSprite(id);
            BitmapFactory.Options optionsScale = new BitmapFactory.Options();
            optionsScale.inSampleSize = inSample;
            optionsScale.inTargetDensity= EngineInDensity;
            Sprites[id] = BitmapFactory.decodeResource(getResources(), resource, optionsScale);
            return true;
        } catch (Exception ex) { return false; }
    }

    /**
     * Cuts a vertical strip into cantidad frames of equal height, placed in slots id to
     * id+cantidad-1. The strip stays in Strips because the frames are created from it with
     * Bitmap.createBitmap.
     */
    public boolean loadSpritesVertical(int id, int cantidad, int resource){

        try {
            // Cargar el strip
            BitmapFactory.Options optionsScale = new BitmapFactory.Options();
            optionsScale.inTargetDensity= EngineInDensity;
            // A failure here or below returns false before contadorStrips moves on, so the next
            // load uses the same strip slot again.
            Strips[contadorStrips] = BitmapFactory.decodeResource(getResources(), resource, optionsScale);

            // Obtener y dividir entre las veces necesarias, el width y height
            int width = Strips[contadorStrips].getWidth();
            int height = Strips[contadorStrips].getHeight();

            float yInicial = 0;

            // Frame height is kept as a float, and each frame's top is truncated separately, so
            // rounding does not add up. For example, height 100 and 3 frames give tops 0, 33 and
            // 66, each 33 tall, and the last pixel row is left over.
            float altoParaDivision = (float) height / cantidad;

            // Bucle de extracción
            for (int i=id; i<(id+cantidad); i++) {
                // Lo quitamos si existiera
                removeSprite(i);
                // Lo asignamos del strip
                Sprites[i] = Bitmap.createBitmap(Strips[contadorStrips], 0, (int) yInicial, width,
                        (int) altoParaDivision);
                yInicial += altoParaDivision;
            }

            // One strip slot is used for each successful call. After 50 successful calls the next
            // one throws inside the try and returns false.
            contadorStrips++;

            return true;

        } catch (Exception ex) { return false; }

    }

    /**
     * Horizontal version of loadSpritesVertical: frames of equal width, left to right, into
     * consecutive slots, with the same truncation rule. Width 100 and 3 frames give lefts 0, 33
     * and 66.
     */
    public boolean loadSpritesHorizontal(int id, int cantidad, int resource){

        try {
            // Cargar el strip
            BitmapFactory.Options optionsScale = new BitmapFactory.Options();
            optionsScale.inTargetDensity= EngineInDensity;
            Strips[contadorStrips] = BitmapFactory.decodeResource(getResources(), resource, optionsScale);

            // Obtener y dividir entre las veces necesarias, el width y height
            int width = Strips[contadorStrips].getWidth();
            int height = Strips[contadorStrips].getHeight();

            float xInicial = 0;

            float anchoParaDivision = (float) width / cantidad;

            // Bucle de extracción
            for (int i=id; i<(id+cantidad); i++) {
                // Lo quitamos si existiera
                removeSprite(i);
                // Lo asignamos del strip
                Sprites[i] = Bitmap.createBitmap(Strips[contadorStrips], (int) xInicial, 0,
                        (int) anchoParaDivision, height);
                xInicial += anchoParaDivision;
            }

            contadorStrips++;

            return true;

        } catch (Exception ex) { return false; }

    }

    /**
     * Draws at its natural size with its top-left corner at (x,y), in device pixels, using
     * FiltroSprite's current filter and alpha.
     */
    public void drawSprite(int id, int x, int y){
        engineCanvas.drawBitmap(Sprites[id],x,y,FiltroSprite);
    }

    /**
     * Moves (x,y) so the given anchor point of the sprite lands there. For example, a 64x32 sprite
     * with POS_CENTER at (100,100) draws at (68,84). Odd sizes lose half a pixel because of
     * integer division.
     */
    public void drawSprite(int id, int x, int y, int anchor){

    // POS_UP_LEFT and unknown codes need no shift and fall to the empty default.
    switch (anchor){
        case POS_UP_RIGHT:{
            x -= Sprites[id].getWidth();
        } break;
        case POS_DOWN_LEFT:{
            y -= Sprites[id].getHeight();
        } break;
        case POS_DOWN_RIGHT:{
            x -= Sprites[id].getWidth();
            y -= Sprites[id].getHeight();
        } break;
        case POS_CENTER:{
            x -= (Sprites[id].getWidth() / 2);
            y -= (Sprites[id].getHeight() / 2);
        } break;
        case POS_UP_CENTER:{
            x -= (Sprites[id].getWidth() / 2);
        } break;
        case POS_DOWN_CENTER:{
            x -= (Sprites[id].getWidth() / 2);
            y -= Sprites[id].getHeight();
        } break;
        default:
    }

        engineCanvas.drawBitmap(Sprites[id],x,y,FiltroSprite);
    }


    /**
     * Takes virtual coordinates and converts them with trValueX and trValueY before anchoring. The
     * anchor shift is in device pixels, because the sprite's size is not scaled.
     */
    public void drawSpriteTrOld(int id, int x, int y, int anchor){
        drawSprite(id,trValueX(x),trValueY(y),anchor);
    }


    /**
     * Stretches the whole sprite to fill the rectangle from (x0,y0) to (x1,y1), right and bottom
     * edges excluded.
     */
    public void drawScaledSprite(int id, int x0, int y0, int x1, int y1){
        Rect rectangulo = new Rect(x0,y0,x1,y1);
        engineCanvas.drawBitmap(Sprites[id],null,rectangulo,FiltroSprite);
    }

    public void drawScaledSpriteTrOld(int id, int x0, int y0, int x1, int y1){
        drawScaledSprite(id,trValueX(x0),trValueY(y0),trValueX(x1),trValueY(y1));
    }

    /**
     * A single shared Camera and Matrix, reused by all the 3D draw methods to avoid allocating on
     * every frame. Calls must stay on the draw thread and must not overlap.
     */
    Camera mCamera = new Camera();
    Matrix mMatrix = new Matrix();

    /**
     * Converts only the position to device pixels. Scale factors and the pivot fraction are passed
     * through unchanged.
     */
    public void draw3DSpriteTrOld(int id, int x, int y, float rotateX, float rotateY, float rotateZ, float scaleX, float scaleY, float percX, float percY) {
        draw3DSpriteComplex(id, trValueX(x),trValueY(y),rotateX,rotateY,rotateZ,scaleX,scaleY,percX,percY);
    }

    public void drawSpriteBitmap(Bitmap mapa,int x, int y){
        engineCanvas.drawBitmap(mapa,x,y,FiltroSprite);

    }

    /**
     * Draws a bitmap rotated in 3D about a pivot. The pivot is at percX and percY of the bitmap's
     * size; for example, 0.5 and 0.5 on a 64x64 bitmap gives the centre. The bitmap is then scaled
     * and its pivot placed at (x,y).
     */
    public void draw3DSpriteComplexBitmap(Bitmap mapa, int x, int y, float rotateX, float rotateY, float rotateZ, float scaleX, float scaleY, float percX, float percY) {

        int mWidth = mapa.getWidth();
        int mHeight = mapa.getHeight();

        // Save, rotate, read the matrix, then restore, so the shared Camera is back to its saved
        // state for the next call. The Fast variants rely on this, because they read the Camera
        // without rotating it.
        mCamera.save();
        mCamera.rotateX(rotateX);
        mCamera.rotateY(rotateY);
        mCamera.rotateZ(rotateZ);

        mCamera.getMatrix(mMatrix);

        // Restoring after getMatrix keeps the rotations out of later calls.
        mCamera.restore();

        // Order matters: preTranslate moves the pivot to the origin before the rotation takes
        // effect, then scaling happens about the origin, then postTranslate places the pivot at
        // (x,y). With percX 0.5 on a 64-wide bitmap, the pre-translation is -32.
        mMatrix.preTranslate(-(int)(mWidth * percX), -(int)(mHeight * percY));
        mMatrix.postScale(scaleX , scaleY);
        mMatrix.postTranslate(x,y);

        engineCanvas.drawBitmap(mapa, mMatrix, FiltroSprite);
    }

    /**
     * Same transform as draw3DSpriteComplexBitmap, applied to slot id.
     */
    public void draw3DSpriteComplex(int id, int x, int y, float rotateX, float rotateY, float rotateZ, float scaleX, float scaleY, float percX, float percY) {

        int mWidth = Sprites[id].getWidth();
        int mHeight = Sprites[id].getHeight();

        mCamera.save();
        mCamera.rotateX(rotateX);
        mCamera.rotateY(rotateY);
        mCamera.rotateZ(rotateZ);

        mCamera.getMatrix(mMatrix);

        mCamera.restore();

        mMatrix.preTranslate(-(int)(mWidth * percX), -(int)(mHeight * percY));
        mMatrix.postScale(scaleX , scaleY);
        mMatrix.postTranslate(x,y);

        engineCanvas.drawBitmap(Sprites[id], mMatrix, FiltroSprite);
    }

    /**
     * Scale and pivot only, with no rotation. It reads the shared Camera's current matrix, which
     * after every restore is the same unrotated projection.
     */
    public void draw3DSpriteFastBitmap(Bitmap mapa, int x, int y, float scaleX, float scaleY, float percX, float percY) {

        int mWidth = mapa.getWidth();
        int mHeight = mapa.getHeight();

        // No save or restore, because the Camera is not changed here.
        mCamera.getMatrix(mMatrix);

        mMatrix.preTranslate(-(int)(mWidth * percX), -(int)(mHeight * percY));
        mMatrix.postScale(scaleX , scaleY);
        mMatrix.postTranslate(x,y);

        engineCanvas.drawBitmap(mapa, mMatrix, FiltroSprite);
    }

    /**
     * Rectangles reused by drawBitmapArea so it allocates nothing per call.
     */
    Rect origenRect = new Rect(0,0,0,0);
    Rect destinoRect = new Rect(0,0,0,0);

    /**
     * Copies the source area (x0,y0)-(x1,y1) of the bitmap to the destination area, scaling if the
     * two sizes differ. Useful for tiles and for partial bars.
     */
    public void drawBitmapArea(Bitmap mapa, int x0, int y0, int x1, int y1, int x0d, int y0d, int x1d, int y1d){
        origenRect.set(x0,y0,x1,y1);
        destinoRect.set(x0d,y0d,x1d,y1d);

        engineCanvas.drawBitmap(mapa,origenRect,destinoRect,FiltroSprite);
    }

    /**
     * Sprite-slot version of draw3DSpriteFastBitmap, with no rotation.
     */
    public void draw3DSpriteFast(int id, int x, int y, float scaleX, float scaleY, float percX, float percY) {

        int mWidth = Sprites[id].getWidth();
        int mHeight = Sprites[id].getHeight();

        mCamera.getMatrix(mMatrix);

        mMatrix.preTranslate(-(int)(mWidth * percX), -(int)(mHeight * percY));
        mMatrix.postScale(scaleX , scaleY);
        mMatrix.postTranslate(x,y);

        engineCanvas.drawBitmap(Sprites[id], mMatrix, FiltroSprite);
    }

    /**
     * Sets the shape and text colour and also records it in the global copies that the shadow and
     * outline text methods restore from.
     */
    public void setColor(int alpha, int r, int g, int b){
        rGlobal = r; gGlobal = g; bGlobal = b; alphaGlobal = alpha;
        MiColor.setARGB(alpha,r,g,b);
    }

    /**
     * Unpacks a packed ARGB int. The & 255 after each shift cancels the sign extension of >> on
     * colours with a high alpha. For example, 0x80FF0000 gives a = 128, r = 255, g = 0, b = 0.
     */
    public void setColor(int color){
        int alpha = (color>>24)&255;
        int r = (color>>16)&255;
        int g = (color>>8)&255;
        int b = color & 0xFF;
        alphaGlobal = alpha; rGlobal = r; gGlobal = g; bGlobal = b;
        MiColor.setARGB(alpha,r,g,b);
    }

    /**
     * Packs the channels as 0xRRGGBB. A LightingColorFilter multiplies each sprite channel by
     * mul/255 and then adds add. For example, rm 255, gm 128, bm 0 gives a multiplier of 0xFF8000.
     * A value above 255 spills into the channel above it.
     */
    public void setColorFilterMulAdd(int rm,int gm,int bm,int ra,int ga,int ba){
        LightingColorFilter miFiltro = new LightingColorFilter(
            (rm*65536)+(gm*256)+(bm),(ra*65536)+(ga*256)+(ba));
        FiltroSprite.setColorFilter(miFiltro);
    }

    /**
     * Takes packed multiply and add colours directly. The filter stays on FiltroSprite, so it
     * tints every later bitmap draw until resetColorFilterMulAdd.
     */
    public void setColorFilterMulAdd(int mul,int add){
        LightingColorFilter miFiltro = new LightingColorFilter(mul,add);
        FiltroSprite.setColorFilter(miFiltro);
    }

    /**
     * Alpha for all later sprite draws, from 0 (invisible) to 255. It stays set until changed
     * again; resetColorFilterMulAdd does not reset it.
     */
    public void setAlpha(int alpha) {
        FiltroSprite.setAlpha(alpha);
    }

    public void resetColorFilterMulAdd(){
        FiltroSprite.setColorFilter(null);
    }

    /**
     * Picks one of ten fixed opaque colours by index modulo 10. With oscurecido it returns the same
     * colour at half brightness and still opaque. A negative index gives a negative modulo in Java
     * and throws on the array read.
     */
    public int colorRetro(int index, boolean oscurecido){
        int retro;

        // Wraps around, so index 13 uses entry 3.
        index = index % 10;

        int [] col = new int[10];
        col[0] = 0xffFF00C0;
        col[1] = 0xffFFD200;
        col[2] = 0xff00ff0c;
        col[3] = 0xffFFA200;
        col[4] = 0xff00fff0;
        col[5] = 0xffFF303A;
        col[6] = 0xff2A4CFA;
        col[7] = 0xffA75734;
        col[8] = 0xffC6FF00;
        col[9] = 0xffFD75D5;

        retro = col[index];

        // Version oscurecida: mitad de cada componente, opaca
        if (oscurecido) {
            // Masking with 0xfe in each colour byte clears the bits that would otherwise move into
            // the next channel on the shift, and clearing alpha keeps it out of red. For example,
            // 0xffFFFFFF becomes 0x00FEFEFE, then 0x007F7F7F, then 0xff7F7F7F.
            retro = retro & 0x00fefefe;
            retro = (retro>>1) | 0xff000000;
        }

        return retro;
    }

    /**
     * Tints every later sprite draw with the chosen palette colour, multiplying by it and adding
     * nothing. White areas of a sprite take on that colour exactly.
     */
    public void setColorFilterRetro(int index, boolean oscurecido){
        setColorFilterMulAdd(colorRetro(index, oscurecido), 0);
    }

    public void setAntialias(boolean antialias) {
        MiColor.setAntiAlias(antialias);
    }

    /**
     * Line in device pixels with MiColor's colour, antialias setting and stroke width.
     */
    public void drawLinea(int x0, int y0, int x1, int y1){
          engineCanvas.drawLine(x0,y0,x1,y1,MiColor);
    }

    /**
     * Converts both end points from virtual coordinates to device pixels, offsets included, and
     * then draws.
     */
    public void drawLineaTr(int x0, int y0, int x1, int y1){

        x0 = trValueX(x0);
        y0 = trValueY(y0);

        x1 = trValueX(x1);
        y1 = trValueY(y1);

        engineCanvas.drawLine(x0,y0,x1,y1,MiColor);
    }


    /**
     * Filled rectangle with MiColor. Right and bottom are exclusive edges in device pixels.
     */
    public void fillArea( int x0, int y0, int x1, int y1){
        engineCanvas.drawRect(x0,y0,x1,y1,MiColor);
    }

    public void fillAreaTr( int x0, int y0, int x1, int y1){

        x0 = trValueX(x0);
        y0 = trValueY(y0);

        x1 = trValueX(x1);
        y1 = trValueY(y1);

        engineCanvas.drawRect(x0,y0,x1,y1,MiColor);
    }

    // ************** HUD *************************

    public void defineVirtualScreen(int ancho, int alto){
        // Centres a logical screen of the given virtual size on the real virtual screen by storing
        // half the leftover space, scaled, as the offset. For example, 480 wide with ancho 400
        // gives an offset of 40. If the request is larger than the screen, the offset is negative
        // and the content spills past the edges.
        DesplazamientoTrValueX =  trValue((AnchoVirtualScreen - ancho)/2);
        DesplazamientoTrValueY =  trValue((AltoVirtualScreen - alto)/2);
        AnchoVirtualScreenDefined = ancho;
        AltoVirtualScreenDefined = alto;
    }

    /**
     * Wipes the whole current target to fully transparent, clip permitting. It is mostly useful on
     * sprite canvases made with createSprite.
     */
    public void clear(){
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        engineCanvas.drawPaint(paint);
    }

    public void circle( float Xcentro, float Ycentro, float Radio){
        engineCanvas.drawCircle(Xcentro,Ycentro,Radio,MiColor);
    }

    /**
     * Paints the letterbox bars outside the defined virtual screen with MiColor's current colour,
     * so setColor should come first. Each bar is as wide as the offset. An axis with an offset of
     * zero or less gets no bars.
     */
    public void clearLimits(){
        if (DesplazamientoTrValueY>0) {
            // Clear arriba
            fillArea(0,0,AnchoDevice,DesplazamientoTrValueY);
            // Clear abajo
            fillArea(0,AltoDevice-DesplazamientoTrValueY-1,AnchoDevice,AltoDevice);
        }
        if (DesplazamientoTrValueX>0) {
            // Clear izquierda
            fillArea(0,0,DesplazamientoTrValueX,AltoDevice);
            // Clear derecha
            fillArea(AnchoDevice-DesplazamientoTrValueX-1,0,AnchoDevice,AltoDevice);
        }


    }


    // *************** TEXT ************************

    public void setText(int size){
        // Sizes are in device pixels. MiColor's text size is not scaled by ScaleGraphicsDevice.
        MiColor.setTextSize(size);
        lastTextSize = size;
    }
    public void setTextScaleX(float scaleX){
        MiColor.setTextScaleX(scaleX);
    }
    /**
     * Only the three top anchors change Paint alignment: left, right and centre. Any other code is
     * still stored in anchorGlobal but leaves the current alignment as it was.
     */
    public void setTextAlign(int Alineamiento){

            anchorGlobal = Alineamiento;

 switch (Alineamiento) {
     case POS_UP_LEFT:
            MiColor.setTextAlign(Paint.Align.LEFT);
         break;
     case POS_UP_RIGHT:
         MiColor.setTextAlign(Paint.Align.RIGHT);
         break;
     case POS_UP_CENTER:
         MiColor.setTextAlign(Paint.Align.CENTER);
         break;
     default:

            }

    }
    /**
     * Advance width in pixels at MiColor's current size, scale and typeface, truncated to an int.
     */
    public int getTextWidth(String Texto){
        return (int) MiColor.measureText(Texto);
    }
    public void drawText(String Texto, int x, int y){
        engineCanvas.drawText(Texto,x,y,MiColor);
    }

    /**
     * Draws with a temporary alignment, then sets the previous anchor again. Because of the rule
     * in setTextAlign, the old alignment only comes back if that anchor was one of the three text
     * anchors.
     */
    public void drawText(String Texto, int x, int y, int Alineamiento) {
        int viejoAnchor = anchorGlobal;
        setTextAlign(Alineamiento);
        drawText(Texto,x,y);
        setTextAlign(viejoAnchor);
    }

    /**
     * Converts the baseline point to device pixels. Text size itself is not converted.
     */
    public void drawTextTr(String Texto, int x, int y){
        drawText(Texto,trValueX(x),trValueY(y));
    }

    public void drawTextTr(String Texto, int x, int y, int Alineamiento) {
        drawText(Texto,trValueX(x),trValueY(y),Alineamiento);
    }

    /**
     * Draws the text in color, moved down and right by desplazamiento, then draws it again on top
     * in the colour last given to setColor. The colour returned to afterwards comes from rGlobal
     * and the other copies, not from MiColor directly.
     */
    public void drawShadowedText(String Texto, int x, int y, int desplazamiento, int color){

        int a,r,g,b;
        a=alphaGlobal;
        r=rGlobal;
        g=gGlobal;
        b=bGlobal;

        // The shadow is drawn first so the main text covers it.
        setColor(color);
        drawText(Texto,x+desplazamiento,y+desplazamiento);
        setColor(a,r,g,b);
        drawText(Texto,x,y);
    }

    /**
     * The same shadowed text, drawn with a temporary alignment that is put back afterwards.
     */
    public void drawShadowedText(String Texto, int x, int y, int Alineamiento, int desplazamiento, int color) {
        int viejoAnchor = anchorGlobal;
        setTextAlign(Alineamiento);
        drawShadowedText(Texto,x,y,desplazamiento,color);
        setTextAlign(viejoAnchor);
    }

    public void drawShadowedTextTr(String Texto, int x, int y, int desplazamiento, int color){
        drawShadowedText(Texto,trValueX(x),trValueY(y),trValue(desplazamiento),color);
    }

    public void drawShadowedTextTr(String Texto, int x, int y, int Alineamiento, int desplazamiento, int color) {
        int viejoAnchor = anchorGlobal;
        setTextAlign(Alineamiento);
        drawShadowedTextTr(Texto,x,y,desplazamiento,color);
        setTextAlign(viejoAnchor);
    }

    /**
     * Outlines the text by drawing it in color at the eight neighbouring offsets, the four sides
     * and four corners, desplazamiento pixels out, and then drawing the main colour on top. That
     * makes nine drawText calls in all.
     */
    public void drawOutlinedText(String Texto, int x, int y, int desplazamiento, int color){
        int a,r,g,b;
        a=alphaGlobal;
        r=rGlobal;
        g=gGlobal;
        b=bGlobal;

        // The outline colour replaces MiColor's colour here. setColor(a,r,g,b) below restores the
        // colour saved from the global copies.
        setColor(color);
        drawText(Texto,x+desplazamiento,y);
        drawText(Texto,x-desplazamiento,y);
        drawText(Texto,x,y+desplazamiento);
        drawText(Texto,x,y-desplazamiento);
        drawText(Texto,x+desplazamiento,y+desplazamiento);
        drawText(Texto,x-desplazamiento,y-desplazamiento);
        drawText(Texto,x-desplazamiento,y+desplazamiento);
        drawText(Texto,x+desplazamiento,y-desplazamiento);

        setColor(a,r,g,b);
        drawText(Texto,x,y);
    }

    public void drawOutlinedText(String Texto, int x, int y, int Alineamiento, int desplazamiento, int color) {
        int viejoAnchor = anchorGlobal;
        setTextAlign(Alineamiento);
        drawOutlinedText(Texto,x,y,desplazamiento,color);
        setTextAlign(viejoAnchor);
    }

    public void drawOutlinedTextTr(String Texto, int x, int y, int desplazamiento, int color){
        drawOutlinedText(Texto,trValueX(x),trValueY(y), trValue(desplazamiento),color);
    }

    public void drawOutlinedTextTr(String Texto, int x, int y, int Alineamiento, int desplazamiento, int color) {
        int viejoAnchor = anchorGlobal;
        setTextAlign(Alineamiento);
        drawOutlinedTextTr(Texto,x,y,desplazamiento,color);
        setTextAlign(viejoAnchor);
    }

// ****************** SONIDOS *********************

    public boolean loadSound(int index, int sourceid){
        // sPool.load is asynchronous. A sound played before its load finishes stays silent, so
        // sounds should be loaded well before they are needed.
        try {
            Sound[index] = sPool.load(getBaseContext(), sourceid, 1);
            return true;
        } catch (Exception ex) { return false; }
    }

    /**
     * Stores only the resource ID. Nothing is decoded until playMusic, so this never fails in
     * practice.
     */
    public boolean loadMusic(int index, int source){
        try {
            Music[index] = source;
            return true;
        } catch (Exception ex) { return false; }
    }

    /**
     * Plays at equal left and right volume (0 to 1), priority 1, no loop and normal rate. If all
     * MaxChannels streams are busy, SoundPool decides which one is dropped.
     */
    public void playSound(int index, float volume){
        Streams[contadorStreams++ % MaxChannels] = sPool.play(Sound[index], volume, volume, 1, 0, 1f);
    }

    /**
     * Stops the streams playSound started. No more than MaxChannels play at once, so the last
     * MaxChannels stream IDs cover every one that may still be playing.
     */
    public void stopSound(){
        for (int stream : Streams) sPool.stop(stream);
    }

    /**
     * One track at a time: any current track is stopped, and a new MediaPlayer is created for the
     * chosen resource. The volume is remembered for onResume, and musicplaying is set only after
     * start succeeds.
     */
    public void playMusic(int index, boolean repeat, float volume) {
        try {
            // stopMusic stops and releases the old player before mPlayer takes a new value.
            stopMusic();
            mPlayer = MediaPlayer.create(getBaseContext(), Music[index]);
            // Saved before the volume is applied, so onResume restores this level and not the 0
            // that onPause set.
            musicVolumenInterno = volume;
            mPlayer.setVolume(volume,volume);
            mPlayer.setLooping(repeat);
            mPlayer.start();
            musicplaying = true;
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The player is stopped and released. Clearing musicplaying also stops onPause and onResume
     * from changing the released player's volume.
     */
    public void stopMusic(){
        if (musicplaying) { mPlayer.stop(); mPlayer.release(); }
        musicplaying = false;
    }

    /**
     * Empties the slot only; the sample stays loaded in sPool. After this, playSound for that
     * index passes ID 0, which SoundPool does not play.
     */
    public void removeSound(int index){
        Sound[index] = 0;
    }

    public void removeMusic(int index){
        Music[index] = 0;
    }
}
