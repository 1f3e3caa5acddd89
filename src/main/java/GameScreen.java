/*
 * Runs one play session as a state machine. While loading, update calls loadStep once per frame to
 * build the board, sprites and pools. After that, update and render pick their work by state.
 * During play, updateSprites drives the hero and wheels through the attack patterns in
 * updatePattern and tests hits in checkCollisions. Those steps share timeLeft, the board's gauge
 * and two pairs of arrays that hold the shots and enemies. Reaching zero time or a finished board
 * moves play to its end states, and there a cart animation closes the view before the result is
 * reported to the canvas. handleInput routes keys to the board or to the pause and quit menus,
 * depending on state.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The play screen. It loads in steps and then runs the intro, play, time-out, clear or fail, and
 * pause states; state selects what update, render and handleInput do.
 */
public class GameScreen extends Scene {
    /**
     * These are the values of state that update, render and handleInput switch on. pause copies
     * the current value into savedState, so resuming from the menu returns to the same state.
     */
    protected final int STATE_INIT = 0;
    protected final int STATE_RUN = 1;
    protected final int STATE_PAUSE = 2;
    protected final int STATE_REVEAL = 3;
    protected final int STATE_CLEAR = 5;
    protected final int STATE_FAIL = 6;
    protected final int STATE_TIMEOUT = 7;
    /**
     * STATE_PAUSE is the pause menu and STATE_QUIT its quit confirmation. Value 4 is not used.
     */
    protected final int STATE_QUIT = 8;

    /**
     * The hero and the two wheels act out each attack pattern. A true return from a wheel's update
     * keeps the pattern from counting as idle, so a pattern only ends once both wheels return
     * false.
     */
    protected Sprite hero;
    protected Sprite leftWheel;
    protected Sprite rightWheel;

    /**
     * The cart is pinned every frame to the hero's first bounds box. Sequence 23 is its hit
     * animation: updateSprites plays it until update returns false and then goes back to 22.
     */
    protected Sprite cart;
    /**
     * Pattern states: 7 waits between attacks, 0 and 1 launch the shot pool, 4 brings in enemies
     * and 5 fights them, and 8 leads into 3, which drops projectiles. Any other value makes
     * updatePattern do nothing.
     */
    protected int patternState;
    /**
     * spawnTimer is shared by two patterns: state 7 counts to 500 ms before picking the next
     * attack, and state 3 counts 300 ms between drops. Both reset it to 0 when they act.
     */
    protected int spawnTimer;
    /**
     * timeLeft starts at 2000 and each shot that reaches the cart lowers it by board.timeCost,
     * clamped at 0. At 0 during play the scene switches to STATE_TIMEOUT, and the cart and wheels
     * are no longer painted. The right-hand gauge also reads this value.
     */
    protected int timeLeft;
    protected SpriteBank mainSheet;
    /**
     * spawned makes patterns 0 and 1 launch the shot pool once per attack. State 7 clears it each
     * time it starts a new pattern.
     */
    protected boolean spawned;
    /**
     * listCleared is set once the projectile list has been emptied on entry to pattern 3.
     */
    protected boolean listCleared;
    /**
     * projectiles holds the drops of pattern 3 as Sprite objects, capped at 50 entries.
     */
    protected ObjectList projectiles;
    /**
     * The ghost is painted and moved only in STATE_TIMEOUT. It falls until it reaches groundY, and
     * touching the ball there wins the stage.
     */
    protected Sprite ghost;
    /**
     * fastMode is the choice in the quit dialog: true leaves to screen 7 and false returns to the
     * pause menu. pause does not reset it, so it keeps its last value when the dialog is opened
     * again.
     */
    protected boolean fastMode = false;
    GameCanvas canvas;

    protected int state;
    /**
     * loadStep is 0 before loading starts, jumps to 15 on the first call, and counts down to 1.
     */
    protected int loadStep;
    /**
     * groundY is the ground line in screen pixels. It is 0 until load step 13 sets it to seven
     * tenths of the canvas height.
     */
    protected int groundY;
    protected int delta;
    /**
     * savedState is the state that was running when pause was called. It never holds STATE_PAUSE
     * or STATE_QUIT, because pause ignores those states.
     */
    protected int savedState;
    /**
     * level is read from byte 15 of the saved data. It is passed into results and chooses where a
     * cleared stage goes next.
     */
    protected int level;
    /**
     * Each row of stageData describes one enemy type. Column 2 is the damage it does to the ball,
     * column 5 is a kind where 4 means the row gets no enemy, and columns 7 and 6 are its bank and
     * palette, with -1 in column 7 meaning no sprites.
     */
    protected int[][]stageData;
    /**
     * laneY has one entry per pixel column of the canvas, all set to groundY at load step 13. It
     * is handed to board.setLanes every frame and to enemy.track in pattern 5.
     */
    protected int[] laneY;
    /**
     * stageTimer counts milliseconds spent in STATE_CLEAR or STATE_FAIL. The closing cart
     * animation starts only after 3000.
     */
    protected int stageTimer;
    /**
     * elapsed counts milliseconds of STATE_RUN and STATE_TIMEOUT. It is added to the stored play
     * time when the result is shown.
     */
    protected long elapsed;
    protected boolean paused;
    protected RandomSource random;
    protected Level board;
    /**
     * Shots are pooled by index: a Shot moves from pooledShots[i] to activeShots[i] when launched
     * and back when it falls past y 320. Both arrays have 10 entries.
     */
    protected Shot[] activeShots;
    protected Shot[] pooledShots;
    /**
     * Enemies work the same way: reserveEnemies[i] moves into enemies[i] in pattern 4 and returns
     * in pattern 5 once its state is 3. Both arrays have five slots.
     */
    protected Enemy[] enemies;
    protected Enemy[] reserveEnemies;
    /**
     * stageSprites has one bank per stageData row, or null where the row's column 7 is -1.
     */
    protected SpriteBank[] stageSprites;
    protected SpriteBank bannerSheet;
    protected Frame backdrop;
    protected Sprite bottomPanel;
    protected Sprite banner;
    protected Sprite cartSprite;
    protected Frame bgFar;
    protected Frame bgNear;
    protected Frame bgMid;
    /**
     * The pixelHeight of gaugeTile is the step size of both HUD gauges.
     */
    protected Frame gaugeTile;
    protected Frame gaugeTile2;
    protected Frame extraLeft;
    protected Frame extraRight;
    protected Frame warnHigh;
    protected Frame warnLow;
    protected Frame speedHigh;
    protected Frame speedLow;
    /**
     * frameSprites holds frames 0 to 6 of one bank. paintScene picks one of them with
     * board.frameIndex.
     */
    protected Frame[] frameSprites;
    protected Graphics gfx;
    protected boolean leftHeld = false;
    protected boolean rightHeld = false;
    protected boolean flagLeft = false;
    protected boolean flagRight = false;
    protected boolean flagJump = false;
    protected boolean flagFire = false;
    protected SpriteBank menuSheet;
    /**
     * menuTextIds holds the text ids of the three pause entries. menuIndex picks one of them and
     * wraps between 0 and 2.
     */
    protected int[] menuTextIds;
    protected int menuIndex;
    /**
     * data holds the saved bytes from canvas.loadData(0). Indices 13 and 14 feed the result call,
     * 15 is the level, and 17 to 19 are stored hours, minutes and seconds.
     */
    byte[] data;

