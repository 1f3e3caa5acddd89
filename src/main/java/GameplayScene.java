/*
 * Runs one level of the game as a scene: loading it in steps, playing a short reveal, then running
 * play until the level is cleared or lost. update, render and handleInput all branch on the state
 * field. update stores delta and render stores gfx in fields, which updateSprites and the paint
 * methods then read. During loading, loadStep builds one group of assets per update call, counting
 * down from 15 to 1. The Level object (board) owns the player, shots and energy. This scene moves
 * the boss, rival, crowd, drifter, enemies and ghost around it and tests them for collisions
 * against it.
 */
import javax.microedition.lcdui.Graphics;

public class GameplayScene extends Scene {
	
	/**
	 * Scene states read by update, render and handleInput; STATE_INIT lasts until loadStep reaches
	 * its final step.
	 */
	protected final int STATE_INIT = 0;
	protected final int STATE_RUN = 1;
	protected final int STATE_PAUSE = 2;
	protected final int STATE_REVEAL = 3;
	protected final int STATE_CLEAR = 5;
	protected final int STATE_FAIL = 6;
	protected final int STATE_QUIT = 7;
	
	/**
	 * Counts down as shots hit the boss. The gauge divides it into steps of 50.
	 */
	protected int timeLeft = 1000;
	
	// entities
	protected SpriteBank mainSheet;
	protected Sprite boss;
	protected Sprite rival;
	protected Sprite drifter;
	/**
	 * Milliseconds since the drifter last finished a pass; it only moves once this reaches 5000.
	 */
	protected int drifterTimer;
	/**
	 * Milliseconds the rival has spent in animation 3; at 15000 it switches to animation 4.
	 */
	protected int rivalTimer;
	/**
	 * Milliseconds since the last spawn attempt; reset to 0 every 4000 ms or more.
	 */
	protected int spawnTimer;
	protected Frame anchorFrame;
	/**
	 * Eight sprites using animations 5 to 12; the first six also supply spawn positions for
	 * enemies.
	 */
	protected Sprite[] crowd;
	/**
	 * Falls after the boss reaches animation 2; set to null when it touches the player, which
	 * clears the level.
	 */
	protected Sprite ghost;
	protected Sprite ghostTail;

	/**
	 * Records which choice of the quit dialog is highlighted: true draws frame 18 and confirming
	 * leaves through changeState(7), false draws frame 17 and returns to the pause menu.
	 */
	protected boolean fastMode = false;
	
	// game canvas reference
	GameCanvas canvas;
	
	// state
	protected int state;
	/**
	 * Countdown for loading: 0 jumps to 15, and each step builds its assets and decrements until
	 * step 1 starts the reveal.
	 */
	protected int loadStep;
	
	// menu
	protected SpriteBank menuSheet;
	protected int[] menuTextIds;
	protected int menuIndex;
	/**
	 * State to restore when Resume is chosen in the pause menu.
	 */
	protected int savedState;
	
	// layout
	protected int groundY;
	/**
	 * One ground height per screen column, all set to groundY at load and passed to board before
	 * each board update.
	 */
	protected int[] laneY;

	/**
	 * Milliseconds spent in STATE_CLEAR or STATE_FAIL; the cart holds still until this reaches
	 * 3000.
	 */
	protected int stageTimer;
	// data
	protected int level;
	protected int[][] stageData;
	byte[] data;
	/**
	 * Milliseconds of play, counted only in STATE_RUN.
	 */
	protected long elapsed;
	protected boolean paused;

	protected Level board;
	/**
	 * Both arrays have six slots indexed alike: a finished enemy goes back into enemyPool at its
	 * own index and its enemies slot becomes null.
	 */
	protected Sprite[] enemyPool;
	protected Sprite[] enemies;
	protected SpriteBank enemySheet;
	protected SpriteBank bannerSheet;

	protected Backdrop backdrop;
	protected Sprite bottomPanel;
	protected Sprite banner;
	protected Sprite cartSprite;
	
	// sheets
	protected Frame bgFar;
	protected Frame bgNear;
	protected Frame bgMid;
	protected Frame gaugeTile;
	protected Frame gaugeTile2;
	protected Frame extraLeft;
	protected Frame extraRight;
	protected Frame warnHigh;
	protected Frame warnLow;
	protected Frame speedHigh;
	protected Frame speedLow;
	
	// frame sprites	
	protected Frame[] frameSprites;
	
	/**
	 * Set at the start of render so paintStage, paintScene and paintPauseMenu can draw without a
	 * parameter.
	 */
	protected Graphics gfx;
	
	protected RandomSource random;
	protected boolean flagUp = false;
	protected boolean flagDown = false;
	protected boolean flagLeft = false;
	protected boolean flagRight = false;
	protected boolean flagJump = false;
	protected boolean flagFire = false;
	
	/** Creates a new instance of GameplayScene */
	public GameplayScene(GameCanvas canvas) {
		// init reads the save record through canvas, so the canvas must be set first.
		this.canvas = canvas;
		init();
	}
	
