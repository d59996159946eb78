/*
 * Walks the title menu on one game started in the @BeforeClass method: help and about, the music
 * volume, new game and continue through the difficulty choice, and the system pause. The screen
 * carries over between tests, so each first waits for the title (screen 4), which choose also
 * does, and ends by leaving for it. The title cursor is flags[1], and entry numbers are its
 * values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleMenuTest {
    private static GameScreen screen;

    @BeforeClass
    public static void startGame() throws Exception {
        screen = Emulator.startAtTitle();
    }

    /** Moves the title cursor to an entry with 8 and chooses it with 5. */
    private static void choose(int entry) throws InterruptedException {
        Emulator.waitFor(screen, 4);
        // 8 steps the cursor down until it reaches the wanted entry.
        while (screen.game.flags[1] != entry) {
            Emulator.press(screen, '8');
        }
        Emulator.press(screen, '5');
    }

    @Test
    public void helpAndAboutPageAndGoBack() throws Exception {
        // Entry 2 opens help (screen 6) and entry 3 about (screen 7); the right soft key leaves
        // each for the title.
        choose(2);
        Emulator.waitFor(screen, 6);
        assertNotNull(screen.game.menu.currentScreen);
        Emulator.press(screen, '8', Emulator.RSOFT);
        Emulator.waitFor(screen, 4);
        choose(3);
        Emulator.waitFor(screen, 7);
        Emulator.press(screen, Emulator.RSOFT);
        Emulator.waitFor(screen, 4);
    }

    @Test
    public void musicEntrySetsTheVolume() throws Exception {
        choose(4);
        Emulator.waitFor(screen, 5);
        // Music was declined, so the volume starts at 0; two presses of 6 and one of 4 leave one
        // step, and the assertion puts it at 10.
        Emulator.press(screen, '6', '6', '4');
        assertEquals(screen.getVolume() + 10, 20);
        Emulator.press(screen, Emulator.RSOFT);
        Emulator.waitFor(screen, 4);
    }

    @Test
    public void newGameAndContinueGoThroughTheDifficultyChoice() throws Exception {
        // With no save in the store, continue is not offered: the cursor steps over it.
        Emulator.waitFor(screen, 4);
        // With no save, entry 1 is stepped over both ways: 8 moves the cursor from 0 to 2, and 2
        // moves it back to 0.
        screen.game.flags[1] = 0;
        Emulator.press(screen, '8');
        assertEquals(2, screen.game.flags[1]);
        Emulator.press(screen, '2');
        assertEquals(0, screen.game.flags[1]);

        choose(0);
        Emulator.waitFor(screen, 36);
        // A new game has saveIndex 0 and loads level index 64; setScreen(1) then leaves play for
        // the title.
        assertEquals(0, screen.game.saveIndex);
        Emulator.press(screen, '5');
        Emulator.waitFor(screen, 2);
        assertEquals(64, screen.game.level);
        screen.game.setScreen(1);

        // A game saved in level 3 is offered as continue and resumes there.
        screen.game.progress = 2;
        // loadSettings rereads the store after saveGame(1), so the title offers continue; progress
        // is zeroed so that level index 2 below comes from the save.
        screen.game.saveManager.saveGame(1);
        screen.game.saveManager.loadSettings();
        screen.game.progress = 0;
        screen.game.setScreen(1);
        choose(1);
        Emulator.waitFor(screen, 36);
        assertEquals(1, screen.game.saveIndex);
        Emulator.press(screen, '5');
        Emulator.waitFor(screen, 2);
        assertEquals(2, screen.game.level);
        screen.game.setScreen(1);
    }

    @Test
    public void theSystemPauseResumesTheScreenItInterrupted() throws Exception {
        Emulator.waitFor(screen, 4);
        // hideNotify sets screen state 777, and after showNotify a right soft key press brings
        // back the title it interrupted.
        screen.hideNotify();
        assertEquals(777, screen.game.screenState);
        screen.showNotify();
        Emulator.press(screen, Emulator.RSOFT);
        Emulator.waitFor(screen, 4);
    }
}
