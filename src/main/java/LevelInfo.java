/** Per LS level: {targets to finish the level, targets on screen at once}. */
public class LevelInfo {
	public static final int[][] limits = {{5, 2}, {6, 2}, {6, 3}, {7, 3}, {8, 3}};
	public static final int[][] STAGE_INFO = limits;
}
