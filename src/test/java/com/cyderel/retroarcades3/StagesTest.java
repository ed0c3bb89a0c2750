/*
 * Drives the game through Host on a 480x800 Robolectric screen, starting each test in stage 1 and
 * then reading and writing game's fields directly. goToStage jumps to a stage by setting its
 * number and the order flag that the game acts on in its next cycle. playUntilStageEnds plays with
 * keys until finDeNivel turns positive or the cycle budget runs out. The other tests place single
 * shots themselves, the hero's with shootAt and an alien's with shotAtHero, to check lives,
 * shield, extra lives and points one hit at a time.
 */
package com.cyderel.retroarcades3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp", shadows = ShadowCamera3D.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StagesTest {
    /**
     * Reassigned in the game-over test by a second start, to check what survives it.
     */
    private Host host;

    @Before
    public void startGame() {
        host = Host.start(true);
        // The tap at (240, 760) is PLAY on the menu, and the cycle after it puts the game in stage
        // 1, where every test begins.
        host.tap(240, 760);
        host.cycles(1);
    }

    /**
     * Scans every slot and counts only created aliens of the given tipo, so shots made by
     * shotAtHero (supertipo alien, tipo 99) never match the kinds counted here.
     */
    private int count(int tipo) {
        int n = 0;
        for (int i = 0; i < game.MAXIMO_ELEMENTOS; i++) {
            Host.Element e = Host.element(i);
            if (e.creado && e.supertipo == game.SUPERTIPO_ALIEN && e.tipo == tipo) n++;
        }
        return n;
    }

    /**
     * Stage numbers count from 0. One cycle is enough to lay out the new stage, as the counts
     * checked right after each call show.
     */
    private void goToStage(int subNivel) {
        game.subNivel = subNivel;
        game.ordenIrSubNivel = true;
        host.cycles(1);
    }

    /**
     * Plays as a player would, with keys: moves under the counted alien that its shot would
     * meet soonest, leading it by its speed, and fires when under it. The hero is kept
     * invulnerable, so that only the stage's rules decide the end.
     */
    private void playUntilStageEnds(int maxCycles) {
        Map<Integer, Float> lastX = new HashMap<>();
        // The budget is measured in game.contadorCiclos, not in iterations of this loop.
        int end = game.contadorCiclos + maxCycles;
        while (game.finDeNivel == 0 && game.contadorCiclos < end) {
            // Set again every iteration, so a hit never costs a life while the loop runs.
            game.inmunidad = 139;
            // With no target in reach, aim stays at the hero's x, so no move key is held and fire
            // stays down.
            float best = Float.MAX_VALUE, aim = game.xHeroe;
            for (int i = 100; i < 200; i++) {
                Host.Element e = Host.element(i);
                // Only counted elements between the top of the screen and the hero's row are
                // considered.
                if (!e.counted() || e.y > game.yHeroe || e.y < 0) continue;
                // The speed is the change in x since this slot was last seen, or 0 on first sight.
                float speed = lastX.containsKey(i) ? e.x - lastX.get(i) : 0;
                lastX.put(i, e.x);
                // The lead is the height gap over 20 times the speed: an alien 500 px above,
                // moving 2 px per frame, is aimed 50 px ahead of its x.
                float lead = e.x + speed * (game.yHeroe - e.y) / 20f;
                // 16 and 464 are the same bounds the formation test checks the aliens against.
                if (lead < 16 || lead > 464) continue;
                if (Math.abs(lead - game.xHeroe) < best) {
                    best = Math.abs(lead - game.xHeroe);
                    aim = lead;
                }
            }
            // Moves have a 3 px dead band so the hero stops near the aim, and fire holds within 6
            // px, so it fires whenever it has stopped.
            press(KeyEvent.KEYCODE_DPAD_LEFT, aim < game.xHeroe - 3);
            press(KeyEvent.KEYCODE_DPAD_RIGHT, aim > game.xHeroe + 3);
            press(KeyEvent.KEYCODE_DPAD_CENTER, Math.abs(aim - game.xHeroe) < 6);
            host.frame();
        }
        // Releases all three keys so that no held key carries into later checks.
        press(KeyEvent.KEYCODE_DPAD_LEFT, false);
        press(KeyEvent.KEYCODE_DPAD_RIGHT, false);
        press(KeyEvent.KEYCODE_DPAD_CENTER, false);
    }

    /**
     * Called for every key on every iteration, so an up or down event is sent even when nothing
     * changed.
     */
    private void press(int keyCode, boolean down) {
        if (down) host.keyDown(keyCode);
        else host.keyUp(keyCode);
    }

    @Test
    public void playOnTheMenuStartsStageOne() {
        assertEquals(game.EstadoJuegoJugando, game.estadoJuego);
        assertEquals(0, game.subNivel);
        assertEquals(2, game.vidas);
        assertEquals(0, game.score);
        for (int i = 0; i < 100; i++) assertEquals(10, Host.element(i).tipo);
        assertEquals(18, count(1));
    }

    @Test
    public void formationIsClearedAndNextLeadsToTheNextStage() {
        // The 18 aliens of stage 1 sit in slots 100 to 117, each with 100 px of room on both sides
        // inside 16..464.
        for (int i = 100; i < 118; i++) {
            Host.Element e = Host.element(i);
            assertTrue(e.tipo == 1 && e.x - 100 >= 16 && e.x + 100 <= 464);
        }
        playUntilStageEnds(3000);
        assertTrue(game.finDeNivel > 0);
        // There are 18 aliens at 50 points or more each, so 900 is the least a cleared formation
        // scores.
        assertTrue(game.score >= 18 * 50);
        // 51 cycles pass before the tap, as after game over, and the tap then brings stage index 1
        // with a fresh formation of 18.
        host.cycles(51);
        host.tap(240, 760);
        host.cycles(1);
        assertEquals(1, game.subNivel);
        assertEquals(0, game.finDeNivel);
        assertEquals(18, count(1));
    }

    @Test
    public void eggStageIsGeneratedAndCleared() {
        goToStage(2);
        // Stage index 2 holds 8 aliens of tipo 2 in slots 100 to 107, each in modo 1.
        assertEquals(8, count(2));
        for (int i = 100; i < 108; i++) assertEquals(1, Host.element(i).modo);
        playUntilStageEnds(4000);
        assertTrue(game.finDeNivel > 0);
        assertTrue(game.score >= 8 * 100);
    }

    @Test
    public void bossStageIsShotThroughToTheBossWhoseDeathClearsAll() {
        goToStage(4);
        assertEquals(1, count(3));
        assertEquals(14, count(6));
        assertEquals(12, count(4) + count(5));
        playUntilStageEnds(2000);
        assertTrue(game.finDeNivel > 0);
        // No alien of the four kinds is left, and 1000 is what the scoring test sees for killing
        // slot 100 on this stage.
        assertEquals(0, count(3) + count(4) + count(5) + count(6));
        assertTrue(game.score >= 1000);
    }

    @Test
    public void padMovesFiresAndRaisesTheShield() {
        // These are the same 41 cycles after which the shield test first sees the shield rise.
        host.cycles(41);
        float x = game.xHeroe;
        // Holding (67, 694) for five cycles moves the hero at least 30 px left, and holding (173,
        // 694) moves it at least 30 px right.
        host.touch(MotionEvent.ACTION_DOWN, 67, 694);
        host.cycles(5);
        host.touch(MotionEvent.ACTION_UP, 67, 694);
        assertTrue(game.xHeroe <= x - 30);
        x = game.xHeroe;
        host.touch(MotionEvent.ACTION_DOWN, 173, 694);
        host.cycles(5);
        host.touch(MotionEvent.ACTION_UP, 173, 694);
        assertTrue(game.xHeroe >= x + 30);
        // A one-cycle touch at (405, 690) fires, and one at (288, 690) raises the shield.
        host.touch(MotionEvent.ACTION_DOWN, 405, 690);
        host.cycles(1);
        host.touch(MotionEvent.ACTION_UP, 405, 690);
        assertTrue(game.activoDis);
        host.touch(MotionEvent.ACTION_DOWN, 288, 690);
        host.cycles(1);
        host.touch(MotionEvent.ACTION_UP, 288, 690);
        assertTrue(game.shieldDuration > 0);
        assertFalse(game.irDis2);
    }

    @Test
    public void keysMoveFireAndRaiseTheShield() {
        // DPAD_LEFT moves left, BUTTON_B moves right, BUTTON_A fires and BUTTON_Y raises the
        // shield.
        host.cycles(41);
        float x = game.xHeroe;
        host.keyDown(KeyEvent.KEYCODE_DPAD_LEFT);
        host.cycles(5);
        host.keyUp(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(game.xHeroe <= x - 30);
        x = game.xHeroe;
        host.keyDown(KeyEvent.KEYCODE_BUTTON_B);
        host.cycles(5);
        host.keyUp(KeyEvent.KEYCODE_BUTTON_B);
        assertTrue(game.xHeroe >= x + 30);
        host.keyDown(KeyEvent.KEYCODE_BUTTON_A);
        host.cycles(1);
        host.keyUp(KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(game.activoDis);
        host.keyDown(KeyEvent.KEYCODE_BUTTON_Y);
        host.cycles(1);
        host.keyUp(KeyEvent.KEYCODE_BUTTON_Y);
        assertTrue(game.shieldDuration > 0);
    }

    /** An alien's shot, made as the aliens make theirs, just above the hero. */
    private void shotAtHero() {
        // Slot 200 lies past the 100 to 199 range that playUntilStageEnds scans, and three cycles
        // bring the shot down the 24 px to the hero.
        game.creaElemento(200, game.SUPERTIPO_ALIEN, 99, 0, 0, game.xHeroe, game.yHeroe - 24, 0, 4, 0, 0);
        host.cycles(3);
    }

    @Test
    public void losingTheLastLifeEndsTheGameAndTheTapGoesToTheMenuKeepingTheHighScore() {
        game.score = 1230;
        game.vidas = 0;
        shotAtHero();
        assertTrue(game.finDePartida > 0);
        host.cycles(51);
        host.tap(240, 760);
        host.cycles(1);
        assertEquals(game.EstadoJuegoMenu1, game.estadoJuego);
        assertEquals(1230, game.highscore);
        // A fresh start still reads 1230, so the high score outlives the restart.
        host = Host.start(true);
        assertEquals(1230, game.highscore);
    }

    @Test
    public void livesAreLostOnlyWhenNeitherInvulnerableNorShielded() {
        // The first hit takes lives from 2 to 1 and sets inmunidad above 200, and a second hit
        // during it costs nothing.
        shotAtHero();
        assertEquals(1, game.vidas);
        assertEquals(0, game.finDePartida);
        assertTrue(game.inmunidad > 200);
        shotAtHero();
        assertEquals(1, game.vidas);
        game.inmunidad = 0;
        game.shieldDuration = 50;
        shotAtHero();
        assertEquals(1, game.vidas);
        // Nothing from slot 200 up is still both esbala and creado, so the shot did not survive
        // the shield.
        for (int i = 200; i < game.MAXIMO_ELEMENTOS; i++) assertFalse(Host.element(i).esbala && Host.element(i).creado);
    }

    @Test
    public void extraLifeComesAtTenThousandAndThenEveryTwentyThousand() {
        // At 10000 lives go from 2 to 3 and the next threshold becomes 10000 + 20000 = 30000, so
        // 29990 adds nothing.
        game.score = 10000;
        host.cycles(2);
        assertEquals(3, game.vidas);
        assertEquals(30000, game.extra);
        game.score = 29990;
        host.cycles(2);
        assertEquals(3, game.vidas);
    }

    @Test
    public void shieldWaitsForTheOpeningAndItsCooldownAndHoldsTheHero() {
        // Y is held from the first stage cycle. It is ignored for one cycle and accepted within
        // the next 41, and a cooldown above 500 starts at once.
        host.keyDown(KeyEvent.KEYCODE_BUTTON_Y);
        host.cycles(1);
        assertEquals(0, game.shieldDuration);
        host.cycles(41);
        assertTrue(game.shieldDuration > 0);
        assertTrue(game.shieldCooldown > 500);
        host.keyUp(KeyEvent.KEYCODE_BUTTON_Y);
        float x = game.xHeroe;
        host.keyDown(KeyEvent.KEYCODE_DPAD_LEFT);
        host.cycles(3);
        host.keyUp(KeyEvent.KEYCODE_DPAD_LEFT);
        // While shielded the hero does not move, so x is exactly unchanged.
        assertEquals(x, game.xHeroe, 0);
        // With the shield ended but the cooldown still running, held Y does nothing. Once the
        // cooldown is set to 1, it runs out within two cycles and the still-held Y raises the
        // shield.
        game.shieldDuration = 0;
        host.keyDown(KeyEvent.KEYCODE_BUTTON_Y);
        host.cycles(2);
        assertEquals(0, game.shieldDuration);
        game.shieldCooldown = 1;
        host.cycles(2);
        host.keyUp(KeyEvent.KEYCODE_BUTTON_Y);
        assertTrue(game.shieldDuration > 0);
    }

    /** Puts the hero's shot where it meets the element in slot i on the next cycle, dx off its centre. */
    private void shootAt(int slot, float dx, float dy) {
        Host.Element e = Host.element(slot);
        game.xDis = e.x + dx;
        // Placing the shot 20 px plus dy below the target makes one cycle of its climb reach it,
        // and dx moves the hit off centre.
        game.yDis = e.y + dy + 20;
        game.activoDis = true;
        host.cycles(1);
    }

    @Test
    public void scoringDependsOnTheKindOfHitAndGrowsEveryFiveStages() {
        host.cycles(11);
        int score = game.score;
        // On stage 1, a hit 15 px off centre scores 50 and a centre hit scores 200.
        shootAt(100, 15, 0);
        assertEquals(50, game.score - score);
        score = game.score;
        shootAt(101, 0, 0);
        assertEquals(200, game.score - score);
        // From stage index 5 the off-centre hit is worth 60 instead of 50.
        goToStage(5);
        host.cycles(11);
        score = game.score;
        shootAt(100, 15, 0);
        assertEquals(60, game.score - score);
        goToStage(4);
        host.cycles(11);
        score = game.score;
        // On stage index 4, slot 101 takes three centre hits to destroy, worth 10 points in all.
        for (int hit = 0; hit < 3; hit++) shootAt(101, 0, 0);
        assertFalse(Host.element(101).creado);
        assertEquals(10, game.score - score);
        score = game.score;
        // A hit 30 px off centre leaves slot 100 alive, and the centre hit after it brings the two
        // shots to 1000 and clears tipos 3 to 6.
        shootAt(100, 30, 0);
        assertTrue(Host.element(100).creado);
        shootAt(100, 0, 0);
        assertEquals(1000, game.score - score);
        assertEquals(0, count(3) + count(4) + count(5) + count(6));
    }
}
