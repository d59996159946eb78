import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    static GameMIDlet instance;
    private GameScreen engine = new GameScreen(this);

    public GameMIDlet() throws IOException {
        instance = this;
        Display.getDisplay(this).setCurrent(engine);
    }

    public static String getConfig(String key) {
        return instance.getAppProperty(key);
    }

    @Override
    protected final void startApp() {
        // The constructor has already shown the canvas, whose frame loop is running.
    }

    @Override
    protected final void pauseApp() {
        // The canvas itself pauses the game when it is hidden (hideNotify).
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        // A pending save request is written to slot 1 before music and the engine are stopped.
        if (engine.game.saveRequest == 1) {
            engine.game.saveManager.saveGame(1);
        }
        engine.stopMusic();
        engine.requestStop();
        notifyDestroyed();
    }

    public final void destroy() {
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (Exception e) {
        }

    }
    
}
