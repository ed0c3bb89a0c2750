/*
 * Runs a fixed-timestep arcade shooter on top of an engine object. processGame runs as many
 * physics ticks (fisica) as the elapsed time needs, then draws one frame (pintar). All game state
 * sits in static fields: onTouch sets input flags and state-change orders, and the tick reads and
 * clears them. Enemies, bullets, effects and stars share one fixed pool of Particula slots.
 * creaElemento fills a slot, mueveElementos moves it, the two collision methods test it, and
 * pintaElementos draws it. initGame must run first, because it computes the scale ratios, loads
 * numbered sprite slots, allocates the pool and the offscreen bitmap, and then enters the menu.
 */
package com.cyderel.retroarcades3;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;

/**
 * Instance methods reach the engine through miEngine, but the state and the element pool are
 * static, so every instance would share them.
 */
public class game {
	
	/**
	 * Only SUPERTIPO_ALIEN elements are counted as enemies and tested against the hero and the
	 * player's shot; SUPERTIPO_FX elements are only moved and drawn.
	 */
	public static final int SUPERTIPO_ALIEN = 1;
	public static final int SUPERTIPO_FX = 3;
	
	/**
	 * Base sprite slots; animated sprites take consecutive slots from the base, e.g. the hero's
	 * three frames fill slots 7 to 9 because initGame loads 3 frames at 7.
	 */
	private static final int Grafico_heroe=7;
	private static final int Grafico_bicho1=12;
	private static final int Grafico_bicho2=18;
	private static final int Grafico_boss=44;
	private static final int Grafico_disparo=80;
	private static final int Grafico_varios=113;
	private static final int Grafico_control=98;
	private static final int Grafico_estrellas=93;
	private static final int Grafico_explosiones=67;
	
	public static final boolean pintaColision=false;
	public static final boolean tienePublicidad=true;
	public static boolean aAdmob=tienePublicidad;
	
	/**
	 * Sound pool of MAXSONIDOS channels with MAXMISMOSONIDO players each (20 players in all), so
	 * at most two copies of one effect overlap; mpSonidoIndice keeps the last slot used per
	 * channel.
	 */
	public static final int MAXMISMOSONIDO=2;
	public static final int MAXSONIDOS=10;
	public static MediaPlayer[] mpSonido=new MediaPlayer[MAXSONIDOS*MAXMISMOSONIDO];
	public static int[] mpSonidoIndice=new int[MAXSONIDOS];
	
	public static boolean muestraTags=true;
	/**
	 * Scanline overlay switch, 0 off and 1 on; drawn by pintaInterlaced1 and pintaInterlaced2.
	 */
	public static volatile int crtFXint; //0-1
	/**
	 * Pad layout: 0 puts the pad centre at PADX 120 (left), 1 at PADX 360 (right), and it also
	 * decides which side the shield zone lies on.
	 */
	public static volatile int controlFXint; //0-1
	
	/**
	 * Ticks the message banner stays visible; fisica counts it down and pintar draws it while
	 * above zero.
	 */
	public static volatile int mensajeErrorTiempo;
	public static volatile String mensajeError="";
	
	public static final boolean googleGames=true;
	public static volatile boolean sonidoFX=true;
	public static volatile boolean musicaFX=true;

	
	public static int contadorCiclos=0;
	/**
	 * Length of one physics tick in ms; 17 in the menu, and irSubNivel shortens it as stages rise,
	 * which speeds everything up because movement is per tick.
	 */
	private static int MILISEGUNDOS_POR_CICLO=17;
	public static Bitmap miBitmap;
	public static Canvas miCanvas;
	
	
	/**
	 * All elements live in this fixed array; creaElemento searches it from a start index, and the
	 * callers in this class that pass 200 keep bullets and effects in slots 200 to 349.
	 */
	public static final int MAXIMO_ELEMENTOS=350;
	static Particula[] elemento= new Particula[MAXIMO_ELEMENTOS] ;

	/**
	 * Ticks since the last ad action; gestionAnuncios resets it and only asks for a new ad once it
	 * passes 4500.
	 */
	public static volatile int contadorAnuncios=3900;

	/**
	 * Logical play area is 480x800; the r ratios convert it to device pixels, e.g. a 1080-wide
	 * device gives 2.25, so logical x 240 becomes 540.
	 */
	private static final int ANCHO_JUEGO=480;
	private static final int ALTO_JUEGO=800;
	private static float rANCHO_JUEGO=1.0f;
	private static float rALTO_JUEGO=1.0f;
	
	public static volatile int score;
	public static volatile int highscore;
	public static volatile int vidas;
	public static volatile int extra;
	public static volatile int subNivel;
	/**
	 * The formation sways: xOleada moves by vxOleada per tick and bounces at plus or minus
	 * mxOleada; yOleada is its top row height.
	 */
	public static volatile float xOleada;
	public static volatile float yOleada;
	public static volatile float vxOleada;
	public static volatile float mxOleada;
	
	/**
	 * Counts hatching eggs shot this game; achievements are requested at exactly 10, 20, 30 and
	 * 50.
	 */
	public static volatile int eggsDestroyed;
	
	/**
	 * Live enemy count from the previous mueveElementos pass, used for fire odds and for detecting
	 * a cleared stage.
	 */
	public static volatile int totalEnemigos;
	/**
	 * Shield timers in ticks: activation sets 600 of cooldown and 120 of duration.
	 */
	public static volatile int shieldCooldown;
	public static volatile int shieldDuration;
	
	/**
	 * Ticks of invulnerability; while above zero the hero takes no hits, at 140 or more it is
	 * hidden and cannot fire, and below that it blinks.
	 */
	public static volatile int inmunidad;
	public static volatile int animacionHeroe;
	
	/**
	 * Input flags written by onTouch and read by fisica; irArr and irAba are only ever cleared
	 * here.
	 */
	public static volatile boolean irIzq;
	public static volatile boolean irDer;
	public static volatile boolean irArr;
	public static volatile boolean irAba;
	public static volatile boolean irDis1;
	public static volatile boolean irDis2;
	public static volatile boolean activoDis;
	
	/**
	 * Pad centre in logical units; every pad button position and touch zone is an offset from it.
	 */
	public static volatile int PADX;
	public static volatile int PADY;
	
	/**
	 * Hero start at (240, 528); heroeColi and disColi are the collision radii of the hero and the
	 * player's shot.
	 */
	public static volatile float xHeroeInicio=ANCHO_JUEGO*0.5f;
	public static volatile float yHeroeInicio=ALTO_JUEGO*0.66f;
	public static volatile float xHeroe;
	public static volatile float yHeroe;
	public static volatile float xDis;
	public static volatile float yDis;
	public static volatile float heroeColi=16;
	public static volatile float disColi=8;

	/**
	 * Zero means inactive; otherwise each counts ticks since game over or stage clear: 20 stops
	 * music or plays the jingle, above 20 shows the text, above 50 enables the next tap.
	 */
	public static volatile int finDePartida;
	public static volatile int finDeNivel;
	
	/**
	 * Set by onTouch and consumed at the end of fisica, so state changes run inside the tick
	 * instead of in the middle of a frame.
	 */
	public static volatile boolean ordenIrMenu1;
	public static volatile boolean ordenIrJugando;
	public static volatile boolean ordenIrSubNivel;
	
	
	engine miEngine;

	game(engine miEngine){
		this.miEngine=miEngine;
	}

	/**
	 * Creates a bold default face and a face from an asset file, and gives the asset face to the
	 * engine's paint used for all text.
	 */
	public void cargarFuentes(){
		fuente1 = Typeface.create((String)null, Typeface.BOLD);
		
	   fuente2 = Typeface.createFromAsset(miEngine.getAssets(), "joystix.ttf");
	   
	   engine.MiColor.setTypeface(fuente2);
	}
	
	/**
	 * Order matters: the ratios must be set before anything uses juegoX, and the pool must exist
	 * before irSubNivel clears it.
	 */
	public void initGame() {
		rANCHO_JUEGO=engine.AnchoDevice/(float)ANCHO_JUEGO;
		rALTO_JUEGO= engine.AltoDevice/(float)ALTO_JUEGO;
		
		cargarFuentes();
		// loadSpritesHorizontal cuts a strip into the given number of frames and stores them in
		// consecutive slots from the base.
		miEngine.loadSpritesHorizontal(Grafico_heroe,3,R.drawable.heroe);
		miEngine.loadSpritesHorizontal(10,2,R.drawable.barrera);
		miEngine.loadSpritesHorizontal(Grafico_bicho1,6,R.drawable.bicho1);
		miEngine.loadSpritesHorizontal(Grafico_bicho2,13,R.drawable.bicho2bn);
		// Colour frames at 31 to 43, exactly 13 slots after the black-and-white frames, so
		// pintaElementos draws slot grafico+13 on top of a tinted grafico.
		miEngine.loadSpritesHorizontal(31,13,R.drawable.bicho2color);
		miEngine.loadSpritesHorizontal(Grafico_boss,2,R.drawable.finalboss);
		
		// Slot 46 is drawn over the boss by pintaElementos.
		miEngine.loadSprite(46,R.drawable.irrompible);

		miEngine.loadSpritesHorizontal(47,4,R.drawable.scrollpiezas);
		miEngine.loadSpritesHorizontal(51,16,R.drawable.destruible); //ocupa 51 al 66 incluidos
		
		miEngine.loadSpritesHorizontal(Grafico_explosiones,4,R.drawable.explo1);   //ocupa del 67 al 70 incluidos
		// Slots 71 and 72 alternate for the split-enemy halves; explo3 fills 73 to 79 for the
		// large explosion.
		miEngine.loadSpritesHorizontal(71,2,R.drawable.explo2);
		miEngine.loadSpritesHorizontal(73,7,R.drawable.explo3);

		miEngine.loadSprite(Grafico_disparo,R.drawable.balaheroe);
		miEngine.loadSprite(81,R.drawable.balaenemigos);
		miEngine.loadSprite(82,R.drawable.propulsion);

		miEngine.loadSpritesHorizontal(Grafico_estrellas,5,R.drawable.estrellas);
		
		// Pad buttons come in released/pressed pairs (98/99, 100/101, 102/103, 104/105, 106/107,
		// 109/110), so pintarJugando adds the pressed flag, 0 or 1, to the released slot.
		miEngine.loadSprite(Grafico_control,R.drawable.btarr);
		miEngine.loadSprite(99,R.drawable.btarrpul);
		miEngine.loadSprite(100,R.drawable.btaba);
		miEngine.loadSprite(101,R.drawable.btabapul);
		miEngine.loadSprite(102,R.drawable.btizq);
		miEngine.loadSprite(103,R.drawable.btizqpul);
		miEngine.loadSprite(104,R.drawable.btder);
		miEngine.loadSprite(105,R.drawable.btderpul);
		miEngine.loadSprite(106,R.drawable.btfiresin);
		miEngine.loadSprite(107,R.drawable.btfirepul);
		miEngine.loadSprite(108,R.drawable.mandofondo);
		miEngine.loadSprite(109,R.drawable.btbarresin);
		miEngine.loadSprite(110,R.drawable.btbarrepul);

		// Grafico_varios offsets used elsewhere: +0 play button, +1 menu background, +3 message
		// banner, +5 scanline strip, +12 (slot 125) next button.
		miEngine.loadSprite(Grafico_varios+0,R.drawable.botonplay);
		miEngine.loadSprite(Grafico_varios+1,R.drawable.backgroundmenu);
		miEngine.loadSprite(Grafico_varios+2,R.drawable.negro);
		miEngine.loadSprite(Grafico_varios+3,R.drawable.requestemid);
		miEngine.loadSprite(Grafico_varios+4,R.drawable.requestepeq);
		miEngine.loadSprite(Grafico_varios+5,R.drawable.fullinterlaced);
		miEngine.loadSprite(Grafico_varios+6,R.drawable.negro);
		miEngine.loadSprite(Grafico_varios+7,R.drawable.negro);
		miEngine.loadSprite(Grafico_varios+8,R.drawable.negro);
		miEngine.loadSprite(Grafico_varios+9,R.drawable.negro);
		miEngine.loadSprite(Grafico_varios+10,R.drawable.negro);
		miEngine.loadSprite(Grafico_varios+11,R.drawable.negro);
		miEngine.loadSprite(Grafico_varios+12,R.drawable.botonnext);  //125

		// Menu buttons; the on/off pairs are chosen by the current setting in pintarMenu1.
		miEngine.loadSprite(126,R.drawable.btn_login);
		miEngine.loadSprite(127,R.drawable.btn_logout);
		miEngine.loadSprite(128,R.drawable.btn_leaderboard);
		miEngine.loadSprite(129,R.drawable.btn_logros);
		miEngine.loadSprite(130,R.drawable.btn_sound_on);
		miEngine.loadSprite(131,R.drawable.btn_sound_off);
		miEngine.loadSprite(132,R.drawable.btn_music_on);
		miEngine.loadSprite(133,R.drawable.btn_music_off);
		miEngine.loadSprite(134,R.drawable.btn_crt_off);
		miEngine.loadSprite(135,R.drawable.btn_crt_on);
		miEngine.loadSprite(136,R.drawable.negro);
		miEngine.loadSprite(137,R.drawable.btn_pad1);
		miEngine.loadSprite(138,R.drawable.btn_pad2);
		
		miEngine.loadSprite(143,R.drawable.privacypolicy);
		
		// Music slot 1 is the only track, started and stopped by controlMusica.
		miEngine.loadMusic(1,R.raw.track10);
		miEngine.setAntialias(true);
		miEngine.setText(miEngine.trValue(20));
		
		// The Particula objects are created once here; later resets only clear creado, so slots
		// are reused and not reallocated.
		for(int gc1=0;gc1<MAXIMO_ELEMENTOS;gc1++){
			elemento[gc1]=new Particula();
			elemento[gc1].creado=false;
		}
		
		calcularHighScore();
		mensajeErrorTiempo=0;
		
		// Settings keys 1 to 4 match the keys finishGame writes back.
		sonidoFX=miEngine.leerAjuste(1,true);
		musicaFX=miEngine.leerAjuste(2,true);
		crtFXint=miEngine.leerAjusteInt(3,1);
		controlFXint=miEngine.leerAjusteInt(4,0);
		

		// Offscreen background at logical size; repintarMiBitmap clears it and pintarJugando
		// stretches it to the device size.
		miBitmap = Bitmap.createBitmap(ANCHO_JUEGO,ALTO_JUEGO,Bitmap.Config.ARGB_8888);
		miBitmap.setDensity(engine.EngineInDensity);
		miCanvas = new Canvas(miBitmap);
		
		contadorCiclos=0;
		// Seeding lastTime to now keeps the first processGame from running a burst of catch-up
		// ticks.
		lastTime=miEngine.currentTime();
		irMenu1();
		
	}

