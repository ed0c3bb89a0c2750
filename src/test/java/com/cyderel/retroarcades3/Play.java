package com.cyderel.retroarcades3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the app on Robolectric's device as a player would, two seconds of the menu,
 * a tap on PLAY, three seconds of stage 1, and saves a screenshot of each.
 * Run with: mvn -q test -Dtest=Play
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp", shadows = ShadowCamera3D.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    @Test
    public void play() throws Exception {
        Host host = Host.start(true);
        host.run(2000);
        File menu = new File("target/menu.png");
        host.save(menu.getPath());
        host.tap(240, 760);
        host.run(3000);
        File stage = new File("target/stage.png");
        host.save(stage.getPath());
        System.out.println("Menu: " + menu.getAbsolutePath());
        System.out.println("Stage 1: " + stage.getAbsolutePath());
    }
}
