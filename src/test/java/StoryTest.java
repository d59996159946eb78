import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
    @Test
    public void questEntryThenTheFinaleItsDialogueAndTheEndingBackToTheTitle() throws Exception {
        GameScreen screen = Emulator.startNewGame();
        GameState game = screen.game;

        // Quest row 1 waits in state 1 for level 2 (index 1): entering it moves the row to 2, where
        // it stays while its column 6 names a follow-up.
        game.stageTable.level_data_tables[1][1] = 1;
        game.stageTable.level_data_tables[1][6] = 0;
        game.stageTable.cur_level = 1;
        Emulator.play(screen, 1);
        assertEquals(2, game.stageTable.level_data_tables[1][1]);

        // Teaching stage 2 (level 51) hands over the darts, and its script runs: after 8 frames
        // its event opens a dialogue (phase 2); 0 closes it, and 0 again skips to the world map.
        Emulator.play(screen, 50);
        assertEquals(2, game.stage.stage);
        assertEquals(1, game.equipment[0]);
        assertEquals(0, game.weaponSlot);
        for (int i = 0; i < 40 && !game.fullDialog; ++i) {
            Thread.sleep(50);
        }
        assertEquals(2, game.stage.flags[0]);
        Emulator.press(screen, '0', '0');
        Emulator.waitFor(screen, 25);

        // The finale (level 66, stage 33): after 8 frames its dialogue holds the stage.
        Emulator.play(screen, 65);
        int gold = game.gold;
        assertEquals(33, game.stage.stage);
        for (int i = 0; i < 40 && !game.fullDialog; ++i) {
            Thread.sleep(50);
        }
        assertTrue(game.busy);
        assertEquals("第7幕之4", game.messageLines[0]);
        Emulator.press(screen, '0');
        assertTrue(!game.fullDialog);
        // Then the screen fades out and the ending scrolls clearText before the title.
        Emulator.waitFor(screen, 3);
        // The first 普通 clear: rank 1 in the saved byte, and 100,000 copper.
        assertEquals(1, game.hasSave);
        assertEquals(gold + 100000, game.gold);
        for (int i = 0; i < 400 && game.screenState != 4; ++i) {
            Thread.sleep(50);
        }
        assertEquals(4, game.screenState);
    }
}