	/**
	 * Stores the current score, then reads the record back, so highscore holds whatever the engine
	 * keeps; each threshold from 5000 to 100000 that the record reaches requests its achievement
	 * again on every call.
	 */
	void calcularHighScore(){
		miEngine.guardarRecord_seguro(0,score);
		highscore=miEngine.leerRecord_seguro(0);

		if(highscore>=5000)
			miEngine.desbloqueaLogro("CgkIgqqM488IEAIQAg");
		if(highscore>=10000)
			miEngine.desbloqueaLogro("CgkIgqqM488IEAIQAw");
		if(highscore>=25000)
			miEngine.desbloqueaLogro("CgkIgqqM488IEAIQBA");
		if(highscore>=50000)
			miEngine.desbloqueaLogro("CgkIgqqM488IEAIQBQ");
		if(highscore>=100000)
			miEngine.desbloqueaLogro("CgkIgqqM488IEAIQBg");
		miEngine.subirRecord(highscore);
	}
	
	/**
	 * Always stops first, so with music on the track is restarted looped at full volume, and with
	 * music off it stays silent.
	 */
	void  controlMusica(){
		miEngine.stopMusic();
		if(musicaFX){
			miEngine.playMusic(1, true,1.0f);
		}

	}
	
	/**
	 * The High Score check must come before calcularHighScore, which overwrites highscore with the
	 * stored record.
	 */
	void irMenu1(){
		if(estadoJuego==EstadoJuegoJugando){
			if(score>highscore)
				mensajeError("High Score!",120);
			calcularHighScore();
		}
		contadorCiclos=0;
		estadoJuego=EstadoJuegoMenu1;
		// Restores the menu tick length, because irSubNivel changes it per stage.
		MILISEGUNDOS_POR_CICLO=17;
		
		controlMusica();
				
	}
	/**
	 * Two spare lives mean three hits before game over; the first extra life comes at 10000
	 * points.
	 */
	void  irJugando(){

		vidas=2;
		extra=10000;
		subNivel=0;
		score=0;
		eggsDestroyed=0;
		
		PADY=690;
		if(controlFXint==0)
			PADX=120;
		else
			PADX=360;
		
		 
		irSubNivel();
		
	}
	
	/**
	 * A loaded ad is shown at once and resets the counter; otherwise a new load is requested only
	 * after 4500 ticks, about 76 s at the 17 ms menu tick.
	 */
	void gestionAnuncios(){
		if(muestraTags) Log.w("tag","ADS GESTION ANUNCIOS ha entrado. contadorAnuncios="+contadorAnuncios);
		if(miEngine.anuncioCargado){
			contadorAnuncios=0;
			miEngine.mostrarAnuncio();
		}else if(contadorAnuncios>4500){
			contadorAnuncios=0;
			miEngine.cargarAnuncio();
		}
	}
	/**
	 * Starts or restarts a stage; it is called both for a new game and for each stage after a
	 * clear.
	 */
	void  irSubNivel(){

		gestionAnuncios();
		
		contadorCiclos=0;
		estadoJuego=EstadoJuegoJugando;
		// Integer math: stages 0-4 give 255/15 = 17 ms, 5-14 give 15 ms, 15-19 give 14 ms, 25-29
		// give 12 ms.
		MILISEGUNDOS_POR_CICLO=255/(15+subNivel/5);
		
		xHeroe=xHeroeInicio;
		yHeroe=yHeroeInicio;

		inmunidad=0;
		animacionHeroe=0;
		shieldCooldown=0;
		shieldDuration=0;
		
		totalEnemigos=0;
		
		// The shot is parked on the hero and inactive until fire is pressed.
		xDis=xHeroe;
		yDis=yHeroe;
		activoDis=false;

		// The formation starts centred and sways between -100 and +100 at 0.5 units per tick, so
		// one full crossing takes 400 ticks.
		xOleada=0;
		vxOleada=0.5f;
		mxOleada=100;
		yOleada=80;
		
		finDePartida=0;
		finDeNivel=0;
								
		irIzq=false;
		irDer=false;
		irArr=false;
		irAba=false;
		irDis1=false;
		irDis2=false;
		
		
		// Every slot is freed before the stars go in, so the stars take slots 0 to 99.
		for(int gc1=0;gc1<MAXIMO_ELEMENTOS;gc1++) elemento[gc1].creado=false;
		// FX tipo 10 stars at random positions: offset gc1%2+2 gives a fall speed of 2 or 3 units
		// per tick, and dato3 gc1%5 picks one of the five star frames.
		for(int gc1=0;gc1<100;gc1++) creaElemento(0,3,10,0,0,(int)(Math.random()*ANCHO_JUEGO),(int)(Math.random()*ALTO_JUEGO),0,gc1%2+2,gc1%5,0);  //estrellas
		
		
		oleadas.generaNivel();

		// Clears the offscreen bitmap to black; it is the backdrop under the stars in
		// pintarJugando.
		repintarMiBitmap();
		
	}
	
	
	/**
	 * rAncho and rAlto scale a fraction of the device size; juegoX and juegoY map logical units to
	 * device pixels, and invertJuegoX maps back.
	 */
	float rAncho(float valor){
		return engine.AnchoDevice*valor;
	}
	
	float rAlto(float valor){
		return engine.AltoDevice*valor;
	}
	
	float juegoX(float valor){
		return valor*rANCHO_JUEGO;	
	}
	
	float juegoY(float valor){
		return valor*rALTO_JUEGO;	
	}
	
	float invertJuegoX(float valor){
		return valor/rANCHO_JUEGO;	
	}
	
	public static final int EstadoJuegoMenu1=1;
	public static final int EstadoJuegoJugando=10;
	/**
	 * Zero until initGame calls irMenu1, so before that neither fisica nor pintar does anything.
	 */
	public static int estadoJuego=0;
	/**
	 * Counts 36 down to 0 in menu ticks; menu items are placed at animacionInicio*15 off their
	 * final spot, so they slide in from 540 units away. Nothing here resets it, so the slide plays
	 * only on the first menu visit.
	 */
	private static volatile int animacionInicio=36;
	
