import javax.microedition.lcdui.Graphics;

/**
 * The player of every stage: one sprite standing on the ground array, its shots, health 0..100,
 * weapon 0..6 and two item counters. Each scene calls these under its own names; the aliases sit
 * beside the one implementation. Scenes do the collision tests and report damage and hits back.
 */
public class Level {
    static final int SHOTS = 8, FIRE_MS = 250, GRACE_MS = 1000, BOSS_DAMAGE = 50, ENEMY_DAMAGE = 10;
    static final float JUMP = 0.45f, GRAVITY = 0.0015f;
    // Shot speed in tenths of a px per ms for types 0 up-left, 1 up, 2 up-right, 3 left, 4 right.
    static final int[] SHOT_DX = {-2, 0, 2, -3, 3};
    static final int[] SHOT_DY = {-2, -3, -2, 0, 0};

    public Sprite exit, hero, ball, player, cursor, sprite;
    public int fuel, health, gauge, energy;
    public int kind, markerIndex, frameIndex, digitIndex, weapon;
    public int extraLeft, bonusACount, extraLeftCount, leftExtras, leftBonus, firstItemCount;
    public int extraRight, bonusBCount, extraRightCount, rightExtras, rightBonus, secondItemCount;
    /** Cleared without losing health. */
    public boolean bonusReady, bonus, perfect, perfectRun;
    /** finished = defeated or cleared; defeated = health gone. */
    public boolean finished, defeated;
    /** Fixed slots, null = free; indices are what the scenes pass back. */
    public Sprite[] shots = new Sprite[SHOTS];
    public int[] shotTypes = new int[SHOTS];

    protected SpriteBank bank;
    protected int[] ground;
    protected int dir, cooldown, grace;
    protected boolean facingLeft, airborne, hitThisFrame, lostHealth;
    protected float fy, speed;

    public Level(byte[] record, int stage) {
        bank = Assets.loadBank(4096);
        bank.setImages(Assets.loadImages(4106));
        Sprite s = new Sprite();
        s.setBank(bank);
        s.setX(120);
        s.setY(224);
        exit = hero = ball = player = cursor = sprite = s;
        setHealth(100);
    }

    protected void setHealth(int v) {
        if (v < 0) v = 0;
        if (v > 100) v = 100;
        fuel = health = gauge = energy = v;
    }

    protected void setWeapon(int w) {
        kind = markerIndex = frameIndex = digitIndex = weapon = w;
    }

    protected void setItems(int a, int b) {
        extraLeft = bonusACount = extraLeftCount = leftExtras = leftBonus = firstItemCount = a;
        extraRight = bonusBCount = extraRightCount = rightExtras = rightBonus = secondItemCount = b;
    }

    public void setGround(int[] g) { ground = g; }
    public void setGroundLevels(int[] g) { setGround(g); }
    public void setLanes(int[] g) { setGround(g); }
    public void applyCeiling(int[] g) { setGround(g); }

    /** viewX is ignored (LS passes its view height there); the view spans -viewY to -viewY+320. */
    public void update(int dt, int viewX, int viewY) {
        // A hit starts the grace period here, so the vulnerability test holds for a whole frame.
        grace -= dt;
        if (hitThisFrame) {
            grace = GRACE_MS;
            hitThisFrame = false;
        }
        cooldown -= dt;
        if (finished) dir = 0;
        int w = ground.length;
        int x = player.x + dir * dt * 3 / 50;
        dir = 0;
        if (x < 0) x = 0;
        if (x >= w) x = w - 1;
        player.setX(x);
        if (airborne) {
            fy += speed * dt;
            speed += GRAVITY * dt;
            airborne = speed < 0 || fy < ground[x];
        }
        player.setY(airborne ? (int) fy : ground[x]);
        int top = -viewY;
        for (int i = 0; i < SHOTS; i++) {
            Sprite s = shots[i];
            if (s != null) {
                int t = shotTypes[i];
                s.setX(s.x + SHOT_DX[t] * dt / 10);
                s.setY(s.y + SHOT_DY[t] * dt / 10);
                if (s.x < 0 || s.x >= w || s.y < top || s.y > top + 320) shots[i] = null;
            }
        }
    }
    public void advance(int dt, int viewX, int viewY) { update(dt, viewX, viewY); }

