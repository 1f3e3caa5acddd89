/*
 * Runs one playfield scene. It loads its assets over many frames, then drives a hero controlled
 * through Level, a slider sprite that descends and rises on timers, and pooled enemies that fall,
 * land and walk back and forth. update advances a state value through loading, a reveal, play and
 * two endings, and calls updateGame, which moves sprites and then runs checkCollisions. render
 * chooses its draw routines from the same state, and handleInput maps keys to Level calls or to
 * the pause and exit overlays. Shots that hit the slider drain ammo, and spending it starts an
 * item drop whose pickup clears the stage, while Level health reaching zero fails it; both endings
 * save the play time and change scene.
 */
import javax.microedition.lcdui.Graphics;

public class GameScene2 extends Scene {
	protected final int STATE_INIT = 0;
	protected final int STATE_RUN = 1;
	protected final int STATE_PAUSE = 2;
	protected final int STATE_REVEAL = 3;
	protected final int STATE_CLEAR = 5;
	protected final int STATE_FAIL = 6;
	/**
	 * Eight sprites built at load step 7 at fixed x values from 26 to 208; each action is raised
	 * by 4 when the item drop begins.
	 */
	protected Sprite[] pegs;
	protected Sprite slider;
	protected Sprite fallingItem;
	protected Sprite itemEffect;
	protected Sprite splash;
	/**
	 * Parallel ten-slot arrays: a spawn moves enemyPool[i] into enemies[i], and a finished dying
	 * animation moves the sprite back into enemyPool at the index it held in enemies.
	 */
	protected Sprite[] enemies;
	protected Sprite[] enemyPool;
	/**
	 * Starts at 200 in init; slider hits subtract Level's shot damage, and zero or below sets
	 * phase 3.
	 */
	protected int ammo;
	/**
	 * 0 while ammo remains, 3 while the slider rises for the drop, 2 once the item falls; phases 2
	 * and 3 stop spawning and hide splash.
	 */
	protected int phase;
	protected SpriteBank spriteSet;
	/**
	 * Milliseconds the slider has rested at the ground or at the top; reset to 0 at each 5000 ms
	 * switch.
	 */
	protected int sliderTimer;
	protected int spawnTimer;
	GameCanvas game;
	/**
	 * 0 loading, 1 play, 2 pause menu, 3 reveal before play, 5 cleared, 6 health gone, 7 exit
	 * prompt.
	 */
	protected int state;
	/**
	 * Set to 15 on the first load call, then counted down by runLoadStep at one step per frame.
	 */
	protected int initStep;
	/**
	 * Y where the slider, enemies and item stop and the floor sits; set at load step 13.
	 */
	protected int groundY;
	protected int frameDelta;
	/**
	 * State that option 0 of the pause menu restores.
	 */
	protected int resumeState;
	protected int gameMode;
	protected int[][] scoreTables;
	/**
	 * One ground height per screen column, filled with groundY at step 13 and passed to Level each
	 * frame.
	 */
	protected int[] columnY;
	/**
	 * Milliseconds spent in an ending; the curtain starts moving after 3000.
	 */
	protected int introTimer;
	protected long elapsedMs;
	protected boolean paused;
	protected Level stage;
	protected SpriteBank backgroundSet;
	protected Backdrop tileMap;
	protected Sprite floor;
	protected Sprite cursor;
	protected Sprite curtain;
	protected Frame skyline;
	protected Frame frameOverlay;
	protected Frame stageLayer;
	protected Frame gauge;
	protected Frame extraLayer;
	protected Frame bonusA;
	protected Frame bonusB;
	protected Frame healthFull;
	protected Frame healthLow;
	protected Frame timeBar;
	protected Frame timeIcon;
	protected Frame[] markers;
	protected Graphics graphics;
	protected RandomSource rng;
	protected boolean showAlt = false;
	protected boolean introDone = false;
	protected boolean muted = false;
	protected boolean fadeIn = false;
	protected boolean wasPaused = false;
	protected boolean keyLock = false;
	protected boolean reloadPending = false;
	protected SpriteBank menuSet;
	protected int[] optionTexts;
	protected int menuIndex;
	/**
	 * Record 0 bytes; byte 15 is the mode, and bytes 13, 14 and 17 to 19 are read again when the
	 * stage ends.
	 */
	protected byte[] config;

