package com.cyderel.retroarcades3;

/**
 * Puts the aliens of stage game.subNivel into the element slots from 100 up, after irSubNivel
 * has cleared them and placed the stars. The stage kind follows a cycle of five: 0 and 1 a
 * formation of birds, 2 and 3 a set of eggs, 4 the boss behind its belt and hull. Speed, fire
 * rate and descent grow in game itself.
 */
public class oleadas {

	private static final int PRIMER_ELEMENTO=100;

	public static void generaNivel(){
		switch(game.subNivel%5){
		case 0:
		case 1: formacion(); break;
		case 2:
		case 3: huevos(); break;
		default: jefe(); break;
		}
	}

	/**
	 * Three rows of six tipo 1 birds. xOleada swings by 100 either way, so offsets 125..355 keep
	 * the wave inside the field's 16..464.
	 */
	private static void formacion(){
		for(int fila=0;fila<3;fila++)
			for(int col=0;col<6;col++)
				game.creaElemento(PRIMER_ELEMENTO, game.SUPERTIPO_ALIEN, 1, 1, 0, 0, 0, 1, 125+col*46, fila*45, 0);
	}

	/**
	 * Eight tipo 2 eggs in two staggered rows. Each swings sideways with its own phase (offset) and
	 * strength 1 (dato3); the phases and places keep each swing mostly inside the field.
	 */
	private static void huevos(){
		for(int gc1=0;gc1<8;gc1++)
			game.creaElemento(PRIMER_ELEMENTO, game.SUPERTIPO_ALIEN, 2, 1, 0, 290-gc1*15, 110+(gc1%2)*60, 1, 30+gc1*15, 1, 0);
	}

	/**
	 * The boss at the top centre, then below it fourteen hull columns (tipo 6) that cover the
	 * boss's 140-unit reach on each side, so that any shot meets a column before the boss's line,
	 * and lower still a belt of tipo 4 and 5 pieces. Column centres are odd, so the hero, whose x
	 * is always even, never fires along the edge between two columns.
	 */
	private static void jefe(){
		game.creaElemento(PRIMER_ELEMENTO, game.SUPERTIPO_ALIEN, 3, 1, 0, 240, 110, 0, 0, 0, 0);
		for(int col=0;col<14;col++)
			game.creaElemento(PRIMER_ELEMENTO, game.SUPERTIPO_ALIEN, 6, 16-Math.abs(2*col-13), 0, 111+col*20, 150, 0, 0, 0, 0);
		for(int pieza=0;pieza<12;pieza++)
			game.creaElemento(PRIMER_ELEMENTO, game.SUPERTIPO_ALIEN, 4+pieza%2, 2, 0, 56+pieza*32, 280, 0, 0, 0, 0);
	}
}
