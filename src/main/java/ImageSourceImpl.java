/*
 * Resolves a path to an image already held in the owning menu's game object, picking one of six
 * arrays by the folder name and indexing it by the numeric file name; an empty path or an unknown
 * folder gives null.
 */
import javax.microedition.lcdui.Image;

final class ImageSourceImpl implements ImageSource {

	private final GameMenu owner;

	ImageSourceImpl(GameMenu owner) {
			this.owner = owner;
		}

	@Override
	public final Image loadImage(String path) {
			if (path.length() > 0) {
				// Folder runs from after the first '/' to the last '/', so "res/daoju/3.png" picks
				// itemImages[3]; a path with fewer than two slashes or a non-numeric name throws
				// here.
				String folder = path.substring(path.indexOf('/') + 1, path.lastIndexOf('/'));
				int index = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.')));
				if (folder.equals("wz")) {
					return this.owner.game.wzImages[index];
				}

				if (folder.equals("jm")) {
					return this.owner.game.jmImages[index];
				}

				if (folder.equals("daoju")) {
					return this.owner.game.itemImages[index];
				}

				if (folder.equals("number1")) {
					return this.owner.game.number1Images[index];
				}

				if (folder.equals("smallMap")) {
					return this.owner.game.smallMapImages[index];
				}

				if (folder.equals("head")) {
					return this.owner.game.headImages[index];
				}
			}

			return null;
		}
}
