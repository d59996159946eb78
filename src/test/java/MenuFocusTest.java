import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The cursor of a button menu can be seen: the selected button has a colour of its own. */
public class MenuFocusTest {
    private static final int BUTTON = 0xde8646;
    private static final int FOCUSED = 0xf4cd89;

    /** The colour inside the pause menu's button of a group (buttons at x 110, y 30 + 30 * group). */
    private static int colourOf(Image image, int group) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 114, 34 + 30 * group, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void theSelectedButtonOfThePauseMenuFollowsTheCursor() throws Exception {
        GameScreen screen = Emulator.start();
        UiComponent menu = screen.game.menu.resources.loadScreen("/ui/pause.uid");
        Image image = Image.createImage(320, 240);
        menu.paint(image.getGraphics(), 0, 0);
        assertEquals(FOCUSED, colourOf(image, 0));
        assertEquals(BUTTON, colourOf(image, 1));
        // Key code 2 is down in the widgets' codes.
        menu.onKeyPressed(2);
        menu.paint(image.getGraphics(), 0, 0);
        assertEquals(BUTTON, colourOf(image, 0));
        assertEquals(FOCUSED, colourOf(image, 1));
    }
}
