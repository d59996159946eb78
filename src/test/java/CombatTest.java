import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hero's swings and the enemy's blow come first; death and revival end the game's fight. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    private static GameScreen screen;
    private static GameState game;

    @BeforeClass
    public static void startGame() throws Exception {
        screen = Emulator.startNewGame();
        game = screen.game;
        // Level 2 holds one enemy of kind 0.
        Emulator.play(screen, 1);
    }

    /** Stops the enemy, facing left, and puts the hero at an offset from it, facing a given way. */
    private static Player2 besideEnemy(int offset, int facing) {
        Player2 enemy = game.enemies[0];
        enemy.state = 0;
        enemy.itemIds[4] = 0;
        enemy.extentY = 0;
        enemy.flags = 0;
        game.player.y = enemy.y + offset;
        game.player.width = enemy.width;
        game.player.flags = facing;
        return enemy;
    }

    @Test
    public void heroAndEnemyHitEachOtherForWhatCheckHitWorksOut() throws Exception {
        Player2 enemy = besideEnemy(-30, 1);
        int health = enemy.health;
        Emulator.press(screen, '5');
        // Face to face: strength 20 / 2 + the swing's 25 at upgrade level 1, less a 25th as the
        // enemy's level 2 passes it.
        assertEquals(health - 34, enemy.health);

        // From behind, both facing left and the hero past its back edge: a critical adds 10.
        Thread.sleep(300);
        enemy = besideEnemy(36, 0);
        health = enemy.health;
        Emulator.press(screen, '5');
        assertEquals(health - 44, enemy.health);

        // An enemy walking into reach attacks, and its blow of 12 costs the hero 12 less half its 防.
        enemy = besideEnemy(-20, 1);
        int heroHealth = game.player.health;
        enemy.state = 1;
        for (int i = 0; i < 40 && game.player.health == heroHealth; ++i) {
            Thread.sleep(50);
        }
        assertEquals(heroHealth - (12 - game.highScore / 2), game.player.health);

        // Holding 8 charges the special skill, quicker with little health: its swings always crit.
        Thread.sleep(300);
        enemy = besideEnemy(-30, 1);
        game.player.health = 10;
        health = enemy.health;
        screen.keyPressed('8');
        for (int i = 0; i < 40 && game.player.state != 20; ++i) {
            Thread.sleep(50);
        }
        screen.keyReleased('8');
        assertEquals(20, game.player.state);
        Thread.sleep(400);
        assertTrue(enemy.health <= health - 40);
        // A jump breaks the skill off.
        Emulator.press(screen, '2');
        assertEquals(0, game.heroSkill);
        game.player.health = game.maxHealth;
    }

    @Test
    public void heroChainsThreeSwingsThenAWeaponUpgradeHitsHarder() throws Exception {
        Thread.sleep(300);
        Player2 enemy = besideEnemy(-30, 1);
        enemy.health = 1000;
        // 5 pressed again while a swing lands chains the next, up to the third.
        for (int swing = 15; swing <= 17; ++swing) {
            screen.keyPressed('5');
            for (int i = 0; i < 20 && game.player.state != swing; ++i) {
                Thread.sleep(10);
            }
            screen.keyReleased('5');
            assertEquals(swing, game.player.state);
        }

        // 武器 from level 1 to 2 in the status menu: the swing's 30 now meets the enemy's level 2.
        Thread.sleep(500);
        game.gold = 5000;
        Emulator.press(screen, Emulator.RSOFT);
        Emulator.waitFor(screen, 26);
        Emulator.press(screen, '8', '8', '5');
        Emulator.waitFor(screen, 27);
        Emulator.press(screen, '5');
        Thread.sleep(300);
        Emulator.press(screen, '5', Emulator.RSOFT);
        Emulator.waitFor(screen, 26);
        Emulator.press(screen, Emulator.RSOFT);
        Emulator.waitFor(screen, 13);
        assertEquals(2, game.keyItems[0]);
        enemy = besideEnemy(-30, 1);
        int health = enemy.health;
        Emulator.press(screen, '5');
        assertEquals(health - 40, enemy.health);
    }

    @Test
    public void revivalAfterADartAndADeath() throws Exception {
        // Darts are thrown only once owned, for 20 energy each.
        game.energy = 100;
        Emulator.press(screen, '7');
        assertEquals(100, game.energy);
        game.equipment[0] = 1;
        Emulator.press(screen, '7');
        // 20 spent, and a point or two back since (energy returns by itself).
        assertTrue(game.energy >= 80 && game.energy <= 82);

        game.player.health = 0;
        Thread.sleep(200);
        assertTrue(game.pendingBuy);
        game.inventory[10][1] = 1;
        Thread.sleep(400);
        Emulator.press(screen, Emulator.LSOFT);
        assertEquals(game.maxHealth, game.player.health);
        assertEquals(0, game.inventory[10][1]);

        // Without the item or 5000 copper, revival goes to the SMS offer.
        game.gold = 0;
        game.player.health = 0;
        Thread.sleep(600);
        Emulator.press(screen, Emulator.LSOFT);
        Emulator.waitFor(screen, 35);
        assertEquals(3, game.smsPurchase.purchaseType);
    }

    /** Refusing revival offers the paid revival in place (SMS type 4); refused again, the game ends. */
    @Test
    public void theRefusedRevivalOffersAPaidOneInPlace() throws Exception {
        // Back from the copper offer the hero is still dead: no, then the paid offer, paid.
        Emulator.press(screen, Emulator.RSOFT);
        Emulator.waitFor(screen, 13);
        Thread.sleep(300);
        Emulator.press(screen, Emulator.RSOFT);
        Emulator.waitFor(screen, 35);
        assertEquals(4, game.smsPurchase.purchaseType);
        org.microemu.cldc.sms.Connection.setPaying(true);
        Emulator.press(screen, Emulator.LSOFT);
        Thread.sleep(400);
        Emulator.press(screen, Emulator.LSOFT);
        for (int i = 0; i < 100 && game.smsPurchase.purchaseState != 3; ++i) {
            Thread.sleep(50);
        }
        assertEquals(game.maxHealth, game.player.health);
        Emulator.press(screen, Emulator.RSOFT);
        Emulator.waitFor(screen, 13);
        Thread.sleep(300);
        assertTrue(!game.pendingBuy);

        // Unpaid: 购买失败, back to the offer, and no again ends at the title.
        org.microemu.cldc.sms.Connection.setPaying(false);
        game.player.health = 0;
        Thread.sleep(300);
        Emulator.press(screen, Emulator.RSOFT);
        Emulator.waitFor(screen, 35);
        Emulator.press(screen, Emulator.LSOFT);
        Thread.sleep(400);
        Emulator.press(screen, Emulator.LSOFT);
        for (int i = 0; i < 100 && game.smsPurchase.purchaseState != 2; ++i) {
            Thread.sleep(50);
        }
        assertEquals(0, game.player.health);
        Emulator.press(screen, Emulator.RSOFT, Emulator.RSOFT);
        Emulator.waitFor(screen, 4);
    }
}
