import javax.microedition.lcdui.Graphics;

/**
 * A pooled walking enemy of GR, LS, PS and WS. States: 0 falls from the top of the view to the
 * ground, 1 walks towards the point update gives, 2 plays the dying sequence, 3 finished (inert
 * until spawned again; the scene then returns it to its pool). Bank layout: sequence 0 the body,
 * 1 dying (ending), 2 the overlay of kind 2, a weak point that kills the enemy at a touch.
 */
public class Enemy {
	public Sprite body, hitBox, sprite;
	public Sprite aim, bodyBox;
	public int kind, status, slot, id, typeIndex, configIndex, tableIndex;
	public int hitPoints;
	public int state;
	protected SpriteBank sheet;
	protected int maxHitPoints, speed, moveAcc;
	protected int[] ground;

	/** speed in px per second. side and topY are given again to spawn, which places the enemy. */
	public Enemy(int hitPoints, int slot, int side, SpriteBank bank, int speed, int kind, int row, int topY) {
		sheet = bank;
		maxHitPoints = hitPoints;
		this.speed = speed;
		this.slot = id = slot;
		this.kind = status = kind;
		typeIndex = configIndex = tableIndex = row;
		body = hitBox = sprite = new Sprite();
		body.setBank(bank);
		aim = bodyBox = new Sprite();
		aim.setBank(bank);
		// Parked as finished: the bank may be null here, so no sequence is set before spawn.
		state = 3;
	}

	public void spawn(int side, int topY) {
		setHitPoints(maxHitPoints);
		state = 0;
		moveAcc = 0;
		body.setSequence(0);
		aim.setSequence(2);
		moveTo(side == 0 ? 16 : 224, topY);
	}
	public void place(int side, int topY) { spawn(side, topY); }

	public void setGround(int[] groundY) { ground = groundY; }
	public void track(int[] groundY) { setGround(groundY); }
	public void updateCeiling(int[] groundY) { setGround(groundY); }
	public void followGround(int[] groundY) { setGround(groundY); }

	public void update(int delta, int tx, int ty) {
		if (state == 2) {
			if (!body.advance(delta)) {
				state = 3;
				// The scenes paint a finished kind 2's overlay until they pool it: park it below every view.
				aim.setY(32000);
			}
			return;
		}
		if (state == 3 || ground == null) {
			return;
		}
		int x = body.x;
		int y = body.y;
		if (state == 0) {
			y += delta * 3 / 20;
			if (y >= ground[x]) {
				y = ground[x];
				state = 1;
			}
		} else {
			// Whole pixels only; the rest carries over, so short frames still move.
			moveAcc += speed * delta;
			int step = moveAcc / 1000;
			moveAcc %= 1000;
			x = tx > x ? Math.min(x + step, tx) : Math.max(x - step, tx);
			y = ground[x];
		}
		body.advance(delta);
		aim.advance(delta);
		moveTo(x, y);
	}
	public void chase(int delta, int tx, int ty) { update(delta, tx, ty); }

	/** True if the hit counts: alive and amount > 0. Hit points at 0 or below start the dying. */
	public boolean hit(int amount) {
		if (state > 1 || amount <= 0) {
			return false;
		}
		setHitPoints(hitPoints - amount);
		if (hitPoints <= 0) {
			defeat();
		}
		return true;
	}
	public boolean takeDamage(int amount) { return hit(amount); }
	public boolean damage(int amount) { return hit(amount); }

	public void defeat() {
		if (state < 2) {
			state = 2;
			body.setSequence(1);
		}
	}
	public void explode() { defeat(); }

	public void paint(Graphics g) {
		if (state != 3 && sheet != null) {
			body.paint(g);
		}
	}

	public Sprite getOverlay() { return aim; }
	public Sprite getSprite() { return getOverlay(); }
	public Sprite getLabel() { return getOverlay(); }

	public int getX() { return body.getX(); }
	public int getY() { return body.getY(); }

	protected void setHitPoints(int hp) {
		hitPoints = hp;
	}

	/** The body stands at (x, y) by its bottom centre; the overlay sits on its top. */
	protected void moveTo(int x, int y) {
		body.setX(x);
		body.setY(y);
		aim.setX(x);
		aim.setY(y - body.currentFrame().height);
	}
}
