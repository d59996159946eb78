/*
 * Starts the MIDlet, declines music at the prompt (screen 0) with the right soft key, and checks
 * that the title (screen 4) has volume 0 and a title image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsAtTheMusicPromptAndASoftKeyLeadsToTheTitle() throws Exception {
        GameScreen screen = Emulator.start();
        Emulator.waitFor(screen, 0);
        Emulator.press(screen, Emulator.RSOFT);
        Emulator.waitFor(screen, 4);
        assertEquals(0, screen.getVolume());
        assertNotNull(screen.game.titleImage);
    }
}
