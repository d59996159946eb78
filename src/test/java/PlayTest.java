import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    private static GameScreen screen;
    private static GameState game;

    @BeforeClass
    public static void startGame() throws Exception {
        screen = Emulator.startAtTitle();
        game = screen.game;
    }

    /** Holds a key for a number of frames. */
    private static void hold(int keyCode, int millis) throws InterruptedException {
        screen.keyPressed(keyCode);
        Thread.sleep(millis);
        screen.keyReleased(keyCode);
        Thread.sleep(100);
    }

    @Test
    public void aNewGameLoadsTheIntroThenTheFirstLevelWhereTheHeroWalksJumpsAndLeaves() throws Exception {
        Emulator.press(screen, '5', '5');
        Emulator.waitFor(screen, 13);
        assertEquals(64, game.level);
        assertEquals(0, game.stage.stage);
        assertEquals(2, game.enemies.length);
        Emulator.press(screen, '5');
        Emulator.waitFor(screen, 2);
        Emulator.waitFor(screen, 13);
        assertEquals(0, game.level);
        Thread.sleep(500);
        // On the floor of the bottom row, having fallen from the entry marker.
        assertEquals(224, game.player.width);
        assertEquals(0, game.player.riseState);

        // Walking right stops at the wall of column 12.
        hold('6', 3200);
        assertEquals(12 * 16 - 32, game.player.y);
        assertEquals(224, game.player.width);

        // A jump over the wall lands on the platform (top 176) from column 16.
        hold('3', 120);
        Thread.sleep(1200);
        hold('6', 300);
        Thread.sleep(800);
        assertEquals(0, game.player.riseState);
        assertTrue(game.player.y > 12 * 16);

        // A crate (a cell of type 4) on the floor at 416 stops the hero until a swing breaks it.
        hold('6', 3500);
        assertEquals(416 - 32, game.player.y);
        Emulator.press(screen, '5');
        hold('6', 600);
        assertTrue(game.player.y > 416 - 32);

        // Near the right edge, walking on leads through the exit to the world map.
        game.player.y = 560;
        hold('6', 1500);
        Emulator.waitFor(screen, 25);
    }
}