	private static long lastTime;
	/**
	 * One tick; nothing runs while the app is hidden, not even the ad counter or the pending
	 * orders.
	 */
	private void fisica() {
		if(!engine.AplicacionVisible) return;
		contadorCiclos++;
		contadorAnuncios++;

		switch(estadoJuego){
		case EstadoJuegoMenu1:if(animacionInicio>0) animacionInicio--;break;
		case EstadoJuegoJugando:

			// One extra life per tick when the score crosses extra, and the next threshold is
			// 20000 higher, e.g. 10000, 30000, 50000.
			if(score>=extra){
				vidas++;
				extra+=20000;
				sonidoPowerUp();
			}
			
			// The 10-tick wait lets mueveElementos count enemies first, since irSubNivel leaves
			// totalEnemigos at 0.
			if(contadorCiclos>10 && finDeNivel==0 && finDePartida==0 && totalEnemigos==0) finDeNivel=1;
			
			// Holding inmunidad at 300 keeps the hero hidden, unhittable and unable to fire for as
			// long as the game-over screen lasts.
			if(finDePartida>0){
				inmunidad=300;
				finDePartida++;
				if(finDePartida==20) miEngine.stopMusic(); 
			}
			// 65 blocks hits; the decrement below leaves 64 at draw time, and 64%20 = 4 passes the
			// blink test, so the hero stays steadily visible during a stage clear.
			if(finDeNivel>0 && finDePartida==0){
				inmunidad=65;
				finDeNivel++;
				if(finDeNivel==20)
					sonidoLevelCompleted();
			}
			
			xOleada+=vxOleada;
			// Bounce example: at xOleada 100.5 with vx 0.5 the speed flips to -0.5 and the
			// formation heads left.
			if(vxOleada>0 && xOleada>mxOleada) vxOleada=-vxOleada;
			if(vxOleada<0 && xOleada<-mxOleada) vxOleada=-vxOleada;
			
			if(inmunidad>0) inmunidad--;
			if(shieldCooldown>0) shieldCooldown--;
			// The shield needs cooldown at 0, inmunidad below 80 and more than 40 ticks into the
			// stage.
			if(irDis2){
				if(shieldCooldown==0 && inmunidad<80 && contadorCiclos>40){
					shieldCooldown=600;
					shieldDuration=120;
					sonidoShield();
				}
			}
			// While the shield is up the hero cannot move and any immunity is dropped;
			// colisionHeroeElementos widens the hit radius by 27, so contact destroys aliens
			// without costing a life.
			if(shieldDuration>0){
				shieldDuration--;
				if(inmunidad>0) inmunidad=0;
			}
			else{
				// 6 units per tick; animacionHeroe picks the hero frame as (animacionHeroe/8)%3.
				if(irIzq){
					xHeroe-=6;
					animacionHeroe++;	
				}
				if(irDer){
					xHeroe+=6;
					animacionHeroe++;	
				}
			}
			
			// Keeps the hero between 16 and 464 so the sprite stays on screen.
			if(xHeroe<HMINX) xHeroe=HMINX;
			if(xHeroe>HMAXX) xHeroe=HMAXX;
			
			// Only one shot at a time: it rises 20 units per tick and frees itself once above y
			// -16; firing again needs inmunidad below 140 and more than 10 ticks into the stage.
			if(activoDis){
				yDis-=20;
				if(yDis<-16) activoDis=false;
			}else{
				if(irDis1){
					if(inmunidad<140 && contadorCiclos>10){
						xDis=xHeroe;
						yDis=yHeroe;
						activoDis=true;
						sonidoLaser5();
					}
				}
			}
			
			
			// Move first, then test the shot, then test the hero, so collisions use this tick's
			// positions.
			mueveElementos();
			colisionBalaElementos();
			colisionHeroeElementos();
			
			break;	
		}


		if(mensajeErrorTiempo>0) mensajeErrorTiempo--;

		


		// Orders run after the tick's physics; irSubNivel and irJugando reset the pool and the
		// counters in place.
		if(ordenIrMenu1){
			ordenIrMenu1=false;
			irMenu1();
		}
		if(ordenIrJugando){
			ordenIrJugando=false;
			irJugando();
		}
		if(ordenIrSubNivel){
			ordenIrSubNivel=false;
			irSubNivel();
		}
		
	}
	
	
	/**
	 * Word-wraps text at anchoTexto pixels and returns the height used, lines times altura. Words
	 * end at spaces; a '*' found before the next space cuts the word there, is skipped, and puts
	 * that word on a new line. Drawing stops below the virtual screen height, and past maxLon
	 * lines it ends with ".." after the last word drawn.
	 */
	private int pintaTextoPartidoRapido(String texto, int x, int y, int anchoTexto,int altura, int maxLon) {

		int lon = texto.length();

		int ancho = 0;
		int espacio = 0;
		boolean forzarLinea = false;
		boolean buc = true;

		int lineas = 1;
		int i = 0;

		int desplazY = 0;

		String palabra = "";
		int unicoX=0;
		int unicoY=0;
		
		while (buc) {
			int proximoEspacioEnBlanco = texto.indexOf(' ', i);
			int proximoEspacioEnBlanco2 = texto.indexOf('*', i);

			if (proximoEspacioEnBlanco == -1) {
				proximoEspacioEnBlanco = lon - 1;
				buc = false;
			} else if ((proximoEspacioEnBlanco2 < proximoEspacioEnBlanco)
					&& (proximoEspacioEnBlanco2 != -1)) {
				proximoEspacioEnBlanco = proximoEspacioEnBlanco2 - 1;
				forzarLinea = true;
			}

			espacio = proximoEspacioEnBlanco + 1;

			palabra = texto.substring(i, espacio);

			if (forzarLinea) {
				i = espacio + 1;
			} else {
				i = espacio;
			}

			int anchoPalabra =  miEngine.getTextWidth(palabra);


			if (ancho + anchoPalabra >= anchoTexto || forzarLinea) {
				desplazY = lineas * altura;

				lineas++;

				ancho = 0;

				if ((y + desplazY) > engine.AltoVirtualScreenDefined) {
					buc = false;
				}
				forzarLinea = false;

			}
			
			if(palabra.length()>0){
				if(lineas>maxLon){
					miEngine.drawText("..", x+unicoX, y+unicoY);
					buc=false;
				}else{
					int yy=y+desplazY;
		        	if(yy<engine.AltoVirtualScreenDefined+anchoPalabra+30)
		        		miEngine.drawShadowedText(palabra, x+ancho, yy, 3, Color.GRAY);

					// Remembers where the last drawn word ended, minus one space width, so a later
					// ".." sits right after it.
					unicoX=ancho+anchoPalabra- miEngine.getTextWidth(" ") ;
					unicoY=desplazY;
				}
				
			}
			
			ancho += anchoPalabra;

		}
		
		return (lineas * altura);
	}
	
	
	
	/**
	 * Triangle wave with a 70-tick period, scaled by 10 and clamped to 80-255, e.g. tick 5 gives
	 * 80, tick 20 gives 200, tick 35 gives 255.
	 */
	private int alphaCiclico(){
		int xa=contadorCiclos%70;
		if(xa>=35) xa=70-xa;
		xa*=10;
		if(xa<80) xa=80;
		if(xa>255) xa=255;
		return xa;
	}
	/**
	 * Triangle wave with a 30-tick period in steps of 8, from 0 up to 120 at tick 15; callers
	 * halve it to pulse buttons brighter by up to 60 per channel.
	 */
	private int alphaCiclico2(){
		int xa=contadorCiclos%30;
		if(xa>=15) xa=30-xa;
		xa*=8;
		if(xa<0) xa=0;
		if(xa>255) xa=255;
		return xa;
	}
	
	
	/**
	 * Draws the scanline strip five times down the screen, 10.1 times the width ratio wide, with
	 * alpha flickering between 80 and 205 in steps of 25 as (contadorCiclos%6)*25+80.
	 */
	void pintaInterlaced1(){
		if(crtFXint==0) return;
		float dAncho=rANCHO_JUEGO*10.1f;
		miEngine.setAlpha((contadorCiclos%6)*25+80);
		// The y values here are passed without juegoY, so the five copies stack 800 device pixels
		// apart.
		this.miEngine.draw3DSpriteFast(Grafico_varios+5, (int)juegoX(240), 0, dAncho, 1, 0.5f, 0);
		this.miEngine.draw3DSpriteFast(Grafico_varios+5, (int)juegoX(240), 800, dAncho, 1, 0.5f, 0);
		this.miEngine.draw3DSpriteFast(Grafico_varios+5, (int)juegoX(240), 1600, dAncho, 1, 0.5f, 0);
		this.miEngine.draw3DSpriteFast(Grafico_varios+5, (int)juegoX(240), 2400, dAncho, 1, 0.5f, 0);
		this.miEngine.draw3DSpriteFast(Grafico_varios+5, (int)juegoX(240), 3200, dAncho, 1, 0.5f, 0);
		this.miEngine.setAlpha(255);
	}
	/**
	 * Same overlay, but clipped to logical rows 0-577 so the pad drawn from row 578 down stays
	 * clear; save/restore removes the clip before the alpha reset.
	 */
	void pintaInterlaced2(){
		if(crtFXint==0) return;
		miEngine.engineCanvas.save();
		miEngine.setClip((int)juegoX(0), (int)juegoY(0), (int) juegoX(ANCHO_JUEGO),(int)juegoY(577));
		float dAncho=rANCHO_JUEGO*10.1f;
		miEngine.setAlpha((contadorCiclos%6)*25+80);
		this.miEngine.draw3DSpriteFast(Grafico_varios+5, (int)juegoX(240), 0, dAncho, 1, 0.5f, 0);
		this.miEngine.draw3DSpriteFast(Grafico_varios+5, (int)juegoX(240), 800, dAncho, 1, 0.5f, 0);
		this.miEngine.draw3DSpriteFast(Grafico_varios+5, (int)juegoX(240), 1600, dAncho, 1, 0.5f, 0);
		this.miEngine.draw3DSpriteFast(Grafico_varios+5, (int)juegoX(240), 2400, dAncho, 1, 0.5f, 0);
		this.miEngine.draw3DSpriteFast(Grafico_varios+5, (int)juegoX(240), 3200, dAncho, 1, 0.5f, 0);
		miEngine.engineCanvas.restore();
		this.miEngine.setAlpha(255);
	}
	
	
	
	/**
	 * Menu frame: black fill, fading background, sliding buttons, settings column, high score,
	 * scanlines last.
	 */
	private void pintarMenu1(){
		miEngine.setColor(255,0,0,0);
		miEngine.fillArea(0,0,engine.AnchoDevice+2,engine.AltoDevice+2); //cubro pantalla completa

		// Background alpha = 300 - animacionInicio*8, clamped: 12 at the start (36) and fully
		// opaque once animacionInicio is 5 or less.
		int alfa=(300-animacionInicio*8);
		if(alfa<0) alfa=0;
		if(alfa>255) alfa=255;
		miEngine.setAlpha(alfa);
		this.miEngine.draw3DSpriteFast(Grafico_varios+1, (int)juegoX(240), (int) juegoY(0.0f), rANCHO_JUEGO, rALTO_JUEGO,0.5f,0.0f);
		miEngine.setAlpha(255);
		// Slides in from x 955 to 415, inside the touch zone x 350-480, y 510-590 that onTouch
		// checks.
		this.miEngine.draw3DSpriteFast(143, (int)juegoX(animacionInicio*15+415), (int) juegoY(550.0f), rANCHO_JUEGO, rALTO_JUEGO,0.5f,0.5f);
		

				
		int xa=alphaCiclico2()/2;
		this.miEngine.setColorFilterMulAdd(255, 255, 255, xa, xa, xa);
		// The play button rises from y 1254 to 714; onTouch starts the game for any tap below y
		// 700.
		this.miEngine.draw3DSpriteFast(Grafico_varios+0, (int)juegoX(ANCHO_JUEGO*0.5f), (int) juegoY(animacionInicio*15+714), rANCHO_JUEGO, rALTO_JUEGO,0.5f,0.0f);
		this.miEngine.resetColorFilterMulAdd();
			
		//pintar highscore si procede
		if(highscore>0){
			miEngine.setText((int)juegoX(42));
			miEngine.setTextAlign(engine.POS_UP_CENTER);

			miEngine.setText((int)juegoX(24));
			miEngine.setColor(128,0,0,0);
			miEngine.drawText("HIGHSCORE", (int)juegoX(ANCHO_JUEGO*0.5f+3), (int)juegoY(502));
			miEngine.setColor(255,255,255,255);
			miEngine.drawText("HIGHSCORE", (int)juegoX(ANCHO_JUEGO*0.5f), (int)juegoY(499));

			
			miEngine.setText((int)juegoX(42));
			// Pads to five digits, e.g. 1234 becomes "01234"; scores of 100000 and above keep only
			// their last five digits.
			String sco="00000"+highscore;
			sco=sco.substring(sco.length()-5);  //para que sea de 5 cifras
			miEngine.setColor(128,0,0,0);
			miEngine.drawText(sco, (int)juegoX(ANCHO_JUEGO*0.5f+3), (int)juegoY(ALTO_JUEGO*0.675f+3));

			miEngine.setColor(255,255,255,255);
			miEngine.drawText(sco, (int)juegoX(ANCHO_JUEGO*0.5f), (int)juegoY(ALTO_JUEGO*0.675f));

		}
		
		//pintar botones GooGle
		if(googleGames){
			// With a connected client it shows logout, leaderboard and achievements at rows 190,
			// 270 and 350; otherwise only login; nothing when the client is null.
			if(miEngine.mGoogleApiClient != null){
		    	if(miEngine.mGoogleApiClient.isConnected()){
		    	    miEngine.draw3DSpriteFast(127, (int)juegoX(animacionInicio*15+415), (int) juegoY(190.0f), rANCHO_JUEGO, rALTO_JUEGO,0.5f,0.5f);  //logout 
		    	    miEngine.draw3DSpriteFast(128, (int)juegoX(animacionInicio*15+415), (int) juegoY(270.0f), rANCHO_JUEGO, rALTO_JUEGO,0.5f,0.5f);  //leaderboard
		    	    miEngine.draw3DSpriteFast(129, (int)juegoX(animacionInicio*15+415), (int) juegoY(350.0f), rANCHO_JUEGO, rALTO_JUEGO,0.5f,0.5f);  //logros
		    	}else{
		    	    miEngine.draw3DSpriteFast(126, (int)juegoX(animacionInicio*15+415), (int) juegoY(190.0f), rANCHO_JUEGO, rALTO_JUEGO,0.5f,0.5f);  //login
		    	}
			}
		}
		
		// The left column slides in from x -475 to 65; each on/off sprite reflects the current
		// setting.
		if(sonidoFX)
			miEngine.draw3DSpriteFast(130, (int)juegoX(65-animacionInicio*15),(int)juegoY(190), rANCHO_JUEGO, rALTO_JUEGO,0.5f,0.5f);
		else
			miEngine.draw3DSpriteFast(131, (int)juegoX(65-animacionInicio*15),(int)juegoY(190), rANCHO_JUEGO, rALTO_JUEGO,0.5f,0.5f);
		if(musicaFX)
			miEngine.draw3DSpriteFast(132, (int)juegoX(65-animacionInicio*15), (int)juegoY(270), rANCHO_JUEGO, rALTO_JUEGO,0.5f,0.5f);
		else
			miEngine.draw3DSpriteFast(133, (int)juegoX(65-animacionInicio*15), (int)juegoY(270), rANCHO_JUEGO, rALTO_JUEGO,0.5f,0.5f);
		if(crtFXint==0){
			miEngine.draw3DSpriteFast(134, (int)juegoX(65-animacionInicio*15), (int)juegoY(350), rANCHO_JUEGO, rALTO_JUEGO,0.5f,0.5f);
		}else{
			miEngine.draw3DSpriteFast(135, (int)juegoX(65-animacionInicio*15), (int)juegoY(350), rANCHO_JUEGO, rALTO_JUEGO,0.5f,0.5f);
		}
		if(controlFXint==0){
			miEngine.draw3DSpriteFast(137, (int)juegoX(65-animacionInicio*15), (int)juegoY(430), rANCHO_JUEGO, rALTO_JUEGO,0.5f,0.5f);
		}else if(controlFXint==1){
			miEngine.draw3DSpriteFast(138, (int)juegoX(65-animacionInicio*15), (int)juegoY(430), rANCHO_JUEGO, rALTO_JUEGO,0.5f,0.5f);
		}
		
		
		miEngine.setText((int)juegoX(25));
		miEngine.setTextAlign(engine.POS_UP_CENTER);
		miEngine.setColor(255,255,255,255);
		// This text is drawn only when longer than 20 characters.
		if(engine.ficheroTexto.length()>20)
			miEngine.drawText(engine.ficheroTexto,(int)juegoX(ANCHO_JUEGO*0.5f), (int)juegoY(200));
		
		pintaInterlaced1();
	}
	
