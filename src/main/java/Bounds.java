/**
 * Plain record of many int fields; overlaps reports strict intersection of the
 * top/bottom/left/right edges, so rectangles that only touch return false.
 */
public class Bounds {
	int right;
	int x;
	int[] itemIds;
	int flags;
	int state;
	int startFrame;
	int endFrame;
	int value;
	int extentX;
	int extentY;
	int margin;
	int y;
	int width;
	int top;
	int bottom;
	int left;

	public final boolean overlaps(Bounds other) {
		return this.top < other.bottom && this.bottom > other.top && this.left < other.right && this.right > other.left;
	}
}
