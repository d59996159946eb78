import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private GameScreen engine = new GameScreen(this);

    public GameMIDlet() throws IOException {
        com.a.a.d.e.a(this).a(engine);
    }

    @Override
    public final void aN() {
        // A pending save request is written to slot 1 before music and the engine are stopped.
        if (engine.game.saveRequest == 1) {
            engine.game.saveManager.saveGame(1);
        }
        engine.stopMusic();
        engine.requestStop();
        dF();
    }

    public final void destroy() {
        try {
            aN();
            dF();
        } catch (Exception e) {
        }

    }
    
}