	/**
	 * Points the engine at the offscreen canvas with no offset and the logical screen size, fills
	 * it black, then restores every engine global it saved, in the same order, so later drawing to
	 * the real screen is unaffected.
	 */
	private void repintarMiBitmap(){

		int guarX=engine.DesplazamientoTrValueX;
		int guarY=engine.DesplazamientoTrValueY;
		engine.DesplazamientoTrValueX=0;
		engine.DesplazamientoTrValueY=0;
		int guarA=engine.AnchoVirtualScreenDefined;
		int guarB=engine.AltoVirtualScreenDefined;
		engine.AnchoVirtualScreenDefined=ANCHO_JUEGO;
		engine.AltoVirtualScreenDefined=ALTO_JUEGO;
		
		Canvas auxCanvas=miEngine.engineCanvas;
		miEngine.engineCanvas=miCanvas;
		miEngine.setColor(0xff000000);
		miEngine.fillArea(0,0,engine.AnchoDevice+2,engine.AltoDevice+2); //cubro pantalla completa

		miEngine.engineCanvas=auxCanvas;
		
		engine.DesplazamientoTrValueX=guarX;
		engine.DesplazamientoTrValueY=guarY;
		engine.AnchoVirtualScreenDefined=guarA;
		engine.AltoVirtualScreenDefined=guarB;
	}
	private void repintarMiBitmapUnTile(int xx,int yy){
		int guarX=engine.DesplazamientoTrValueX;
		int guarY=engine.DesplazamientoTrValueY;
		engine.DesplazamientoTrValueX=0;
		engine.DesplazamientoTrValueY=0;
		int guarA=engine.AnchoVirtualScreenDefined;
		int guarB=engine.AltoVirtualScreenDefined;
		engine.AnchoVirtualScreenDefined=ANCHO_JUEGO;
		engine.AltoVirtualScreenDefined=ALTO_JUEGO;
		
		Canvas auxCanvas=miEngine.engineCanvas;
		miEngine.engineCanvas=miCanvas;

		miEngine.engineCanvas=auxCanvas;
		
		engine.DesplazamientoTrValueX=guarX;
		engine.DesplazamientoTrValueY=guarY;
		engine.AnchoVirtualScreenDefined=guarA;
		engine.AltoVirtualScreenDefined=guarB;
	}
	
	
	
	/**
	 * Layer order: background bitmap, elements, hero and shield, shot, banners, pad, lives, score,
	 * next button, scanlines on top.
	 */
	private void pintarJugando(){
		miEngine.drawBitmapArea(
				miBitmap,
				  0,0, ANCHO_JUEGO,ALTO_JUEGO, 0,0,  (int)juegoX(ANCHO_JUEGO),(int)juegoY(ALTO_JUEGO)
		);
		
		pintaElementos();
		
			// Hero frame, e.g. animacionHeroe 20 gives (20/8)%3 = 2, so slot 9.
			int xx=animacionHeroe/8%3;
			int graficoHeroeAnimado=Grafico_heroe+xx;
			
			// Hidden at 140 or more; below that visible on 10 ticks of every 20, so a hit
			// (inmunidad 280) hides the hero for 140 ticks, then it blinks.
			if(inmunidad<140 && inmunidad%20<10){
				this.miEngine.draw3DSpriteComplex(graficoHeroeAnimado, (int)juegoX(xHeroe),(int)juegoY(yHeroe), 0.0f,0.0f,0.0f,rANCHO_JUEGO,rALTO_JUEGO, 0.5f,0.5f);
				
				if(shieldDuration>0){
					
					// Every 10 ticks the shield colour filter steps through 0-7, and (xx/2)%2
					// picks barrier slot 10 or 11, e.g. tick 50 gives filter 5 and slot 10.
					xx=contadorCiclos/10%8;
					
					miEngine.setColorFilterRetro(xx, false);
					xx/=2;
					xx%=2;
					
		    		this.miEngine.draw3DSpriteComplex(xx+10,(int)juegoX(xHeroe),(int)juegoY(yHeroe), 0.0f,0.0f,0.0f,rANCHO_JUEGO,rALTO_JUEGO, 0.5f,0.5f);
		    		miEngine.resetColorFilterMulAdd();
				}
			}
			
			if(activoDis){
		    		this.miEngine.draw3DSpriteComplex(Grafico_disparo,(int)juegoX(xDis),(int)juegoY(yDis),  0.0f,0.0f,0.0f,rANCHO_JUEGO,rALTO_JUEGO, 0.5f,0.5f);
	    	}
			
			this.miEngine.setAlpha(255);
			
			// Stage number for the first 100 ticks, recoloured randomly every frame.
			if(contadorCiclos<100){
				miEngine.setText((int)juegoX(34));
				miEngine.setTextAlign(engine.POS_UP_CENTER);
				miEngine.setColor(255, (int)((Math.random()*200)+55),(int)((Math.random()*200)+55),(int)((Math.random()*200)+55));
				String stage="STAGE:  "+(subNivel+1);
				miEngine.drawText(stage, (int)juegoX(ANCHO_JUEGO*0.5f),  (int)juegoY(310));
			}

			if(finDePartida>20){
				miEngine.setText((int)juegoX(34));
				miEngine.setTextAlign(engine.POS_UP_CENTER);
				miEngine.setColor(255, (int)((Math.random()*200)+55),(int)((Math.random()*200)+55),(int)((Math.random()*200)+55));
				String gameover=miEngine.getApplicationContext().getString(R.string.gameover);
				miEngine.drawText(gameover, (int)juegoX(ANCHO_JUEGO*0.5f),  (int)juegoY(250));
			}
			if(finDeNivel>20){
				miEngine.setText((int)juegoX(24));
				miEngine.setTextAlign(engine.POS_UP_CENTER);
				miEngine.setColor(255, (int)((Math.random()*200)+55),(int)((Math.random()*200)+55),(int)((Math.random()*200)+55));
				String levelcompleted=miEngine.getApplicationContext().getString(R.string.levelcompleted1);
				miEngine.drawText(levelcompleted, (int)juegoX(ANCHO_JUEGO*0.5f),  (int)juegoY(200));
				levelcompleted=miEngine.getApplicationContext().getString(R.string.levelcompleted2);
				miEngine.drawText(levelcompleted, (int)juegoX(ANCHO_JUEGO*0.5f),  (int)juegoY(250));
				
			}
			
			//pinta el pad
			
			int aPosePulsado=irIzq?1:0;
			int bPosePulsado=irDer?1:0;
			int cPosePulsado=irDis2?1:0;
			int dPosePulsado=irDis1?1:0;
			
			// orient turns the pad backdrop by 180 when the right-hand layout is chosen.
			int orient=0;
			if(controlFXint!=0) orient=180;
			this.miEngine.draw3DSpriteComplex(108,(int)juegoX(240), (int)juegoY(578), 0.0f,orient,0.0f, rANCHO_JUEGO,rALTO_JUEGO, 0.5f,0.0f);
			
			// Buttons sit at PADX ±53 (arrows), ±168 (shield) and ±285 (fire); with PADX 120 the
			// left shield and fire copies land at -48 and -165, so mostly one copy of each is on
			// screen, and PADX 360 pushes the right-hand copies off instead.
			this.miEngine.draw3DSpriteFast(102+aPosePulsado,(int)juegoX(PADX-53),(int)juegoY(PADY+4), rANCHO_JUEGO,rALTO_JUEGO, 0.5f,0.5f);
			this.miEngine.draw3DSpriteFast(104+bPosePulsado,(int)juegoX(PADX+53),(int)juegoY(PADY+4), rANCHO_JUEGO,rALTO_JUEGO, 0.5f,0.5f);
			this.miEngine.draw3DSpriteFast(109+cPosePulsado,(int)juegoX(PADX-168),(int)juegoY(PADY), rANCHO_JUEGO,rALTO_JUEGO, 0.5f,0.5f);
			this.miEngine.draw3DSpriteFast(109+cPosePulsado,(int)juegoX(PADX+168),(int)juegoY(PADY), rANCHO_JUEGO,rALTO_JUEGO, 0.5f,0.5f);
			this.miEngine.draw3DSpriteFast(106+dPosePulsado,(int)juegoX(PADX-285),(int)juegoY(PADY), rANCHO_JUEGO,rALTO_JUEGO, 0.5f,0.5f);
			this.miEngine.draw3DSpriteFast(106+dPosePulsado,(int)juegoX(PADX+285),(int)juegoY(PADY), rANCHO_JUEGO,rALTO_JUEGO, 0.5f,0.5f);
			
			this.miEngine.setAlpha(255);
			
		//pintar vidas
			if(vidas>0){
				// One 30%-size hero icon per spare life, 17 units apart from x 20.
				for(int gc1=0;gc1<vidas;gc1++){
					this.miEngine.draw3DSpriteFast(Grafico_heroe, (int)juegoX(gc1*17+20),(int)juegoY(20), rANCHO_JUEGO*0.3f,rALTO_JUEGO*0.3f,0.5f,0.5f);
				}
				
			}
			
		//pintar texto score
			miEngine.setColor(255, 255, 20,20);
			miEngine.setText((int)juegoX(30));
			miEngine.setTextAlign(engine.POS_UP_CENTER);
			String sco="00000"+score;
			sco=sco.substring(sco.length()-5);  //para que sea de 5 cifras
			miEngine.drawText(sco, (int)juegoX(320),  (int)juegoY(34));
			String tex=miEngine.getApplicationContext().getString(R.string.score);
			miEngine.drawText(tex, (int)juegoX(160),  (int)juegoY(34));

			// After 50 end-state ticks the next button pulses at y 750, in the below-700 zone
			// onTouch acts on.
			if(finDePartida>50 || finDeNivel>50){
				xx=alphaCiclico2()/2;
				miEngine.setColorFilterMulAdd(255, 255, 255, xx, xx, xx);
				miEngine.draw3DSpriteFast(125,(int)juegoX(240),(int)juegoY(750),rANCHO_JUEGO, rALTO_JUEGO, 0.5f,0.5f);
				miEngine.resetColorFilterMulAdd();
			}

			pintaInterlaced2();
	}
	