    public GameScreen(GameCanvas canvas) {
        // The canvas must be stored before init, because init reads from it.
        this.canvas = canvas;
        init();
    }

    /**
     * init resets the counters and reads the save data. It loads no graphics; update does that by
     * calling loadStep while state stays STATE_INIT, starting from step 0.
     */
    public void init() {
        data = canvas.loadData(0);
        random = new RandomSource();
        random.setSeed(new java.util.Date().getTime());
        elapsed = 0;
        level = data[15];
        state = STATE_INIT;
        loadStep = 0;
        // laneY gets one lane height per pixel column of the canvas.
        laneY = new int[canvas.getWidth()];
        stageTimer = 0;

        // Play starts in wait state 7 with a full timeLeft of 2000, so the first attack begins 500
        // ms into STATE_RUN.
        patternState = 7;
        timeLeft = 2000;
        spawnTimer = 0;
        spawned = false;

        // stageData is assigned the same array object as Stages.table; no copy is made.
        stageData = Stages.table;
    }

    public void update(int delta) {
        // delta is kept in a field because the helper methods called below read it instead of
        // taking it as an argument.
        this.delta = delta;
        switch (state) {
            case STATE_INIT:
                loadStep();
                break;
            case STATE_RUN:
                elapsed += this.delta;
                updateSprites();
                break;
            // The intro keeps the hero, the wheels and the cart animating while cartSprite moves.
            // Play starts when the sprite's bottom edge passes 320: for example, y 290, frame
            // offset 0 and pixelHeight 40 give 330, which switches to STATE_RUN.
            case STATE_REVEAL:
                hero.update(this.delta);
                rightWheel.update(this.delta);
                leftWheel.update(this.delta);
                cart.update(this.delta);
                // fillBounds writes the hero's first box, relative to the hero, into bounds[0].
                // Adding hero.x and hero.y turns it into a screen position for the cart.
                Rect[] bounds = new Rect[1];
                bounds[0] = new Rect();
                hero.fillBounds(bounds, 0);
                cart.setX(bounds[0].x + hero.x);
                cart.setY(bounds[0].y + hero.y);
                cartSprite.update(delta);
                if (cartSprite.getY() + cartSprite.getFrame().offsetY(0)
                        + cartSprite.getFrame().pixelHeight > 320) {
                    state = STATE_RUN;
                }
                break;
            // Both end states wait 3000 ms while the scene keeps updating. After that, cartSprite
            // moves until its top, adjusted by the scroll, passes 320, and then the result is
            // reported.
            case STATE_CLEAR:
            case STATE_FAIL:
                stageTimer += delta;
                if (stageTimer >= 3000) {
                    cartSprite.update(delta);
                    if (cartSprite.getY() + cartSprite.getFrame().offsetY(0)
                            - canvas.getScrollY() > 320) {
                        // stored play time plus this run, split into h/m/s
                        int time = data[17] * 3600+data[18] * 60+data[19];
                        // For example, stored bytes 1, 2 and 3 give 3723 s, or 3723000 ms. With an
                        // elapsed of 65000 that is 3788 s, which splits into 1 h, 3 min and 8 s.
                        long totalTime = (time) * 1000;
                        totalTime += elapsed;
                        long totalSeconds = totalTime / 1000;
                        int hours = (int) (totalSeconds / 3600);
                        // Only the hours are capped at 99. Minutes and seconds still come from the
                        // uncapped total.
                        if (hours > 99){
                        	hours=99;
                        }
                        int minutes = (int) ((totalSeconds % 3600) / 60);
                        int seconds = (int) (totalSeconds % 60);
                        // The first argument is 1 when the board's bonusReady is false or saved
                        // byte 13 is nonzero, and 0 otherwise.
                        canvas.showResult((!board.bonusReady||data[13] != 0) ? 1:0,
                        		data[14],level,
                        		elapsed,1,hours,minutes, seconds);
                        // A failed stage goes to screen 20. A cleared stage goes to screen 12 only
                        // for levels 0 to 4.
                        if (state == STATE_FAIL) {
                            canvas.setScreen(20);
                        } else if (state == STATE_CLEAR) {
                        	switch (level){
                        	case 0:
                        	case 1:
                            case 2:
                            case 3:
                            case 4:
                            	canvas.setScreen(12);
                            	break;
                        	}
                            
                        }
                    }
                } else {
                    // Before 3000 ms have passed, cartSprite is held at sequence 0 and y 0, so its
                    // run starts from the top once the wait is over.
                    cartSprite.setSequence(0);
                    cartSprite.setY(0);
                }
                updateSprites();
                break;
            // In time-out, play time keeps counting and the ghost falls to groundY. When it
            // touches the ball, the board is told it was won and the clear sequence begins, with
            // cartSprite reset the same way as on a fail.
            case STATE_TIMEOUT:
                elapsed += this.delta;
                updateSprites();
                if (ghost.y < groundY) {
                    ghost.update(delta);
                }
                if (ghost.collidesWith(board.ball)) {
                    board.win();
                    state = STATE_CLEAR;
                    cartSprite.setSequence(0);
                    cartSprite.setY(0);
                }
                break;
        }
    }

