/*
 * Drives the SMS purchase screen (screen 35) with the emulator's SMS connection set to pay or to
 * refuse, and checks what each purchase type gives. All tests share one game started at the title
 * in the @BeforeClass method, so the screen, counters, coins and gold carry over from one test to
 * the next. Each test sets the connection's paying mode itself before it buys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SmsTest {
    private static GameScreen screen;
    private static GameState game;

    @BeforeClass
    public static void startGame() throws Exception {
        screen = Emulator.startAtTitle();
        game = screen.game;
    }

    /**
     * Polls for up to five seconds (100 waits of 50 ms), then asserts, so a timeout fails showing
     * the state reached; here state 2 follows a refused payment and 3 a paid one.
     */
    private static void waitForPurchaseState(int state) throws InterruptedException {
        for (int i = 0; i < 100 && game.smsPurchase.purchaseState != state; ++i) {
            Thread.sleep(50);
        }
        assertEquals(state, game.smsPurchase.purchaseState);
    }

    /**
     * The purchase screen's result message is the text of its child named textbox0.
     */
    private static String stateText() {
        return game.menu.smsScreen.findChildByName("textbox0").text;
    }

    /** Offers an extra from the about screen, pays with the left soft key twice, waits for the result. */
    private static void buy(int type, int resultState) throws InterruptedException {
        // Offers start from the about screen (7), where the right soft key leads back after a
        // purchase ends.
        game.setScreen(7);
        game.smsPurchase.selectOption(type);
        Emulator.waitFor(screen, 35);
        Emulator.press(screen, Emulator.LSOFT);
        Thread.sleep(400);
        Emulator.press(screen, Emulator.LSOFT);
        waitForPurchaseState(resultState);
    }

    @Test
    public void theGateStopsAnUnpaidPlayerAndARefusedPaymentChangesNothing() throws Exception {
        org.microemu.cldc.sms.Connection.setPaying(false);
        // Entering level index 3 while unpaid stops at the purchase screen with type 0; the right
        // soft key declines it and returns to the title.
        game.level = 3;
        game.setScreen(2);
        Emulator.waitFor(screen, 35);
        assertEquals(0, game.smsPurchase.purchaseType);
        Emulator.press(screen, Emulator.RSOFT);
        Emulator.waitFor(screen, 4);

        buy(1, 2);
        assertEquals("购买失败，未收取您的费用，请重新购买。,", stateText());
        // A refused type 1 leaves its counter, purchaseCounters[2], and the coins at 0.
        assertEquals(0, game.smsPurchase.purchaseCounters[2]);
        assertEquals(0, game.coins);
        Emulator.press(screen, Emulator.RSOFT, Emulator.RSOFT);
        Emulator.waitFor(screen, 7);
    }

    @Test
    public void aBoughtCapHoldsInANewGameFromTheTitle() throws Exception {
        org.microemu.cldc.sms.Connection.setPaying(true);
        buy(1, 3);
        org.microemu.cldc.sms.Connection.setPaying(false);
        assertEquals(9999, game.coins);
        assertEquals(1, game.smsPurchase.purchaseCounters[2]);
        // From the title with the cursor on entry 0, 5 starts a new game, and the coins are still
        // 9999 at the difficulty choice.
        game.setScreen(4);
        game.flags[1] = 0;
        Emulator.press(screen, '5');
        Emulator.waitFor(screen, 36);
        assertEquals(9999, game.coins);
    }

    @Test
    public void eachExtraIsGivenOnceItsPaymentGoesThrough() throws Exception {
        org.microemu.cldc.sms.Connection.setPaying(true);
        buy(0, 3);
        assertEquals("购买成功，请继续享受精彩游戏！,", stateText());
        assertEquals(1, game.smsPurchase.purchaseCounters[0]);
        // Zeroing the counter and loading the extra record shows that the paid purchase was
        // written to the store.
        game.smsPurchase.purchaseCounters[0] = 0;
        game.saveManager.loadExtra();
        assertEquals(1, game.smsPurchase.purchaseCounters[0]);

        int strength = game.playerHealth;
        game.setScreen(7);
        game.smsPurchase.selectOption(2);
        Emulator.waitFor(screen, 35);
        // The type 2 offer takes an 8 before the first left soft key.
        Emulator.press(screen, '8', Emulator.LSOFT);
        Thread.sleep(400);
        Emulator.press(screen, Emulator.LSOFT);
        waitForPurchaseState(3);
        assertEquals(strength + 300, game.playerHealth);
        assertEquals("力+300", game.messageLines[0]);

        int gold = game.gold;
        buy(3, 3);
        assertEquals(gold + 30000, game.gold);

        // With health 1 of 300, a paid type 4 fills health to 300 and sets bonusReady.
        game.player.health = 1;
        game.maxHealth = 300;
        buy(4, 3);
        assertEquals(300, game.player.health);
        assertTrue(game.bonusReady);

        // Type 5 is completed by calling onPurchaseResult(true) directly, with no screen or
        // connection, and moves flags[1] to 7.
        game.smsPurchase.selectOption(5);
        game.smsPurchase.onPurchaseResult(true);
        assertEquals(3, game.smsPurchase.purchaseState);
        assertEquals(7, game.flags[1]);
    }
}