	/**
	 * The message banner is drawn last so it covers either screen.
	 */
	private void pintar() {
		miEngine.setAlpha(255);
		switch(estadoJuego){
		case EstadoJuegoMenu1: pintarMenu1();break;
		case EstadoJuegoJugando: pintarJugando();break;
		}
		
		if(mensajeErrorTiempo>0){
			miEngine.draw3DSpriteFast(Grafico_varios+3,(int)juegoX(ANCHO_JUEGO*0.5f), (int)juegoY(250), rANCHO_JUEGO,rALTO_JUEGO, 0.5f,0.5f);
			
			miEngine.setColor(255, (int)((Math.random()*200)+55),(int)((Math.random()*200)+55),(int)((Math.random()*200)+55));
			miEngine.setText((int)juegoX(18));
			miEngine.setTextAlign(engine.POS_UP_CENTER);
			miEngine.drawText(mensajeError,(int)juegoX(ANCHO_JUEGO*0.5f), (int)juegoY(250));
			
		}
	}
	/**
	 * Busy-waits until lastTime is reached, so the frame rate never exceeds the tick rate. If more
	 * than 200 ms behind, the backlog is dropped: with 17 ms ticks, lastTime restarts at now-200
	 * and 12 ticks catch up, then one frame is drawn.
	 */
	public void processGame() {
		long ahora;
		//espera activa hasta alcanzar el siguiente ciclo
		do{
			ahora=miEngine.currentTime();
		}while(ahora<lastTime);
		if(ahora>lastTime+200) lastTime=ahora-200;
			
		do{
			lastTime+=MILISEGUNDOS_POR_CICLO; 
			fisica();
		}while(ahora>lastTime);
		
		pintar();
		
	}

	/**
	 * tiempo is in ticks, e.g. 120 shows the text for about 2 s at 17 ms per tick.
	 */
	void mensajeError(String mensaje, int tiempo){
		mensajeError=mensaje;
		mensajeErrorTiempo=tiempo;
	}
	
	/**
	 * Straight-line distance, compared against summed radii by the collision tests.
	 */
	double distancia(float x1,float y1, float x2,float y2){
		float distanX=Math.abs(x1-x2);
		float distanY=Math.abs(y1-y2);
		
		return Math.sqrt( distanX*distanX+distanY*distanY);
	}
	
	/**
	 * One pool slot; the meaning of modo, offset, dato3, dato4 and contador depends on supertipo
	 * and tipo, as set in creaElemento and used in mueveElementos.
	 */
	private class Particula{
		/**
		 * Only slots with creado true are moved, tested and drawn; clearing it frees the slot for
		 * creaElemento.
		 */
		boolean creado=false;
		int supertipo;
		int tipo;
		/**
		 * Hit points: damageEnemigo removes the element once vida is 0 or less; for tipo 6 blocks
		 * it also selects the sprite.
		 */
		int vida;
		int maxvida;
		
		/**
		 * Ticks since creation; FX types 1-3 are freed once tiempo exceeds maxtiempo.
		 */
		int tiempo;
		int maxtiempo;
		
		float x;
		float y;
		float xInicio;
		float yInicio;
		
		float vx;
		float vy;
		
		/**
		 * shape applies a white tint for one draw and is cleared after every draw; esbala marks
		 * enemy bullets, which damageEnemigo removes without points.
		 */
		boolean shape;
		boolean esbala;
		int grafico;
		
		/**
		 * Collision radius added to heroeColi or disColi in the distance tests.
		 */
		float sizeColi;
		
		int offset; 
		int modo;
		int contador;
		float desplazOnda;
		
		int dato3=0;
		int dato4=0;
		int dato6=0;
		float datoF2=0;
		
		float giroY=0.0f;
		float giroZ=0.0f;
		
		public Particula(){
		}
	}
	
	/**
	 * Scans from elem for the first free slot and returns its index, or -1 when none is free at or
	 * after elem. Every field is reset before the type-specific setup, so reused slots keep no old
	 * state; creado is set last.
	 */
	public static int creaElemento(int elem,int supertipo,int tipo,int vida, int maxtiempo, float x, float y, int modo, int offset,int dato3,int dato4){
		while(elem<MAXIMO_ELEMENTOS && elemento[elem].creado) elem++;
		if(elem>=MAXIMO_ELEMENTOS) return -1;

		elemento[elem].supertipo=supertipo;
		elemento[elem].tipo=tipo;
		elemento[elem].shape=false;
		elemento[elem].tiempo=0;
		elemento[elem].maxtiempo=maxtiempo;
		elemento[elem].vida=vida;
		elemento[elem].maxvida=vida;
		elemento[elem].esbala=false;

		elemento[elem].x=x;
		elemento[elem].y=y;
		elemento[elem].xInicio=x;
		elemento[elem].yInicio=y;
		
		elemento[elem].vx=0;
		elemento[elem].vy=0;
		
		
		elemento[elem].modo=modo;
		elemento[elem].offset=offset;
		
		elemento[elem].dato3=dato3;
		elemento[elem].dato4=dato4;
		elemento[elem].contador=0;
		elemento[elem].dato6=0;
		elemento[elem].desplazOnda=0;
		elemento[elem].datoF2=0;
		
		elemento[elem].giroY=0.0f;
		elemento[elem].giroZ=0.0f;
		
		elemento[elem].grafico=Grafico_estrellas;
		
		elemento[elem].sizeColi=10;
		
		switch(elemento[elem].supertipo){
		case SUPERTIPO_ALIEN:		
			if(tipo==1){
				// Formation aliens ignore the x and y arguments: their place is the formation
				// origin plus offset across and dato3 down.
				elemento[elem].x=xOleada+offset;
				elemento[elem].y=yOleada+dato3;
				elemento[elem].grafico=Grafico_bicho1;
				elemento[elem].sizeColi=18;
			}else if(tipo==2){
				// For tipo 2 the dato3 argument becomes the wobble amplitude vx, and dato3 is then
				// reused as the flag for the left side part being shot off.
				elemento[elem].vx=dato3;
				elemento[elem].dato3=0;
				elemento[elem].grafico=Grafico_bicho2;
				elemento[elem].sizeColi=8;
			}else if(tipo==3){
				elemento[elem].grafico=Grafico_boss;
				elemento[elem].sizeColi=10;
			}else if(tipo==4 || tipo==5){
				elemento[elem].grafico=47;
				if(tipo==5) elemento[elem].grafico=49;
				elemento[elem].sizeColi=5;
			}else if(tipo==6){
				// Terrain blocks pick their sprite by remaining hit points: vida 16 gives slot 51,
				// vida 1 gives slot 66.
				elemento[elem].grafico=Grafico_explosiones-vida;
				elemento[elem].sizeColi=5;
			}else if(tipo==99){ //balabarra
				// Enemy bullets reuse modo and offset as velocity; the callers in this class pass
				// 0 and 4, so their bullets fall straight at 4 units per tick.
				elemento[elem].vx=modo;
				elemento[elem].vy=offset;
				elemento[elem].esbala=true;
				elemento[elem].grafico=81;
				elemento[elem].sizeColi=4;
			}

			break;
		case SUPERTIPO_FX:
			// FX tipo 1 animates from frame modo to frame offset; tipo 3 moves at modo units per
			// tick with offset as its Y turn; tipo 10 stars pick frame Grafico_estrellas+dato3.
			if(elemento[elem].tipo==1) elemento[elem].grafico=elemento[elem].modo;
			if(elemento[elem].tipo==3){
				elemento[elem].vx=elemento[elem].modo;
				elemento[elem].giroY=elemento[elem].offset;
			}if(elemento[elem].tipo==10){   //tipo 10 fx para estrellas
				elemento[elem].grafico=Grafico_estrellas+dato3;
			}
			
			break;
		}
		
		
		
		elemento[elem].creado=true;
		return elem;
	}
	
	/**
	 * desplaAlien1 is a triangle wave with a 60-tick period that goes up to 15 and down to -15;
	 * the change since the last tick gives the sway direction for diving aliens.
	 */
	public static volatile int desplaAlien1;
	public static volatile int desplaAlien1_Old;
	
