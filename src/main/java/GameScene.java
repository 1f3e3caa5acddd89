/*
 * Runs one level as a scene with a state field that update, render and handleInput each switch on.
 * Construction calls init, which sets STATE_INIT. After that, each update call runs one
 * runInitStep, counting initStep down from 15 to 1 while it loads banks, frames and sprites. Step
 * 1 moves to STATE_REVEAL, which hands off to STATE_RUN once the runner sprite passes 320. In
 * STATE_RUN, updateScene drives the hero's phases, a four-legged vehicle that releases pooled
 * sprites, and collisions with the level's shots, until STATE_CLEAR or STATE_FAIL records a result
 * and switches screens.
 */
import javax.microedition.lcdui.Graphics;

public class GameScene extends Scene {
    /**
     * State codes held in state; code 4 has no constant, and render's case for it paints nothing.
     */
    protected final int STATE_INIT = 0;
    protected final int STATE_RUN = 1;
    protected final int STATE_PAUSE = 2;
    protected final int STATE_REVEAL = 3;
    protected final int STATE_CLEAR = 5;
    protected final int STATE_FAIL = 6;
    protected final int STATE_QUIT = 7;
    /**
     * Choice shown in the quit confirmation: true after key 12 or 19 is pressed there, false after
     * 13 or 20; key 14 then either goes to screen 7 or returns to the pause menu.
     */
    protected boolean confirmHeld = false;
    /**
     * Sprite whose sequence the phases drive: 0 by default, 1 when phase 1 starts, 2 after a hit
     * that leaves countdown above zero, 3 when countdown falls to zero or below.
     */
    protected Sprite hero;
    protected Sprite heroSecondary;
    /**
     * Sent down from y 0 in phase 1 and moved again in phase 3; its box damages the level's exit
     * in checkCollisions.
     */
    protected Sprite tracker;
    /**
     * Parallel arrays of 20 slots where null marks an empty slot: a spawned sprite moves from a
     * poolSprites slot into an activeSprites slot, and back into the pool slot with its active
     * index once its top passes groundY.
     */
    protected Sprite[] activeSprites;
    protected Sprite[] poolSprites;
    /**
     * Hero phase for updatePhase: 0 waits 3000 ms, 1 runs the tracker down, 2 releases pooled
     * sprites every 500 ms, and 3 follows countdown reaching zero, hiding the vehicle and goal and
     * stopping collision checks.
     */
    protected int phase = 0;
    /**
     * Lowered by each level shot that hits the hero, by that shot's damageOf; at zero or below the
     * hero enters phase 3, and paintWorld draws it as a bar in steps of 25.
     */
    protected int countdown = 500;
    /**
     * Milliseconds counted in phases 0 and 2, set back to zero on each change of phase.
     */
    protected int phaseTimer;
    protected Sprite[] legSprites;
    /**
     * Health of each leg, starting at 30 and lowered by shots in checkCollisions; when all four
     * are at or below zero the vehicle goes to sequence 9.
     */
    protected int[] legHealth;
    /**
     * Shared by both vehicle sequences: it counts to 500 ms between spawns in sequence 8 and to
     * 5000 ms before the vehicle returns in sequence 9, and each switch between them sets it to
     * zero.
     */
    protected int spawnTimer;
    /**
     * Cycles between sequence 8, which carries the four leg sprites, and sequence 9 once every leg
     * is down.
     */
    protected Sprite vehicle;
    protected Sprite goalSprite;
    protected SpriteBank spriteBank;
    /**
     * Dropped in phase 3; set to null when it touches level.exit, which turns the level into a
     * clear.
     */
    protected Sprite bonusSprite;
    protected Sprite bonusShadow;
    GameCanvas host;
    protected int state;
    protected int initStep;
    /**
     * Y of the ground line, set in init step 13; sprites whose top passes it leave play, and the
     * backdrop is clipped to the area above it.
     */
    protected int groundY;
    protected int frameDelta;
    protected int savedState;
    /**
     * Byte 15 of the level data; it is passed to Level and recordResult, and only values 0 to 4
     * send a cleared level to screen 12.
     */
    protected int difficulty;
    /**
     * One entry per pixel column of the host width, all set to groundY in step 13 and handed to
     * level.setGroundLevels each frame.
     */
    protected int[] columnY;
    /**
     * Milliseconds spent in STATE_CLEAR or STATE_FAIL; the runner starts moving only after 3000.
     */
    protected int introTimer;
    /**
     * Play time counted only in STATE_RUN, added to the stored time when the result is recorded.
     */
    protected long elapsedMs;
    protected boolean paused;
    protected Level level;
    protected SpriteBank iconBank;
    protected Backdrop backdrop;
    protected Sprite footer;
    protected Sprite pointer;
    protected Sprite runner;
    protected Frame bgLayer;
    protected Frame frameLayer;
    protected Frame bandLayer;
    protected Frame gauge;
    protected Frame spareLayer;
    protected Frame badgeA;
    protected Frame badgeB;
    protected Frame barFull;
    protected Frame barLow;
    protected Frame timerBar;
    protected Frame timerFrame;
    protected Frame[] digitLayers;
    /**
     * Set by render on each call and used by the paint helpers, so they only draw correctly when
     * called from render.
     */
    protected Graphics graphics;
    protected boolean leftHeld = false;
    protected boolean rightHeld = false;
    protected boolean upHeld = false;
    protected boolean downHeld = false;
    protected boolean fireHeld = false;
    protected boolean actionHeld = false;
    protected RandomSource rng;
    protected SpriteBank menuBank;
    protected int[] menuLabelIds;
    /**
     * Highlighted pause-menu row, 0 to 2, wrapping at both ends.
     */
    protected int menuIndex;
    /**
     * Bytes from host.levelBytes(0); indexes 13, 14, 15 and 17 to 19 are read when starting and
     * ending the level.
     */
    byte[] levelData;