	public GameScene2(GameCanvas canvas) {
		game = canvas;
		init();
	}
	public void init() {
	    config = game.loadRecord(0);
		elapsedMs = 0;
		gameMode = config[15];
		state = STATE_INIT;
		initStep = 0;
		// Sized to the screen width so every pixel column has a ground height.
		columnY = new int[game.getScreenWidth()];
		introTimer = 0;
		sliderTimer = 0;
		spawnTimer = 0;
		rng = new RandomSource();
		ammo = 200;
		// A mode outside 0 to 4 leaves scoreTables unchanged, which is null on a new scene.
		switch (gameMode) {
		case 0:
			scoreTables = Stages.TABLE_MODE0;
			break;
		case 1:
			scoreTables = Stages.TABLE_MODE1;
			break;
		case 2:
			scoreTables = Stages.TABLE_MODE2;
			break;
		case 3:
		
			scoreTables = Stages.TABLE_MODE3;
			break;
		case 4:
			scoreTables = Stages.TABLE_MODE4;
			break;
		}
	}
	/**
	 * States 2 and 7 have no case here, so the world stays frozen while the pause menu or exit
	 * prompt is shown.
	 */
	public void update(int delta) {
		this.frameDelta = delta;
		switch (state) {
		case STATE_INIT:
			// Loading takes one step per frame so no single frame carries the whole load.
			runLoadStep();
			break;
		case STATE_RUN:
			// Play time accumulates only in state 1, so loading, reveal, overlays and endings add
			// nothing to the saved time.
			elapsedMs += frameDelta;
			updateGame();
			break;
		case STATE_REVEAL:
			curtain.animate(delta);
			// The curtain animates until the lower edge of its frame (y plus part 0 offset
			// plus frame height) passes 320; then play begins.
			if ((curtain.getY() + curtain.getCurrentFrame().getPartOffset(0) + curtain.getCurrentFrame()
					.height) > 320) {
				state = STATE_RUN;
			}
			break;
		case STATE_CLEAR:
		case STATE_FAIL:
			// Both endings hold the curtain at action 0 and y 0 for 3000 ms, then let it animate
			// until its top passes 320 below the view top.
			introTimer += delta;
			if (introTimer >= 3000) {
				curtain.animate(delta);
				if ((curtain.getY() + curtain.getCurrentFrame().getPartOffset(0))-game.getViewY() > 320) {
					// stored play time (hours, minutes, seconds) in milliseconds
					long totalMs = (config[17] * 3600
							+ config[18] * 60 + config[19]) * 1000;
					totalMs += elapsedMs;
					long totalSec = totalMs / 1000;
					int hours = (int) (totalSec / 3600);
					// Hours are clamped to 99, presumably to fit the stored field.
					if (hours > 99)
						hours = 99;
					int minutes = (int) ((totalSec % 3600) / 60);
					int seconds = (int) (totalSec % 60);
					// The first argument is 0 only when Level's perfect is set and config byte
					// 13 is 0; otherwise it is 1.
					game.saveRecord(stage.perfect && config[13] == 0 ? 0 : 1,
							config[14], gameMode, elapsedMs, 1,
							hours, minutes, seconds);
					// State 6 goes to scene 20 and state 5 goes to scene 12 for modes 0 to 4; any
					// other mode keeps the scene.
					if (state == STATE_FAIL) {
						game.changeScene(20);
					} else if (state == STATE_CLEAR) {
						switch (gameMode) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
							game.changeScene(12);
							break;
						}
					}
				}
			} else {
				curtain.setAction(0);
				curtain.setY(0);
			}
			// Sprites keep moving behind the curtain; updateGame itself checks for state 1 before
			// testing collisions or starting new transitions.
			updateGame();
			break;
		}
	}
	/**
	 * The graphics object is kept in a field because the draw helpers read it from there; state 0
	 * draws nothing.
	 */
	public void render(Graphics graphics) {
		this.graphics = graphics;
		switch (state) {
		case STATE_RUN:
			drawWorld();
			drawPlayfield();
			break;
		case STATE_PAUSE:
			drawWorld();
			drawMenu();
			break;
		case STATE_REVEAL:
			drawWorld();
			drawPlayfield();
            // The reveal paints the curtain and fills black from the bottom of its frame part 2, so
            // the playfield is uncovered as the sprite moves down.
            curtain.paint(graphics);
            graphics.setColor(0);
			graphics.fillRect(0,
					curtain.getY() + curtain.getCurrentFrame().getPartOffset(0)
							+ curtain.getCurrentFrame().getPartHeight(2),
					game.getScreenWidth(),320-curtain.getCurrentFrame().getPartOffset(0));
			break;
		case STATE_CLEAR:
		case STATE_FAIL:
			drawWorld();
			drawPlayfield();
            // Endings fill black from the view top down to the curtain's y plus part 0 offset, a
            // curtain that grows as the sprite moves down.
            curtain.drawAt(graphics,0, 0-game.getViewY(), 0);
            graphics.setColor(0);
			graphics.fillRect(0,0-game.getViewY(),
					game.getScreenWidth(),curtain.getY() + curtain.getCurrentFrame().getPartOffset(0));
			break;
		case 7:
			drawWorld();
			menuSet.getFrame(15).draw(graphics, 120,
					0-game.getViewY()+160, 0);
			// The first rectangle of frame 15 anchors the question text, which is centred on it by
			// subtracting half the font height.
			Rect[] blankBounds = new Rect[1];
			blankBounds[0] = new Rect();
			menuSet.getFrame(15).getRects(0, blankBounds, 1);
			game.fonts[0].drawString(graphics, game.texts[game.language].getString(44) + "?",
					120, 0-game.getViewY()+160
							+ blankBounds[0].y - game.fonts[0].getHeight() / 2,
					1);
			// showAlt selects frame 18 over 17; key 14 in handleInput acts on the same flag.
			if (showAlt)
				menuSet.getFrame(18).draw(graphics, 120,
						0-game.getViewY()+160, 0);
			else
				menuSet.getFrame(17).draw(graphics, 120,
						0-game.getViewY()+160, 0);
			break;
		}
	}
	/**
	 * Every y subtracts getViewY, so the HUD stays fixed on screen whatever the view offset; most
	 * pieces anchor 160 below the view top.
	 */
	public void drawPlayfield() {
		skyline.draw(graphics, game.getScreenWidth()/ 2, 0-game.getViewY(), 0);
		stageLayer.draw(graphics, 0, 0-game.getViewY()+160, 0);
		// This two-slot array is reused for the health, ammo and bonus rectangles, and each
		// getRects call overwrites it.
		Rect[] healthBounds = new Rect[2];
		healthBounds[0] = new Rect();
		healthBounds[1] = new Rect();
		stageLayer.getRects(0, healthBounds, 0);
		if (stage.health > 0) {
			// Each missing 5 health hides one gauge step at the top; for example, health 60 shifts
			// the clip down (40/5)*gauge.height, which is 8 steps.
			int healthOffset = ((100 - stage.health) / 5) * gauge.height;
			int visibleHeight = 0-game.getViewY()+160 + healthBounds[0].y
					+ healthOffset;
			int visibleX = healthBounds[0].x;
			// The clip shows only the lower part of the bar, so the full-bar frame appears partly
			// filled.
			graphics.setClip(visibleX, visibleHeight, healthBounds[0].width,
					healthBounds[0].height);
			// Above 30 the full frame is drawn; at 30 or below the low frame is drawn.
			if (stage.health > 30)
				healthFull.draw(graphics, 0, 0
						-game.getViewY()+160, 0);
			else
				healthLow.draw(graphics, 0, 0
						-game.getViewY()+160, 0);
			// The clip is restored, or every later draw would be cut to the gauge box.
			graphics.setClip(0, 0
					-game.getViewY(), game.getScreenWidth(), game.getScreenHeight());
		}
		timeIcon.draw(graphics, 240, 0
				-game.getViewY()+160, 0);
		if (ammo > 0) {
			timeIcon.getRects(0, healthBounds, 0);
			// Each 10 ammo spent hides one step; for example, ammo 120 gives 80/10, which is 8
			// steps.
			int timeRatio = (200 - ammo) / 10;
			int timeHeight = gauge.height * timeRatio;
			// The shift is capped at 19 steps.
			if (timeHeight >= gauge.height * 20)
				timeHeight = gauge.height * 19;
			int visibleTimeHeight = 0-game.getViewY()+160
					+ healthBounds[0].y + timeHeight;
			// The ammo gauge is drawn at x 240, so its rectangle x is moved by the same amount.
			int visibleTimeX = healthBounds[0].x + 240;
			graphics.setClip(visibleTimeX, visibleTimeHeight,
					healthBounds[0].width, healthBounds[0].height);
			timeBar.draw(graphics, 240, 0
					-game.getViewY()+160, 0);
			graphics.setClip(0, 0
					-game.getViewY(), game.getScreenWidth(), game.getScreenHeight());
		}
		// k counts the bonus icons drawn so far; each visible icon takes the next rectangle of
		// stageLayer group 1 and moves up k pixels, so bonusB takes the first slot when bonusA is
		// hidden.
		int k = 0;
		stageLayer.getRects(0, healthBounds, 1);
		if (stage.bonusACount > 0) {
			int visibleHeight = 0-game.getViewY()+160 + healthBounds[k].y
					- k;
			bonusA.draw(graphics, healthBounds[k].x, visibleHeight, 0);
			k++;
		}
		if (stage.bonusBCount > 0) {
			int visibleHeight = 0-game.getViewY()+160 + healthBounds[k].y
					- k;
			bonusB.draw(graphics, healthBounds[k].x, visibleHeight, 0);
			k++;
		}
		skyline.getRects(0, healthBounds, 0);
		// markerIndex must be 0 to 6, the seven frames loaded at step 9.
		markers[stage.markerIndex].draw(graphics, healthBounds[0].x + game.getScreenWidth()/ 2,
				healthBounds[0].y + 0-game.getViewY(),0);
		frameOverlay.draw(graphics, game.getScreenWidth(), 0
				-game.getViewY()+320, 0);
	}
	/**
	 * Paints back to front; the tile map is clipped to end at groundY on screen, then the clip
	 * returns to the full screen for the sprites.
	 */
	public void drawWorld() {
		graphics.setClip(0,0
				-game.getViewY(), game.getScreenWidth(), groundY+game.getViewY());
		tileMap.paint(graphics);
		graphics.setClip(0, 0
				-game.getViewY(), game.getScreenWidth(), game.getScreenHeight());
		slider.paint(graphics);
		// Splash is hidden during the item drop phases.
		if (phase != 2 && phase != 3)
			splash.paint(graphics);
		for (int i = 0; i < pegs.length; i++) {
			pegs[i].paint(graphics);
		}
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null)
				enemies[i].paint(graphics);
		}
		if (phase == 2 && fallingItem != null) {
			fallingItem.paint(graphics);
			// The effect is drawn at the falling item's position each frame.
			itemEffect.drawAt(graphics, fallingItem.posX, fallingItem.posY, 0);
		}
		stage.paint(graphics);
		 cursor.paint(graphics);
		floor.paint(graphics);
		graphics.setColor(0);
		// Black fill below floor part 0 covers the screen area under the floor.
		graphics.fillRect(floor.posX, floor.posY + floor.getPartHeight(0) + floor.getPartOffset(0),
                game.getScreenWidth(), game.getScreenHeight() - floor.posY + floor.getPartHeight(0));
	}
	/**
	 * Order per frame: pegs, Level, the slider cycle, splash, spawning, enemies, the falling item,
	 * collisions, then state transitions.
	 */
	public void updateGame() {
		for (int i = 0; i < pegs.length; i++) {
			pegs[i].animate(frameDelta);
		}
		// Ground heights are handed to Level before its update so that it moves against the
		// current ground.
		stage.setGround(columnY);
		stage.update(frameDelta, game.getViewX(), game.getViewY());
		// Slider cycle: 21 descends to groundY, 22 rests, 23 rises to y 0 and starts 21 again over
		// the hero; in phase 2 the slider no longer moves.
		if (phase != 2) {
			switch (slider.getAction()) {
			case 13:
				// Once animate returns false for action 13, the drop starts from the slider's x at
				// the top.
				if (!slider.animate(frameDelta)) {
					phase = 2;
					fallingItem.setX(slider.posX);
					fallingItem.setY(0);
					for (int i = 0; i < pegs.length; i++) {
						pegs[i].setAction(pegs[i].getAction() + 4);
						pegs[i].setY(0);
					}
				}
				break;
			case 21:
				// At groundY the slider switches to resting and is snapped exactly to the ground.
				if (slider.getY() < groundY) {
					slider.animate(frameDelta);
				} else {
					slider.setAction(22);
					slider.setY(groundY);
				}
				break;
			case 22:
				// The 5000 ms rest only counts after the landing animation returns false.
				if (!slider.animate(frameDelta)) {
					sliderTimer += frameDelta;
					if (sliderTimer >= 5000) {
						sliderTimer = 0;
						slider.setAction(23);
					}
				}
				break;
			case 23:
				if (phase != 3) {
					if (slider.getY() > 0) {
						slider.animate(frameDelta);
					} else {
						slider.setY(0);
						sliderTimer += frameDelta;
						if (sliderTimer >= 5000) {
							// After resting at the top, the slider moves over the hero's current x
							// before descending again.
							slider.setX(stage.hero.posX);
							sliderTimer = 0;
							slider.setAction(21);
						}
					}
				} else {
					// In phase 3 the rise stops at the height of spriteSet frame 2 and switches to
					// the drop action 13.
					if (slider.getY() > spriteSet.getFrame(2).height)
						slider.animate(frameDelta);
					else {
						slider.setY(spriteSet.getFrame(2).height);
						slider.setAction(13);
					}
				}
				break;
			}
		}
		// Splash follows the slider and is painted in drawWorld.
		splash.setX(slider.posX);
		splash.setY(slider.posY);
		splash.animate(frameDelta);
		if (phase != 2 && phase != 3) {
			spawnTimer += frameDelta;
			if (spawnTimer >= 4000) {
				// The outer break limits spawning to the first empty slot, one enemy per 4000 ms;
				// the timer resets even when nothing spawned.
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i] == null) {
						for (int j = 0; j < enemyPool.length; j++) {
							if (enemyPool[i] != null) {
								enemies[i] = enemyPool[i];
								enemyPool[i].setAction(8);
								enemyPool[i].setY(0);
								// Spawn x is 26 times 1 to 8, which is 26 to 208.
								enemyPool[i].setX(26
										* (rng.nextInt(8) + 1));
								enemyPool[i] = null;
								break;
							}
						}
						break;
					}
				}
				spawnTimer = 0;
			}
		}
		// Walk distance scales with frame time and is truncated: delta 50 moves 3 pixels, while
		// delta 16 gives 0.96 and moves 0.
		double step = 0.06 * frameDelta;
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] == null)
				continue;
			switch (enemies[i].getAction()) {
			// Action 8 falls until groundY, then picks landing 19 or 20 at random.
			case 8:
				enemies[i].animate(frameDelta);
				if (enemies[i].getY() >= groundY) {
					if (rng.nextInt(2) == 0)
						enemies[i].setAction(19);
					else
						enemies[i].setAction(20);
				}
				break;
			// 9 walks left and turns at 0; 10 walks right and turns at 239.
			case 9:
				enemies[i].animate(frameDelta);
				enemies[i].setX(enemies[i].getX() - (int) step);
				if (enemies[i].getX() < 0) {
					enemies[i].setX(0);
					enemies[i].setAction(10);
				}
				break;
			case 10:
				enemies[i].animate(frameDelta);
				enemies[i].setX(enemies[i].getX() + (int) step);
				if (enemies[i].getX() > 239) {
					enemies[i].setX(239);
					enemies[i].setAction(9);
				}
				break;
			case 11:
			// When a dying animation finishes, the sprite goes back to the pool at the same index.
			case 12:
				if (!enemies[i].animate(frameDelta)) {
					enemyPool[i] = enemies[i];
					enemies[i] = null;
				}
				break;
			// Each landing finishes, then becomes walk 9 or 10 with y set to groundY.
			case 19:
				if (!enemies[i].animate(frameDelta)) {
					enemies[i].setAction(9);
					enemies[i].setY(groundY);
				}
				break;
			case 20:
				if (!enemies[i].animate(frameDelta)) {
					enemies[i].setAction(10);
					enemies[i].setY(groundY);
				}
				break;
			}
		}
		// The item falls to groundY and then waits there until the hero overlaps it.
		if (phase == 2 && fallingItem != null) {
			itemEffect.animate(frameDelta);
			if (fallingItem.getY() < groundY)
				fallingItem.animate(frameDelta);
			else {
				if (fallingItem.collidesWith(stage.hero))
					fallingItem = null;
			}
		}
		// Collisions are tested only in play, so reveal and endings deal no damage.
		if (state == STATE_RUN)
			checkCollisions();
		// A collected item (null in phase 2) clears the stage and starts the ending curtain.
		if (phase == 2 && fallingItem == null && state == STATE_RUN) {
			state = STATE_CLEAR;
			stage.onClear();
			curtain.setAction(0);
			curtain.setY(0);
		}
		if (stage.health <= 0 && state == STATE_RUN) {
			state = STATE_FAIL;
			curtain.setAction(0);
			curtain.setY(0);
		}
	}
	/**
	 * getBounds returns local boxes, so each sprite's position is added before
	 * Collision.intersects.
	 */
	public void checkCollisions() {
		Sprite[] pegList = stage.getShots();
		for (int i = 0; i < pegList.length; i++) {
			if (pegList[i] == null)
				continue;
			Rect[] pegBounds = new Rect[1];
			pegBounds[0] = new Rect();
			pegList[i].getBounds(pegBounds, 0);
			// The break lets each shot hit at most the first overlapping enemy.
			for (int j = 0; j < enemies.length; j++) {
				if (enemies[j] == null)
					continue;
				Rect[] enemyBounds = new Rect[1];
				enemyBounds[0] = new Rect();
				enemies[j].getBounds(enemyBounds, 0);
				if (Collision.intersects(pegBounds[0].x + pegList[i].posX,
						pegBounds[0].y + pegList[i].posY,
						pegBounds[0].width,
						pegBounds[0].height,
						enemyBounds[0].x + enemies[j].posX,
						enemyBounds[0].y + enemies[j].posY,
						enemyBounds[0].width,
						enemyBounds[0].height)) {
					// Enemies in action 9 or 19 get dying action 11; all others get 12.
					if (enemies[j].getAction() == 9
							|| enemies[j].getAction() == 19)
						enemies[j].setAction(11);
					else
						enemies[j].setAction(12);
					stage.onShotHit(i, j);
					break;
				}
			}
		}
		Rect[] heroBounds = new Rect[1];
		heroBounds[0] = new Rect();
		stage.hero.getBounds(heroBounds, 0);
		Rect[] sliderBounds = new Rect[1];
		sliderBounds[0] = new Rect();
		slider.getBounds(sliderBounds, 0);
		// The slider can be hit only while ammo remains and it is below the top.
		if (ammo > 0 && slider.getY() > 0) {
			Sprite[] peg = stage.getShots();
			for (int i = 0; i < peg.length; i++) {
				if (peg[i] == null)
					continue;
				Rect[] pegBounds = new Rect[1];
				pegBounds[0] = new Rect();
				peg[i].getBounds(pegBounds, 0);
				if (Collision.intersects(pegBounds[0].x + peg[i].posX,
						pegBounds[0].y + peg[i].posY,
						pegBounds[0].width,
						pegBounds[0].height,
						sliderBounds[0].x + slider.posX,
						sliderBounds[0].y + slider.posY,
						sliderBounds[0].width,
						sliderBounds[0].height)) {
					splash.setAction(24);
					// Example: ammo 30 and damage 40 leave -10, which starts phase 3.
					ammo -= stage.getShotDamage(i);
					if (ammo <= 0) {
						// Spent ammo sends the slider up for the drop and kills every active
						// enemy.
						phase = 3;
						slider.setAction(23);
						for (int j = 0; j < enemies.length; j++) {
							if (enemies[j] != null) {
								if (enemies[j].getAction() == 9
										|| enemies[j].getAction() == 19)
									enemies[j].setAction(11);
								else
									enemies[j].setAction(12);
							}
						}
					}
					stage.removeShot(i);
				}
			}
		}
		// Touching enemies costs at most 10 health per frame because of the break.
		if (stage.isVulnerable()) {
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i] == null)
					continue;
				Rect[] enemyBounds = new Rect[1];
				enemyBounds[0] = new Rect();
				enemies[i].getBounds(enemyBounds, 0);
				if (Collision.intersects(heroBounds[0].x + stage.hero.posX,
						heroBounds[0].y + stage.hero.posY,
						heroBounds[0].width,
						heroBounds[0].height,
						enemyBounds[0].x + enemies[i].posX,
						enemyBounds[0].y + enemies[i].posY,
						enemyBounds[0].width, enemyBounds[0].height)) {
					stage.damage(10);
					break;
				}
			}
		}
		// Touching the slider costs another 10, so one frame can cost 20.
		if (stage.isVulnerable()
				&& Collision.intersects(heroBounds[0].x
						+ stage.hero.posX, heroBounds[0].y
						+ stage.hero.posY, heroBounds[0].width,
						heroBounds[0].height,
						sliderBounds[0].x + slider.posX,
						sliderBounds[0].y + slider.posY,
						sliderBounds[0].width,
						sliderBounds[0].height)) {
			stage.damage(10);
		}
	}
	/**
	 * Steps run from 15 down to 1; backgroundSet at 14 must exist before the cursor at 13, and
	 * spriteSet at 7 before the pool at 6. Steps 8 and 4 to 2 only use up a frame.
	 */
	public void runLoadStep() {
		switch (initStep) {
        case 0: {
            // The first call only arms the countdown.
            initStep = 15;
            return;
        }
        case 1: {
           // initStep is not decremented here; leaving state 0 is what ends the calls to
           // runLoadStep.
           state = STATE_REVEAL;
             Assets.finishLoading();
            return;
        }
        case 2:
        case 3:
        case 4: {
            --initStep;
            return;
        }
        case 5: {
            menuSet = Assets.loadBank(2057);
            menuSet.setImages(Assets.loadImages(2068));
            // String ids for the three pause menu options drawn by drawMenu.
            optionTexts = new int[]{42, 43, 44};
            menuIndex = 0;
            --initStep;
            return;
        }
        case 6: {
            // Every pool slot starts filled and every active slot starts empty.
            enemyPool = new Sprite[10];
            enemies = new Sprite[10];
            for (int i = 0; i < enemyPool.length; ++i) {
                enemyPool[i] = new Sprite();
                enemyPool[i].setBank(spriteSet);
                enemyPool[i].setAction(8);
                enemyPool[i].setY(0);
                enemyPool[i].setX(26 * (this.rng.nextInt(8) + 1));
            }
            --initStep;
            return;
        }
        case 7: {
            spriteSet = Assets.loadBank(11264);
            spriteSet.setImages(Assets.loadImages(11269));
            pegs = new Sprite[8];
            for (int i = 0; i < pegs.length; ++i) {
                pegs[i] = new Sprite();
                pegs[i].setBank(spriteSet);
            }
            pegs[0].setAction(0);
            pegs[1].setAction(0);
            pegs[2].setAction(1);
            pegs[3].setAction(1);
            pegs[4].setAction(2);
            pegs[5].setAction(2);
            pegs[6].setAction(3);
            pegs[7].setAction(3);
            pegs[0].setY(0);
            pegs[0].setX(26);
            pegs[1].setY(0);
            pegs[1].setX(78);
            // Pegs 2, 4 and 7 are raised by half of peg 0's part 0 height.
            pegs[2].setY(0 - pegs[0].getPartHeight(0) / 2);
            pegs[2].setX(130);
            pegs[3].setY(0);
            pegs[3].setX(208);
            pegs[4].setY(0 - pegs[0].getPartHeight(0) / 2);
            pegs[4].setX(182);
            pegs[5].setY(0);
            pegs[5].setX(156);
            pegs[6].setY(0);
            pegs[6].setX(52);
            pegs[7].setY(0 - pegs[0].getPartHeight(0) / 2);
            pegs[7].setX(104);
            this.slider = new Sprite();
            this.slider.setBank(spriteSet);
            this.slider.setAction(21);
            this.slider.setY(0);
            this.slider.setX(26 * (this.rng.nextInt(8) + 1));
            this.fallingItem = new Sprite();
            this.fallingItem.setBank(spriteSet);
            this.fallingItem.setAction(17);
            this.itemEffect = new Sprite();
            this.itemEffect.setBank(spriteSet);
            this.itemEffect.setAction(16);
            this.splash = new Sprite();
            this.splash.setBank(spriteSet);
            this.splash.setAction(25);
            --this.initStep;
            return;
        }
        case 8: {
            --this.initStep;
            return;
        }
        case 9: {
            SpriteBank spriteBank = Assets.loadBank(4105);
            spriteBank.setImages(Assets.loadImages(4115));
            this.markers = new Frame[7];
            for (int i = 0; i < 7; ++i) {
                this.markers[i] = spriteBank.getFrame(i);
            }
            // Only the seven frames are kept from this bank.
            spriteBank = null;
            --this.initStep;
            return;
        }
        case 10: {
            SpriteBank spriteSet = Assets.loadBank(4098);
            spriteSet.setImages(Assets.loadImages(4108));
            this.skyline = spriteSet.getFrame(14);
            this.frameOverlay = spriteSet.getFrame(1);
            this.stageLayer = spriteSet.getFrame(2);
            this.gauge = spriteSet.getFrame(7);
            this.extraLayer = spriteSet.getFrame(8);
            this.bonusB = spriteSet.getFrame(10);
            this.bonusA = spriteSet.getFrame(11);
            this.healthFull = spriteSet.getFrame(16);
            this.healthLow = spriteSet.getFrame(17);
            this.timeBar = spriteSet.getFrame(19);
            this.timeIcon = spriteSet.getFrame(18);
            --this.initStep;
            return;
        }
        case 11: {
            SpriteBank spriteBank = Assets.loadBank(3072);
            spriteBank.setImages(Assets.loadImages(3075));
            this.curtain = new Sprite();
            this.curtain.setBank(spriteBank);
            this.curtain.setAction(1);
            this.curtain.setX(0);
            this.curtain.setY(0);
            --this.initStep;
            return;
        }
        case 12: {
            this.tileMap = Assets.loadImages(9223)[0];
            --this.initStep;
            return;
        }
        case 13: {
            SpriteBank floorSet = Assets.loadBank(4097);
            floorSet.setImages(Assets.loadImages(4107));
            this.floor = new Sprite();
            this.floor.setBank(floorSet);
            this.floor.setAction(0);
            this.floor.setX(0);
            this.floor.setY(this.groundY);
            this.cursor = new Sprite();
            this.cursor.setBank(this.backgroundSet);
            this.cursor.setAction(21);
            this.cursor.setX(this.game.getScreenWidth() / 2);
            this.groundY -= this.floor.getPartHeight(0);
            // Example: a screen height of 320 gives 320/10*7, which is 224.
            this.groundY = this.game.getScreenHeight() / 10 * 7;
            this.floor.setY(this.groundY);
            this.cursor.setY(this.groundY);
            // Flat ground: every column gets the same height.
            for (int i = 0; i < this.columnY.length; ++i) {
                this.columnY[i] = this.groundY;
            }
            --this.initStep;
            return;
        }
        case 14: {
            this.backgroundSet = Assets.loadBank(8192);
            this.backgroundSet.setImages(Assets.loadImages(8197));
            --this.initStep;
            return;
        }
        case 15: {
            // Level reads record 0 again on its own.
            this.stage = new Level(this.game.loadRecord(0), this.gameMode);
            --this.initStep;
            return;
        }
    }
	}
	/**
	 * Frame 9 supplies four rectangles: the title, then one for each of the three options.
	 */
	public void drawMenu() {
		Rect[] menuBounds = new Rect[4];
		for (int i = 0; i < 4; i++) {
			menuBounds[i] = new Rect();
		}
		menuSet.getFrame(9).getRects(0, menuBounds, 0);
		menuSet.getFrame(9).draw(graphics, 120, 0
				-game.getViewY()+160, 0);
		game.fonts[0].drawString(graphics, game.texts[game.language].getString(41),
				120,
				0-game.getViewY()+160
						+ menuBounds[0].y - game.fonts[0].getHeight() / 2, 1);
		for (int i = 0; i < 3; i++) {
			game.fonts[1].drawString(graphics, game.texts[game.language]
					.getString(optionTexts[i]),
					120, 0
					-game.getViewY()+160
							+ menuBounds[1 + i].y - game.fonts[1]
									.getHeight()
							/ 2, 1);
		}
		// The highlight uses frames 10 to 12, one for each menuIndex.
		menuSet.getFrame(10 + menuIndex).draw(graphics, 120,
				0 -game.getViewY()+160, 0);
	}
	/**
	 * Play uses isKeyDown (held keys); the menus use isKeyPressed.
	 */
	public void handleInput() {
		switch (state) {
		case STATE_RUN:
			// Keys 12 and 13 aim when combined with key 1 or 3, and move otherwise.
			if (game.isKeyDown(12)) {
				if (game.isKeyDown(1)
						|| game.isKeyDown(3)) {
					stage.aim(true, true);
				}
				else
					stage.moveLeft();
			} else if (game.isKeyDown(13)) {
				if (game.isKeyDown(1) || game.isKeyDown(3))
					stage.aim(true, false);
				else
					stage.moveRight();
			} else {
				if (game.isKeyDown(1)
						|| game.isKeyDown(3))
					stage.aim(false, false);
			}
			if (game.isKeyDown(10))
				stage.jump();
			else if (game.isKeyDown(11));
			// With no movement or aim key held, Level is reset.
			if (!game.isKeyDown(13)
					&& !game.isKeyDown(12)
					&& !game.isKeyDown(10)
					&& !game.isKeyDown(11)
					&& !game.isKeyDown(1)
					&& !game.isKeyDown(3))
				stage.reset();
			if (game.isKeyDown(14)) {
				// Fire is suppressed while key 11, 1 or 3 is held.
				if (!game.isKeyDown(11)
						&& !game.isKeyDown(1)
						&& !game.isKeyDown(3))
					stage.fire();
			}
			// Keys 7 and 9 cycle the HUD marker.
			if (game.isKeyPressed(7)) {
				stage.cycleMarker(true);
			} else if (game.isKeyPressed(9)) {
				stage.cycleMarker(false);
			} else if (!game.isKeyPressed(0)) {
				game.isKeyPressed(8);
			}
			if(game.isKeyPressed(20))
			{
				pause();
		    }
			break;
		case STATE_PAUSE:
			// Selection wraps within 0 to 2.
			if (game.isKeyPressed(10)) {
				menuIndex--;
				if (menuIndex < 0)
					menuIndex = 2;
			} else if (game.isKeyPressed(11)) {
				menuIndex++;
				if (menuIndex > 2)
					menuIndex = 0;
			} else if (game.isKeyPressed(14)) {
				switch (menuIndex) {
				case 0:
					state = resumeState;
					break;
				case 1:
					// Quit saves a zeroed time record and goes to scene 2.
					game.saveRecord(0, 0, gameMode, 0, 1, 0, 0, 0);
					game.changeScene(2);
					break;
				case 2:
					state = 7;
					break;
				}
			}
			break;
		case 7:
			// Keys 12 and 19 set showAlt, keys 13 and 20 clear it, and key 14 either changes to
			// scene 7 or returns to the menu.
			if (game.isKeyPressed(12)
					|| game.isKeyPressed(19))
				showAlt = true;
			else if (game.isKeyPressed(13)
					|| game.isKeyPressed(20))
				showAlt = false;
			else if (game.isKeyPressed(14)) {
				if (showAlt)
					game.changeScene(7);
				else
					state = STATE_PAUSE;
			}
			break;
		}
	}
	/**
	 * Pause is ignored while loading or while an overlay is open, so resumeState never holds 2 or
	 * 7, and resume returns to the interrupted state, such as the reveal or an ending.
	 */
	public void pause() 
	{
		if (state != STATE_INIT) 
		{
			if (state == STATE_PAUSE || state == 7)
				return;
			menuIndex = 0;
			paused = true;
			resumeState=state;
			state=STATE_PAUSE;
		}
	}
	public boolean isPaused() {
		return (state == STATE_PAUSE || state == 7);
	}
	public void release() {
	}
	/**
	 * True only before load step 1 has switched to the reveal.
	 */
	public boolean isLoading() {
		return (state == STATE_INIT);
	}
}
