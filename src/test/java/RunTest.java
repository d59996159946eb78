import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RunTest {
    @Test
    public void aNewGameBoughtInFullRunsToTheEnding() throws Exception {
        org.microemu.cldc.sms.Connection.setPaying(true);
        GameScreen screen = Emulator.startNewGame();
        GameState game = screen.game;
        GameMenu menu = game.menu;
        Emulator.press(screen, '5');
        java.util.Set<Integer> stages = new java.util.HashSet<>();
        for (int t = 0; t < 20000 && game.screenState != 3; ++t) {
            int s = game.screenState;
            stages.add(game.level == 20 || game.level == 30 ? game.level + 1 : game.stage.stage);
            boolean boss31 = game.level == 30 && game.stage.flags[0] == 2;
            short[] row = game.stageTable.level_data_tables[game.stageTable.cur_level];
            Player2 npc = game.npcs == null || game.npcs.length == 0 ? game.player : game.npcs[game.npcs.length - 1];
            if (s == 35 || s == 37) {
                Emulator.press(screen, s == 35 ? Emulator.LSOFT : Emulator.RSOFT);
            } else if (s == 25 && menu.transitionTimer == 0) {
                // On to the quest row's level, else to a village whose villager 7 stays (node 3,
                // 15, 27 or 33) to report it.
                int target = row[1] == 1 ? 0 : Math.min(33, (menu.visitedMax - 3) / 12 * 12 + 3);
                while (row[1] == 1 && menu.mapNodes[target][0] != row[2] + 1) {
                    ++target;
                }
                target = Math.min(target, menu.visitedMax);
                while (menu.currentNode != target) {
                    Emulator.press(screen, menu.currentNode < target ? '6' : '4');
                }
                Emulator.press(screen, '5');
            } else if (s != 13) {
                Thread.sleep(50);
            } else if (game.fullDialog || game.stage.stage > 0 && game.stage.stage < 13 || game.level == 64 || boss31) {
                // 0 goes on and skips teaching; 5 skips the intro; boss 31 waits for a bomb.
                Emulator.press(screen, game.level == 64 ? '5' : boss31 ? '9' : '0');
            } else if (game.stage.stage > 12 || game.level == 20 || game.level == 30) {
                Thread.sleep(50);
            } else if (row[1] > 1 && npc.itemIds[0] == 7 && npc.visible == 1) {
                game.player.y = npc.y;
                Thread.sleep(200);
                Emulator.press(screen, '5');
                Thread.sleep(600);
                Emulator.press(screen, '5');
                Emulator.waitFor(screen, 37);
            } else {
                game.player.y = game.mapWidth - 40;
                screen.keyPressed('6');
                Thread.sleep(400);
                screen.keyReleased('6');
            }
        }
        // The way there passes the map nodes past bosses 21 and 31 and the quest rows after the
        // story stages: each could only be left through its script's end.
        assertEquals(3, game.screenState);
        assertTrue(stages.containsAll(java.util.Arrays.asList(14, 16, 17, 21, 31)));
    }
}
