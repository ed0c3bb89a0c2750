/*
 * Checks what the first start reads and loads. Settings are committed to the engine's shared
 * preferences before Host.start, and the test then checks the sprites in the listed ranges, the
 * setting fields, that the menu is showing, and that engine's music player is playing and looping.
 */
package com.cyderel.retroarcades3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp", shadows = ShadowCamera3D.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void firstFrameLoadsEverySpriteReadsSettingsAndPlaysTheMenuMusic() {
        // commit writes synchronously, so the values are stored before the start reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences(engine.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("ajuste1", false).putInt("ajusteint4", 1).commit();

        Host.start(true);

        // The ranges are inclusive index pairs, and the indices between them are not checked.
        int[][] loaded = {{7, 82}, {93, 110}, {113, 138}, {143, 143}};
        for (int[] range : loaded)
            for (int i = range[0]; i <= range[1]; i++) {
                Bitmap sprite = engine.Sprites[i];
                assertNotNull("sprite " + i, sprite);
                assertTrue("sprite " + i, sprite.getWidth() > 0 && !sprite.isRecycled());
            }
        assertFalse(game.sonidoFX);
        assertTrue(game.musicaFX);
        assertEquals(1, game.crtFXint);
        assertEquals(1, game.controlFXint);
        assertEquals(game.EstadoJuegoMenu1, game.estadoJuego);
        // mPlayer is read from the engine class through Host.field, not through game.
        MediaPlayer music = (MediaPlayer) Host.field(engine.class, "mPlayer");
        assertTrue(music.isPlaying());
        assertTrue(music.isLooping());
    }
}
