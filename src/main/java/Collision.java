/** The one overlap test of two absolute boxes, half-open: touching edges and empty boxes miss. */
public class Collision {
	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return Math.max(x1, x2) < Math.min(x1 + w1, x2 + w2) && Math.max(y1, y2) < Math.min(y1 + h1, y2 + h2);
	}
	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return overlaps(x1, y1, w1, h1, x2, y2, w2, h2);
	}
}
