import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    /** Starts GameMIDlet in the emulator with no window and returns its canvas. */
    static GameScreen start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        for (int i = 0; i < 100 && (GameMIDlet.instance == null || Display.getDisplay(GameMIDlet.instance).getCurrent() == null); ++i) {
            Thread.sleep(50);
        }
        return (GameScreen) Display.getDisplay(GameMIDlet.instance).getCurrent();
    }

    /** Waits up to five seconds for the frame loop to reach a screen. */
    static void waitFor(GameScreen screen, int screenState) throws InterruptedException {
        for (int i = 0; i < 100 && screen.game.screenState != screenState; ++i) {
            Thread.sleep(50);
        }
        assertEquals(screenState, screen.game.screenState);
    }

    static void press(GameScreen screen, int keyCode) throws InterruptedException {
        screen.keyPressed(keyCode);
        Thread.sleep(200);
        screen.keyReleased(keyCode);
    }

    @Test
    public void startsAtTheMusicPromptAndASoftKeyLeadsToTheTitle() throws Exception {
        GameScreen screen = start();
        Thread.sleep(300);
        waitFor(screen, 0);
        press(screen, -7);
        waitFor(screen, 4);
        assertEquals(0, screen.getVolume());
        assertEquals(true, screen.game.titleImage != null);
    }
}
