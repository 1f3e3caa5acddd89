import javax.microedition.lcdui.Graphics;

/**
 * A ball in free flight: GR's boss volleys and LS's balls. It rises about 10 px and falls back
 * about 200 ms after launch, so a volley from y 224 has passed y 320 within about 430 ms.
 * Velocities are in px per second (milli-px per ms); parts of a pixel carry over between steps.
 */
public class Shot {
	static final int GRAVITY = 2, LIFT = -200, SPREAD = 30;
	public int x, y, state, size, frameIndex;
	public Frame frame;
	protected SpriteBank sheet;
	protected int type, vx, vy, fracX, fracY;

	public Shot(SpriteBank sheet, int type, int size) {
		this.sheet = sheet;
		setType(type, size);
	}

	/** Type 0..6 sets the sideways speed (3 rises straight); the frame is type + 7 per size. */
	public void setType(int type, int size) {
		this.type = type;
		this.size = size;
		frame = sheet.getFrame(type + 7 * size);
	}
	public void place(int type, int size) { setType(type, size); }
	public void setVelocity(int type, int size) { setType(type, size); }

	public void launch(int x, int y) {
		this.x = x;
		this.y = y;
		fracX = 0;
		fracY = 0;
		vx = (type - 3) * SPREAD;
		vy = LIFT;
		state = 1;
	}

	/** No ground here: LS lands its balls itself and GR pools a shot past y 320. */
	public void step(int delta) {
		vy += GRAVITY * delta;
		fracX += vx * delta;
		fracY += vy * delta;
		x += fracX / 1000;
		y += fracY / 1000;
		fracX %= 1000;
		fracY %= 1000;
	}
	public void move(int delta) { step(delta); }

	public void paint(Graphics g) {
		frame.draw(g, x, y, 0);
	}
}