    public void paint(Graphics g) {
        player.paint(g);
        for (int i = 0; i < SHOTS; i++) {
            if (shots[i] != null) shots[i].paint(g);
        }
    }

    protected void move(int d) {
        if (finished) return;
        dir = d;
        facingLeft = d < 0;
    }
    public void moveLeft() { move(-1); }
    public void runLeft() { moveLeft(); }
    public void startLeft() { moveLeft(); }
    public void moveRight() { move(1); }
    public void runRight() { moveRight(); }
    public void startRight() { moveRight(); }

    /** No direction this frame; a jump in the air goes on. */
    public void reset() { dir = 0; }

    public void jump() {
        if (finished || airborne) return;
        airborne = true;
        fy = player.y;
        speed = -JUMP;
    }
    public void pressUp() { jump(); }

    /** Fires upwards: up-left or up-right with a direction, else straight up. */
    public void aim(boolean withDirection, boolean left) {
        if (withDirection) facingLeft = left;
        shoot(withDirection ? (left ? 0 : 2) : 1);
    }

    public void fire() { shoot(facingLeft ? 3 : 4); }
    public void pressFire() { fire(); }

    protected void shoot(int type) {
        if (finished || cooldown > 0) return;
        for (int i = 0; i < SHOTS; i++) {
            if (shots[i] == null) {
                Sprite s = new Sprite();
                s.setBank(bank);
                s.setSequence(1);
                // Starts at the player's middle, moved a little the way it flies.
                s.setX(player.x + SHOT_DX[type] * 3);
                s.setY(player.y - 12 + SHOT_DY[type] * 4);
                shots[i] = s;
                shotTypes[i] = type;
                cooldown = FIRE_MS;
                return;
            }
        }
    }

    /** true (key 7) = previous weapon, false (key 9) = next; wraps within 0..6. */
    public void cycleWeapon(boolean back) { setWeapon((weapon + (back ? 6 : 1)) % 7); }
    public void cycleMarker(boolean b) { cycleWeapon(b); }
    public void switchWeapon(boolean b) { cycleWeapon(b); }

    public Sprite[] getShots() { return shots; }
    public Sprite[] sprites() { return shots; }
    public Sprite[] shots() { return shots; }
    public Sprite[] getBoardSprites() { return shots; }
    public Sprite[] getShotSprites() { return shots; }

    public void removeShot(int i) { shots[i] = null; }
    public void remove(int i) { removeShot(i); }

    /** Damage of shot i to the stage's boss counter. */
    public int shotPower(int i) { return BOSS_DAMAGE; }
    public int damageOf(int i) { return shotPower(i); }
    public int getShotDamage(int i) { return shotPower(i); }
    public int timeCost(int i) { return shotPower(i); }
    public int getShotPower(int i) { return shotPower(i); }

    /** Damage of shot i to an enemy; the target argument is an id, slot or kind by scene. */
    public int damageFor(int i, int target) { return ENEMY_DAMAGE; }
    public int hitValue(int i, int target) { return damageFor(i, target); }
    public int getDamage(int i, int target) { return damageFor(i, target); }

    /** Shot i hit something: it is used up. */
    public void registerHit(int i, int target) { removeShot(i); }
    public void onShotHit(int i, int target) { registerHit(i, target); }
    public void consume(int i, int target) { registerHit(i, target); }
    public void clearHit(int i, int target) { registerHit(i, target); }

    public boolean isVulnerable() { return !finished && grace <= 0; }
    public boolean canBeHit() { return isVulnerable(); }

    public void damage(int n) {
        if (finished) return;
        lostHealth = true;
        hitThisFrame = true;
        setHealth(health - n);
        if (health == 0) defeated = finished = true;
    }
    public void hurt(int n) { damage(n); }

    /** Stage cleared; LS calls it every frame until the stage ends. */
    public void win() {
        if (finished) return;
        finished = true;
        bonusReady = bonus = perfect = perfectRun = !lostHealth;
    }
    public void complete() { win(); }
    public void onClear() { win(); }
    public void finish() { win(); }

    // LS pickups of hazard types 1..4; the hazard's param is not used.
    public void applyPowerA(int p) { setHealth(health + 20); }
    public void applyPowerB(int p) { setItems(extraLeft + 1, extraRight); }
    public void applyPowerC(int p) { setItems(extraLeft, extraRight + 1); }
    public void applyPowerD(int p) { cycleWeapon(false); }
}