	void mueveElementos(){
		int difDesplaza;
		desplaAlien1_Old=desplaAlien1;
		
		desplaAlien1=contadorCiclos%60;
		if(desplaAlien1>=45) desplaAlien1-=60;
		else if(desplaAlien1>=15) desplaAlien1=30-desplaAlien1;

		difDesplaza=(desplaAlien1-desplaAlien1_Old);
		
		// Integer division first: 1.0 for stages 0-4, 1.15 for 5-9, 1.3 for 10-14.
		float dificultad=(1.0f+subNivel/5*0.15f);
		
		// Counts aliens except bullets and terrain tipos 4, 5, 6; stored in totalEnemigos at the
		// end for the next tick.
		int enemigosVivos=0;
		for(int gc1=0;gc1<MAXIMO_ELEMENTOS;gc1++){ 
			if(elemento[gc1].creado){
				elemento[gc1].tiempo++;
				
				switch(elemento[gc1].supertipo){
				case SUPERTIPO_FX:
					if(elemento[gc1].tipo==1){
						int dif=(elemento[gc1].offset-elemento[gc1].modo);
						// Frame = modo + (last-first+1)*tiempo/maxtiempo, clamped; e.g. frames
						// 67-70 over 30 ticks give 67+4*15/30 = 69 at tick 15. maxtiempo must be
						// above zero for this type.
						int xx=((dif+1)*elemento[gc1].tiempo)/elemento[gc1].maxtiempo;
						if(xx<0) xx=0;
						if(xx>dif) xx=dif; 
						elemento[gc1].grafico=elemento[gc1].modo+xx;
						if(elemento[gc1].tiempo>elemento[gc1].maxtiempo) elemento[gc1].creado=false;
					}else if(elemento[gc1].tipo==2){
						// Score popup rises 0.2 units per tick until its time runs out.
						elemento[gc1].y-=0.2f;
						if(elemento[gc1].tiempo>elemento[gc1].maxtiempo) elemento[gc1].creado=false;
					}else if(elemento[gc1].tipo==3){
						elemento[gc1].x+=elemento[gc1].vx;
						if(elemento[gc1].tiempo>elemento[gc1].maxtiempo) elemento[gc1].creado=false;
					}else if(elemento[gc1].tipo==10){  //tipo 10 es estrellas
						// Stars fall at offset units per tick and wrap from the bottom back to the
						// top.
						elemento[gc1].y+=elemento[gc1].offset;
						if(elemento[gc1].y>ALTO_JUEGO) elemento[gc1].y-=ALTO_JUEGO;
					}
					break;
				case SUPERTIPO_ALIEN: 
					if(!elemento[gc1].esbala && elemento[gc1].tipo!=4 && elemento[gc1].tipo!=5 && elemento[gc1].tipo!=6) enemigosVivos++;

					if(elemento[gc1].tipo==1){

						// Fire chance is split among the live aliens, so fewer aliens each fire
						// more often. The divisor is the last cycle's full count, or the count so
						// far in a stage's first cycle, which already has this element. Diving
						// aliens (modo 2) fire three times as often, and being within 90 units of
						// the hero doubles it.
						double disparaCPU=10.0/Math.max(totalEnemigos,enemigosVivos); if(elemento[gc1].modo==2) disparaCPU*=3.0d; 
					if(Math.abs(elemento[gc1].x-xHeroe)<90) disparaCPU*=2.0f;
						// Checked once every 20 ticks, e.g. 20 aliens, modo 1, far from the hero,
						// stage 0: 10/20*0.005 = 0.0025 per check.
						if(contadorCiclos%20==0 && Math.random()<disparaCPU*dificultad*0.005) creaElemento(200,1,99,0,0,elemento[gc1].x,elemento[gc1].y,0,4,0,0);
						
						// Modo 1 sits in formation; every 120 ticks it may dive with odds 0.5/N,
						// e.g. 0.02 with 25 aliens, aiming at a y between 400 and 550.
						if(elemento[gc1].modo==1){
							elemento[gc1].x=xOleada+elemento[gc1].offset;
							elemento[gc1].y=yOleada+elemento[gc1].dato3;
							
							if(contadorCiclos%120==0) if(Math.random()<50.0/Math.max(totalEnemigos,enemigosVivos)*0.01){
								elemento[gc1].dato4=(int)(550-Math.random()*150);
								elemento[gc1].modo=2;
							}
							
							elemento[gc1].giroY=0.0f;
							elemento[gc1].giroZ=0.0f;
							elemento[gc1].grafico=Grafico_bicho1+(contadorCiclos/12)%3;
						}else if(elemento[gc1].modo==2){
							// Modo 2 descends 2 units per tick to dato4 while swaying ±45 units,
							// tilting 210 or 150 by sway direction, and waits for the next 60-tick
							// boundary before holding.
							if(elemento[gc1].y<elemento[gc1].dato4) elemento[gc1].y+=2;
							
							elemento[gc1].x=xOleada+elemento[gc1].offset+desplaAlien1*3;
							
							if(elemento[gc1].y>=elemento[gc1].dato4 && contadorCiclos%60==0) elemento[gc1].modo=3;
							
							elemento[gc1].giroY=0.0f;
							elemento[gc1].grafico=Grafico_bicho1+(contadorCiclos/10)%2;  //grafico abajo
							if(difDesplaza>0) elemento[gc1].giroZ=210.0f;
							else elemento[gc1].giroZ=150.0f;
						}else if(elemento[gc1].modo==3){
							// Modo 3 holds at the dive depth; every 60 ticks a 50% chance starts
							// the climb back.
							elemento[gc1].x=xOleada+elemento[gc1].offset;
							
							if(contadorCiclos%60==0) if(Math.random()<0.5) elemento[gc1].modo=4;
							
							elemento[gc1].giroY=0.0f;
							elemento[gc1].giroZ=0.0f;
							elemento[gc1].grafico=Grafico_bicho1+(contadorCiclos/12)%3;
						}else if(elemento[gc1].modo==4){
							// Modo 4 climbs 2 units per tick to its formation row with frames
							// 15-17, faces the sway direction through giroY, and rejoins at a
							// 60-tick boundary.
							if(elemento[gc1].y>yOleada+elemento[gc1].dato3) elemento[gc1].y-=2;
							
							elemento[gc1].x=xOleada+elemento[gc1].offset+desplaAlien1*3;
							
							if(elemento[gc1].y<=yOleada+elemento[gc1].dato3 && contadorCiclos%60==0) elemento[gc1].modo=1;
							
							elemento[gc1].giroZ=0.0f;
							elemento[gc1].grafico=Grafico_bicho1+(contadorCiclos/12)%3+3;
							if(difDesplaza>0) elemento[gc1].giroY=0.0f;
							else elemento[gc1].giroY=180.0f;
							
						}


						
					}else if(elemento[gc1].tipo==2){
						// Hatched eggs (modo above 1) fire with a 0.015 factor, tripled within 90
						// units of the hero.
						double disparaCPU=5.0/Math.max(totalEnemigos,enemigosVivos);
						if(Math.abs(elemento[gc1].x-xHeroe)<90) disparaCPU*=3.0d;
						if(elemento[gc1].modo>1 && contadorCiclos%20==0 && Math.random()<disparaCPU*dificultad*0.015) creaElemento(200,1,99,0,0,elemento[gc1].x,elemento[gc1].y,0,4,0,0);
						
						// The wobble sums four sines of an angle in degrees taken from the tick
						// count and offset; vx scales it, it is added to x every tick, and the
						// tilt is -5 times it.
						double xx=Math.toRadians(contadorCiclos+500+elemento[gc1].offset);
						float onda=(float)(Math.sin(xx)-Math.sin((xx+2.0)*1.3)+Math.sin((xx+4.0)*1.77)-Math.sin((xx+6.0)*2.33));
						onda*=2.0f;
						onda*=elemento[gc1].vx;
						elemento[gc1].x+=onda;
						elemento[gc1].giroZ=-onda*5.0f;
		    			
						if(elemento[gc1].modo==1){
							
							// While hatching, the frame advances every retardo ticks, 25 minus
							// subNivel/4 but at least 15; at frame 10 (slot 28) it becomes modo 2,
							// e.g. 250 ticks at stage 0, with the radius growing from 9 to 19.
							int retardo=25-subNivel/4;
							if(retardo<15) retardo=15;
							int x2=((elemento[gc1].tiempo)/retardo);
							elemento[gc1].grafico=Grafico_bicho2+x2;
							elemento[gc1].sizeColi=9+x2;
							if(x2==10) elemento[gc1].modo=2;
							
						}else if(elemento[gc1].modo==2){
							// desplazOnda grows 1% per tick from 1 to past 750 (about 665 ticks),
							// then flips sign, so y jumps from 750 below the start to 750 above it
							// and shrinks back to the start before the swoop repeats.
							if(elemento[gc1].desplazOnda>=0){
								if(elemento[gc1].desplazOnda<1) elemento[gc1].desplazOnda=1;
								elemento[gc1].desplazOnda*=1.01f;
								if(elemento[gc1].desplazOnda>750) elemento[gc1].desplazOnda=-elemento[gc1].desplazOnda;
							}else{
								elemento[gc1].desplazOnda/=1.01f;
								if(elemento[gc1].desplazOnda>-2) elemento[gc1].desplazOnda=0;
							}
							elemento[gc1].y=elemento[gc1].yInicio+elemento[gc1].desplazOnda;
							
							// Drifts toward the hero's x at 0.2 units per tick.
							if(elemento[gc1].x<xHeroe-1) elemento[gc1].x+=0.2f;
							if(elemento[gc1].x>xHeroe+1) elemento[gc1].x-=0.2f;
							
							// Every 30 ticks a 10% chance starts a 50-tick flash between frames 27
							// and 26 ending on 28; starting it also restores both side parts.
							if(elemento[gc1].contador==0){
								if(contadorCiclos%30==0) if(Math.random()<0.1){
							    	elemento[gc1].dato3=0;
							    	elemento[gc1].dato4=0;
									elemento[gc1].contador=1;
									elemento[gc1].grafico=27;
								}
							}else{
								elemento[gc1].contador++;
								if(elemento[gc1].contador>10) elemento[gc1].grafico=26;
								if(elemento[gc1].contador>20) elemento[gc1].grafico=27;
								if(elemento[gc1].contador>30) elemento[gc1].grafico=26;
								if(elemento[gc1].contador>40) elemento[gc1].grafico=27;
								if(elemento[gc1].contador>50){
									elemento[gc1].grafico=28;
									elemento[gc1].contador=0;
								}
							}
						}
					}else if(elemento[gc1].tipo==3){
						// Boss odds per 20-tick check: 4*0.015 = 0.06 at stage 0, or 0.18 within
						// 80 units of the hero; bullets spawn ±15 units off centre.
						double disparaCPU=4; if(Math.abs(elemento[gc1].x-xHeroe)<80) disparaCPU=12.0d;
						if(contadorCiclos%20==0 && Math.random()<disparaCPU*dificultad*0.015) creaElemento(200,1,99,0,0,elemento[gc1].x+(float)(Math.random()*30-15),elemento[gc1].y+10,0,4,0,0);
												
						// Steps down 5 units every periodo ticks (65 minus the stage, at least 25)
						// for ticks below periodo*40, so at most 39 steps, 195 units.
						int periodo=65-subNivel; if(periodo<25) periodo=25;
						if(contadorCiclos%periodo==0 && contadorCiclos<periodo*40)elemento[gc1].y+=5;
					}else if(elemento[gc1].tipo==4 || elemento[gc1].tipo==5){
						int periodo=65-subNivel; if(periodo<25) periodo=25;
						if(contadorCiclos%periodo==0 && contadorCiclos<periodo*40)elemento[gc1].y+=5;

						// Blocks shift right 8 units every 15 ticks and wrap from 424 back to 56.
						if(contadorCiclos%15==0){
							elemento[gc1].x+=8; 
							if(elemento[gc1].x>=424) elemento[gc1].x-=368;
						}
						
						// At 1 hit point left the block switches to its damaged frame.
						if(elemento[gc1].vida==1){
							if(elemento[gc1].tipo==4)
								elemento[gc1].grafico=48;
							else
								elemento[gc1].grafico=50;
						}
					}else if(elemento[gc1].tipo==6){
						int periodo=65-subNivel; if(periodo<25) periodo=25;
						if(contadorCiclos%periodo==0 && contadorCiclos<periodo*40)elemento[gc1].y+=5;
						elemento[gc1].grafico=Grafico_explosiones-elemento[gc1].vida;
						
					}else if(elemento[gc1].tipo==99){ //balas/barras enemigas
						elemento[gc1].x+=elemento[gc1].vx;
						elemento[gc1].y+=elemento[gc1].vy;
						// Bullets are freed once 50 units past any edge.
						if(elemento[gc1].x<-50 || elemento[gc1].x>ANCHO_JUEGO+50 || elemento[gc1].y<-50 || elemento[gc1].y>ALTO_JUEGO+50) elemento[gc1].creado=false;
					}
					break;
				}
			}
		}
		totalEnemigos=enemigosVivos;
	}
	