    public void render(Graphics g) {
        // The paint helpers draw through gfx rather than through a parameter, so it must be set
        // before any of them is called.
        gfx = g;
        switch (state) {
            case STATE_INIT:
                break;
            case STATE_RUN:
                paintStage();
                paintScene();
                break;
            case STATE_PAUSE:
                paintStage();
                paintPauseMenu();
                break;
            // The intro paints cartSprite over the scene and then fills black from the sprite
            // frame's lower edge downward, so the view is uncovered as the sprite moves.
            case STATE_REVEAL:
                paintStage();
                paintScene();
                cartSprite.paint(g);
                g.setColor(0);
                g.fillRect(0, cartSprite.getY() + cartSprite.getFrame().offsetY(0)
                        + cartSprite.getFrame().height(2),  canvas.getWidth(),
                        320- cartSprite.getFrame().offsetY(0));
                break;
            // The end states draw cartSprite at the top of the view and fill black from there down
            // by the sprite's y plus its frame offset, so the cover grows as the sprite moves
            // down.
            case STATE_CLEAR:
            case STATE_FAIL:
                paintStage();
                paintScene();
                cartSprite.draw(g,0,0-canvas.getScrollY(),0);
                g.setColor(0);
                g.fillRect(0, 0-canvas.getScrollY(),
                		canvas.getWidth(),
                		cartSprite.getY() + cartSprite.getFrame().offsetY(0));
                                break;
            case STATE_TIMEOUT:
                paintStage();
                paintScene();
                break;
            // The quit dialog draws frame 15 at x 120, 160 px below the view top. Text 44 with a
            // question mark sits at the dialog's first bounds box, raised by half the font height.
            // Frame 18 or 17 then marks the option fastMode has chosen.
            case STATE_QUIT:
                paintStage();
                menuSheet.frame(15).draw(g, 120, 0-canvas.getScrollY() + 160, 0);
                Rect[] bounds = new Rect[1];
                bounds[0] = new Rect();
                menuSheet.frame(15).fillBounds(0, bounds, 1);
                canvas.fonts[0].drawString(g, canvas.texts[canvas.language].getString(44) + "?", 120,
                		0-canvas.getScrollY() + 160 + bounds[0].y
                        - canvas.fonts[0].getHeight()
                        / 2, 1);
                if (fastMode) {
                    menuSheet.frame(18).draw(g, 120, 0-canvas.getScrollY() + 160, 0);
                } else {
                    menuSheet.frame(17).draw(g, 120, 0-canvas.getScrollY() + 160, 0);
                }
                break;
        }
    }

    /**
     * paintScene draws the HUD over the stage. The two-entry gauge array is scratch space that is
     * refilled with a different frame's bounds boxes before each use.
     */
    public void paintScene() {
        bgFar.draw(gfx,  canvas.getWidth() / 2, 0 - canvas.getScrollY(), 0);
        bgMid.draw(gfx, 0, 0 - canvas.getScrollY() + 160, 0);
        Rect[] gauge = new Rect[2];
        gauge[0] = new Rect();
        gauge[1] = new Rect();
        bgMid.fillBounds(0, gauge, 0);
        // A gauge of 0 or less draws no fill. Otherwise the clip starts tileCount tiles down
        // inside the gauge box: a gauge of 60 gives (100 - 60) / 5 = 8 tiles, so only the lower
        // part of warnHigh shows. Values of 30 and below draw warnLow instead. The clip is reset
        // to the full view afterwards.
        if (board.gauge > 0) {
            // clip the gauge image so only the filled part shows
            int tileCount = (100 - board.gauge) / 5;
            int yOffset = tileCount * gaugeTile.pixelHeight;
            int clipY = 0 - canvas.getScrollY() + 160 + gauge[0].y + yOffset;
            int clipX = gauge[0].x;
            gfx.setClip(clipX, clipY, gauge[0].width,gauge[0].height);
            if (board.gauge > 30) {
                warnHigh.draw(gfx, 0, 0
                		-canvas.getScrollY() + 160, 0);
            } else {
                warnLow.draw(gfx, 0, 0-canvas.getScrollY() + 160, 0);
            }
            gfx.setClip(0, 0-canvas.getScrollY(),
            		canvas.getWidth(),
            		canvas.getHeight());
        }
        // The right gauge fills from timeLeft the same way. At a timeLeft of 1500 the offset is
        // (2000 - 1500) / 100 = 5 tiles, and 19 tiles is the largest offset allowed. Its box comes
        // from speedLow and is shifted 240 px right to match where it is drawn.
        speedLow.draw(gfx, 240, 0-canvas.getScrollY() + 160, 0);
        if (timeLeft > 0) {
            int offset;
            speedLow.fillBounds(0, gauge, 0);
            offset = (2000 - timeLeft) / 100;
            int yOffset = offset * gaugeTile.pixelHeight;
            if (yOffset >= gaugeTile.pixelHeight * 20) {
                yOffset = (gaugeTile.pixelHeight * 19);
            }
            int grad = (0-canvas.getScrollY() + 160 + gauge[0].y) + yOffset;
            int element = gauge[0].x + 240;

            gfx.setClip(element, grad, gauge[0].width, gauge[0].height);
            speedHigh.draw(gfx, 240, 0
            		-canvas.getScrollY() + 160, 0);

            gfx.setClip(0, 0
            		-canvas.getScrollY(),
            		canvas.getWidth(),
            		canvas.getHeight());
        }

        // i counts the icons already drawn, so a second icon uses the second bounds box and sits 1
        // px higher. When only extraRightCount is positive, the right icon takes the first box.
        int i = 0;
        bgMid.fillBounds(0, gauge, 1);
        if (board.extraLeftCount > 0) {
            int j = 0
            		-canvas.getScrollY()
                    + 160 + gauge[i].y - i;
            extraLeft.draw(gfx, gauge[i].x, j, 0);
            i += 1;
        }

        if (board.extraRightCount > 0) {
            int j = 0
            		-canvas.getScrollY()
                    + 160 + gauge[i].y - i;
            extraRight.draw(gfx, gauge[i].x, j, 0);
            i += 1;
        }

        // The board's current frame is drawn at bgFar's first box, shifted to the horizontal
        // centre of the canvas.
        bgFar.fillBounds(0, gauge, 0);
        frameSprites[board.frameIndex].draw(gfx,
        		gauge[0].x +canvas.getWidth() / 2,
        		gauge[0].y + 0-canvas.getScrollY(),
        		0);
        bgNear.draw(gfx,
        		canvas.getWidth(),
        		0-canvas.getScrollY() + 320, 0);

    }

