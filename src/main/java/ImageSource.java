import com.game.engine.graphics.GameImage;

public interface ImageSource {
	/**
	 * Implementations may return null for paths they do not recognise.
	 */
	GameImage loadImage(String path);
}
