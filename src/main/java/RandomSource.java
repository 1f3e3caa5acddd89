import java.util.Random;

/** Random numbers, seeded from the clock; setSeed restarts the sequence. */
public class RandomSource {
	protected Random random = new Random();

	public void setSeed(long seed) { random.setSeed(seed); }

	/** 0..n-1 from the high bits: the low bits of the generator repeat with a short period. */
	public int nextInt(int n) {
		return (int) (((long) (random.nextInt() >>> 1)) * n >> 31);
	}
}