	/**
	 * Resets the scene to STATE_INIT with loading at step 0; the actual assets are built later by
	 * loadStep.
	 */
	public void init() {
		// get saved data
		data = canvas.loadRecord(0);
		
		elapsed = 0;
		
		// Byte 15 of record 0 holds the level number, which picks the stage table below and is
		// passed on to Level and saveResult.
		level = data[15];
		
		// reset stuff
		state = STATE_INIT;
		loadStep = 0;
		
		laneY = new int[canvas.screenWidth()];
		
		drifterTimer = 0;
		rivalTimer = 0;
		spawnTimer = 0;

		stageTimer = 0;
		
		random = new RandomSource();
		// Only levels 0 to 4 assign stageData; any other value leaves it as it was, null on first
		// init.
		switch (level) {
			case 0:
				stageData = Stages.STAGE_0;
				break;
			case 1:
				stageData = Stages.STAGE_1;
				break;
			case 2:
				stageData = Stages.STAGE_2;
				break;
			case 3:
				stageData = Stages.STAGE_3;
				break;
			case 4:
				stageData = Stages.STAGE_4;
				break;
			default:
				break;
		}
	}

	/**
	 * delta is in milliseconds. In STATE_INIT one load step runs per call. STATE_PAUSE and
	 * STATE_QUIT fall to default, so nothing moves and elapsed does not grow while paused.
	 */
	public void update(int delta) {
		this.delta = delta;
			
		switch (state) {
			case STATE_INIT:
				loadStep();
				break;
			case STATE_RUN:
				elapsed += delta;

				updateSprites();
				break;
			case STATE_REVEAL: {
				cartSprite.animate(delta);
				// The reveal ends once the cart's bottom edge (y + frame offset + height) passes
				// 320, handing control to play.
				if ((cartSprite.getY()+cartSprite.currentFrame().getOffsetY(0)+cartSprite.currentFrame().height) > 320) {
					state = STATE_RUN;
				}
				break; }
			case STATE_CLEAR:
			case STATE_FAIL: {
				// For the first 3000 ms the else branch pins the cart at y 0 with animation 0;
				// after that it animates until its top edge, relative to the view offset, passes
				// 320.
				stageTimer += delta;
				if (stageTimer >= 3000) {
					// only move the cart
					cartSprite.animate(delta);
					// check if the cart is out of the screen
					if (cartSprite.getY()+cartSprite.currentFrame().getOffsetY(0)-canvas.offsetY() > 320) {

						// save elapsed time
						// compute playtime hours, minutes and seconds
						long pt = (data[17] * 60 * 60 + data[18] * 60 + data[19]) * 1000;
						// Stored playtime is rebuilt from bytes 17 to 19 as hours, minutes and
						// seconds in ms, then added to this level's time. For example, 1 h 2 m 3 s
						// gives 3,723,000 ms; adding 77,000 ms gives 3800 s, saved as hour 1,
						// minute 3, second 20.
						long total_elapsed = (elapsed + pt) / 1000;
						int hour = (int) (total_elapsed / 3600);
						// Hours are capped at 99.
						if (hour > 99) {
							hour = 99;
						}
						int minute = (int) ((total_elapsed % 3600) / 60);
						int second = (int) (total_elapsed % 60);
						
						// win is 0 only when the board reports a bonus and byte 13 of the record
						// is 0; every other case saves 1.
						int win = (board.bonus && data[13] == 0 ? 0 : 1);
						canvas.saveResult(win, data[14], level, elapsed, 1, hour, minute, second);
						
						// Saving happens before the scene change. A clear on levels 0 to 4 goes to
						// state 12, a failure to state 20.
						if (state == STATE_FAIL) {
							canvas.changeState(20);
						} else if (state == STATE_CLEAR) {
							switch (level) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
									canvas.changeState(12);
									break;
								default:
									break;
							}
						}
					}
				} else {
					// keep the cart in place
					cartSprite.setAnimation(0);
					cartSprite.setY(0);
				}
				
				updateSprites();
				break; }
			default:
				break;
		}
	}
	
	/**
	 * Nothing is drawn in STATE_INIT. Every drawing state paints the stage first, so overlays such
	 * as the HUD, cart or dialogs land on top.
	 */
	public void render(Graphics gfx) {
		this.gfx = gfx;
		switch (state) {
			case STATE_RUN:
				paintStage();
				paintScene();
				break;
			case STATE_PAUSE:
				paintStage();
				paintPauseMenu();
				break;
			case STATE_CLEAR:
			case STATE_FAIL:
				paintStage();
				paintScene();
				// Black is filled from the top of the view down to the cart's top edge, so the
				// screen is covered from above as the cart moves down.
				cartSprite.drawAt(gfx, 0, -canvas.offsetY(), 0);
				gfx.setColor(0);
				gfx.fillRect(0, -canvas.offsetY(), canvas.screenWidth(), cartSprite.getY()+cartSprite.currentFrame().getOffsetY(0));
				break;
			case STATE_REVEAL:
				paintStage();
				paintScene();
				cartSprite.paint(gfx);
				gfx.setColor(0);
				// During the reveal, black fills the area below the cart, so the stage is
				// uncovered from the top as the cart descends.
				gfx.fillRect(0, cartSprite.getY()+cartSprite.currentFrame().getOffsetY(0)+cartSprite.currentFrame().getSizeY(2), canvas.screenWidth(), 320-cartSprite.currentFrame().getOffsetY(0));
				break;
			case STATE_QUIT:
				paintStage();
				
				// Frame 15 is the quit dialog; its area 0 gives the vertical position of the
				// question text.
				menuSheet.getFrame(15).draw(gfx, 120, -canvas.offsetY()+160, 0);
				
				Rect[] bound = new Rect[1];
				bound[0] = new Rect();
				menuSheet.getFrame(15).getAreas(0, bound, 1);
				
				// The question is text 44 with a question mark appended, centred at x 120 on the
				// area's y.
				canvas.fonts[0].drawString(gfx, new StringBuffer(String.valueOf(canvas.texts[canvas.language].getText(44))).append("?").toString(), 120, -canvas.offsetY()+160+(bound[0].y-canvas.fonts[0].getHeight()/2), 1);
				if (fastMode) {
					menuSheet.getFrame(18).draw(gfx, 120, -canvas.offsetY()+160, 0);
				} else {
					menuSheet.getFrame(17).draw(gfx, 120, -canvas.offsetY()+160, 0);
				}
				break;
		}
	}
	
	/**
	 * Draws the HUD over the stage: the energy gauge on the left, the time gauge on the right, the
	 * extra icons, the frame chosen by board.frameIndex, and the near background strip.
	 */
	public void paintScene() {
		// far background
		bgFar.draw(gfx, canvas.screenWidth()/2, -canvas.offsetY(), 0);
		
		// middle background
		bgMid.draw(gfx, 0, -canvas.offsetY()+160, 0);
		// The array is reused for each getAreas query below, so only the entries that query fills
		// are valid after it.
		Rect[] bound = new Rect[2];
		bound[0] = new Rect();
		bound[1] = new Rect();
		// left gauge
		bgMid.getAreas(0, bound, 0);
		int cut;
		if (board.energy > 0) {
			// The full gauge image is clipped so its top starts lower by one tile per 5 energy
			// lost. For example, energy 73 hides (100-73)/5 = 5 tiles, because integer division
			// drops the remainder.
			cut = gaugeTile.height * ((100 - board.energy) / 5);
			int clip_y = -canvas.offsetY()+160+bound[0].y+cut;
			int clip_x = bound[0].x;
			gfx.setClip(clip_x, clip_y, bound[0].width, bound[0].height);
			
			// Above 30 energy the gauge uses warnHigh, otherwise warnLow.
			if (board.energy > 30) {
				warnHigh.draw(gfx, 0, -canvas.offsetY()+160, 0);
			} else {
				warnLow.draw(gfx, 0, -canvas.offsetY()+160, 0);
			}
			// The clip is restored to the whole view so later drawing is not cut.
			gfx.setClip(0, -canvas.offsetY(), canvas.screenWidth(), canvas.screenHeight());
		}
		speedLow.draw(gfx, 240, -canvas.offsetY()+160, 0);
		if (timeLeft > 0) {
			speedLow.getAreas(0, bound, 0);
			// Each 50 points taken from timeLeft hide one more gauge tile. For example, timeLeft
			// 620 gives 380/50 = 7 tiles hidden.
			int lostSteps = (1000-timeLeft) / 50;
			int hiddenHeight = lostSteps * gaugeTile.height;
			if (hiddenHeight >= gaugeTile.height * 20) {
				hiddenHeight = gaugeTile.height * 19;
			}
			int clip_y = -canvas.offsetY()+160+bound[0].y+hiddenHeight;
			int clip_x = bound[0].x+240;
			gfx.setClip(clip_x, clip_y, bound[0].width, bound[0].height);
			speedHigh.draw(gfx, 240, -canvas.offsetY()+160, 0);
			gfx.setClip(0, -canvas.offsetY(), canvas.screenWidth(), canvas.screenHeight());
		}
		// extra icons
		int idx = 0;
		// Area set 1 of bgMid gives the slots for the extra icons. idx moves to the next slot only
		// after an icon is drawn, so a right extra alone takes the first slot.
		bgMid.getAreas(0, bound, 1);
		if (board.leftExtras > 0) {
			int y = -canvas.offsetY()+160+bound[idx].y-idx;
			extraLeft.draw(gfx, bound[idx].x, y, 0);
			idx++;
		}
		if (board.rightExtras > 0) {
			int y = -canvas.offsetY()+160+bound[idx].y-idx;
			extraRight.draw(gfx, bound[idx].x, y, 0);
			idx++;
		}
		bgFar.getAreas(0, bound, 0);
		
		// frameIndex must be in 0..6, the size of frameSprites.
		frameSprites[board.frameIndex].draw(gfx, bound[0].x+canvas.screenWidth()/2, bound[0].y+0-canvas.offsetY(), 0);
		
		bgNear.draw(gfx, canvas.screenWidth(), -canvas.offsetY()+320, 0);
	}
	
	
	protected int delta;
	/**
	 * Draws the world in back-to-front order: backdrop, anchor frame, boss, rival, crowd, enemies,
	 * drifter, ghost, then the board, banner and bottom panel.
	 */
	public void paintStage() {
		// The backdrop clip runs from the view top down to groundY, because its height is groundY
		// plus the view offset.
		gfx.setClip(0, -canvas.offsetY(), canvas.screenWidth(), groundY+canvas.offsetY());
		backdrop.paint(gfx);
		gfx.setClip(0, -canvas.offsetY(), canvas.screenWidth(), canvas.screenHeight());
		
		anchorFrame.draw(gfx, 120, groundY, 0);
		
		boss.paint(gfx);
		
		// The rival is hidden while the boss plays animation 1 or 2.
		if (boss.getAnimation() != 1 && boss.getAnimation() != 2) {
			rival.paint(gfx);
		}
		
		for (int i = 0; i < crowd.length; i++) {
			crowd[i].paint(gfx);
		}
		
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null) {
				enemies[i].paint(gfx);
			}
		}
		
		drifter.paint(gfx);
				
		// Ghost and tail are only shown while the boss is on animation 2; after the ghost is taken
		// they stop being drawn.
		if (boss.getAnimation() == 2) {
			if (ghost != null) {
				ghost.paint(gfx);
				ghostTail.paint(gfx);
			}
		}
		
		// The board is painted after the enemies, so the player and shots appear in front of them.
		board.paint(gfx);
		
		banner.paint(gfx);
		bottomPanel.paint(gfx);
		gfx.setColor(0);
		gfx.fillRect(bottomPanel.posX, bottomPanel.posY+bottomPanel.sizeY(0)+bottomPanel.offsetY(0), canvas.screenWidth(), canvas.screenHeight()-bottomPanel.posY+bottomPanel.sizeY(0));
	}
	
	/**
	 * Advances every sprite by delta, runs collisions, and switches to STATE_CLEAR or STATE_FAIL.
	 * It is also called during clear and fail so the world keeps moving, but the state changes at
	 * the end only fire from STATE_RUN.
	 */
	public void updateSprites() {
		spawnTimer += delta;
		// Every 4000 ms at most one enemy spawns, into the first empty slot. Spawning stops once
		// the boss is on animation 2.
		if (spawnTimer >= 4000 && boss.getAnimation() != 2) {
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i] == null) {
					for (int j = 0; j < enemyPool.length; j++) {
						if (enemyPool[j] != null) {
							// The spawn position is the top-left of the bounds of the crowd member
							// chosen by random.nextInt(6).
							int idx = random.nextInt(6);
							Rect bound = new Rect();
							crowd[idx].getBounds(bound);
							enemies[i] = enemyPool[i];
							enemies[i].setAnimation(11);
							enemies[i].setX(bound.x);
							enemies[i].setY(bound.y);
							break;
						}
					}
					// only the first free slot is filled per spawn
					break;
				}
			}
			spawnTimer = 0;
		}
		
		// Enemy life cycle: 11 appears, 10 falls until groundY, 12 lands, then 8 or 9 is picked at
		// random. An enemy in 2, 3, 8 or 9 whose animation ends, that is when animate returns
		// false, is returned to the pool.
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null) {
				switch (enemies[i].getAnimation()) {
					// Animations 2 and 3 are the knocked-out animations set by checkCollisions.
					case 2:
					case 3:
					case 8:
					case 9:
						if (!enemies[i].animate(delta)) {
							enemyPool[i] = enemies[i];
							enemies[i] = null;
							
						}
						break;
					// animate(0) after the switch shows the first frame of animation 10 in the
					// same update.
					case 11:
						if (!enemies[i].animate(delta)) {
							enemies[i].setAnimation(10);
							System.out.println(enemies[i].offsetY(0));
							enemies[i].animate(0);
						}
						break;
					// Once the enemy reaches groundY it is snapped to exactly groundY, so it does
					// not sink below the ground.
					case 10:
						if (enemies[i].getY() < groundY) {
							enemies[i].animate(delta);
						} else {					
							enemies[i].setAnimation(12);
							enemies[i].setY(groundY);
							
						}
						break;
					case 12:
						if (!enemies[i].animate(delta)) {
							if (random.nextInt(2) == 0) {
								enemies[i].setAnimation(8);
							} else {
								enemies[i].setAnimation(9);
							}
						}
						break;
					default:
						break;
				}
			}
		}
		
		// The drifter stays still until 5000 ms pass. It then plays its pass, and when the pass
		// ends it restarts from a random side: animation 14 at x 240 or animation 15 at x 0.
		drifterTimer += delta;
		if (drifterTimer >= 5000 && boss.getAnimation() != 2) {
			if (!drifter.animate(delta)) {
				if (random.nextInt(2) == 0) {
					drifter.setAnimation(14);
					drifter.setX(240);
				} else {
					drifter.setAnimation(15);
					drifter.setX(0);
				}
				drifterTimer = 0;
				drifter.animate(0);
			}
		}
		
		// Animation 1 is the boss's hit reaction, which plays once and returns to 0. Animation 2
		// keeps playing once timeLeft is used up.
		switch (boss.getAnimation()) {
			case 1:
				if (!boss.animate(delta)) {
					boss.setAnimation(0);
				}
				break;
			case 2:
				boss.animate(delta);
				break;
		}
		
		// The rival alternates between animation 3, held for 15000 ms, and one play of animation
		// 4; handleInput swaps left and right during 4.
		switch (rival.getAnimation()) {
			case 3:
				rival.animate(delta);
				rivalTimer += delta;
				if (rivalTimer >= 15000) {					
					rival.setAnimation(4);
					rivalTimer = 0;
				}
				break;
			case 4:
				if (!rival.animate(delta)) {
					rival.setAnimation(3);
				}
				break;
		}
		
		// The board gets the current ground heights before it moves the player.
		board.setGround(laneY);
		board.update(delta, canvas.offsetX(), canvas.offsetY());
		
		// Collisions are only checked before the boss reaches animation 2. After that, only the
		// ghost falls toward groundY with its tail kept on the same position.
		if (boss.getAnimation() != 2) {
			for (int i = 0; i < crowd.length; i++) {
				crowd[i].animate(delta);
			}
			
			checkCollisions();
		} else {
			if (ghost != null && ghost.getY() < groundY) {
				ghost.animate(delta);
				ghostTail.setX(ghost.posX);
				ghostTail.setY(ghost.posY);
			}
			ghostTail.animate(delta);
			// Touching the ghost nulls it, so the check below clears the level in the same update.
			if (ghost != null && ghost.intersects(board.player)) {
				ghost = null;
			}
		}
		
		// Clear is checked before fail, so if both happen in one update the level counts as
		// cleared, because the fail check needs STATE_RUN.
		if (ghost == null && state == STATE_RUN) {
			state = STATE_CLEAR;
			board.finish();
			cartSprite.setAnimation(0);
			cartSprite.setY(0);
		}
		if (board.energy <= 0 && state == STATE_RUN) {
			state = STATE_FAIL;
			cartSprite.setAnimation(0);
			cartSprite.setY(0);
		}
	}
	
	/**
	 * Runs three checks in order: shots against the boss, shots against enemies, and the player
	 * against the drifter and the enemies. Hit boxes are index 0 offsets added to the sprite's
	 * posX/posY.
	 */
	public void checkCollisions() {
		Sprite[] obstacles = board.getShots();
		// At most one shot hits the boss per frame. Its power is taken from timeLeft, and reaching
		// zero switches the boss to animation 2 and knocks out every live enemy.
		if (timeLeft > 0) {
			// The inner break stops after the first hit, so at most one shot lands on the boss per
			// update.
			for (int i = 0; i < obstacles.length; i++) {
				if (obstacles[i] != null) {
					Rect[] obstBound = new Rect[1];
					obstBound[0] = new Rect();
					obstacles[i].getHitBoxes(obstBound, 0);
					Rect[] bossBound = new Rect[1];
					bossBound[0] = new Rect();
					boss.getHitBoxes(bossBound, 0);
					if (Collision.overlaps(
						obstBound[0].x+obstacles[i].posX,
						obstBound[0].y+obstacles[i].posY,
						obstBound[0].width,
						obstBound[0].height,
						bossBound[0].x+boss.posX,
						bossBound[0].y+boss.posY,
						bossBound[0].width,
						bossBound[0].height
					)) {
						// getShotPower(i) is subtracted. For example, timeLeft 120 hit by power
						// 150 gives -30, which ends the boss fight.
						timeLeft = timeLeft-board.getShotPower(i);
						if (timeLeft <= 0) {
							boss.setAnimation(2);
							for (int j = 0; j < enemies.length; j++) {
								if (enemies[j] != null) {
									if (random.nextInt(2) == 0) {
										enemies[j].setAnimation(2);
									} else {
										enemies[j].setAnimation(3);
									}
								}
							}
						} else {
							boss.setAnimation(1);
						}
						board.removeShot(i);
						break;
					}
				}
			}
		}
		
		// The shot array is fetched again, since a shot may have been removed in the boss check
		// above.
		Sprite[] collectables = board.getShots();
		for (int i = 0; i < collectables.length; i++) {
			if (collectables[i] != null) {
				Rect[] collectBound = new Rect[1];
				collectBound[0] = new Rect();
				collectables[i].getHitBoxes(collectBound, 0);
				for (int j = 0; j < enemies.length; j++) {
					// Enemies in animations 8 and 9 cannot be hit. One shot knocks out at most one
					// enemy, then it is removed.
					if (enemies[j] != null && enemies[j].getAnimation() != 8 && enemies[j].getAnimation() != 9) {
						Rect bound = new Rect();
						enemies[j].getBounds(bound);
						if (Collision.overlaps(
							collectBound[0].x+collectables[i].posX,
							collectBound[0].y+collectables[i].posY,
							collectBound[0].width,
							collectBound[0].height,
							bound.x,
							bound.y,
							bound.width,
							bound.height
						)) {
							if (random.nextInt(2) == 0) {
								enemies[j].setAnimation(2);
							} else {
								enemies[j].setAnimation(3);
							}
							board.removeShot(i);
							break;
						}
					}
				}
			}
		}
		
		// The player's box is built once and reused for both the drifter and the enemy checks.
		Rect[] hb = new Rect[1];
		hb[0] = new Rect();
		board.player.getHitBoxes(hb, 0);
		if (board.canBeHit()) {
			Rect[] drifterB = new Rect[1];
			drifterB[0] = new Rect();
			drifter.getHitBoxes(drifterB, 0);
			if (Collision.overlaps(
				hb[0].x+board.player.posX,
				hb[0].y+board.player.posY,
				hb[0].width,
				hb[0].height,
				drifterB[0].x+drifter.posX,
				drifterB[0].y+drifter.posY,
				drifterB[0].width,
				drifterB[0].height
			)) {
				// Each update spent overlapping the drifter calls damage(20) while canBeHit is
				// true.
				board.damage(20);
			}
		}
		if (board.canBeHit()) {
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i] != null) {
					Rect enB = new Rect();
					enemies[i].getBounds(enB);
					if (Collision.overlaps(
						hb[0].x+board.player.posX,
						hb[0].y+board.player.posY,
						hb[0].width,
						hb[0].height,
						enB.x,
						enB.y,
						enB.width,
						enB.height
					)) {
						// The break limits enemy contact to one damage(15) per update, even with
						// several enemies overlapping.
						board.damage(15);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Called once per update while in STATE_INIT. Steps run from 15 down to 1, and some depend on
	 * earlier ones: 13 uses bannerSheet from 14, 6 uses groundY from 13, and 5 uses crowd from 6
	 * and enemySheet from 7.
	 */
	public void loadStep() {
		switch (loadStep) {
			case 0:
				// Step 0 only occurs right after init and sends loading to the top of the
				// countdown.
				loadStep = 15;
				break;
			// The last step starts the reveal, after which play begins. Every earlier step must
			// already have built its objects, because update and paint use them from the next frame on.
			case 1:
				state = STATE_REVEAL;
				Assets.finishLoading();
				break;
			// Steps 2, 3 and 8 load nothing and only pass one update each.
			case 2:
			case 3:
				loadStep--;
				break;
			case 4:
				menuSheet = Assets.loadBank(2057);
				menuSheet.setBackdrops(Assets.loadBackdrops(2068));
				menuTextIds = new int[3];
				menuTextIds[0] = 42;
				menuTextIds[1] = 43;
				menuTextIds[2] = 44;
				menuIndex = 0;
				loadStep--;
				break;
			case 5:
				// Each pool sprite starts at the horizontal centre and top of the crowd member
				// with the same index, so crowd must already hold at least six sprites.
				enemies = new Sprite[6];
				enemyPool = new Sprite[6];
				for (int i = 0; i < enemyPool.length; i++) {
					Rect bound = new Rect();
					crowd[i].getBounds(bound);
					enemyPool[i] = new Sprite();
					enemyPool[i].setBank(enemySheet);
					enemyPool[i].setAnimation(11);
					enemyPool[i].setX(bound.width/2+bound.x);
					enemyPool[i].setY(bound.y);
				}
				loadStep--;
				break;
			// Runs after step 13, so boss, rival, crowd and drifter are placed on the final
			// groundY.
			case 6:
				// The boss, rival, crowd and drifter are all anchored at x 120 or a screen edge
				// and at groundY, and their animations supply the offsets.
				mainSheet = Assets.loadBank(11267);
				mainSheet.setBackdrops(Assets.loadBackdrops(11272));
				anchorFrame = mainSheet.getFrame(0);
				boss = new Sprite();
				boss.setBank(mainSheet);
				boss.setAnimation(0);
				boss.setX(120);
				boss.setY(groundY);
				rival = new Sprite();
				rival.setBank(mainSheet);
				rival.setAnimation(3);
				rival.setX(120);
				rival.setY(groundY);
				crowd = new Sprite[8];
				for (int i = 0; i < crowd.length; i++) {
					crowd[i] = new Sprite();
					crowd[i].setBank(mainSheet);
					crowd[i].setAnimation(5+i);
					crowd[i].setX(120);
					crowd[i].setY(groundY);
				}
				drifter = new Sprite();
				drifter.setBank(mainSheet);
				if (random.nextInt(2) == 0) {
					drifter.setAnimation(14);
					drifter.setX(240);
				} else {
					drifter.setAnimation(15);
					drifter.setX(0);
				}
				drifter.setY(groundY);
				drifter.animate(0);
				// The ghost starts at the top of the boss's bounds moved down by its own height,
				// and the tail starts on the ghost.
				ghost = new Sprite();
				ghost.setBank(mainSheet);
				ghost.setAnimation(17);
				ghost.setX(120);
				Rect bound = new Rect();
				boss.getBounds(bound);
				ghost.setY(bound.y+ghost.sizeY(0));
				ghostTail = new Sprite();
				ghostTail.setBank(mainSheet);
				ghostTail.setAnimation(16);
				ghostTail.setX(ghost.posX);
				ghostTail.setY(ghost.posY);
				loadStep--;
				break;
			case 7:
				enemySheet = Assets.loadBank(15365);
				enemySheet.setBackdrops(Assets.loadBackdrops(15371));
				loadStep--;
				break;
			case 8:
				loadStep--;
				break;
			case 9: {
				SpriteBank b = Assets.loadBank(4105);
				b.setBackdrops(Assets.loadBackdrops(4115));
				frameSprites = new Frame[7];
				for (int i = 0; i < frameSprites.length; i++) {
					frameSprites[i] = b.getFrame(i);
				}
				// Only the seven frames are kept; the bank reference itself is dropped.
				b = null;
				loadStep--;
				break; }
			case 10: {
				SpriteBank b = Assets.loadBank(4098);
				b.setBackdrops(Assets.loadBackdrops(4108));
				bgFar = b.getFrame(14);
				bgNear = b.getFrame(1);
				bgMid = b.getFrame(2);
				gaugeTile = b.getFrame(7);
				gaugeTile2 = b.getFrame(8);
				extraRight = b.getFrame(10);
				extraLeft = b.getFrame(11);
				warnHigh = b.getFrame(16);
				warnLow = b.getFrame(17);
				speedHigh = b.getFrame(19);
				speedLow = b.getFrame(18);
				loadStep--;
				break; }
			case 11: {
				SpriteBank b = Assets.loadBank(3072);
				b.setBackdrops(Assets.loadBackdrops(3075));
				cartSprite = new Sprite();
				cartSprite.setBank(b);
				cartSprite.setAnimation(1);
				cartSprite.setX(0);
				cartSprite.setY(0);
				loadStep--;
				break; }
			case 12:
				backdrop = Assets.loadBackdrops(9226)[0];
				loadStep--;
				break;
			case 13: {
				SpriteBank b = Assets.loadBank(4097);
				b.setBackdrops(Assets.loadBackdrops(4107));
				bottomPanel = new Sprite();
				bottomPanel.setBank(b);
				bottomPanel.setAnimation(0);
				bottomPanel.setX(0);
				bottomPanel.setY(groundY);
				banner = new Sprite();
				banner.setBank(bannerSheet);
				banner.setAnimation(21);
				banner.setX(canvas.screenWidth()/2);
				groundY -= bottomPanel.sizeY(0);
				
				// groundY ends at 7/10 of the screen height, with the division done first: a
				// height of 320 gives 32*7 = 224.
				groundY = canvas.screenHeight()/10*7;
				
				bottomPanel.setY(groundY);
				banner.setY(groundY);
				
				// Every column gets the same ground height, so the board sees flat ground.
				for (int i = 0; i < laneY.length; i++) {
					laneY[i] = groundY;
				}
				loadStep--;
				break; }
			case 14: {
				bannerSheet = Assets.loadBank(8195);
				bannerSheet.setBackdrops(Assets.loadBackdrops(8200));
				loadStep--;
				break; }
			case 15:
				// The board reads the save record again and gets the level number. It is built
				// first because the later steps and paint code rely on it.
				board = new Level(canvas.loadRecord(0), level);
				loadStep--;
				break;
			default:
				break;
		}
	}
	
	/**
	 * Key codes are read from the canvas. Held keys (isKeyDown) drive movement, and single presses
	 * (isKeyPressed) drive weapon changes and menus.
	 */
	public void handleInput() {
		switch (state) {
			case STATE_RUN:
				// controls are swapped while the rival is in animation 4
				if (rival.getAnimation() != 4) {
					// Key 12 moves left and key 13 right. Holding key 1 or 3 with a direction aims
					// instead, and holding it alone aims straight.
					if (canvas.isKeyDown(12)) {
						if (canvas.isKeyDown(1) || canvas.isKeyDown(3)) {
							board.aim(true, true);
						} else {
							board.moveLeft();
						}
					} else if (canvas.isKeyDown(13)) {
						if (canvas.isKeyDown(1) || canvas.isKeyDown(3)) {
							board.aim(true, false);
						} else {
							board.moveRight();
						}
					} else if (canvas.isKeyDown(1) || canvas.isKeyDown(3)) {
						board.aim(false, false);
					}
				} else {
					// The same handling with keys 12 and 13 swapped, used while the rival plays
					// animation 4.
					if (canvas.isKeyDown(13)) {
						if (canvas.isKeyDown(1) || canvas.isKeyDown(3)) {
							board.aim(true, true);
						} else {
							board.moveLeft();
						}
					} else if (canvas.isKeyDown(12)) {
						if (canvas.isKeyDown(1) || canvas.isKeyDown(3)) {
							board.aim(true, false);
						} else {
							board.moveRight();
						}
					} else if (canvas.isKeyDown(1) || canvas.isKeyDown(3)) {
						board.aim(false, false);
					}
				}
				
				// Key 10 jumps; key 11 only counts in the idle and fire checks below.
				if (canvas.isKeyDown(10)) {
					board.jump();
				} else if (canvas.isKeyDown(11)) {
				}
				
				// With no movement, jump or aim key held, the board goes back to its idle state.
				if (!canvas.isKeyDown(13) && !canvas.isKeyDown(12) && !canvas.isKeyDown(10) && !canvas.isKeyDown(11) && !canvas.isKeyDown(1) && !canvas.isKeyDown(3)) {
					board.reset();
				}
				
				// Firing is blocked while key 11, 1 or 3 is held, so aiming and firing cannot
				// happen together.
				if (canvas.isKeyDown(14) && !canvas.isKeyDown(11) && !canvas.isKeyDown(1) && !canvas.isKeyDown(3)) {
					board.fire();
				}
				
				// Keys 7 and 9 step the weapon one way or the other on a press, not on hold.
				if (canvas.isKeyPressed(7)) {
					board.cycleWeapon(true);
				} else if (canvas.isKeyPressed(9)) {
					board.cycleWeapon(false);
				} else if (!canvas.isKeyPressed(0)) {
					if (canvas.isKeyPressed(8)) {
					}
				}
				
				if (canvas.isKeyPressed(20)) {
					pause();
				}
				break;
			case STATE_PAUSE:
				// Keys 10 and 11 move the highlight up and down through three entries, wrapping
				// from 0 to 2 and back.
				if (canvas.isKeyPressed(10)) {
					menuIndex--;
					if (menuIndex < 0) {
						menuIndex = 2;
					}
				} else if (canvas.isKeyPressed(11)) {
					menuIndex++;
					if (menuIndex > 2) {
						menuIndex = 0;
					}
				} else if (canvas.isKeyPressed(14)) {
					// Entry 0 restores the state saved by pause, entry 1 saves a zeroed result and
					// goes to state 2, and entry 2 opens the quit dialog.
					switch (menuIndex) {
						case 0:
							state = savedState;
							break;
						case 1:
							canvas.saveResult(0, 0, level, 0, 1, 0, 0, 0);
							canvas.changeState(2);
							break;
						case 2:
							state = STATE_QUIT;
							break;
					}
				}
				break;
			case STATE_QUIT:
				// Keys 12 and 19 highlight one quit choice, 13 and 20 the other, and 14 confirms.
				if (canvas.isKeyPressed(12) || canvas.isKeyPressed(19)) {
					fastMode = true;
				} else if (canvas.isKeyPressed(13) || canvas.isKeyPressed(20)) {
					fastMode = false;
				} else if (canvas.isKeyPressed(14)) {
					if (fastMode) {
						canvas.changeState(7);
					} else {
						state = STATE_PAUSE;
					}
				}
				break;
			default:
				break;
		}
	}
	
	public void pause() {
		// Pausing is ignored while loading or when already in a menu, so savedState never holds a
		// menu state.
		if (state != STATE_INIT && state != STATE_PAUSE && state != STATE_QUIT) {
			menuIndex = 0;
			paused = true;
			savedState = state;
			state = STATE_PAUSE;
		}
	}
	
	public boolean isPaused() {
		// The quit dialog counts as paused, since it is reached from the pause menu.
		return state == STATE_PAUSE || state == STATE_QUIT;
	}
	
	public void paintPauseMenu() {
		// Area set 0 of frame 9 gives four positions: area 0 for the title (text 41) and areas 1
		// to 3 for the three entries.
		Rect[] bound = new Rect[4];
		for (int i = 0; i < bound.length; i++) {
			bound[i] = new Rect();
		}
		
		menuSheet.getFrame(9).getAreas(0, bound, 0);
		menuSheet.getFrame(9).draw(gfx, 120, -canvas.offsetY()+160, 0);
		
		canvas.fonts[0].drawString(
			gfx,
			canvas.texts[canvas.language].getText(41),
			120,
			-canvas.offsetY()+160+(bound[0].y-canvas.fonts[0].getHeight()/2),
			1
		);
		
		for (int i = 0; i < 3; i++) {
			canvas.fonts[1].drawString(
				gfx,
				canvas.texts[canvas.language].getText(menuTextIds[i]),
				120,
				-canvas.offsetY()+160+(bound[1+i].y-canvas.fonts[1].getHeight()/2),
				1
			);
		}
		
		// The highlight frame is 10, 11 or 12, chosen by menuIndex.
		menuSheet.getFrame(10+menuIndex).draw(gfx, 120, -canvas.offsetY()+160, 0);
	}
	
	public void release() {
	}
	
	/**
	 * True until step 1 of loadStep moves the scene into the reveal.
	 */
	public boolean isLoading() {
		return state == STATE_INIT;
	}
}
