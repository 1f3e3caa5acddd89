/**
 * The enemy rows of a stage, one row per enemy type: {hit points, speed px/s, damage to the player
 * on contact, pool count, spawn cooldown ms, kind, image id, bank id}. Kind 2 carries an overlay.
 * Every stage and every LS level uses the same five rows (GR needs exactly five rows whose kind is
 * not 4; PS builds its enemies from rows 0, 1, 2 and 4); LS levels differ in LevelInfo.limits.
 */
public class Stages {
	public static final int[][] table = {
		{20, 40, 10, 1, 1500, 0, 15366, 15360},
		{20, 30, 10, 1, 1500, 0, 15367, 15361},
		{30, 30, 10, 1, 1500, 2, 15368, 15362},
		{20, 50, 10, 1, 1500, 0, 15369, 15363},
		{30, 40, 10, 1, 1500, 0, 15370, 15364}};
	public static final int[][] ENEMY_TABLE = table;
	public static final int[][] TABLE_A = table, TABLE_B = table, TABLE_C = table, TABLE_D = table, TABLE_E = table;
	public static final int[][] STAGE_0 = table, STAGE_1 = table, STAGE_2 = table, STAGE_3 = table, STAGE_4 = table;
	public static final int[][] TABLE_MODE0 = table, TABLE_MODE1 = table, TABLE_MODE2 = table, TABLE_MODE3 = table, TABLE_MODE4 = table;
}
