import javax.microedition.lcdui.Graphics;

/**
 * One of LS's five pickups. States: 0 falls to the ground line, 1 rests, 3 gone (LS pools it).
 * type = kind + variant numbers the five pool slots 0..4: 0 is LS's bonus, 1..4 pass param to
 * Level's applyPowerA..D.
 */
public class Hazard {
	static final int REST_MS = 5000;
	public Sprite body;
	public int kind, type, param, state;
	protected int timer;

	/** The last two arguments are always 0 and unused. */
	public Hazard(SpriteBank sheet, int kind, int variant, int p4, int p5) {
		body = new Sprite();
		body.setBank(sheet);
		body.setSequence(0);
		this.kind = kind;
		type = kind + variant;
		param = variant;
	}

	/** Also resets a reused pickup: LS pools a collected one without changing its state. */
	public void place(int x, int y) {
		body.setX(x);
		body.setY(y);
		state = 0;
		timer = 0;
	}

	/** Falls 0.1 px per ms; x is in 0..239 (LS:541), the ground array is 240 wide. */
	public void update(int delta, int[] ground) {
		body.advance(delta);
		if (state == 0) {
			int y = body.y + delta / 10;
			if (y >= ground[body.x]) {
				y = ground[body.x];
				state = 1;
			}
			body.setY(y);
		} else if ((timer += delta) >= REST_MS) {
			state = 3;
		}
	}

	public void paint(Graphics g) {
		if (state != 3) {
			body.paint(g);
		}
	}
}