    /**
     * paintStage draws back to front. The backdrop is clipped to end at groundY, and the clip is
     * then widened to the whole view for the sprites.
     */
    public void paintStage() {
        gfx.setClip(0, 0-canvas.getScrollY(),
        		canvas.getWidth(),
        		groundY + canvas.getScrollY());
        backdrop.paint(gfx);
        gfx.setClip(0, 0-canvas.getScrollY(),
        		canvas.getWidth(),
        		canvas.getHeight());
        // The cart and both wheels are drawn only while time remains.
        if (timeLeft > 0) {
            cart.paint(gfx);
        }
        hero.paint(gfx);
        if (timeLeft > 0) {
            leftWheel.paint(gfx);
            rightWheel.paint(gfx);
        }
        // Kind 2 enemies have their sprites painted again after all enemies are drawn, which puts
        // those sprites on top of every other enemy.
        ObjectList secondPass = new ObjectList();
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                enemies[i].paint(gfx);
                if (enemies[i].kind == 2) {
                    secondPass.add(new Integer(i));
                }
            }
        }
        for (int i = 0; i < secondPass.size(); i++) {
            enemies[((Integer) secondPass.get(i)).intValue()].getSprite()
                    .paint(gfx);
        }
        for (int i = 0; i < projectiles.size(); i++) {
            ((Sprite) projectiles.get(i)).paint(gfx);
        }
        if (state == STATE_TIMEOUT) {
            ghost.paint(gfx);
        }
        board.paint(gfx);
        // Shots are painted from the last index to the first, so lower-indexed shots end up on
        // top.
        for (int i = activeShots.length - 1; i >= 0; i--) {
            if (activeShots[i] != null) {
                activeShots[i].paint(gfx);
            }
        }
        banner.paint(gfx);
        bottomPanel.paint(gfx);
        // This fills black below the bottom panel so nothing shows under it.
        gfx.setColor(0);
        gfx.fillRect(bottomPanel.x, bottomPanel.y
                + bottomPanel.frameHeight(0)
                + bottomPanel.offsetY(0),
        		canvas.getWidth(),
        		canvas.getHeight()
                - bottomPanel.y + bottomPanel.frameHeight(0));
    }

    /**
     * In STATE_RUN, updatePattern moves the hero, wheels and enemies. In the end states the hero,
     * enemies and drops are updated directly here, because updatePattern is skipped. Shots, the
     * cart and the board are updated in every state that calls this method.
     */
    public void updateSprites() {
        if (state == STATE_RUN) {
            updatePattern();
        }
        if (state == STATE_TIMEOUT || state == STATE_CLEAR || state == STATE_FAIL) {
            hero.update(delta);
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    enemies[i].update(delta, board.ball.x,
                    		board.ball.y);
                }
            }
            for (int i = 0; i < projectiles.size(); i++) {
                ((Sprite) projectiles.get(i)).update(delta);
            }
        }
        for (int i = 0; i < activeShots.length; i++) {
            if (activeShots[i] != null) {
                activeShots[i].move(delta);
                // A shot that falls below y 320 goes back into the pool slot at the same index,
                // ready for the next launch.
                if (activeShots[i].y > 320) {
                    pooledShots[i] = activeShots[i];
                    activeShots[i] = null;
                }
            }
        }
        Rect[] bounds = new Rect[1];
        bounds[0] = new Rect();
        hero.fillBounds(bounds, 0);
        cart.setX(bounds[0].x + hero.x);
        cart.setY(bounds[0].y + hero.y);
        // The cart's hit sequence 23 plays once and then returns to 22. Any other sequence simply
        // keeps animating.
        if (cart.getSequence() == 23) {
            if (cart.update(delta) == false) {
                cart.setSequence(22);
            }
        } else {
            cart.update(delta);
        }
        // Lane heights are handed to the board before its update.
        board.setLanes(laneY);
        board.update(this.delta, canvas.getScrollX(),
        		canvas.getScrollY());

        // When timeLeft runs out during play, every enemy takes its own damage value and the scene
        // moves to STATE_TIMEOUT.
        if (timeLeft <= 0 && state == STATE_RUN) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    enemies[i].takeDamage(enemies[i].hitPoints);
                }
            }
            hero.setSequence(21);
            state = STATE_TIMEOUT;
        }
        // The time-out test runs first. If time runs out and the board finishes on the same frame,
        // the state is already STATE_TIMEOUT, so this fail branch is skipped.
        if (board.finished && state == STATE_RUN) {
            state = STATE_FAIL;
            cartSprite.setSequence(0);
            cartSprite.setY(0);
        }
        // Collisions are tested only if the state is still STATE_RUN, so a frame that changes
        // state skips them.
        if (state == STATE_RUN) {
            checkCollisions();
        }
    }

    /**
     * updatePattern advances the attack state machine by one frame. idle starts true, and a wheel
     * update that returns true clears it. Patterns 0 and 1 end in 7 once both wheels are idle.
     * Pattern 4 goes to 5, and 8 goes to 3, under the same check. Patterns 3 and 5 return to 7
     * only after their drops or enemies are finished and the wheels have played sequences 11 and
     * 12.
     */
    public void updatePattern() {
        boolean idle = true;
        int j;
        switch (patternState) {
            case 0:
            case 1:
                int[] Xs;
                int[] Ys;
                hero.update(delta);
                if (rightWheel.update(delta)) {
                    idle = false;
                }
                if (leftWheel.update(delta)) {
                    idle = false;
                }
                if (idle) {
                    patternState = 7;
                }
                Ys = new int[2];
                Xs = new int[2];

                // These are the foot points of each wheel: the horizontal centre of its frame and
                // its bottom edge.
                Xs[0] = leftWheel.x + leftWheel.getFrame().offsetX(0)
                        + leftWheel.getFrame().width(0) / 2;
                Ys[0] = leftWheel.y + leftWheel.getFrame().offsetY(0)
                        + leftWheel.getFrame().height(0);
                Ys[1] = rightWheel.y + rightWheel.getFrame().offsetY(0)
                        + rightWheel.getFrame().height(0);
                Xs[1] = rightWheel.x + rightWheel.getFrame().offsetX(0)
                        + rightWheel.getFrame().width(0) / 2;

                // Only the left wheel's foot is tested. When it first reaches groundY, a
                // vulnerable ball at or below the ground takes 20 damage. Then all 10 pooled shots
                // are launched, slots 0 to 4 from the left foot and 5 to 9 from the right, each
                // with a type from random.nextInt(7).
                if (!spawned) {
                    if (Ys[0] >= groundY) {
                        if (board.isVulnerable() && board.ball.y >= groundY) {
                            board.damage(20);
                        }
                        for (j = 0; j < activeShots.length; j++) {
                            int type = random.nextInt(7);
                            activeShots[j] = pooledShots[j];
                            activeShots[j].place(type, 0);
                            pooledShots[j] = null;
                            if (j < 5) {
                                activeShots[j].launch(Xs[0],
                                        Ys[0]);
                            } else {
                                activeShots[j].launch(Xs[1],
                                        Ys[1]);
                            }
                        }
                        spawned = true;
                    }
                }


                break;
            // Pattern 3 adds a drop at the top of the view every 300 ms until there are 50. Its x
            // is pos * 240 / 20, with a pos of 0 raised to 1: for example, pos 7 gives x 84, and
            // pos 0 gives x 12.
            case 3:
                hero.update(delta);
                spawnTimer += delta;
                if (!listCleared) {
                    projectiles.clear();
                    listCleared = true;
                }
                if (spawnTimer >= 300 && projectiles.size() < 50) {
                    Sprite sp = new Sprite();
                    sp.setBank(mainSheet);
                    sp.setSequence(17);
                    sp.setY(0);
                    int pos = random.nextInt(20);
                    if (pos == 0) {
                        pos = 1;
                    }
                    sp.setX(pos * 240 / 20);
                    projectiles.add(sp);
                    spawnTimer = 0;
                }
                // The drops count as done only when every one of them shows sequence 19, which
                // checkCollisions sets when a drop's animation ends or it falls below the screen.
                boolean animDone = true;
                for (int i = 0; i < projectiles.size(); i++) {
                    if (((Sprite) projectiles.get(i)).getSequence() != 19) {
                        animDone = false;
                        break;
                    }
                }
                if (projectiles.size() >= 50 && animDone) {
                    if (leftWheel.getSequence() != 11) {
                        leftWheel.setSequence(11);
                    }
                    if (rightWheel.getSequence() != 12) {
                        rightWheel.setSequence(12);
                    }
                    if (rightWheel.update(delta)) {
                        idle = false;
                    }
                    if (leftWheel.update(delta)) {
                        idle = false;
                    }
                    if (idle) {
                        hero.setSequence(0);
                        projectiles.clear();
                        patternState = 7;
                        spawnTimer = 0;
                    }
                } else {
                    rightWheel.update(delta);
                    leftWheel.update(delta);
                }
                break;
            // Each empty slot among the five is filled from the reserve at the same index and
            // spawned at a random side, at the top of the view. Slots that are already filled are
            // left alone, so this can run on every frame of pattern 4.
            case 4:
                for (int i = 0; i < 5; i++) {
                    if (enemies[i] == null) {
                        int pos = random.nextInt(2);
                        enemies[i] = reserveEnemies[i];
                        enemies[i].spawn(pos, 0-canvas.getScrollY());
                        reserveEnemies[i] = null;
                    }
                }
                hero.update(delta);
                if (rightWheel.update(delta)) {
                    idle = false;
                }
                if (leftWheel.update(delta)) {
                    idle = false;
                }
                if (idle) {
                    patternState = 5;
                    leftWheel.setSequence(9);
                    rightWheel.setSequence(10);
                }
                break;
            // Enemies whose state is 3 go back to the reserve. The rest follow the lanes and aim
            // at the vertical middle of the ball. deadCount counts slots that were already empty
            // when checked, so an enemy returned on this frame is counted on the next one.
            case 5:
                hero.update(delta);
                int deadCount = 0;
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null) {
                        if (enemies[i].state == 3) {
                            reserveEnemies[i] = enemies[i];
                            enemies[i] = null;
                        } else {
                            enemies[i].track(laneY);
                            enemies[i].update(delta,
                            		board.ball.getX(),
                            		board.ball.getY()
                                            - board.ball.frameHeight(0) / 2);
                        }
                    } else {
                        deadCount += 1;
                    }
                }
                if (deadCount == 5) {
                    if (leftWheel.getSequence() != 11) {
                        leftWheel.setSequence(11);
                    }
                    if (rightWheel.getSequence() != 12) {
                        rightWheel.setSequence(12);
                    }
                    if (rightWheel.update(delta)) {
                        idle = false;
                    }
                    if (leftWheel.update(delta)) {
                        idle = false;
                    }
                    if (idle) {
                        hero.setSequence(0);
                        patternState = 7;
                    }
                } else {
                    rightWheel.update(delta);
                    leftWheel.update(delta);
                }
                break;
            // Wait state 7 holds the wheels on sequences 9 and 10. Once spawnTimer reaches 500 ms,
            // it reseeds the random source from the clock and picks an attack from the table.
            case 7:
                hero.update(delta);
                rightWheel.update(delta);
                leftWheel.update(delta);
                spawnTimer += delta;
                if (leftWheel.getSequence() != 9) {
                    leftWheel.setSequence(9);
                }
                if (rightWheel.getSequence() != 10) {
                    rightWheel.setSequence(10);
                }
                if (spawnTimer >= 500) {
                    // pick the next attack pattern at random
                    int[] patterns = { 0, 4, 1, 3 };
                    random.setSeed(new java.util.Date().getTime());
                    int roll = random.nextInt(patterns.length);
                    spawned = false;
                    spawnTimer = 0;
                    // A roll of 3 leads into pattern 8, not 3, so the wheels finish sequences 7
                    // and 8 before the drops begin. Every choice puts the hero and wheels back on
                    // the ground.
                    switch (patterns[roll]) {
                        case 0:
                            patternState = 0;
                            leftWheel.setSequence(5);
                            rightWheel.setSequence(6);
                            break;
                        case 1:
                            patternState = 1;
                            leftWheel.setSequence(15);
                            rightWheel.setSequence(16);
                            break;
                        case 3:
                            patternState = 8;
                            hero.setSequence(2);
                            leftWheel.setSequence(7);
                            rightWheel.setSequence(8);
                            break;
                        case 4:
                            patternState = 4;
                            hero.setSequence(2);
                            leftWheel.setSequence(7);
                            rightWheel.setSequence(8);
                            break;
                        default:
                            break;
                    }
                    hero.setY(groundY);
                    leftWheel.setY(groundY);
                    rightWheel.setY(groundY);
                }
                break;
            // State 8 waits for both wheels to go idle and then starts the drops of pattern 3 with
            // the idle wheel sequences.
            case 8:
                hero.update(delta);
                if (rightWheel.update(delta)) {
                    idle = false;
                }
                if (leftWheel.update(delta)) {
                    idle = false;
                }
                if (idle) {
                    patternState = 3;
                    leftWheel.setSequence(9);
                    rightWheel.setSequence(10);
                }
                break;
            default:
                break;
        }
    }

    /**
     * checkCollisions runs four tests. Board shots are checked against enemy hit boxes, shots
     * against the cart, the ball against enemies, and the ball against drops and wheels. Each
     * bounds box is relative to its sprite, so the sprite's x and y are added before the overlap
     * test.
     */
    public void checkCollisions() {
        Sprite[] cartShots = board.shots();
        for (int i = 0; i < cartShots.length; i++) {
            if (cartShots[i] != null) {
                Rect[] rs1 = new Rect[1];
                rs1[0] = new Rect();
                cartShots[i].fillBounds(rs1, 0);

                for (int j = 0; j < enemies.length; j++) {
                    if (enemies[j] != null) {
                        Rect[] rs2 = new Rect[1];
                        rs2[0] = new Rect();
                        enemies[j].hitBox.fillBounds(rs2, 0);
                        if (Collision.overlaps(rs1[0].x + cartShots[i].x,
                                rs1[0].y + cartShots[i].y, rs1[0].width,
                                rs1[0].height, rs2[0].x
                                        + enemies[j].hitBox.x, rs2[0].y
                                        + enemies[j].hitBox.y,
                                rs2[0].width, rs2[0].height)) {
                            // The first enemy hit takes damage from board.hitValue for this shot
                            // and enemy id, and the shot is consumed. The break stops the scan, so
                            // a shot hits at most one enemy per frame.
                            enemies[j].takeDamage(board
                                    .hitValue(i,
                                    		enemies[j].id));
                            board.consume(i, enemies[j].id);
                            break;
                        }
                    }
                }
            }
        }

        // Shots from a second board.shots() call are tested against the cart's first bounds box.
        Sprite[]enemyShots = board.shots();
        for (int i = 0; i < enemyShots.length; i++) {
            if (enemyShots[i] != null) {
                Rect[] rs1 = new Rect[1];
                rs1[0] = new Rect();
                enemyShots[i].fillBounds(rs1, 0);
                Rect[] rs2 = new Rect[1];
                rs2[0] = new Rect();
                cart.fillBounds(rs2, 0);
                if (Collision.overlaps(rs1[0].x + enemyShots[i].x,
                        rs1[0].y + enemyShots[i].y, rs1[0].width,
                        rs1[0].height, rs2[0].x + cart.x, rs2[0].y
                                + cart.y, rs2[0].width, rs2[0].height)) {
                    // The hit animation is not restarted while it is already playing.
                    if (cart.getSequence() != 23) {
                        cart.setSequence(23);
                    }
                    // For example, a timeLeft of 150 and a cost of 200 give -50, which is clamped
                    // to 0; the next updateSprites then moves play to STATE_TIMEOUT.
                    timeLeft -= board.timeCost(i);
                    if (timeLeft < 0) {
                        timeLeft = 0;
                    }
                    board.removeShot(i);
                }
            }
        }

        // The ball's box in rs1 is filled once and reused by both enemy passes. Damage for an
        // enemy comes from column 2 of its stageData row.
        if (board.isVulnerable()) {
            ObjectList secondPass = new ObjectList();
            Rect[] rs1 = new Rect[1];
            rs1[0] = new Rect();
            board.ball.fillBounds(rs1, 0);
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    Rect[] rs2 = new Rect[1];
                    rs2[0] = new Rect();
                    enemies[i].hitBox.fillBounds(rs2, 0);
                    if (Collision.overlaps(rs1[0].x + board.ball.x,
                            rs1[0].y + board.ball.y, rs1[0].width,
                            rs1[0].height, rs2[0].x
                                    + enemies[i].hitBox.x, rs2[0].y
                                    + enemies[i].hitBox.y, rs2[0].width,
                            rs2[0].height)) {
                        // The first overlapping enemy does damage and ends the whole scan. At most one
                        // enemy does damage per frame, and kind 2 enemies after it are not collected
                        // for the body check on that frame.
                        board.damage(stageData[enemies[i].typeIndex][2]);
                        break;
                    }
                    if (enemies[i].kind == 2) {
                        secondPass.add(new Integer(i));
                    }
                }
            }
            // Kind 2 enemies also have a body box. Hitting it makes the enemy explode and does damage,
            // at most once per frame.
            for (int i = 0; i < secondPass.size(); i++) {
                Rect[] rs2 = new Rect[1];
                rs2[0] = new Rect();
                enemies[((Integer) secondPass.get(i)).intValue()].bodyBox
                        .fillBounds(rs2, 0);
                // The body box is placed with its own x and y, not the enemy sprite's, when it is
                // tested against the ball.
                short x = enemies[((Integer) secondPass.get(i)).intValue()].bodyBox.x;
                short y = enemies[((Integer) secondPass.get(i)).intValue()].bodyBox.y;
                if (Collision.overlaps(rs1[0].x + board.ball.x,
                        rs1[0].y + board.ball.y, rs1[0].width,
                        rs1[0].height, rs2[0].x + x, rs2[0].y + y,
                        rs2[0].width, rs2[0].height)) {
                    enemies[((Integer) secondPass.get(i)).intValue()]
                            .explode();
                    board.damage(stageData[enemies[((Integer) secondPass
                            .get(i)).intValue()].typeIndex][2]);
                    break;
                }
            }
        }
        // Drops advance here during play, because updateSprites only updates them outside
        // STATE_RUN. A finished animation sets 19. Ball contact costs 20 and sets 18. A drop that
        // is more than its own height below 320 is also set to 19.
        for (int i = 0; i < projectiles.size(); i++) {
            if (((Sprite) projectiles.get(i)).update(delta) == false) {
                ((Sprite) projectiles.get(i)).setSequence(19);
            }
            if (board.isVulnerable()
                    && ((Sprite) projectiles.get(i))
                    .collidesWith(board.ball)) {
                board.damage(20);
                ((Sprite) projectiles.get(i)).setSequence(18);
            }
            if (((Sprite) projectiles.get(i)).getY()
                    - ((Sprite) projectiles.get(i)).frameHeight(0) > 320) {
                ((Sprite) projectiles.get(i)).setSequence(19);
            }
        }

        if (board.isVulnerable()) {
            Rect[] ballBounds = new Rect[1];
            ballBounds[0] = new Rect();
            board.ball.fillBounds(ballBounds, 0);

            Rect[] lr = new Rect[1];
            lr[0] = new Rect();
            leftWheel.fillBounds(lr, 0);

            // Ball contact with a wheel costs 20 on every frame of overlap, for each wheel
            // separately.
            if (Collision.overlaps(ballBounds[0].x + board.ball.x,
                    ballBounds[0].y + board.ball.y,
                    ballBounds[0].width, ballBounds[0].height, lr[0].x + leftWheel.x,
                    lr[0].y + leftWheel.y, lr[0].width, lr[0].height)) {
                board.damage(20);
            }

            // The same rectangle is refilled with the right wheel's box before the second test.
            rightWheel.fillBounds(lr, 0);

            if (Collision.overlaps(ballBounds[0].x + board.ball.x,
                    ballBounds[0].y + board.ball.y,
                    ballBounds[0].width, ballBounds[0].height, lr[0].x + rightWheel.x,
                    lr[0].y + rightWheel.y, lr[0].width, lr[0].height)) {
                board.damage(20);
            }

        }
    }

    /**
     * Builds the scene one resource per call so no single frame carries all the loading. The first
     * call jumps to 15 and each step then counts down; step 1 switches to STATE_REVEAL, which
     * stops update from calling this again. The order is required: the board (15) and banner sheet
     * (14) must exist before the banner (13) and the shot pool (4) use them, groundY is set at 13
     * before the hero and wheels are placed at 6, and stage sprites (7) must be loaded before the
     * enemies take them at 5.
     */
    public void loadStep() {
        // resources are loaded one step per frame, counting down from 15
        switch (loadStep) {
            // Step 0 happens only on the first call and spends that frame just moving the counter
            // to 15.
            case 0:
                loadStep = 15;
                break;
            // Step 1 does not decrement the counter. Switching to STATE_REVEAL is what stops
            // update from calling loadStep.
            case 1:
                state = STATE_REVEAL;
                Assets.startLoading();
                break;
            // Steps 2 and 8 load nothing and only spend a frame counting down.
            case 2:
                loadStep--;
                break;
            case 3:
                menuSheet = Assets.loadBank(2057);
                menuSheet.setPalette(Assets.loadPalette(2068));
                menuTextIds = new int[] { 42, 43, 44 };
                menuIndex = 0;
                loadStep--;
                break;
            case 4:
                // Both pools hold 10 shots, all built from bannerSheet, so step 14 must come
                // first.
                activeShots = new Shot[10];
                pooledShots = new Shot[10];
                for (int i = 0; i < pooledShots.length; i++) {
                    int type = random.nextInt(7);
                    pooledShots[i] = new Shot(bannerSheet, type, 0);
                }
                loadStep--;
                break;
            case 5:
                // Each stageData row whose column 5 is not 4 gets the next reserve slot, in row
                // order. Its bank comes from stageSprites at the same row, and it starts on a
                // random side.
                enemies = new Enemy[5];
                reserveEnemies = new Enemy[5];
                int slot = 0;
                for (int i = 0; i < stageData.length; i++) {
                    if (stageData[i][5] != 4) {
                        reserveEnemies[slot] = new Enemy(stageData[i][0],
                                slot, random.nextInt(2) == 0 ? 0 : 1,
                                stageSprites[i], stageData[i][1],
                                stageData[i][5], i, 0-canvas.getScrollY());
                        slot++;
                    }
                }
                loadStep--;
                break;
            // The hero and both wheels start at x 120 on the ground. The cart is pinned to the
            // hero's first box, and the ghost starts one hero frame height above the hero.
            case 6:
                mainSheet = Assets.loadBank(11268);
                mainSheet.setPalette(Assets.loadPalette(11273));
                hero = new Sprite();
                hero.setBank(mainSheet);
                hero.setSequence(0);
                hero.setX(120);
                hero.setY(groundY);
                leftWheel = new Sprite();
                leftWheel.setBank(mainSheet);
                leftWheel.setSequence(9);
                leftWheel.setX(120);
                leftWheel.setY(groundY);
                rightWheel = new Sprite();
                rightWheel.setBank(mainSheet);
                rightWheel.setSequence(10);
                rightWheel.setX(120);
                rightWheel.setY(groundY);
                projectiles = new ObjectList();
                cart = new Sprite();
                cart.setBank(mainSheet);
                cart.setSequence(22);
                Rect[] rs1 = new Rect[1];
                rs1[0] = new Rect();
                hero.fillBounds(rs1, 0);
                cart.setX(rs1[0].x + hero.x);
                cart.setY(rs1[0].y + hero.y);
                ghost = new Sprite();
                ghost.setBank(mainSheet);
                ghost.setSequence(24);
                ghost.setX(hero.x);
                ghost.setY(hero.y - hero.frameHeight(0));
                loadStep--;
                break;
            case 7:
                // Row banks are loaded with the palette given in column 6. Rows with -1 in column
                // 7 get null.
                stageSprites = new SpriteBank[stageData.length];
                for (int i = 0; i < stageData.length; i++) {
                    if (stageData[i][7] != -1) {
                        SpriteBank bank = Assets.loadBank(stageData[i][7]);
                        bank.setPalette(Assets.loadPalette(stageData[i][6]));
                        stageSprites[i] = bank;
                    } else {
                        stageSprites[i] = null;
                    }
                }
                loadStep--;
                break;
            case 8:
                loadStep--;
                break;
            case 9:
                SpriteBank sb = Assets.loadBank(4105);
                sb.setPalette(Assets.loadPalette(4115));
                frameSprites = new Frame[7];
                for (int i = 0; i < 7; i++) {
                    frameSprites[i] = sb.frame(i);
                }
                // Only the seven frames are kept; the local bank reference is dropped.
                sb = null;

                loadStep--;
                break;
            case 10:
                sb = Assets.loadBank(4098);
                sb.setPalette(Assets.loadPalette(4108));
                // Eleven HUD frames are taken from one bank. The two gauges draw warnHigh,
                // warnLow, speedHigh and speedLow clipped to their fill level.
                bgFar = sb.frame(14);
                bgNear = sb.frame(1);
                bgMid = sb.frame(2);
                gaugeTile = sb.frame(7);
                gaugeTile2 = sb.frame(8);
                extraRight = sb.frame(10);
                extraLeft = sb.frame(11);
                warnHigh = sb.frame(16);
                warnLow = sb.frame(17);
                speedHigh = sb.frame(19);
                speedLow = sb.frame(18);
                loadStep--;
                break;
            case 11:
                sb = Assets.loadBank(3072);
                sb.setPalette(Assets.loadPalette(3075));
                // cartSprite starts at the top-left corner on sequence 1, ready for the intro.
                cartSprite = new Sprite();
                cartSprite.setBank(sb);
                cartSprite.setSequence(1);
                cartSprite.setX(0);
                cartSprite.setY(0);
                loadStep--;
                break;
            case 12:
                sb = Assets.loadBank(9216);
                sb.setPalette(Assets.loadPalette(9222));
                backdrop = sb.frame(0);
                loadStep--;
                break;
            case 13:
                sb = Assets.loadBank(4097);
                sb.setPalette(Assets.loadPalette(4107));
                bottomPanel = new Sprite();
                bottomPanel.setBank(sb);
                bottomPanel.setSequence(0);
                bottomPanel.setX(0);
                bottomPanel.setY(groundY);
                banner = new Sprite();
                banner.setBank(bannerSheet);
                banner.setSequence(21);
                banner.setX(canvas.getWidth() / 2);
                groundY -= bottomPanel.frameHeight(0);
                // groundY is seven tenths of the canvas height, with the division done first: a
                // height of 320 gives 320 / 10 * 7 = 224. The panel, the banner and every lane are
                // then moved to that line.
                groundY = (canvas.getHeight()/10*7);
                bottomPanel.setY(groundY);
                banner.setY(groundY);
                for (int i = 0; i < laneY.length; i++) {
                    laneY[i] = groundY;
                }
                loadStep--;
                break;
            case 14:
                bannerSheet = Assets.loadBank(8196);
                bannerSheet.setPalette(Assets.loadPalette(8201));
                loadStep--;
                break;
            case 15:
                // The board is built from a fresh copy of the save data, not from the data field.
                board = new Level(canvas.loadData(0), 4);
                loadStep--;
                break;
        }
    }

    /**
     * handleInput maps held keys to board actions during play and time-out. Pressed keys move
     * through the pause and quit menus.
     */
    public void handleInput() {
        switch (state) {
            case STATE_RUN:
            case STATE_TIMEOUT:
                // Key 12 or 13 alone calls moveLeft or moveRight; with 1 or 3 also held it calls
                // aim instead. 1 or 3 alone aims with a first argument of false.
                if (canvas.isHeld(12)) {
                    if (canvas.isHeld(1)
                            || canvas.isHeld(3)) {
                        board.aim(true, true);
                    } else {
                        board.moveLeft();
                    }
                } else if (canvas.isHeld(13)) {
                    if (canvas.isHeld(1)
                            || canvas.isHeld(3)) {
                        board.aim(true, false);
                    } else {
                        board.moveRight();
                    }
                } else if (canvas.isHeld(1)
                        || canvas.isHeld(3)) {
                    board.aim(false, false);
                }
                // Key 10 jumps; key 11 has no action here.
                if (canvas.isHeld(10)) {
                    board.jump();
                } else if (canvas.isHeld(11)) {
                }
                // When none of the movement, jump or aim keys is held, the board is reset.
                if (!canvas.isHeld(13)
                        && !canvas.isHeld(12)
                        && !canvas.isHeld(10)
                        && !canvas.isHeld(11)
                        && !canvas.isHeld(1)
                        && !canvas.isHeld(3)) {
                    board.reset();
                }
                // Key 14 fires unless key 11, 1 or 3 is held at the same time.
                if (canvas.isHeld(14)
                        && !(canvas.isHeld(11)
                        || canvas.isHeld(1) || canvas.isHeld(3))) {
                    board.fire();
                }
                // Keys 7 and 9 cycle the weapon forward and back, one step per frame at most. Keys
                // 0 and 8 are tested but do nothing.
                if (canvas.isPressed(7)) {
                    board.cycleWeapon(true);
                } else if (canvas.isPressed(9)) {
                    board.cycleWeapon(false);
                } else if (canvas.isPressed(0)) {
                } else if (canvas.isPressed(8)) {
                }
                // Key 20 opens the pause menu from either play state.
                if (canvas.isPressed(20)) {
                    pause();
                }
                break;
            case STATE_PAUSE:
                // Keys 10 and 11 move the selection up and down and wrap around the three entries:
                // up from 0 goes to 2.
                if (canvas.isPressed(10)) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 2;
                    }
                } else if (canvas.isPressed(11)) {
                    menuIndex++;
                    if (menuIndex > 2) {
                        menuIndex = 0;
                    }
                } else if (canvas.isPressed(14)) {
                    switch (menuIndex) {
                        case 0:
                            // The first entry resumes whichever state was saved by pause.
                            state = savedState;
                            break;
                        case 1:
                            // The second entry reports a zeroed result for this level and leaves
                            // to screen 2.
                            canvas.showResult(0,
                                    0, level, 0, 1, 0,0, 0);
                            canvas.setScreen(2);
                            break;
                        case 2:
                            // The third entry asks for confirmation in STATE_QUIT.
                            state = STATE_QUIT;
                            break;
                    }
                }
                break;
            case STATE_QUIT:
                // Keys 12 or 19 choose to leave, and keys 13 or 20 choose to stay. Key 14
                // confirms: leaving goes to screen 7, and staying returns to the pause menu.
                if (canvas.isPressed(12)
                        || canvas.isPressed(19)) {
                    fastMode = true;
                } else if (canvas.isPressed(13)
                        || canvas.isPressed(20)) {
                    fastMode = false;
                } else if (canvas.isPressed(14)) {
                    if (fastMode) {
                        canvas.setScreen(7);
                    } else {
                        state = STATE_PAUSE;
                    }
                }
                break;
        }
    }

    public void release() {
    }

    public boolean isLoading() {
        // The scene counts as loading until loadStep reaches step 1 and sets STATE_REVEAL.
        return (state == STATE_INIT);
    }

    public void pause() {
        // Pausing is ignored while loading or when a menu is already open, so savedState always
        // holds a state that can be resumed. The menu opens with its first entry selected.
        if (state != STATE_INIT && state != STATE_PAUSE
                && state != STATE_QUIT) {
            menuIndex = 0;
            paused = true;
            savedState = state;
            state = STATE_PAUSE;
        }
    }

    public boolean isPaused() {
        // The quit dialog also counts as paused.
        return (state == STATE_PAUSE || state == STATE_QUIT);
    }

    /**
     * Frame 9 supplies four bounds boxes. Box 0 places the title, text 41, and boxes 1 to 3 place
     * the three entries, each raised by half its font height. The highlight frame 10 plus
     * menuIndex is drawn last, over the chosen entry.
     */
    public void paintPauseMenu() {
        Rect[] regions = new Rect[4];
        for (int i = 0; i < 4; i++) {
            regions[i] = new Rect();
        }
        menuSheet.frame(9).fillBounds(0, regions, 0);
        menuSheet.frame(9).draw(gfx, 120, 0-canvas.getScrollY() + 160, 0);
        canvas.fonts[0].drawString(gfx, canvas.texts[canvas.language].getString(41), 120,
		        0-canvas.getScrollY() + 160 + regions[0].y
		                - canvas.fonts[0].getHeight() / 2, 1);
        for (int i = 0; i < 3; i++) {
            canvas.fonts[1].drawString(gfx, canvas.texts[canvas.language].getString(menuTextIds[i]), 120,
            		0-canvas.getScrollY() + 160 + regions[i + 1].y
                            - canvas.fonts[1].getHeight() / 2, 1);
        }
        menuSheet.frame(10 + menuIndex).draw(gfx, 120,
        		0-canvas.getScrollY() + 160, 0);
    }
}
