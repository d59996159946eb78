/*
 * Chooses title entry 5 with a save requested and progress 7, then checks that the frame loop
 * stops and that the store holds that progress in slot 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitWritesAPendingSaveAndEndsTheMidlet() throws Exception {
        GameScreen screen = Emulator.startAtTitle();
        screen.game.saveRequest = 1;
        screen.game.progress = 7;
        // Key 2 steps the title cursor back, held in flags[1], until entry 5 is selected.
        while (screen.game.flags[1] != 5) {
            Emulator.press(screen, '2');
        }
        Emulator.press(screen, '5');
        Thread.sleep(300);
        // The frame loop has stopped: a key press is no longer taken.
        screen.game.keyChanged = true;
        Thread.sleep(300);
        assertTrue(screen.game.keyChanged);
        // Progress is cleared first, so the 7 asserted below can only come from the store.
        screen.game.progress = 0;
        screen.game.saveManager.loadGame();
        assertEquals(7, screen.game.progress);
        assertEquals(1, screen.game.saveSlot);
    }
}
