import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveTest {
    @Test
    public void aGameSavedInALevelContinuesWithItsValuesAfterARestart() throws Exception {
        GameScreen screen = Emulator.startAtTitle();
        // With no record in the store, continue is not offered and a new game starts fresh.
        assertEquals(0, screen.game.saveSlot);
        Emulator.press(screen, '5');
        Emulator.waitFor(screen, 36);
        assertEquals(20, screen.game.gold);
        assertEquals(100, screen.game.player.health);
        assertEquals(1, screen.game.keyItems[2]);
        assertEquals(2, screen.game.stageTable.level_data_tables[0][1]);

        GameState game = screen.game;
        game.gold = 1234;
        game.inventory[9][1] = 5;
        game.equipment[2] = 3;
        game.keyItems[1] = 7;
        game.stageTable.level_data_tables[3][1] = 2;
        game.difficulty = 1;
        game.progress = 2;
        // A 普通 clear (rank 1), the darts, 兰村 (level 42) the village last visited.
        game.hasSave = 1;
        game.equipment[0] = 1;
        game.returnMapIndex = 42;
        game.menu.visitedMax = 15;
        game.saveManager.saveGame(1);

        // The MIDlet's canvas and game are built again, and read the store as at a start.
        GameScreen again = new GameScreen(GameMIDlet.instance);
        // The layouts' one loader hands their buttons to the menu of the game now running.
        java.lang.reflect.Field listener = UiLoader.class.getDeclaredField("listener");
        listener.setAccessible(true);
        listener.set(null, again.game.menu);
        Emulator.waitFor(again, 0);
        Emulator.press(again, Emulator.RSOFT);
        Emulator.waitFor(again, 4);
        assertEquals(1, again.game.saveSlot);
        Emulator.press(again, '8', '5');
        Emulator.waitFor(again, 36);
        // 困难 stays on offer.
        assertEquals(2, Emulator.form(again).groupCount);
        assertEquals(1, again.game.saveIndex);
        assertEquals(1234, again.game.gold);
        assertEquals(5, again.game.inventory[9][1]);
        assertEquals(3, again.game.equipment[2]);
        assertEquals(7, again.game.keyItems[1]);
        assertEquals(2, again.game.stageTable.level_data_tables[3][1]);
        assertEquals(1, again.game.difficulty);
        assertEquals(2, again.game.progress);

        // Play resumes at the saved level, where the 武器 page opens the darts row.
        Emulator.press(again, '8', '5');
        Emulator.waitFor(again, 13);
        assertEquals(2, again.game.level);
        Emulator.press(again, Emulator.RSOFT);
        Emulator.waitFor(again, 26);
        Emulator.press(again, '8', '8', '5');
        Emulator.waitFor(again, 27);
        assertEquals(2, Emulator.form(again).groupCount);
        Emulator.press(again, Emulator.RSOFT);
        Emulator.waitFor(again, 26);
        Emulator.press(again, Emulator.RSOFT);
        Emulator.waitFor(again, 13);
        // 返回 in the pause menu leads to 兰村.
        Emulator.press(again, Emulator.LSOFT);
        Emulator.waitFor(again, 14);
        Emulator.choose(again, 2);
        Emulator.waitFor(again, 13);
        assertEquals(42, again.game.level);
    }
}
