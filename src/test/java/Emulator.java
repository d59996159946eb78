import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

/** Starts GameMIDlet in the emulator with no window and drives its canvas by keys. */
final class Emulator {
    static final int LSOFT = -6;
    static final int RSOFT = -7;

    private Emulator() {
    }

    static GameScreen start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        for (int i = 0; i < 100 && (GameMIDlet.instance == null || Display.getDisplay(GameMIDlet.instance).getCurrent() == null); ++i) {
            Thread.sleep(50);
        }
        return (GameScreen) Display.getDisplay(GameMIDlet.instance).getCurrent();
    }

    /** Starts the game and answers the music prompt with the right soft key (music off). */
    static GameScreen startAtTitle() throws Exception {
        GameScreen screen = start();
        waitFor(screen, 0);
        press(screen, RSOFT);
        waitFor(screen, 4);
        return screen;
    }

    /** Starts a new game from the title and stops at the difficulty choice. */
    static GameScreen startNewGame() throws Exception {
        GameScreen screen = startAtTitle();
        press(screen, '5');
        waitFor(screen, 36);
        return screen;
    }

    /** Loads a level (by index) as the game does, and waits for play on it. */
    static void play(GameScreen screen, int level) throws InterruptedException {
        screen.game.level = level;
        screen.game.menu.currentScreen = null;
        screen.game.setScreen(2);
        waitFor(screen, 13);
        Thread.sleep(300);
    }

    /** Waits up to five seconds for the frame loop to reach a screen. */
    static void waitFor(GameScreen screen, int screenState) throws InterruptedException {
        for (int i = 0; i < 100 && screen.game.screenState != screenState; ++i) {
            Thread.sleep(50);
        }
        assertEquals(screenState, screen.game.screenState);
    }

    /** Waits for the layout of a menu screen, which the frame loop loads after it sets the screen. */
    static UiComponent form(GameScreen screen) throws InterruptedException {
        for (int i = 0; i < 100 && screen.game.menu.currentScreen == null; ++i) {
            Thread.sleep(50);
        }
        return screen.game.menu.currentScreen;
    }

    /** Steps a button menu's cursor down to a button and fires it. */
    static void choose(GameScreen screen, int button) throws InterruptedException {
        while (form(screen).selected != button) {
            press(screen, '8');
        }
        press(screen, '5');
    }

    /** Holds a key for two frames, as a player does, so the frame loop sees it. */
    static void press(GameScreen screen, int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes) {
            screen.keyPressed(keyCode);
            Thread.sleep(200);
            screen.keyReleased(keyCode);
            Thread.sleep(100);
        }
    }
}
