/*
 * Declares one lookup turning a path string into an Image.
 */
import javax.microedition.lcdui.Image;

public interface ImageSource {
	Image loadImage(String path);
}