    /**
     * Keeps the canvas for input, screen size, scroll, text and navigation, then resets through
     * init so the first update starts loading.
     */
    public GameScene(GameCanvas gameCanvas) {
        this.host = gameCanvas;
        init();
    }

    /**
     * Resets the scene to loading: STATE_INIT with initStep 0 makes the following updates run
     * runInitStep, which is where the sprites and frames are built; render draws nothing in
     * STATE_INIT, so nothing is painted before they exist.
     */
    public void init() {
        this.levelData = this.host.levelBytes(0);
        this.elapsedMs = 0L;
        this.difficulty = this.levelData[15];
        this.state = STATE_INIT;
        this.initStep = 0;
        this.columnY = new int[this.host.width()];
        this.introTimer = 0;
        this.phaseTimer = 0;
        this.spawnTimer = 0;
        this.rng = new RandomSource();
    }

    /**
     * Stores the frame time for the helpers and dispatches on state; STATE_PAUSE and STATE_QUIT
     * fall to default, so the world stands still and elapsedMs stops growing while a menu is open.
     */
    public void update(int delta) {
        this.frameDelta = delta;
        switch (this.state) {
            case STATE_INIT:
                runInitStep();
                return;
            case STATE_RUN:
                this.elapsedMs += this.frameDelta;
                updateScene();
                return;
            case STATE_REVEAL:
                // The runner moves each frame; once its bottom edge, y plus frame top plus frame
                // height, passes 320, play begins.
                this.runner.advance(delta);
                if (this.runner.getY() + this.runner.frame().top(0) + this.runner.frame().height > 320) {
                    this.state = STATE_RUN;
                    return;
                }
                return;
            case STATE_CLEAR:
            case STATE_FAIL:
                // The world keeps updating below, so the scene goes on moving through the 3000 ms
                // delay.
                this.introTimer += delta;
                if (this.introTimer >= 3000) {
                    // After the delay the runner moves, and the result is recorded once its top,
                    // taken relative to the vertical scroll, passes 320.
                    this.runner.advance(delta);
                    if ((this.runner.getY() + this.runner.frame().top(0)) - this.host.scrollY() > 320) {
                        // time stored in the level data plus this run, in milliseconds
                        long totalMs = ((((this.levelData[17] * 3600) + (this.levelData[18] * 60)) + this.levelData[19]) * 1000) + this.elapsedMs;
                        // For stored bytes 1, 2 and 3 and elapsedMs 4500, totalMs is 3727500,
                        // totalSeconds 3727 and hours 1, and the 127 seconds left give 2 minutes
                        // and 7 seconds for recordResult.
                        long totalSeconds = totalMs / 1000;
                        int hours = (int) (totalSeconds / 3600);
                        // Hours are capped at 99; minutes and seconds come from the remainder and
                        // stay below 60.
                        if (hours > 99) {
                            hours = 99;
                        }
                        long secondsInHour = totalSeconds % 3600;
                        // The result code is 0 only when the level was cleared without losing fuel
                        // and levelData[13] is 0; anything else, a loss too, reports 1.
                        this.host.recordResult((this.level.perfect && this.levelData[13] == 0) ? 0 : 1, this.levelData[14], this.difficulty, this.elapsedMs, 1, hours, (int) (secondsInHour / 60), (int) (secondsInHour % 60));
                        if (this.state == STATE_FAIL) {
                            // A failed level goes to screen 20; a cleared one goes to screen 12
                            // only for difficulty 0 to 4.
                            this.host.goTo(20);
                        } else if (this.state == STATE_CLEAR) {
                            switch (this.difficulty) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    this.host.goTo(12);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else {
                    // Until the delay ends the runner is held at sequence 0 and y 0, so it starts
                    // moving from the top when the delay is over.
                    this.runner.setSequence(0);
                    this.runner.setY(0);
                }
                updateScene();
                return;
            default:
                return;
        }
    }

    /**
     * Keeps the Graphics for the paint helpers, then draws by state; STATE_INIT and any code
     * without a case draw nothing.
     */
    public void render(Graphics graphics) {
        this.graphics = graphics;
        switch (this.state) {
            case STATE_RUN:
                paintBackground();
                paintWorld();
                return;
            case STATE_PAUSE:
                paintBackground();
                paintMenu();
                return;
            case STATE_REVEAL:
                paintBackground();
                paintWorld();
                this.runner.paint(graphics);
                graphics.setColor(0);
                // The black band starts just past the runner frame, at y plus top plus extent(2),
                // and reaches 320 minus top pixels down, hiding the part of the world the runner
                // has not yet passed.
                graphics.fillRect(0, this.runner.getY() + this.runner.frame().top(0) + this.runner.frame().extent(2), this.host.width(), 320 - this.runner.frame().top(0));
                return;
            case 4:
            default:
                return;
            case STATE_CLEAR:
            case STATE_FAIL:
                paintBackground();
                paintWorld();
                this.runner.paintAt(graphics, 0, 0 - this.host.scrollY(), 0);
                graphics.setColor(0);
                // Black fills from the top of the view down to the runner's top, so the world
                // shows only below the runner.
                graphics.fillRect(0, 0 - this.host.scrollY(), this.host.width(), this.runner.getY() + this.runner.frame().top(0));
                return;
            case STATE_QUIT:
                paintBackground();
                // Frame 15 is the dialog; its first measured rectangle places text 44 with a
                // question mark, centred on x 120 and vertically on that rectangle's y.
                this.menuBank.frame(15).paintAt(graphics, 120, (0 - this.host.scrollY()) + 160, 0);
                Rect[] bounds = {new Rect()};
                this.menuBank.frame(15).measure(0, bounds, 1);
                this.host.fonts[0].drawString(graphics, new StringBuffer(String.valueOf(this.host.texts[this.host.language].text(44))).append("?").toString(), 120, ((0 - this.host.scrollY()) + 160) + bounds[0].y - (this.host.fonts[0].getHeight() / 2), 1);
                // Frames 18 and 17 mark which of the two choices confirmHeld selects.
                if (this.confirmHeld) {
                    this.menuBank.frame(18).paintAt(graphics, 120, (0 - this.host.scrollY()) + 160, 0);
                    return;
                } else {
                    this.menuBank.frame(17).paintAt(graphics, 120, (0 - this.host.scrollY()) + 160, 0);
                    return;
                }
        }
    }

    /**
     * Draws the HUD over the world in view space: every y subtracts host.scrollY, so the HUD stays
     * put while the view scrolls. Each bar is drawn whole under a clip whose top moves down by
     * whole gauge heights, and the clip is set back to the full view afterwards.
     */
    public void paintWorld() {
        this.bgLayer.paintAt(this.graphics, this.host.width() / 2, 0 - this.host.scrollY(), 0);
        this.bandLayer.paintAt(this.graphics, 0, (0 - this.host.scrollY()) + 160, 0);
        Rect[] bounds = {new Rect(), new Rect()};
        this.bandLayer.measure(0, bounds, 0);
        if (this.level.fuel > 0) {
            // Fuel shows in steps of 5: at fuel 73, (100 - 73) / 5 is 5, so the clip top drops
            // five gauge heights and that much of the bar is hidden.
            int height = this.gauge.height * ((100 - this.level.fuel) / 5);
            this.graphics.setClip(bounds[0].x, (((bounds[0].y + height) + (0 - this.host.scrollY())) + 160) - 0, bounds[0].width, bounds[0].height);
            // Above 30 fuel the full bar frame is drawn; at 30 or less the low one is drawn.
            if (this.level.fuel > 30) {
                this.barFull.paintAt(this.graphics, 0, (0 - this.host.scrollY()) + 160, 0);
            } else {
                this.barLow.paintAt(this.graphics, 0, (0 - this.host.scrollY()) + 160, 0);
            }
            this.graphics.setClip(0, 0 - this.host.scrollY(), this.host.width(), this.host.height());
        }
        this.timerFrame.paintAt(this.graphics, 240, (0 - this.host.scrollY()) + 160, 0);
        if (this.countdown > 0) {
            this.timerFrame.measure(0, bounds, 0);
            // The countdown shows in steps of 25 out of 500: at 400, (500 - 400) / 25 is 4, so
            // four gauge heights of the timer bar are clipped away.
            int offset = this.gauge.height * ((500 - this.countdown) / 25);
            if (offset >= this.gauge.height * 20) {
                offset = this.gauge.height * 19;
            }
            this.graphics.setClip(bounds[0].x + 240, ((((bounds[0].y + offset) + (0 - this.host.scrollY())) + 160) - 0) + 0, bounds[0].width, bounds[0].height);
            this.timerBar.paintAt(this.graphics, 240, (0 - this.host.scrollY()) + 160, 0);
            this.graphics.setClip(0, 0 - this.host.scrollY(), this.host.width(), this.host.height());
        }
        // Badges fill the two rectangles measured from bandLayer in order, so when only extraRight
        // is above zero badgeB takes the first; the second slot sits one pixel higher.
        int slot = 0;
        this.bandLayer.measure(0, bounds, 1);
        if (this.level.extraLeft > 0) {
            this.badgeA.paintAt(this.graphics, bounds[slot].x, ((bounds[slot].y + (0 - this.host.scrollY())) + 160) - slot, 0);
            slot++;
        }
        if (this.level.extraRight > 0) {
            this.badgeB.paintAt(this.graphics, bounds[slot].x, ((bounds[slot].y + (0 - this.host.scrollY())) + 160) - slot, 0);
            slot++;
        }
        this.bgLayer.measure(0, bounds, 0);
        // level.kind picks one of the seven frames loaded in step 9, so it must stay within 0 to
        // 6.
        this.digitLayers[this.level.kind].paintAt(this.graphics, bounds[0].x + (this.host.width() / 2), (bounds[0].y + 0) - this.host.scrollY(), 0);
        this.frameLayer.paintAt(this.graphics, this.host.width(), (0 - this.host.scrollY()) + 320, 0);
    }

    /**
     * Paints the playfield back to front and uses clips to cut sprites: the backdrop only above
     * groundY, the tracker only below the hero's bounds, and the active sprites only below the
     * vehicle's first box. Each clip is set back to the whole view before the next group is drawn.
     */
    public void paintBackground() {
        this.graphics.setClip(0, 0 - this.host.scrollY(), this.host.width(), this.groundY + this.host.scrollY());
        this.backdrop.paint(this.graphics);
        this.graphics.setClip(0, 0 - this.host.scrollY(), this.host.width(), this.host.height());
        Rect[] heroBounds = {new Rect()};
        this.hero.getBounds(0, heroBounds);
        // In phase 3 the vehicle, its legs and the goal are not drawn; the legs show only while
        // the vehicle runs sequence 8.
        if (this.phase != 3) {
            this.vehicle.paint(this.graphics);
            if (this.vehicle.sequence() == 8) {
                for (int i = 0; i < 4; i++) {
                    this.legSprites[i].paint(this.graphics);
                }
            }
        }
        if (this.phase != 3) {
            this.goalSprite.paint(this.graphics);
        }
        this.hero.paint(this.graphics);
        this.graphics.setClip(0, heroBounds[0].height + this.hero.y, this.host.width(), this.host.height());
        this.tracker.paint(this.graphics);
        this.graphics.setClip(0, 0 - this.host.scrollY(), this.host.width(), this.host.height());
        Rect[] vehicleBoxes = {new Rect(), new Rect()};
        this.vehicle.getBox(vehicleBoxes, 1);
        this.graphics.setClip(0, vehicleBoxes[0].y + this.vehicle.y, this.host.width(), this.host.height());
        for (int i = 0; i < this.activeSprites.length; i++) {
            if (this.activeSprites[i] != null) {
                this.activeSprites[i].paint(this.graphics);
            }
        }
        this.graphics.setClip(0, 0 - this.host.scrollY(), this.host.width(), this.host.height());
        // The bonus sprite and its shadow appear only in phase 3, and stop being drawn once
        // bonusSprite is set to null at the exit.
        if (this.phase == 3 && this.bonusSprite != null) {
            this.bonusSprite.paint(this.graphics);
            this.bonusShadow.paint(this.graphics);
        }
        this.level.paint(this.graphics);
        this.pointer.paint(this.graphics);
        this.footer.paint(this.graphics);
        this.graphics.setColor(0);
        // The black rectangle starts below the footer frame and covers the area under the ground
        // strip.
        this.graphics.fillRect(this.footer.x, this.footer.y + this.footer.extent(0) + this.footer.top(0), this.host.width(), (this.host.height() - this.footer.y) + this.footer.extent(0));
    }

    /**
     * Advances one frame of play: the phases and vehicle first, then the goal, then the level with
     * the current column heights and scroll, then either collisions or, in phase 3, the bonus
     * drop. Each end check needs STATE_RUN, so it fires once; the clear is tested first, so a
     * frame that meets both ends as a clear.
     */
    public void updateScene() {
        updatePhase();
        this.goalSprite.advance(this.frameDelta);
        this.level.setGroundLevels(this.columnY);
        this.level.advance(this.frameDelta, this.host.scrollX(), this.host.scrollY());
        if (this.phase != 3) {
            checkCollisions();
        } else if (this.bonusSprite != null) {
            // The bonus falls only while above groundY, and the shadow copies its position each
            // frame; touching the level's exit clears the reference, which the check below turns
            // into a clear in the same frame.
            if (this.bonusSprite.getY() < this.groundY) {
                this.bonusSprite.advance(this.frameDelta);
            }
            this.bonusShadow.setX(this.bonusSprite.x);
            this.bonusShadow.setY(this.bonusSprite.y);
            this.bonusShadow.advance(this.frameDelta);
            if (this.bonusSprite.collidesWith(this.level.exit)) {
                this.bonusSprite = null;
            }
        }
        if (this.phase == 3 && this.bonusSprite == null && this.state == STATE_RUN) {
            this.state = STATE_CLEAR;
            this.level.complete();
            this.runner.setSequence(0);
            this.runner.setY(0);
        }
        if (this.level.fuel <= 0 && this.state == STATE_RUN) {
            this.state = STATE_FAIL;
            this.runner.setSequence(0);
            this.runner.setY(0);
        }
    }

    /**
     * Steps the hero's current phase, then the vehicle unless in phase 3, then the active sprites.
     * A false result from advance is where the code switches a sprite to its next sequence.
     */
    public void updatePhase() {
        switch (this.phase) {
            case 0:
                // A hit sequence 2 plays out and the hero returns to 0; after 3000 ms in this
                // phase the hero takes sequence 1 and the tracker restarts at y 0.
                if (this.hero.sequence() == 2 && !this.hero.advance(this.frameDelta)) {
                    this.hero.setSequence(0);
                }
                this.phaseTimer += this.frameDelta;
                if (this.phaseTimer >= 3000) {
                    this.phase = 1;
                    this.phaseTimer = 0;
                    this.hero.setSequence(1);
                    this.tracker.setY(0);
                    break;
                }
                break;
            case 1:
                if (this.hero.sequence() == 2 && !this.hero.advance(this.frameDelta)) {
                    this.hero.setSequence(1);
                    this.hero.setSequence(0);
                    this.hero.setX(120);
                    this.hero.setY(0);
                }
                this.hero.advance(this.frameDelta);
                this.tracker.advance(this.frameDelta);
                // Once the tracker's top, y minus frame height, is past groundY, the hero goes
                // back to x 120, y 0, and phase 0 counts its 3000 ms from zero because phaseTimer
                // was cleared on entering phase 1.
                if (this.tracker.getY() - this.tracker.frame().height > this.groundY) {
                    this.phase = 0;
                    this.hero.setSequence(0);
                    this.hero.setX(120);
                    this.hero.setY(0);
                    break;
                }
                break;
            case 2:
                this.hero.advance(this.frameDelta);
                this.phaseTimer += this.frameDelta;
                // Every 500 ms one pooled sprite is released at x 120, at the height of the hero's
                // current frame.
                if (this.phaseTimer >= 500) {
                    Rect rect = new Rect();
                    this.hero.readFrame(rect);
                    // move one pooled sprite into the first free active slot
                    for (int i = 0; i < this.activeSprites.length; i++) {
                        if (this.activeSprites[i] == null) {
                            for (int j = 0; j < this.poolSprites.length; j++) {
                                if (this.poolSprites[j] != null) {
                                    this.activeSprites[i] = this.poolSprites[j];
                                    this.poolSprites[j] = null;
                                    this.activeSprites[i].setX(120);
                                    this.activeSprites[i].setY(rect.height);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    this.phaseTimer = 0;
                }
                // The phase ends only when every active slot is filled and all 20 tops are at or
                // below groundY; then each sprite goes back to the pool slot with its own index.
                boolean allBelowGround = true;
                for (int i = 0; i < this.activeSprites.length; i++) {
                    if (this.activeSprites[i] == null || this.activeSprites[i].y - this.activeSprites[i].frame().height < this.groundY) {
                        allBelowGround = false;
                        break;
                    }
                }
                if (allBelowGround) {
                    this.phase = 0;
                    for (int i = 0; i < this.activeSprites.length; i++) {
                        this.poolSprites[i] = this.activeSprites[i];
                        this.activeSprites[i] = null;
                    }
                    this.hero.setSequence(0);
                    this.hero.setX(120);
                    this.hero.setY(0);
                    this.phaseTimer = 0;
                    break;
                }
                break;
            case 3:
                this.hero.advance(this.frameDelta);
                // The tracker moves only while its y is greater than 0.
                if (this.tracker.getY() > 0) {
                    this.tracker.advance(this.frameDelta);
                    break;
                }
                break;
        }
        if (this.phase != 3) {
            switch (this.vehicle.sequence()) {
                case 8:
                    // In sequence 8, while the vehicle's own animation still runs, the legs are
                    // pinned to its four boxes; once the animation stops, the legs animate and the
                    // vehicle releases sprites.
                    if (!this.vehicle.advance(this.frameDelta)) {
                        int[] idleSequences = {11, 15, 19, 23};
                        int[] hitSequences = {12, 16, 20, 24};
                        for (int i = 0; i < 4; i++) {
                            // A living leg that is in neither its idle nor its hit sequence is put
                            // into idle; a hit sequence plays to its end and returns to idle; any
                            // other leg, a dead one included, just advances.
                            if (this.legHealth[i] > 0 && this.legSprites[i].sequence() != idleSequences[i] && this.legSprites[i].sequence() != hitSequences[i]) {
                                this.legSprites[i].setSequence(idleSequences[i]);
                            } else if (this.legSprites[i].sequence() == hitSequences[i]) {
                                if (!this.legSprites[i].advance(this.frameDelta)) {
                                    this.legSprites[i].setSequence(idleSequences[i]);
                                }
                            } else {
                                this.legSprites[i].advance(this.frameDelta);
                            }
                        }
                        this.spawnTimer += this.frameDelta;
                        // Every 500 ms a coin flip picks a side: the first spawns at box 0's x
                        // with sequence 7 or 6 if leg 0 or 1 lives, the second at box 1's x with 7
                        // or 5 if leg 2 or 3 lives, and both use box 1's y. Nothing spawns if that
                        // side has no living leg or no slot or pooled sprite is free, and the
                        // timer restarts either way.
                        if (this.spawnTimer >= 500) {
                            Rect[] spawnPoints = {new Rect(), new Rect()};
                            this.vehicle.getBox(spawnPoints, 1);
                            for (int i = 0; i < this.activeSprites.length; i++) {
                                if (this.activeSprites[i] == null) {
                                    for (int j = 0; j < this.poolSprites.length; j++) {
                                        if (this.poolSprites[j] != null) {
                                            if (this.rng.nextInt(2) == 0) {
                                                if (this.legHealth[0] > 0 || this.legHealth[1] > 0) {
                                                    this.activeSprites[i] = this.poolSprites[j];
                                                    this.poolSprites[j] = null;
                                                    this.activeSprites[i].setX(spawnPoints[0].x + this.vehicle.x);
                                                    if (this.rng.nextInt(2) == 0) {
                                                        this.activeSprites[i].setSequence(7);
                                                    } else {
                                                        this.activeSprites[i].setSequence(6);
                                                    }
                                                    this.activeSprites[i].setY(spawnPoints[1].y + this.vehicle.y);
                                                    break;
                                                } else {
                                                    break;
                                                }
                                            } else if (this.legHealth[2] > 0 || this.legHealth[3] > 0) {
                                                this.activeSprites[i] = this.poolSprites[j];
                                                this.poolSprites[j] = null;
                                                this.activeSprites[i].setX(spawnPoints[1].x + this.vehicle.x);
                                                if (this.rng.nextInt(2) == 0) {
                                                    this.activeSprites[i].setSequence(7);
                                                } else {
                                                    this.activeSprites[i].setSequence(5);
                                                }
                                                this.activeSprites[i].setY(spawnPoints[1].y + this.vehicle.y);
                                                break;
                                            } else {
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            this.spawnTimer = 0;
                        }
                        // With all four legs at zero or below, the vehicle and goal switch to
                        // sequences 9 and 26 and the 5000 ms wait below begins.
                        if (this.legHealth[0] <= 0 && this.legHealth[1] <= 0 && this.legHealth[2] <= 0 && this.legHealth[3] <= 0) {
                            this.vehicle.setSequence(9);
                            this.goalSprite.setSequence(26);
                            this.spawnTimer = 0;
                        }
                    } else {
                        Rect[] legBoxes = new Rect[4];
                        for (int i = 0; i < 4; i++) {
                            legBoxes[i] = new Rect();
                        }
                        this.vehicle.getBox(legBoxes, 0);
                        for (int i = 0; i < 4; i++) {
                            this.legSprites[i].setX(legBoxes[i].x + this.vehicle.x);
                            this.legSprites[i].setY(legBoxes[i].y + this.vehicle.y);
                        }
                    }
                    break;
                case 9:
                    // In sequence 9, after the animation ends and 5000 ms pass, the vehicle
                    // returns at x 120, y 0 with sequence 8, and each leg restarts its first
                    // sequence with 30 health.
                    if (!this.vehicle.advance(this.frameDelta)) {
                        this.spawnTimer += this.frameDelta;
                        if (this.spawnTimer >= 5000) {
                            this.goalSprite.setSequence(27);
                            this.vehicle.setSequence(8);
                            this.vehicle.setY(0);
                            this.vehicle.setX(120);
                            Rect[] legBoxes = new Rect[4];
                            for (int i = 0; i < 4; i++) {
                                legBoxes[i] = new Rect();
                            }
                            this.vehicle.getBox(legBoxes, 0);
                            int[] startSequences = {10, 14, 18, 22};
                            for (int i = 0; i < 4; i++) {
                                this.legSprites[i].setSequence(startSequences[i]);
                                this.legSprites[i].setX(legBoxes[i].x + this.vehicle.x);
                                this.legSprites[i].setY(legBoxes[i].y + this.vehicle.y);
                                this.legHealth[i] = 30;
                            }
                            this.spawnTimer = 0;
                            break;
                        }
                    }
                    break;
            }
        }
        // An active sprite whose top passes groundY goes back to the pool slot with its own index;
        // only sprites still active are advanced.
        for (int i = 0; i < this.activeSprites.length; i++) {
            if (this.activeSprites[i] != null && this.activeSprites[i].y - this.activeSprites[i].frame().height > this.groundY) {
                this.poolSprites[i] = this.activeSprites[i];
                this.activeSprites[i] = null;
            }
            if (this.activeSprites[i] != null) {
                this.activeSprites[i].advance(this.frameDelta);
            }
        }
    }

    /**
     * Tests the level's shots against the legs, the goal and the hero in that order, then the
     * tracker and active sprites against the level's exit. sprites() is fetched again before each
     * pass because the pass before may have removed a shot.
     */
    public void checkCollisions() {
        int i = 0;
        Sprite[] sprites = this.level.sprites();
        for (int shot = 0; shot < sprites.length; shot++) {
            if (sprites[shot] != null) {
                Rect[] shotBox = {new Rect()};
                sprites[shot].getBox(shotBox, 0);
                int[] hitSequences = {12, 16, 20, 24};
                int[] deadSequences = {13, 17, 21, 25};
                // Each shot damages at most the first leg it overlaps, by its damageOf; the leg
                // shows its dead sequence at zero or below and otherwise its hit sequence, and the
                // shot is removed. Health can go below zero.
                for (int leg = 0; leg < 4; leg++) {
                    Rect[] legBox = {new Rect()};
                    this.legSprites[leg].getBox(legBox, 0);
                    if (Collision.overlaps(shotBox[0].x + sprites[shot].x, shotBox[0].y + sprites[shot].y, shotBox[0].width, shotBox[0].height, legBox[0].x + this.legSprites[leg].x, legBox[0].y + this.legSprites[leg].y, legBox[0].width, legBox[0].height)) {
                        this.legHealth[leg] = this.legHealth[leg] - this.level.damageOf(shot);
                        if (this.legHealth[leg] <= 0) {
                            this.legSprites[leg].setSequence(deadSequences[leg]);
                        } else {
                            this.legSprites[leg].setSequence(hitSequences[leg]);
                        }
                        this.level.remove(shot);
                        break;
                    }
                }
            }
        }
        Sprite[] sprites2 = this.level.sprites();
        // Only the first shot touching the goal is removed each frame; the goal takes no damage
        // here.
        for (int shot = 0; shot < sprites2.length; shot++) {
            if (sprites2[shot] != null && sprites2[shot].collidesWith(this.goalSprite)) {
                this.level.remove(shot);
                break;
            }
        }
        Sprite[] sprites3 = this.level.sprites();
        // Only the first shot touching the hero counts each frame: with countdown 500 and a
        // damageOf of 30 it drops to 470. At zero or below the hero takes sequence 3 and phase 3
        // begins; otherwise it takes hit sequence 2, which updatePhase plays out.
        while (true) {
            if (i >= sprites3.length) {
                break;
            } else if (sprites3[i] != null && sprites3[i].collidesWith(this.hero)) {
                this.countdown -= this.level.damageOf(i);
                if (this.countdown <= 0) {
                    this.hero.setSequence(3);
                    this.phase = 3;
                } else {
                    this.hero.setSequence(2);
                }
                this.level.remove(i);
                break;
            } else {
                i++;
            }
        }
        Rect[] exitBox = {new Rect()};
        this.level.exit.getBox(exitBox, 0);
        // The exit takes damage once if the tracker overlaps it, and once more for the first active
        // sprite that overlaps it, so there are at most two damage calls per frame.
        if (this.level.isVulnerable()) {
            Rect[] trackerBox = {new Rect()};
            this.tracker.getBox(trackerBox, 0);
            if (Collision.overlaps(exitBox[0].x + this.level.exit.x, exitBox[0].y + this.level.exit.y, exitBox[0].width, exitBox[0].height, trackerBox[0].x + this.tracker.x, trackerBox[0].y + this.tracker.y, trackerBox[0].width, trackerBox[0].height)) {
                this.level.damage(15);
            }
        }
        // isVulnerable is asked again here, after the tracker may already have dealt damage this
        // frame.
        if (this.level.isVulnerable()) {
            for (int j = 0; j < this.activeSprites.length; j++) {
                if (this.activeSprites[j] != null) {
                    Rect[] spriteBox = {new Rect()};
                    this.activeSprites[j].getBox(spriteBox, 0);
                    if (Collision.overlaps(exitBox[0].x + this.level.exit.x, exitBox[0].y + this.level.exit.y, exitBox[0].width, exitBox[0].height, spriteBox[0].x + this.activeSprites[j].x, spriteBox[0].y + this.activeSprites[j].y, spriteBox[0].width, spriteBox[0].height)) {
                        this.level.damage(15);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Runs one loading step per update call. Step 0 jumps to 15, and each later step decrements
     * initStep, so steps run from 15 down to 1: level, icon bank, footer and ground, backdrop,
     * runner, HUD frames, digit frames, menu bank, then the sprites, with steps 8 and 5 to 2 only
     * counting down. Step 14 must come before 13, which gives the pointer the icon bank. Step 1
     * switches to STATE_REVEAL and leaves initStep at 1.
     */
    public void runInitStep() {
        switch (this.initStep) {
            case 0:
                this.initStep = 15;
                return;
            case 1:
                this.state = STATE_REVEAL;
                ResourceLoader.finishLoading();
                return;
            case 2:
            case 3:
            case 4:
            case 5:
                this.initStep--;
                return;
            case 6:
                this.spriteBank = ResourceLoader.loadBank(11266);
                this.spriteBank.setFrames(ResourceLoader.loadFrames(11271));
                this.hero = new Sprite();
                this.hero.setBank(this.spriteBank);
                this.hero.setSequence(0);
                this.hero.setX(120);
                this.hero.setY(0);
                this.heroSecondary = new Sprite();
                this.heroSecondary.setBank(this.spriteBank);
                this.heroSecondary.setSequence(2);
                this.heroSecondary.setX(120);
                this.heroSecondary.setY(0);
                this.tracker = new Sprite();
                this.tracker.setBank(this.spriteBank);
                this.tracker.setSequence(4);
                this.tracker.setX(120);
                this.tracker.setY(0);
                // Both arrays get 20 slots; every sprite starts in the pool with a random sequence
                // of 5, 6 or 7, and no active slot is filled.
                this.activeSprites = new Sprite[20];
                this.poolSprites = new Sprite[20];
                for (int i = 0; i < this.poolSprites.length; i++) {
                    this.poolSprites[i] = new Sprite();
                    this.poolSprites[i].setBank(this.spriteBank);
                    switch (this.rng.nextInt(3)) {
                        case 0:
                            this.poolSprites[i].setSequence(5);
                            break;
                        case 1:
                            this.poolSprites[i].setSequence(6);
                            break;
                        default:
                            this.poolSprites[i].setSequence(7);
                            break;
                    }
                }
                this.vehicle = new Sprite();
                this.vehicle.setBank(this.spriteBank);
                this.vehicle.setSequence(8);
                this.vehicle.setY(0);
                this.vehicle.setX(120);
                Rect[] legBoxes = new Rect[4];
                for (int i = 0; i < 4; i++) {
                    legBoxes[i] = new Rect();
                }
                // Leg positions are the vehicle's four boxes plus its position; each leg starts
                // with its first sequence and 30 health.
                this.vehicle.getBox(legBoxes, 0);
                this.legSprites = new Sprite[4];
                this.legHealth = new int[4];
                int[] startSequences = {10, 14, 18, 22};
                for (int i = 0; i < 4; i++) {
                    this.legSprites[i] = new Sprite();
                    this.legSprites[i].setBank(this.spriteBank);
                    this.legSprites[i].setSequence(startSequences[i]);
                    this.legSprites[i].setX(legBoxes[i].x + this.vehicle.x);
                    this.legSprites[i].setY(legBoxes[i].y + this.vehicle.y);
                    this.legHealth[i] = 30;
                }
                this.goalSprite = new Sprite();
                this.goalSprite.setBank(this.spriteBank);
                this.goalSprite.setSequence(27);
                this.goalSprite.setY(0);
                this.goalSprite.setX(120);
                this.bonusSprite = new Sprite();
                this.bonusSprite.setBank(this.spriteBank);
                this.bonusSprite.setSequence(32);
                this.bonusSprite.setY(0);
                this.bonusSprite.setX(120);
                this.bonusShadow = new Sprite();
                this.bonusShadow.setBank(this.spriteBank);
                this.bonusShadow.setSequence(28);
                this.bonusShadow.setY(0);
                this.bonusShadow.setX(120);
                this.initStep--;
                return;
            case 7:
                this.menuBank = ResourceLoader.loadBank(2057);
                this.menuBank.setFrames(ResourceLoader.loadFrames(2068));
                this.menuLabelIds = new int[]{42, 43, 44};
                this.menuIndex = 0;
                this.initStep--;
                return;
            case 8:
                this.initStep--;
                return;
            case 9:
                SpriteBank spriteBank = ResourceLoader.loadBank(4105);
                spriteBank.setFrames(ResourceLoader.loadFrames(4115));
                this.digitLayers = new Frame[7];
                for (int i = 0; i < 7; i++) {
                    this.digitLayers[i] = spriteBank.frame(i);
                }
                spriteBank = null;
                this.initStep--;
                return;
            case 10:
                SpriteBank spriteBank2 = ResourceLoader.loadBank(4098);
                spriteBank2.setFrames(ResourceLoader.loadFrames(4108));
                this.bgLayer = spriteBank2.frame(14);
                this.frameLayer = spriteBank2.frame(1);
                this.bandLayer = spriteBank2.frame(2);
                this.gauge = spriteBank2.frame(7);
                this.spareLayer = spriteBank2.frame(8);
                this.badgeB = spriteBank2.frame(10);
                this.badgeA = spriteBank2.frame(11);
                this.barFull = spriteBank2.frame(16);
                this.barLow = spriteBank2.frame(17);
                this.timerBar = spriteBank2.frame(19);
                this.timerFrame = spriteBank2.frame(18);
                this.initStep--;
                return;
            case 11:
                SpriteBank spriteBank3 = ResourceLoader.loadBank(3072);
                spriteBank3.setFrames(ResourceLoader.loadFrames(3075));
                this.runner = new Sprite();
                this.runner.setBank(spriteBank3);
                this.runner.setSequence(1);
                this.runner.setX(0);
                this.runner.setY(0);
                this.initStep--;
                return;
            case 12:
                this.backdrop = ResourceLoader.loadFrames(9225)[0];
                this.initStep--;
                return;
            case 13:
                SpriteBank spriteBank4 = ResourceLoader.loadBank(4097);
                spriteBank4.setFrames(ResourceLoader.loadFrames(4107));
                this.footer = new Sprite();
                this.footer.setBank(spriteBank4);
                this.footer.setSequence(0);
                this.footer.setX(0);
                this.footer.setY(this.groundY);
                this.pointer = new Sprite();
                this.pointer.setBank(this.iconBank);
                this.pointer.setSequence(21);
                this.pointer.setX(this.host.width() / 2);
                this.groundY -= this.footer.extent(0);
                // groundY becomes seven tenths of the host height, for example 224 for a height of
                // 320, and the footer, the pointer and every column height take that value.
                this.groundY = (this.host.height() / 10) * 7;
                this.footer.setY(this.groundY);
                this.pointer.setY(this.groundY);
                for (int i = 0; i < this.columnY.length; i++) {
                    this.columnY[i] = this.groundY;
                }
                this.initStep--;
                return;
            case 14:
                this.iconBank = ResourceLoader.loadBank(8194);
                this.iconBank.setFrames(ResourceLoader.loadFrames(8199));
                this.initStep--;
                return;
            case 15:
                this.level = new Level(this.host.levelBytes(0), this.difficulty);
                this.initStep--;
                return;
            default:
                return;
        }
    }

    /**
     * Reads keys with host.isHeld for actions that repeat while held and host.isPressed for single
     * presses, and acts by state; nothing happens during loading, the reveal or the end states.
     */
    public void handleInput() {
        switch (this.state) {
            case STATE_RUN:
                if (this.host.isHeld(12)) {
                    // Key 12 takes priority over 13, and with key 1 or 3 also held it aims instead
                    // of running.
                    if (this.host.isHeld(1) || this.host.isHeld(3)) {
                        this.level.aim(true, true);
                    } else {
                        this.level.runLeft();
                    }
                } else if (this.host.isHeld(13)) {
                    if (this.host.isHeld(1) || this.host.isHeld(3)) {
                        this.level.aim(true, false);
                    } else {
                        this.level.runRight();
                    }
                } else if (this.host.isHeld(1) || this.host.isHeld(3)) {
                    this.level.aim(false, false);
                }
                // Key 10 jumps; key 11 does nothing here but block the reset and the firing below.
                if (this.host.isHeld(10)) {
                    this.level.jump();
                } else if (this.host.isHeld(11)) {
                }
                // With none of the movement, jump or aim keys held, the level resets its
                // movement input.
                if (!this.host.isHeld(13) && !this.host.isHeld(12) && !this.host.isHeld(10) && !this.host.isHeld(11) && !this.host.isHeld(1) && !this.host.isHeld(3)) {
                    this.level.reset();
                }
                // Fire is blocked while key 11 or either aim key is held.
                if (this.host.isHeld(14) && !this.host.isHeld(11) && !this.host.isHeld(1) && !this.host.isHeld(3)) {
                    this.level.fire();
                }
                // Key 7 cycles weapons with true, key 9 with false.
                if (this.host.isPressed(7)) {
                    this.level.cycleWeapon(true);
                } else if (this.host.isPressed(9)) {
                    this.level.cycleWeapon(false);
                } else if (!this.host.isPressed(0)) {
                    this.host.isPressed(8);
                }
                if (this.host.isPressed(20)) {
                    pause();
                    return;
                }
                return;
            case STATE_PAUSE:
                // Keys 10 and 11 lower and raise the highlight with wrap-around, so key 10 on row
                // 0 goes to row 2.
                if (this.host.isPressed(10)) {
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 2;
                        return;
                    }
                    return;
                } else if (this.host.isPressed(11)) {
                    this.menuIndex++;
                    if (this.menuIndex > 2) {
                        this.menuIndex = 0;
                        return;
                    }
                    return;
                } else if (this.host.isPressed(14)) {
                    // Key 14 selects: row 0 resumes the saved state, row 1 records an all-zero
                    // result and goes to screen 2, and row 2 opens the quit confirmation.
                    switch (this.menuIndex) {
                        case 0:
                            this.state = this.savedState;
                            return;
                        case 1:
                            this.host.recordResult(0, 0, this.difficulty, 0L, 1, 0, 0, 0);
                            this.host.goTo(2);
                            return;
                        case 2:
                            this.state = STATE_QUIT;
                            return;
                        default:
                            return;
                    }
                } else {
                    return;
                }
            case STATE_QUIT:
                if (this.host.isPressed(12) || this.host.isPressed(19)) {
                    this.confirmHeld = true;
                    return;
                } else if (this.host.isPressed(13) || this.host.isPressed(20)) {
                    this.confirmHeld = false;
                    return;
                } else if (this.host.isPressed(14)) {
                    if (this.confirmHeld) {
                        this.host.goTo(7);
                        return;
                    } else {
                        this.state = STATE_PAUSE;
                        return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Only RUN, REVEAL, CLEAR and FAIL can be paused. The state is saved so row 0 of the menu
     * returns to it, and the highlight starts at row 0; a call while a menu is open changes
     * nothing, so savedState never holds a menu state.
     */
    public void pause() {
        if (this.state != STATE_INIT && this.state != STATE_PAUSE && this.state != STATE_QUIT) {
            this.menuIndex = 0;
            this.paused = true;
            this.savedState = this.state;
            this.state = STATE_PAUSE;
        }
    }

    /**
     * True for both the pause menu and the quit confirmation.
     */
    public boolean isPaused() {
        return this.state == STATE_PAUSE || this.state == STATE_QUIT;
    }

    /**
     * Frame 9 is measured into four rectangles: the first places title text 41 in font 0, and the
     * next three place the labels named by menuLabelIds in font 1, each centred on its rectangle's
     * y. Frame 10 plus menuIndex, 10 to 12, marks the highlighted row.
     */
    public void paintMenu() {
        Rect[] rows = {new Rect(), new Rect(), new Rect(), new Rect()};
        this.menuBank.frame(9).measure(0, rows, 0);
        this.menuBank.frame(9).paintAt(this.graphics, 120, (0 - this.host.scrollY()) + 160, 0);
        this.host.fonts[0].drawString(this.graphics, this.host.texts[this.host.language].text(41), 120, ((0 - this.host.scrollY()) + 160) + rows[0].y - (this.host.fonts[0].getHeight() / 2), 1);
        for (int i = 0; i < 3; i++) {
            this.host.fonts[1].drawString(this.graphics, this.host.texts[this.host.language].text(this.menuLabelIds[i]), 120, ((0 - this.host.scrollY()) + 160) + rows[1 + i].y - (this.host.fonts[1].getHeight() / 2), 1);
        }
        this.menuBank.frame(10 + this.menuIndex).paintAt(this.graphics, 120, (0 - this.host.scrollY()) + 160, 0);
    }

    /**
     * Does nothing; the loaded banks and sprites stay referenced by the fields.
     */
    public void release() {
    }

    /**
     * True until init step 1 moves the scene to STATE_REVEAL.
     */
    public boolean isLoading() {
        return this.state == STATE_INIT;
    }
}
