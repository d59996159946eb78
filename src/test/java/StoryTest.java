import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
    @Test
    public void questEntryThenTheFinaleItsDialogueAndTheEndingBackToTheTitle() throws Exception {
        GameScreen screen = Emulator.startAtTitle();
        GameState game = screen.game;
        Emulator.press(screen, '5');
        Emulator.waitFor(screen, 36);

        // Quest row 1 waits in state 1 for level 2 (index 1): entering it moves the row to 2.
        game.stageTable.level_data_tables[1][1] = 1;
        game.stageTable.cur_level = 1;
        game.level = 1;
        game.menu.currentScreen = null;
        game.setScreen(2);
        Emulator.waitFor(screen, 13);
        assertEquals(2, game.stageTable.level_data_tables[1][1]);

        // The finale (level 66, stage 33): after 8 frames its dialogue holds the stage.
        game.level = 65;
        game.setScreen(2);
        Emulator.waitFor(screen, 13);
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
        assertEquals(1, game.hasSave);
        for (int i = 0; i < 400 && game.screenState != 4; ++i) {
            Thread.sleep(50);
        }
        assertEquals(4, game.screenState);
    }
}
