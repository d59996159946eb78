import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.midi.Sequence;

import org.junit.Test;

public class MusicTest {
    private static Player player(GameScreen screen) throws Exception {
        Field field = GameScreen.class.getDeclaredField("player");
        field.setAccessible(true);
        return (Player) field.get(screen);
    }

    /** The track a player plays, told by its length: /n.mid holds n + 1 beats of 96 ticks. */
    private static long track(Player player) throws Exception {
        Field field = player.getClass().getDeclaredField("sequence");
        field.setAccessible(true);
        return ((Sequence) field.get(player)).getTickLength() / 96 - 1;
    }

    @Test
    public void titleAndStagePlayTheirTracksAndVolumeZeroStops() throws Exception {
        GameScreen screen = Emulator.start();
        Emulator.waitFor(screen, 0);
        Emulator.press(screen, Emulator.LSOFT);
        Emulator.waitFor(screen, 4);
        Thread.sleep(300);
        assertEquals(100, screen.getVolume());
        assertEquals(0, track(player(screen)));
        assertEquals(Player.STARTED, player(screen).getState());

        // Leaving the title for a screen without music mutes it; level 12 then plays track 2,
        // here on the sound screen of its pause menu.
        screen.game.setScreen(7);
        Thread.sleep(300);
        screen.game.level = 12;
        screen.playStageMusic();
        screen.game.setScreen(5);
        Thread.sleep(300);
        assertEquals(2, track(player(screen)));
        assertEquals(Player.STARTED, player(screen).getState());

        screen.setVolume(0);
        Thread.sleep(300);
        assertEquals(Player.PREFETCHED, player(screen).getState());
    }
}
