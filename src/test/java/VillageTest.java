import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The village 梅村 (level 41), its villagers and menus, the pause menu and the world map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VillageTest {
    private static GameScreen screen;
    private static GameState game;

    @BeforeClass
    public static void startGame() throws Exception {
        screen = Emulator.startNewGame();
        game = screen.game;
        Emulator.play(screen, 40);
    }

    /** Walks up to the villager of a type and talks it through to its menu. */
    private static void talkTo(int type) throws InterruptedException {
        for (Player2 npc : game.npcs) {
            if (npc.itemIds[0] == type) {
                game.player.y = npc.y;
            }
        }
        Emulator.press(screen, '5');
        Thread.sleep(600);
        Emulator.press(screen, '5');
    }

    @Test
    public void aShopBuysWithinCopperAndTheStackAndSells() throws Exception {
        talkTo(2);
        Emulator.waitFor(screen, 32);
        Emulator.choose(screen, 3);
        Emulator.waitFor(screen, 29);
        // Row 0 is the healing potion (item 9) at 400 copper: two of them.
        game.gold = 1000;
        Emulator.press(screen, '5');
        assertTrue(game.pendingPrompt);
        Thread.sleep(300);
        Emulator.press(screen, '6', Emulator.LSOFT);
        assertEquals(200, game.gold);
        assertEquals(2, game.inventory[9][1]);
        // A full stack of 99 is refused, and too little copper leads to the copper offer.
        game.inventory[9][1] = 99;
        game.gold = 1000;
        Emulator.press(screen, '5');
        assertEquals("数量已满", game.messageLines[0]);
        Thread.sleep(1500);
        game.gold = 100;
        Emulator.press(screen, '5');
        Emulator.waitFor(screen, 35);
        assertEquals(3, game.smsPurchase.purchaseType);
        Emulator.press(screen, Emulator.RSOFT);
        Emulator.waitFor(screen, 29);
        Emulator.press(screen, Emulator.RSOFT);
        Emulator.waitFor(screen, 32);
        // Selling one potion brings a tenth of its price.
        Emulator.choose(screen, 5);
        Emulator.waitFor(screen, 30);
        Emulator.press(screen, '5');
        assertEquals(140, game.gold);
        assertEquals(98, game.inventory[9][1]);
        Emulator.press(screen, Emulator.RSOFT);
        Emulator.waitFor(screen, 32);
    }

    @Test
    public void bUpgradesAchievementsAndPillsFromTheStatusMenu() throws Exception {
        game.setScreen(13);
        Emulator.press(screen, Emulator.RSOFT);
        Emulator.waitFor(screen, 26);
        game.gold = 5000;
        game.weaponSlot = 1;
        // 武器 from 9 to 10 takes materials 0, 1 and 2 by level 9's row (3, 2, 1), as shown and
        // charged: the missing material 2 is bought, not row 10's (6, 4, 2).
        game.keyItems[0] = 9;
        game.inventory[0][1] = 5;
        game.inventory[1][1] = 5;
        game.inventory[2][1] = 0;
        Emulator.press(screen, '8', '8', '5');
        Emulator.waitFor(screen, 27);
        Emulator.press(screen, '5');
        assertTrue(game.pendingPrompt);
        Thread.sleep(300);
        Emulator.press(screen, '5');
        assertEquals(10, game.keyItems[0]);
        assertEquals(5000 - 300, game.gold);
        assertEquals(2, game.inventory[0][1]);
        assertEquals(3, game.inventory[1][1]);
        Emulator.press(screen, Emulator.RSOFT);
        Emulator.waitFor(screen, 26);
        Emulator.press(screen, '8', '5');
        Emulator.waitFor(screen, 37);
        // The weapon achievement (entry 0) is done with weaponSlot 1.
        assertTrue(Emulator.form(screen).findChildByName("label33").text.endsWith("完成)"));
        Emulator.press(screen, Emulator.RSOFT);
        Emulator.waitFor(screen, 26);
        // 道具: a 大增力丸 (item 16) raises 力 by 2, and the next stops at the cap of 99.
        for (int[] row : game.inventory) {
            row[1] = 0;
        }
        game.inventory[16][1] = 2;
        game.playerHealth = 96;
        while (game.menu.listScreen.selected != 1) {
            Emulator.press(screen, '8');
        }
        Emulator.press(screen, '5');
        Emulator.waitFor(screen, 34);
        Emulator.press(screen, '5');
        assertEquals(98, game.playerHealth);
        Emulator.press(screen, '5');
        assertEquals(99, game.playerHealth);
        assertEquals(0, game.inventory[16][1]);
        Emulator.press(screen, Emulator.RSOFT);
        Emulator.waitFor(screen, 26);
        Emulator.press(screen, Emulator.RSOFT);
        Emulator.waitFor(screen, 13);
    }

    @Test
    public void cTeleportAndHealCostCopper() throws Exception {
        // The teleporter of 梅村 shows once 兰村 (node 15) has been reached.
        game.menu.visitedMax = 15;
        Emulator.play(screen, 40);
        game.gold = 3000;
        talkTo(3);
        Emulator.waitFor(screen, 39);
        Emulator.press(screen, '5');
        Thread.sleep(300);
        Emulator.press(screen, '5');
        // Choosing the village it stands in costs 1000 and resumes play there.
        Emulator.waitFor(screen, 13);
        assertEquals(2000, game.gold);
        assertEquals(40, game.level);

        game.player.health = 10;
        talkTo(1);
        Thread.sleep(600);
        assertTrue(game.purchasePending);
        Emulator.press(screen, Emulator.LSOFT);
        assertEquals(1000, game.gold);
        assertEquals(game.maxHealth, game.player.health);
    }

    @Test
    public void dThePauseMenuAndALockedNodeOnTheMap() throws Exception {
        Emulator.press(screen, Emulator.LSOFT);
        Emulator.waitFor(screen, 14);
        Emulator.press(screen, '8', '5');
        Emulator.waitFor(screen, 5);
        Emulator.press(screen, Emulator.RSOFT);
        Emulator.waitFor(screen, 14);
        Emulator.choose(screen, 0);
        Emulator.waitFor(screen, 13);

        // Leaving 梅村 (node 3, the furthest reached) to the right: level 4 stays locked until
        // quest row 3 is cleared.
        game.menu.visitedMax = 3;
        game.player.y = game.mapWidth - 40;
        screen.keyPressed('6');
        Emulator.waitFor(screen, 25);
        screen.keyReleased('6');
        Thread.sleep(1500);
        assertEquals("下一关卡未开启", game.messageLines[0]);
        assertEquals(3, game.menu.currentNode);
    }
}