	/**
	 * Subtracts danio; the element survives while vida stays above 0. tipoFin picks the death
	 * effect and score: 1 plain explosion, 2 split into halves, 3 boss, 9 terrain block worth 10.
	 */
	void damageEnemigo(Particula elemprota,int danio, int tipoFin){
		elemprota.vida-=danio;
		
		if(elemprota.vida>0) return; //salir de la funcion, aún no ha muerto
		
		if(!elemprota.esbala){
			int puntuacion=10;
			int vxMitad=3;
			if(tipoFin==1) {
				creaElemento(200, SUPERTIPO_FX, 1,0, 30, elemprota.x, elemprota.y, Grafico_explosiones, Grafico_explosiones+3,0,0);
				if(elemprota.tipo==1){
					// Stage bonus goes up in steps of five stages, e.g. a formation alien at stage
					// 7 scores 50+10 = 60.
					puntuacion =50+(subNivel/5)*10;
				}else{
					puntuacion=100+(subNivel/5)*20;
					// Only kills other than formation aliens show a score popup with tipoFin 1.
					creaElemento(200, SUPERTIPO_FX, 2, 0, 100, elemprota.x, elemprota.y, puntuacion, 0,0,0);
				}
				score+=puntuacion;
				sonidoExplo1();
			
			}else if(tipoFin==2) {
				puntuacion= 200+(subNivel/5)*50;
				// The two halves fly apart at 3 units per tick for 30 ticks; the right one is
				// turned 180.
				creaElemento(200, SUPERTIPO_FX, 3, 0, 30, elemprota.x-20, elemprota.y, -vxMitad,0,0,0);
				creaElemento(200, SUPERTIPO_FX, 3, 0, 30, elemprota.x+20, elemprota.y, vxMitad,180,0,0);
				creaElemento(200, SUPERTIPO_FX, 2, 0, 100, elemprota.x, elemprota.y, puntuacion, 0,0,0);
				score+=puntuacion;
				sonidoExplo2();
			
			}else if(tipoFin==3) {
				puntuacion= 1000+(subNivel/5)*200;
				for(int gc1=0;gc1<20;gc1++) 
					creaElemento(200, SUPERTIPO_FX, 1,0, 30+gc1*2, elemprota.x+(float)(Math.random()*240-120), elemprota.y+(float)(Math.random()*100-50), Grafico_explosiones, Grafico_explosiones+3,0,0);
	
				// Big explosion animates frames 73 on over 80 ticks, tinted by colour filter
				// subNivel+1 through dato4.
				creaElemento(200, SUPERTIPO_FX, 1,0, 80, elemprota.x, elemprota.y, Grafico_explosiones+6, Grafico_explosiones+13,0,subNivel+1);  //superplosion
				
				
				creaElemento(200, SUPERTIPO_FX, 2, 0, 100, elemprota.x, elemprota.y, puntuacion, 0,0,0);
				score+=puntuacion;
				// A boss kill frees every alien slot, bullets and blocks included; effects stay.
				for(int gc1=0;gc1<MAXIMO_ELEMENTOS;gc1++){ 
					if(elemento[gc1].creado){
						if(elemento[gc1].supertipo==SUPERTIPO_ALIEN){
							elemento[gc1].creado=false;
						}
					}
				}	
				sonidoExplo3();
			}else if(tipoFin==9) {
				score+=10;

			}
		}
		// Reached only with vida at 0 or less, so every death frees the slot, including bullets.
		elemprota.creado=false;
	}
	
	
	/**
	 * Enemy bullets are aliens too, so they hit the hero and are then removed by damageEnemigo.
	 */
	void colisionHeroeElementos(){
		
		if(finDePartida!=0) return;
		for(int gc1=0;gc1<MAXIMO_ELEMENTOS;gc1++){
			if(elemento[gc1].creado && elemento[gc1].supertipo==SUPERTIPO_ALIEN){
				float mdColi=heroeColi+elemento[gc1].sizeColi;
				// The shield widens contact range by 27 so aliens are destroyed before they touch
				// the hero.
				if(shieldDuration>0) mdColi+=27;
				
				boolean colision=(float)distancia(xHeroe, yHeroe, elemento[gc1].x, elemento[gc1].y) < mdColi;
				
				if(colision){
					// Contact with inmunidad above zero does nothing; otherwise the alien takes 3
					// damage whether or not the shield is up.
					if(elemento[gc1].supertipo==SUPERTIPO_ALIEN && inmunidad==0){
						damageEnemigo(elemento[gc1],3,1);
						
						if(shieldDuration==0){
							
							// Hero explosion tinted by vidas+2; 280 ticks of immunity then stop
							// any further hit in this pass.
							creaElemento(200, SUPERTIPO_FX, 1, 0, 60, xHeroe, yHeroe, Grafico_explosiones+6, Grafico_explosiones+13,0,vidas+2);
							inmunidad=280;
							// Resetting the cooldown lets the shield be raised again as soon as
							// inmunidad drops below 80.
							shieldCooldown=0;
							
								sonidoExplo3();
							
							// A hit with no spare lives starts game over, so two spare lives allow
							// three hits.
							if(vidas>0){
								vidas--;
							}else{
								finDePartida=1;
								miEngine.stopMusic();
								sonidoGameOver();
							}
							
						}
					}
				}
			}
		}
		
	}
	/**
	 * Tests only the player's shot against non-bullet aliens and returns after the first hit, so
	 * one shot damages at most one target.
	 */
	void colisionBalaElementos(){
		if(!activoDis) return;
		for(int gc1=0;gc1<MAXIMO_ELEMENTOS;gc1++){
			if(elemento[gc1].creado && elemento[gc1].supertipo==SUPERTIPO_ALIEN){
				if(!elemento[gc1].esbala){
					float mdColi=disColi+elemento[gc1].sizeColi;
					
					boolean colision=(float)distancia(xDis, yDis, elemento[gc1].x, elemento[gc1].y) < mdColi;
					// Blocks use a column test: the shot hits anywhere from the block's top down
					// to vida*6 units below it, within 10 units across.
					if(elemento[gc1].tipo==6){
						if(yDis<elemento[gc1].y+elemento[gc1].vida*6)
							if(Math.abs(xDis-elemento[gc1].x)<10){
								colision=true;
							}
					}
					// The boss is hit anywhere within 140 units across once the shot is above its
					// y plus 10.
					if(elemento[gc1].tipo==3){
						if(yDis<elemento[gc1].y+10)
							if(Math.abs(xDis-elemento[gc1].x)<140){
								colision=true;
							}
					}
					if(colision){
						
						// Only eggs still hatching (modo 1) count toward the egg achievements.
						if(elemento[gc1].tipo==2 && elemento[gc1].modo==1){
							eggsDestroyed++;
							if(eggsDestroyed==10) miEngine.desbloqueaLogro("CgkIgqqM488IEAIQCg");
							if(eggsDestroyed==20) miEngine.desbloqueaLogro("CgkIgqqM488IEAIQCw");
							if(eggsDestroyed==30) miEngine.desbloqueaLogro("CgkIgqqM488IEAIQDA");
							if(eggsDestroyed==50) miEngine.desbloqueaLogro("CgkIgqqM488IEAIQDQ");
						}
						
						int tipoSuperFin=1;
						// A hit within 6 units of centre splits the enemy; boss and blocks
						// override that choice.
						if(Math.abs(xDis-elemento[gc1].x)<6) tipoSuperFin=2;
						if(elemento[gc1].tipo==3) tipoSuperFin=3;
						if(elemento[gc1].tipo==4 || elemento[gc1].tipo==5 || elemento[gc1].tipo==6){
							 tipoSuperFin=9;
							 sonidoHit1();
						}
						
						// Off-centre hits on the boss (more than 16) or on a hatched egg (more
						// than 12) only make a sound and do no damage.
						if(elemento[gc1].tipo==3 && Math.abs(xDis-elemento[gc1].x)>16) sonidoHit1();
						else if(elemento[gc1].tipo==2 && elemento[gc1].modo>1 && Math.abs(xDis-elemento[gc1].x)>12) sonidoHit1();
						else damageEnemigo(elemento[gc1],1,tipoSuperFin);
					
						activoDis=false;
						
						return;
					}
					
					// Hatched eggs carry side parts 50 units left and right; each can be shot off
					// once for 10 points, and its flag hides it in pintaElementos.
					if(elemento[gc1].tipo==2){
						if(elemento[gc1].modo>1 && elemento[gc1].dato3==0){
							colision=(float)distancia(xDis, yDis, elemento[gc1].x-50, elemento[gc1].y) < mdColi;
							if(colision){
								elemento[gc1].dato3=1;
								score+=10;
								activoDis=false;
								return;
							}
						}
						if(elemento[gc1].modo>1 && elemento[gc1].dato4==0){
							colision=(float)distancia(xDis, yDis, elemento[gc1].x+50, elemento[gc1].y) < mdColi;
							if(colision){
								elemento[gc1].dato4=1;
								score+=10;
								activoDis=false;
								return;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Draws every live slot, then resets tint and alpha so later drawing starts clean.
	 */
	void pintaElementos(){
		miEngine.setAlpha(255);
		
		for(int gc1=0;gc1<MAXIMO_ELEMENTOS;gc1++){
			if(elemento[gc1].creado){
				switch(elemento[gc1].supertipo){
				case SUPERTIPO_FX:
					if(elemento[gc1].tipo==1){
						if(elemento[gc1].dato4>0) miEngine.setColorFilterRetro(elemento[gc1].dato4, false);
						miEngine.draw3DSpriteComplex(elemento[gc1].grafico, (int)juegoX(elemento[gc1].x),(int)juegoY(elemento[gc1].y), 0.0f,elemento[gc1].giroY,elemento[gc1].giroZ, rANCHO_JUEGO, rALTO_JUEGO, 0.5f,0.5f);
						miEngine.resetColorFilterMulAdd();
					}else if(elemento[gc1].tipo==2){
						// Popup alpha is seven times the remaining ticks, so it stays opaque until
						// about 36 ticks remain and then fades out.
						int xx=(elemento[gc1].maxtiempo-elemento[gc1].tiempo)*7;
						if(xx>255) xx=255; else if(xx<0) xx=0;
						miEngine.setText((int)juegoX(20));
						miEngine.setTextAlign(engine.POS_UP_CENTER);
						miEngine.setColor(xx, 255,20,20);
						miEngine.drawText(" "+elemento[gc1].modo, (int)juegoX(elemento[gc1].x), (int)juegoY(elemento[gc1].y));
					}else if(elemento[gc1].tipo==3){
						// The split halves alternate slots 71 and 72 every 5 ticks.
						int xx=71+(contadorCiclos/5)%2;
						miEngine.draw3DSpriteComplex(xx, (int)juegoX(elemento[gc1].x),(int)juegoY(elemento[gc1].y),0.0f,elemento[gc1].giroY,elemento[gc1].giroZ, rANCHO_JUEGO, rALTO_JUEGO, 0.5f,0.5f);
					}else if(elemento[gc1].tipo==10){ //tipo 10 fx para estrellas
						// Each star twinkles between alpha 150 and 254, shifted by its slot index
						// so the stars do not pulse together.
						miEngine.setAlpha(((contadorCiclos+gc1)*4)%105+150);
						miEngine.draw3DSpriteFast(elemento[gc1].grafico, (int)juegoX(elemento[gc1].x),(int)juegoY(elemento[gc1].y), rANCHO_JUEGO, rALTO_JUEGO, 0.5f,0.5f);
						miEngine.setAlpha(255);
					}else{
						miEngine.draw3DSpriteFast(elemento[gc1].grafico, (int)juegoX(elemento[gc1].x),(int)juegoY(elemento[gc1].y), rANCHO_JUEGO, rALTO_JUEGO, 0.5f,0.5f);
					}
					break;
				case SUPERTIPO_ALIEN:
					if(elemento[gc1].shape) miEngine.setColorFilterMulAdd(0xffffffff, 0x00ffffff);
					
					int xx;
					if(elemento[gc1].tipo==1){
						// Formation tint index grows per stage with an extra jump every five
						// stages, e.g. stage 0 gives 1 and stage 5 gives 8.
						miEngine.setColorFilterRetro(subNivel+1+(subNivel/5)*2, false);
						xx=elemento[gc1].grafico;
						miEngine.draw3DSpriteComplex(xx, (int)juegoX(elemento[gc1].x),(int)juegoY(elemento[gc1].y), 0.0f,elemento[gc1].giroY,elemento[gc1].giroZ, rANCHO_JUEGO, rALTO_JUEGO, 0.5f,0.5f);
						miEngine.resetColorFilterMulAdd();
					}else if(elemento[gc1].tipo==2){
						miEngine.setColorFilterRetro(subNivel+3+(subNivel/5)*2, false);
						xx=elemento[gc1].grafico;
						miEngine.draw3DSpriteComplex(xx, (int)juegoX(elemento[gc1].x),(int)juegoY(elemento[gc1].y), 0.0f,elemento[gc1].giroY,elemento[gc1].giroZ, rANCHO_JUEGO, rALTO_JUEGO, 0.5f,0.5f);

						// Side parts show only after hatching, outside the flash sequence and
						// until shot off.
						if(elemento[gc1].modo>1 && elemento[gc1].contador==0){
							if(elemento[gc1].dato3==0) miEngine.draw3DSpriteComplex(29, (int)juegoX(elemento[gc1].x),(int)juegoY(elemento[gc1].y), 0.0f,elemento[gc1].giroY,elemento[gc1].giroZ, rANCHO_JUEGO, rALTO_JUEGO, 0.5f,0.5f);
							if(elemento[gc1].dato4==0) miEngine.draw3DSpriteComplex(30, (int)juegoX(elemento[gc1].x),(int)juegoY(elemento[gc1].y), 0.0f,elemento[gc1].giroY,elemento[gc1].giroZ, rANCHO_JUEGO, rALTO_JUEGO, 0.5f,0.5f);
						}
						miEngine.resetColorFilterMulAdd();
						// The untinted colour frame 13 slots on is drawn over the tinted
						// black-and-white one.
						miEngine.draw3DSpriteComplex(xx+13, (int)juegoX(elemento[gc1].x),(int)juegoY(elemento[gc1].y), 0.0f,elemento[gc1].giroY,elemento[gc1].giroZ, rANCHO_JUEGO, rALTO_JUEGO, 0.5f,0.5f);

					}else if(elemento[gc1].tipo==3){
						// Boss alternates two frames every 20 ticks, with slot 46 on top, anchored
						// slightly lower.
						xx=Grafico_boss+(contadorCiclos/20)%2;
						miEngine.draw3DSpriteComplex(xx, (int)juegoX(elemento[gc1].x),(int)juegoY(elemento[gc1].y), 0.0f,elemento[gc1].giroY,elemento[gc1].giroZ, rANCHO_JUEGO, rALTO_JUEGO, 0.5f,0.5f);
						xx=46;
						miEngine.draw3DSpriteComplex(xx, (int)juegoX(elemento[gc1].x),(int)juegoY(elemento[gc1].y), 0.0f,elemento[gc1].giroY,elemento[gc1].giroZ, rANCHO_JUEGO, rALTO_JUEGO, 0.5f,0.58f);
					}else if(elemento[gc1].tipo==4 || elemento[gc1].tipo==5){
						xx=elemento[gc1].grafico;
						miEngine.draw3DSpriteComplex(xx, (int)juegoX(elemento[gc1].x),(int)juegoY(elemento[gc1].y), 0.0f,elemento[gc1].giroY,elemento[gc1].giroZ, rANCHO_JUEGO, rALTO_JUEGO, 0.5f,0.5f);
					}else if(elemento[gc1].tipo==6){
						// Blocks are anchored at their top edge, matching the downward column hit
						// test in colisionBalaElementos.
						miEngine.draw3DSpriteComplex(elemento[gc1].grafico, (int)juegoX(elemento[gc1].x),(int)juegoY(elemento[gc1].y), 0.0f,elemento[gc1].giroY,elemento[gc1].giroZ, rANCHO_JUEGO, rALTO_JUEGO, 0.5f,0.0f);
					}else if(elemento[gc1].tipo==99){ //balas/barras enemigas
						xx=elemento[gc1].grafico;
						miEngine.draw3DSpriteComplex(xx, (int)juegoX(elemento[gc1].x),(int)juegoY(elemento[gc1].y), 0.0f,0,elemento[gc1].giroZ, rANCHO_JUEGO, rALTO_JUEGO, 0.5f,0.5f);
					}
					miEngine.resetColorFilterMulAdd();
					break;
				}
				
				elemento[gc1].shape=false;
			}
		}
		
		
		miEngine.resetColorFilterMulAdd();
		miEngine.setAlpha(255);

		
	}
	
	/**
	 * Writes the four settings under the same keys initGame reads.
	 */
	public void finishGame() {
		miEngine.guardarAjuste(1,sonidoFX);
		miEngine.guardarAjuste(2,musicaFX);
		miEngine.guardarAjusteInt(3,crtFXint);
		miEngine.guardarAjusteInt(4,controlFXint);
	}

	
	static volatile int ultimoArrastreX;
	static volatile int ultimoArrastreY;
	Typeface fuente1;
	Typeface fuente2;
	/**
	 * Horizontal limits for the hero: 16 to 464.
	 */
	final float HMINX=16;
	final float HMAXX=ANCHO_JUEGO-HMINX;
	final float HV=6;

	
	/**
	 * Touch x and y are device pixels, so each zone is converted with juegoX or juegoY before
	 * comparing. Returns true for every handled action and false for the rest.
	 */
	public boolean onTouch(MotionEvent event) {
		int accion=event.getAction() & MotionEvent.ACTION_MASK;

		int posX0=(int)event.getX(event.getActionIndex());
		int posY0=(int)event.getY(event.getActionIndex());
		
		if(accion==MotionEvent.ACTION_CANCEL){
			ultimoArrastreX=posX0;
			ultimoArrastreY=posY0;
			return true;
		}
		// The last finger lifting clears every input flag at once.
		if(accion==MotionEvent.ACTION_UP){
			ultimoArrastreX=posX0;
			ultimoArrastreY=posY0;
			irIzq=irDer=irArr=irAba=irDis1=irDis2=false;
			return true;
		}
		
		
		// A lifted secondary finger releases only the control in its zone: fire outside PADX ±230,
		// the shield in the outer zone, otherwise left or right by its side of PADX.
		if(accion==MotionEvent.ACTION_POINTER_UP){
			if(posX0<(int)juegoX(PADX-230) || posX0>(int)juegoX(PADX+230)){
				irDis1=false;
			}else if((posX0<(int)juegoX(PADX-110) && controlFXint==1) || (posX0>(int)juegoX(PADX+110) && controlFXint==0)){
				irDis2=false;
			}else{
				int desplazamiento=posX0-(int)juegoX(PADX);
				if(desplazamiento>0){
					irDer=false;
				}else{
					irIzq=false;
				}
			}
			
			return true;
		}

		if(accion==MotionEvent.ACTION_DOWN || accion==MotionEvent.ACTION_POINTER_DOWN){
			ultimoArrastreX=posX0;
			ultimoArrastreY=posY0;

			switch(estadoJuego){
			case EstadoJuegoMenu1:
                // Menu zones in logical units: right column x 350-480 has login at y 150-230,
                // leaderboard 230-310, achievements 310-390 and the policy link at 510-590; left
                // column x 0-130 has sound, music, CRT and pad toggles in the same 80-unit rows.
                if(posX0>(int)juegoX(350) && posX0<(int)juegoX(ANCHO_JUEGO) && posY0>(int)juegoY(510) && posY0<(int)juegoY(590)){
                	miEngine.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example/privacy-policy/")));
                }
                
                if(posX0>(int)juegoX(350) && posX0<(int)juegoX(ANCHO_JUEGO) && posY0>juegoY(150) && posY0<(int)juegoY(230)){
                	if(googleGames)
                		if(miEngine.mGoogleApiClient != null){
                			if(miEngine.mGoogleApiClient.isConnected())
                				miEngine.signOutclicked();
                			else
                				miEngine.signInClicked();
                		}
                }
                
                if(posX0>(int)juegoX(350) && posX0<(int)juegoX(ANCHO_JUEGO) && posY0>(int)juegoY(230) && posY0<(int)juegoY(310)){
                	if(googleGames) miEngine.recordsGoogleGames();
                }

                if(posX0>(int)juegoX(350) && posX0<(int)juegoX(ANCHO_JUEGO) && posY0>(int)juegoY(310) && posY0<(int)juegoY(390)){
                	if(googleGames) miEngine.logrosGoogleGames();
                }
                
                if(posX0>0 && posX0<(int)juegoX(130) && posY0>(int)juegoY(150) && posY0<(int)juegoY(230)){
                	sonidoFX=!sonidoFX;
                	if(sonidoFX)
                		mensajeError("Sound Settings ON",40);
                	else
                		mensajeError("Sound Settings OFF",40);
                } 

                if(posX0>0 && posX0<(int)juegoX(130) && posY0>(int)juegoY(230) && posY0<(int)juegoY(310)){
                	musicaFX=!musicaFX;
                	controlMusica();
                	if(musicaFX)
                		mensajeError("Music Settings ON",40);
                	else
                		mensajeError("Music Settings OFF",40);
                } 

                if(posX0>0 && posX0<(int)juegoX(130) && posY0>(int)juegoY(310) && posY0<(int)juegoY(390)){
                	crtFXint++;
                	if(crtFXint>1) crtFXint=0;
                	
                	if(crtFXint==0)
                		mensajeError("CRT FX OFF",80);
                	else
                		mensajeError("CRT FX ON",80);
                } 
                
                if(posX0>0 && posX0<(int)juegoX(130) && posY0>(int)juegoY(390) && posY0<(int)juegoY(470)){
                	controlFXint++;
                	if(controlFXint>1) controlFXint=0;
                	
                	if(controlFXint==0)
                		mensajeError("Left Pad",40);
                	if(controlFXint==1)
                		mensajeError("Right Pad",40);
                } 

                
                // Any tap below y 700 starts a game, even when it also falls in another zone.
                if(posY0>(int)juegoY(700)){
                	ordenIrJugando=true;
                } 
                
                
				break; //EstadoJuegoMenu1
			
			case EstadoJuegoJugando:
			// After 50 end-state ticks, a tap below y 700 moves to the next stage after a clear,
			// or to the menu after game over; the pad is still handled below.
			if(finDePartida>50 || finDeNivel>50){
                if(posY0>juegoY(700)){
        			if(finDePartida==0){
        				subNivel++;
        				
        				if(subNivel==10) miEngine.desbloqueaLogro("CgkIgqqM488IEAIQBw");
        				if(subNivel==15) miEngine.desbloqueaLogro("CgkIgqqM488IEAIQCA");
        				if(subNivel==25) miEngine.desbloqueaLogro("CgkIgqqM488IEAIQCQ");
        				
        				ordenIrSubNivel=true;
        			}else{
        				ordenIrMenu1=true;
        				
        				gestionAnuncios();
        			}
            	} 
			}
			
			// Inside PADX ±230 the outer 120 units are the shield (right of PADX+110 for the left
			// layout, left of PADX-110 for the right layout), the rest steers by side of PADX;
			// anywhere else fires.
			if(posX0>=(int)juegoX(PADX-230) && posX0<=(int)juegoX(PADX+230)){
				if((posX0<(int)juegoX(PADX-110) && controlFXint==1) || (posX0>(int)juegoX(PADX+110) && controlFXint==0)){
					irDis2=true;
				}else{
					int desplazamiento=posX0-(int)juegoX(PADX);
					if(desplazamiento>0){
						irDer=true;
					}else{
						irIzq=true;
					}
				}
			}else{
				irDis1=true;
			}
			
				break;	
			}
			return true;
		}

		if(accion==MotionEvent.ACTION_MOVE){
			
			ultimoArrastreX=posX0;
			ultimoArrastreY=posY0;

			// Every pointer is checked again; the first one on the pad clears all direction flags
			// once, so sliding a finger across PADX swaps left and right, while fire set here
			// stays on until that finger lifts.
			int pointerCount = event.getPointerCount();
			boolean faltanPulsar=true;
			for (int i = 0; i < pointerCount; i++) {
				int posX=(int)event.getX(i);

				if(posX<(int)juegoX(PADX-230) || posX>(int)juegoX(PADX+230)){
					irDis1=true;
					
				}else if((posX<(int)juegoX(PADX-110) && controlFXint==1) || (posX>(int)juegoX(PADX+110) && controlFXint==0)){
					if(faltanPulsar){ 
						faltanPulsar=false;
						irIzq=false;
						irDer=false;
						irArr=false;
						irAba=false;
					}
					
				}else{
					if(faltanPulsar){ 
						faltanPulsar=false;
						irIzq=false;
						irDer=false;
						irArr=false;
						irAba=false;
					}
					
					int desplazamiento=posX-(int)juegoX(PADX);
					if(desplazamiento>0){
						irDer=true;
					}else{
						irIzq=true;
					}
				}
				
			}
			
			return true;
		}
		
		return false;
	}
	/**
	 * Trackball events are consumed and ignored.
	 */
	public boolean onTrackball(MotionEvent event) {
		return true;
	}
	
	
	/**
	 * Channel playback alternates between its two players, creating each on first use, then
	 * rewinds and starts it; e.g. channel 4 uses players 9, then 8, then 9 again, so a third quick
	 * play cuts off the oldest.
	 */
	void sonidoGenerico(int canal, int sonId, float vol){
		if(!sonidoFX) return;
		
		mpSonidoIndice[canal]++;
		if(mpSonidoIndice[canal]>=MAXMISMOSONIDO) mpSonidoIndice[canal]=0;
		
		if (mpSonido[MAXMISMOSONIDO*canal+mpSonidoIndice[canal]]==null) mpSonido[MAXMISMOSONIDO*canal+mpSonidoIndice[canal]]=MediaPlayer.create(miEngine.getApplicationContext(), sonId);
		mpSonido[MAXMISMOSONIDO*canal+mpSonidoIndice[canal]].seekTo(0);
		mpSonido[MAXMISMOSONIDO*canal+mpSonidoIndice[canal]].setVolume(vol, vol);
		mpSonido[MAXMISMOSONIDO*canal+mpSonidoIndice[canal]].start();
	}
	
	/**
	 * Each effect has its own channel, 1 to 9, so different effects never cut each other off; the
	 * volume is set per effect.
	 */
	void sonidoLaser5(){
		sonidoGenerico(1, R.raw.laser5, 0.4f);
	}
	void sonidoShield(){
		sonidoGenerico(2, R.raw.shield, 0.9f);
	}
	void sonidoHit1(){
		sonidoGenerico(3, R.raw.hit, 0.4f);
	}
	void sonidoExplo1(){
		sonidoGenerico(4, R.raw.explosion1, 0.8f);
	}
	void sonidoExplo2(){
		sonidoGenerico(5, R.raw.laser4, 0.8f);
	}
	void sonidoExplo3(){
		sonidoGenerico(6, R.raw.explosion2, 0.99f);
		
	}
	void sonidoGameOver(){
		sonidoGenerico(7, R.raw.gameover, 0.60f);
	}
	void sonidoLevelCompleted(){
		sonidoGenerico(8, R.raw.levelcompleted, 0.9f);
	}
	void sonidoPowerUp(){
		sonidoGenerico(9, R.raw.powerup, 0.9f);
	}
	
	
	public void despuesDeFinishGame() {
		
	}

}
