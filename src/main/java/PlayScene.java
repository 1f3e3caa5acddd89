/*
 * Runs one gameplay scene as a state machine that the host drives through update, render and
 * handleInput. State 0 calls loadStep once per frame until every bank and sprite is built. State 3
 * then slides the banner off, and state 1 is play, where updateGame moves the walking figure, the
 * level and the enemies and then calls checkCollisions. Pausing enters the state 2 menu, which can
 * resume, save and quit, or open the state 7 exit confirmation. A win or a defeat sets state 5 or
 * 6, which hold the banner, save progress with the total play time and change screen.
 */
import javax.microedition.lcdui.Graphics;

public class PlayScene extends Scene
{
	protected final int STATE_INIT = 0;
	protected final int STATE_RUN = 1;
	protected final int STATE_PAUSE = 2;
	protected final int STATE_REVEAL = 3;
	protected final int STATE_CLEAR = 5;
	protected final int STATE_FAIL = 6;
	protected final int STATE_QUIT = 7;

    /**
     * Screen size and scroll offsets, keys, fonts, texts, saving and screen changes.
     */
    GameCanvas host;

    protected Level stage;

    protected RandomSource random;

    /**
     * Five enemy slots shared by index with pooledEnemies: at any moment an enemy sits in one
     * array or the other at the same index, never both.
     */
    protected Enemy[] activeEnemies;
    protected Enemy[] pooledEnemies;
    /**
     * One bank per stageData row, null where that row's column 7 is -1.
     */
    protected SpriteBank[] enemySheets;

    protected SpriteBank uiSheet;
    protected Backdrop backdrop;
    protected Sprite floor;
    protected Sprite signPanel;
    protected Sprite banner;

    protected Frame titleFrame;
    protected Frame scoreFrame;
    protected Frame meter;
    protected Frame meterTick;
    protected Frame extraFrame;
    protected Frame badgeA;
    protected Frame badgeB;
    protected Frame warnFrameA;
    protected Frame warnFrameB;
    protected Frame gaugeFrame;
    protected Frame gaugeCap;
    protected Frame[] digitFrames;

    protected SpriteBank sheet;
    protected Sprite walker;
    protected Sprite dustFx;
    protected Sprite hazard;

    protected Graphics canvasG;
    protected boolean exitHighlighted = false;
    protected int level;
    /**
     * Countdown used by loadStep; 0 means loading has not started yet.
     */
    protected int step;
    protected int state;
    protected int delta;
    /**
     * State to return to when the pause menu's first entry is chosen.
     */
    protected int savedState;
    /**
     * Milliseconds spent in the win or defeat states; the banner only starts moving after 3000.
     */
    protected int introTimer;

    /**
     * Set during loading to seven tenths of the screen height; floor, sign panel, walker and lanes
     * are all placed on it.
     */
    protected int groundY;
    /**
     * One ground height per screen column, all equal to groundY, handed to the level and to each
     * enemy every frame.
     */
    protected int[] laneY;
    /**
     * Counts only time spent in state 1, so loading, banners and menus add nothing to the saved
     * play time.
     */
    protected long elapsedMs;

    /**
     * Rows per enemy type; this class reads column 2 as contact damage, columns 6 and 7 as image
     * and bank ids, and passes columns 0, 1 and 5 to Enemy.
     */
    protected int[][] stageData;

    protected boolean paused;
    protected boolean flagA = false;
    protected boolean flagB = false;
    protected boolean flagC = false;
    protected boolean flagD = false;
    protected boolean flagE = false;
    protected boolean flagF = false;
    protected boolean movingLeft;
    /**
     * Behaviour of the walking figure: 0 walk, 1 jump, 2 enemies released, 3 defeated with the
     * hazard falling, 4 idle.
     */
    protected int phase;
    /**
     * Health of the walking figure; starts at 400, which the gauge in drawWorld assumes when it
     * divides the lost amount by 20.
     */
    protected int lives;
    /**
     * phaseTimer limits how long the figure idles or walks; walkTimer decides when a walk turns
     * into a jump.
     */
    protected int phaseTimer;
    protected int walkTimer;

    protected SpriteBank menuSheet;
    protected int[] menuLabels;
    protected int menuIndex;

    /**
     * Save data from slot 0; indexes 13, 14, 15 and 17 to 19 are read here.
     */
    byte[] config;

    public PlayScene(GameCanvas host)
    {
		this.host = host;
		// init reads the save data through host, so host must be assigned first.
		init();
    }

    public void init()
    {
		this.config = this.host.getSaveData(0);

		this.elapsedMs = 0L;
		// The level number comes from the save data, not from a parameter, so it must be stored
		// before this scene is built.
		this.level = this.config[15];
		this.state = STATE_INIT;
		this.step = 0;

		// Sized by screen width so there is one ground value per pixel column.
		this.laneY = new int[this.host.getScreenWidth()];
		this.introTimer = 0;
		this.random = new RandomSource();

		this.stageData = Stages.ENEMY_TABLE;

		this.phaseTimer = 0;
		this.walkTimer = 0;
		this.lives = 400;
    }

    public void update(int dt)
    {
		// Stored for updateGame and updateWalkPhase, which read the frame time from the field
		// instead of taking it as an argument.
		this.delta = dt;
		switch (this.state)
		{
		case STATE_INIT:
		    loadStep();
		    break;
		case STATE_RUN:
		    // Play time is accumulated before updateGame so a win or defeat found this frame still
		    // includes the frame.
		    this.elapsedMs += this.delta;
		    updateGame();
		    break;
		case STATE_REVEAL:
		    this.banner.animate(dt);

		    // The intro ends once the banner's bottom edge moves past y 320.
		    if (this.banner.getY() + this.banner.currentFrame().getTop(0) + this.banner.currentFrame().height > 320)
		    {
			    this.state = STATE_RUN;
		    }
		case 4:
		    break;
		case STATE_CLEAR:
		case STATE_FAIL:
		    // For the first 3000 ms the banner is pinned at animation 0 and y 0 every frame; after
		    // that it animates away.
		    this.introTimer += dt;
		    if (this.introTimer >= 3000)
		    {
					this.banner.animate(dt);

					// Unlike the intro check, this one subtracts the vertical offset, so the test
					// is made in screen coordinates.
					if (this.banner.getY() + this.banner.currentFrame().getTop(0) - this.host.getOffsetY() > 320)
					{
						// total time in seconds, split into hours, minutes and seconds
						long time = this.config[17] * 3600 + this.config[18] * 60 + this.config[19];
						// Converting to milliseconds lets elapsedMs be added before truncating
						// back to whole seconds: a stored 0:01:30 plus 45500 ms gives 135500 ms,
						// 135 s, so 0 hours, 2 minutes and 15 seconds.
						time *= 1000L;
						time += this.elapsedMs;
						time /= 1000L;
						int hours = (int)(time / 3600L);
						// Hours are capped at 99, probably so they fit in two digits.
						if (hours > 99) hours = 99;
						time %= 3600L;
						int minutes = (int)(time / 60L);
						time %= 60L;
						int seconds = (int)time;

						// The first argument is 0 only when the level reports a perfect run and
						// config[13] is 0; otherwise it is 1.
						this.host.saveProgress((this.stage.perfectRun) && (this.config[13] == 0)?0:1, this.config[14], this.level, this.elapsedMs, 1, hours, minutes, seconds);

						// Defeat always goes to screen 20; a win goes to screen 12 only for levels
						// 0 to 4, and for any other level the screen is left as it is.
						if (this.state == STATE_FAIL)
						{
							this.host.setScreen(20);
						}
						else if (this.state == STATE_CLEAR)
						{
							switch (this.level)
							{
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
							    this.host.setScreen(12);
							}
						}
					}
			} else {
					this.banner.setAnimation(0);
					this.banner.setY(0);
		    }

		    // The world keeps moving behind the banner; updateGame's checks all require state 1,
		    // so no second win or defeat can be raised from here.
		    updateGame();
		case STATE_QUIT:
		}
    }

    /**
     * Draws only for the states listed; the loading state and state 4 draw nothing.
     */
    public void render(Graphics g)
    {
		this.canvasG = g;
		switch (this.state)
		{
		case STATE_PAUSE:
		    drawBackdrop();
		    drawMenu();
		    break;
		case STATE_QUIT:
		    drawBackdrop();

		    // The confirmation box is centred at x 120 and 160 below the top of the view; its
		    // first rect gives the line for the question text.
		    this.menuSheet.getFrame(15).draw(g, 120, 0 - this.host.getOffsetY() + 160, 0);
		    Rect[] r1 = new Rect[1];
		    r1[0] = new Rect();

		    this.menuSheet.getFrame(15).getRects(0, r1, 1);
		    this.host.fonts[0].drawString(g, new StringBuffer(String.valueOf(this.host.texts[this.host.language].getText(44))).append("?").toString(), 120, 0 - this.host.getOffsetY() + 160 + r1[0].y - this.host.fonts[0].getHeight() / 2, 1);
		    // Frame 18 marks the exit choice as selected and frame 17 the other choice, following
		    // exitHighlighted.
		    if (this.exitHighlighted)
		    {
				this.menuSheet.getFrame(18).draw(g, 120, 0 - this.host.getOffsetY() + 160, 0);
		    } else {
				this.menuSheet.getFrame(17).draw(g, 120, 0 - this.host.getOffsetY() + 160, 0);
		    }
		    break;
		case STATE_REVEAL:
		    drawBackdrop();
		    drawWorld();
		    this.banner.paint(g);
		    g.setColor(0);
		    // Blackens everything below the sliding banner so the screen is revealed from the top
		    // as it moves.
		    g.fillRect(0, this.banner.getY() + this.banner.currentFrame().getTop(0) + this.banner.currentFrame().getHeight(2), this.host.getScreenWidth(), 320 - this.banner.currentFrame().getTop(0));
		    break;
		case STATE_CLEAR:
		case STATE_FAIL:
		    drawBackdrop();
		    drawWorld();

		    this.banner.drawAt(g, 0, 0 - this.host.getOffsetY(), 0);

		    g.setColor(0);
		    // Blackens the area from the top of the view down to the banner's top edge while the
		    // result banner slides down.
		    g.fillRect(0, 0 - this.host.getOffsetY(), this.host.getScreenWidth(), this.banner.getY() + this.banner.currentFrame().getTop(0));
			break;
		case STATE_RUN:
		    drawBackdrop();
		    drawWorld();
		    break;
		default:
		    break;
		}
    }

    /**
     * Draws the HUD over the world: the level meter, the figure's gauge, item badges, the weapon
     * digit and the score frame.
     */
    public void drawWorld()
    {
		this.titleFrame.draw(this.canvasG, this.host.getScreenWidth() / 2, 0 - this.host.getOffsetY(), 0);

		this.meter.draw(this.canvasG, 0, 0 - this.host.getOffsetY() + 160, 0);

		Rect[] r1 = new Rect[2];
		r1[0] = new Rect();
		r1[1] = new Rect();

		this.meter.getRects(0, r1, 0);

		if (this.stage.health > 0)
		{
		    // Each 5 points of health lost pushes the clip top down by one tick. For example,
		    // health 60 gives (100 - 60) / 5 = 8 ticks, so only the lower part of the meter fill
		    // shows.
		    int offset = (100 - this.stage.health) / 5 * this.meterTick.height;
		    int clipY = 0 - this.host.getOffsetY() + 160 + r1[0].y + offset;
		    int clipX = r1[0].x;
		    this.canvasG.setClip(clipX, clipY, r1[0].width, r1[0].height);
		    // Above 30 health the meter uses warnFrameA; at 30 or below it uses warnFrameB.
		    if (this.stage.health > 30)
		    {
				this.warnFrameA.draw(this.canvasG, 0, 0 - this.host.getOffsetY() + 160, 0);
		    } else {
				this.warnFrameB.draw(this.canvasG, 0, 0 - this.host.getOffsetY() + 160, 0);
		    }
		    // The full-view clip is restored before anything else is drawn.
		    this.canvasG.setClip(0, 0 - this.host.getOffsetY(), this.host.getScreenWidth(), this.host.getScreenHeight());
		}
		this.gaugeCap.draw(this.canvasG, 240, 0 - this.host.getOffsetY() + 160, 0);
		if (this.lives > 0)
		{
			this.gaugeCap.getRects(0, r1, 0);
			// The figure's gauge drops one tick per 20 lives lost, so lives 150 gives 250 / 20 =
			// 12 ticks. The offset is capped at 19 ticks.
			int offset = (400 - this.lives) / 20 * this.meterTick.height;
			if (offset >= this.meterTick.height * 20) offset = this.meterTick.height * 19;
			int clipY = 0 - this.host.getOffsetY() + 160 + r1[0].y + offset;
			int clipX = r1[0].x + 240;
			this.canvasG.setClip(clipX, clipY, r1[0].width, r1[0].height);
			this.gaugeFrame.draw(this.canvasG, 240, 0 - this.host.getOffsetY() + 160, 0);
			this.canvasG.setClip(0, 0 - this.host.getOffsetY(), this.host.getScreenWidth(), this.host.getScreenHeight());
		}
		// Badges take rect slots in order, so the second item's badge moves into slot 0 when the
		// first item is absent. Each later slot is raised by its index.
		int slot = 0;

		this.meter.getRects(0, r1, 1);
		if (this.stage.firstItemCount > 0)
		{
			int badgeY = 0 - this.host.getOffsetY() + 160 + r1[slot].y - slot;
			this.badgeA.draw(this.canvasG, r1[slot].x, badgeY, 0);
			slot++;
		}
		if (this.stage.secondItemCount > 0)
		{
			int badgeY = 0 - this.host.getOffsetY() + 160 + r1[slot].y - slot;
			this.badgeB.draw(this.canvasG, r1[slot].x, badgeY, 0);
			slot++;
		}
		this.titleFrame.getRects(0, r1, 0);

		// digitFrames holds seven frames, so stage.weapon must stay between 0 and 6.
		this.digitFrames[this.stage.weapon].draw(this.canvasG, r1[0].x + this.host.getScreenWidth() / 2, r1[0].y + 0 - this.host.getOffsetY(), 0);

		this.scoreFrame.draw(this.canvasG, this.host.getScreenWidth(), 0 - this.host.getOffsetY() + 320, 0);
    }

    /**
     * Draws the whole scene, not only the background: backdrop, enemies, hazard, the walking
     * figure, the level, the sign, the floor and a black band below. The order sets which sprite
     * appears in front.
     */
    public void drawBackdrop()
    {
		// The clip starts at -offset with height groundY + offset, so the backdrop is cut off
		// exactly at groundY.
		this.canvasG.setClip(0, 0 - this.host.getOffsetY(), this.host.getScreenWidth(), this.groundY + this.host.getOffsetY());
		
		this.backdrop.paint(this.canvasG);

		this.canvasG.setClip(0, 0 - this.host.getOffsetY(), this.host.getScreenWidth(), this.host.getScreenHeight());

		for (int i = 0; i < this.activeEnemies.length; i++)
		{
		    if (this.activeEnemies[i] != null)
		    {
				this.activeEnemies[i].paint(this.canvasG);
		    }
		}

		// The hazard is drawn only in the defeated phase, and only until it hits the level's
		// sprite and is dropped.
		if ((this.phase == 3) && (this.hazard != null))
		{
		    this.hazard.paint(this.canvasG);
		}
		this.walker.paint(this.canvasG);

		this.stage.paint(this.canvasG);

		this.signPanel.paint(this.canvasG);

		this.floor.paint(this.canvasG);
	
		this.canvasG.setColor(0);
		// Covers the area below the floor sprite in black down to the bottom of the screen.
		this.canvasG.fillRect(this.floor.x, this.floor.y + this.floor.getHeight(0) + this.floor.getTop(0), this.host.getScreenWidth(), this.host.getScreenHeight() - this.floor.y + this.floor.getHeight(0));
    }

    public void updateGame()
    {
		// The figure moves first, then the level, then the enemies, which chase the level sprite's
		// position from this same frame.
		updateWalkPhase();

		this.stage.setGround(this.laneY);
		this.stage.update(this.delta, this.host.getOffsetX(), this.host.getOffsetY());

		for (int i = 0; i < this.activeEnemies.length; i++)
		{
		    if (this.activeEnemies[i] != null)
		    {
				this.activeEnemies[i].followGround(this.laneY);
				this.activeEnemies[i].chase(this.delta, this.stage.sprite.x, this.stage.sprite.y);
		    }
		}
		if ((this.phase == 3) && (this.state == STATE_RUN))
		{
		    // In the defeated phase, the falling hazard touching the level's sprite wins the
		    // stage. The hazard is then nulled so it is neither tested nor drawn again.
		    if (this.hazard != null)
			if (this.hazard.collidesWith(this.stage.sprite))
			{
				this.stage.win();
				this.state = STATE_CLEAR;

				this.banner.setAnimation(0);
				this.banner.setY(0);
				this.hazard = null;
			}

		}

		// A defeated level ends play in state 6, with the same banner reset used for a win.
		if ((this.stage.defeated) && (this.state == STATE_RUN))
		{
		    this.state = STATE_FAIL;

		    this.banner.setAnimation(0);
		    this.banner.setY(0);
		}

		// Hits are only checked during normal play, never while a result banner is showing.
		if (this.state == STATE_RUN)
		{
		    checkCollisions();
		}
    }

    // Loads resources one step per call, counting the step down to 1.
    public void loadStep()
    {
		// The order matters: the UI bank (14) is needed by the sign panel (13), groundY (13) by
		// the walker (6), and the enemy banks (7) by the enemies (5). Steps 8, 3 and 2 only count
		// down.
		switch (this.step)
		{
		case 0:
		    this.step = 15;
		    break;
		case 15:
		    // The level gets its own copy of save slot 0, read again, and this level number; its
		    // sprite starts at x 48.
		    this.stage = new Level(this.host.getSaveData(0), this.level);
		    this.stage.sprite.setX(48);

		    this.step -= 1;
		    break;
		case 14:
		    this.uiSheet = Assets.loadBank(8193);
		    this.uiSheet.setImages(Assets.loadImages(8198));

		    this.step -= 1;
		    break;
		case 13:
		    {
				SpriteBank box2 = Assets.loadBank(4097);
				box2.setImages(Assets.loadImages(4107));

				this.floor = new Sprite();
				this.floor.setBank(box2);
				this.floor.setAnimation(0);
				this.floor.setX(0);
				this.floor.setY(this.groundY);

				this.signPanel = new Sprite();
				this.signPanel.setBank(this.uiSheet);
				this.signPanel.setAnimation(21);
				this.signPanel.setX(this.host.getScreenWidth() / 2);

				this.groundY -= this.floor.getHeight(0);
		
				// The division happens before the multiplication, so a 320 pixel screen gives 32 *
				// 7 = 224.
				this.groundY = (this.host.getScreenHeight() / 10 * 7);

				this.floor.setY(this.groundY);
				this.signPanel.setY(this.groundY);
		
				// Every lane gets the same height, so the ground is flat across the screen.
				for (int i = 0; i < this.laneY.length; i++)
				{
				    this.laneY[i] = this.groundY;
				}
				this.step -= 1;
		    }
		    break;
		case 12:
		    this.backdrop = Assets.loadImages(9224)[0];

		    this.step -= 1;
		    break;
		case 11:
		    {
				SpriteBank box1 = Assets.loadBank(3072);
				box1.setImages(Assets.loadImages(3075));

				this.banner = new Sprite();
				this.banner.setBank(box1);
				this.banner.setAnimation(1);
				this.banner.setX(0);
				this.banner.setY(0);

				this.step -= 1;
	    	}
		    break;
		case 10:
		    {
				SpriteBank box0 = Assets.loadBank(4098);
				box0.setImages(Assets.loadImages(4108));

				// All HUD frames come from one bank, picked by fixed frame index.
				this.titleFrame = box0.getFrame(14);
				this.scoreFrame = box0.getFrame(1);
				this.meter = box0.getFrame(2);
				this.meterTick = box0.getFrame(7);
				this.extraFrame = box0.getFrame(8);
				this.badgeB = box0.getFrame(10);
				this.badgeA = box0.getFrame(11);
				this.warnFrameA = box0.getFrame(16);
				this.warnFrameB = box0.getFrame(17);
				this.gaugeFrame = box0.getFrame(19);
				this.gaugeCap = box0.getFrame(18);

				this.step -= 1;
		    }
		    break;
		case 9:
		    {
				SpriteBank box3 = Assets.loadBank(4105);
				box3.setImages(Assets.loadImages(4115));

				// One frame for each of the seven weapon indexes that drawWorld can show.
				this.digitFrames = new Frame[7];
				for (int i = 0; i < 7; i++)
				{
				    this.digitFrames[i] = box3.getFrame(i);
				}

				this.step -= 1;
		    }
		    break;
		case 8:
		    this.step -= 1;
		    break;
		case 7:
		    this.enemySheets = new SpriteBank[this.stageData.length];
		    for (int i = 0; i < this.stageData.length; i++)
		    {
				// Column 7 holds the bank id and column 6 the image id; -1 in column 7 means the
				// row has no graphics.
				if (this.stageData[i][7] != -1)
				{
				    SpriteBank bank = Assets.loadBank(this.stageData[i][7]);
				    bank.setImages(Assets.loadImages(this.stageData[i][6]));
			
				    this.enemySheets[i] = bank;
				} else {
				    this.enemySheets[i] = null;
				}
		    }
		    this.step -= 1;
		    break;
		case 6:
		    this.sheet = Assets.loadBank(11265);
		    this.sheet.setImages(Assets.loadImages(11270));

		    this.walker = new Sprite();
		    this.walker.setBank(this.sheet);
		    this.walker.setAnimation(0);

		    // The walker is centred on x 240 and starts in the idle phase, facing left.
		    this.walker.setX(240 - this.walker.getWidth(0) / 2);
		    this.walker.setY(this.groundY);

		    this.movingLeft = true;
		    this.phase = 4;

		    this.dustFx = new Sprite();
		    this.dustFx.setBank(this.sheet);

		    // The hazard is built now but is only placed when the figure's lives fall below zero
		    // in checkCollisions.
		    this.hazard = new Sprite();
		    this.hazard.setBank(this.sheet);
		    this.hazard.setAnimation(14);
		    this.step -= 1;
		    break;
		case 5:
		    {
				// Enemies start in the pool with active slots empty, so none appear until the idle
				// phase picks phase 2. Slots use stageData rows 0, 0, 1, 2 and 4 and each get a
				// random 0 or 1 argument.
				this.activeEnemies = new Enemy[5];
				this.pooledEnemies = new Enemy[5];

				this.pooledEnemies[0] = new Enemy(this.stageData[0][0], 0, this.random.nextInt(2) == 0 ? 0 : 1, this.enemySheets[0], this.stageData[0][1], this.stageData[0][5], 0, 0 - this.host.getOffsetY());

				this.pooledEnemies[1] = new Enemy(this.stageData[0][0], 1, this.random.nextInt(2) == 0 ? 0 : 1, this.enemySheets[0], this.stageData[0][1], this.stageData[0][5], 0, 0 - this.host.getOffsetY());

				this.pooledEnemies[2] = new Enemy(this.stageData[1][0], 2, this.random.nextInt(2) == 0 ? 0 : 1, this.enemySheets[1], this.stageData[1][1], this.stageData[1][5], 1, 0 - this.host.getOffsetY());

				this.pooledEnemies[3] = new Enemy(this.stageData[2][0], 3, this.random.nextInt(2) == 0 ? 0 : 1, this.enemySheets[2], this.stageData[2][1], this.stageData[2][5], 2, 0 - this.host.getOffsetY());

				this.pooledEnemies[4] = new Enemy(this.stageData[4][0], 4, this.random.nextInt(2) == 0 ? 0 : 1, this.enemySheets[4], this.stageData[4][1], this.stageData[4][5], 4, 0 - this.host.getOffsetY());

				this.step -= 1;
		    }
		    break;
		case 4:
		    this.menuSheet = Assets.loadBank(2057);
		    this.menuSheet.setImages(Assets.loadImages(2068));
		    // Text ids for the three pause entries, in the order handleInput acts on them: resume,
		    // save and quit, exit confirmation.
		    this.menuLabels = new int[3];
		    this.menuLabels[0] = 42;
		    this.menuLabels[1] = 43;
		    this.menuLabels[2] = 44;

		    this.menuIndex = 0;
		    this.step -= 1;
		    break;
		case 3:
		    this.step -= 1;
		    break;
		case 2:
		    this.step -= 1;
		    break;
		case 1:
		    // Loading ends by entering the intro banner state.
		    this.state = STATE_REVEAL;
		    Assets.finishLoading();
		}
    }

    public void updateWalkPhase()
    {
		// Movement speed is 0.06 pixels per millisecond: a 50 ms frame moves 3 pixels. A 10 ms
		// frame gives 0.6, which the branches below round up to 1 so short frames still move,
		// while a 0 ms frame moves nothing.
		double stepSize = 0.06D * this.delta;

		switch (this.phase)
		{
		case 0:
			{
				this.walker.animate(this.delta);
		
				this.phaseTimer += this.delta;
				this.walkTimer += this.delta;

				if (this.movingLeft)
				{
					if (this.walker.getAnimation() != 2) {
						this.walker.setAnimation(2);
					}
					if ((stepSize > 0.0D) && (stepSize < 1.0D)) {
						this.walker.setX(this.walker.getX() - 1);
					} else {
						this.walker.setX((int)(this.walker.getX() - stepSize));
					}
					// The turn points use half the sprite's height, not its width. On reaching a
					// side the figure is clamped there and its direction flips.
					if (this.walker.getX() <= 0 + this.walker.getHeight(0) / 2)
					{
						if (this.walker.getAnimation() != 3) {
							this.walker.setAnimation(3);
						}
						if (this.walker.getX() != 0) {
							this.walker.setX(0 + this.walker.getHeight(0) / 2);
						}
						this.movingLeft = false;
					}
				} else {
					if (this.walker.getAnimation() != 3) {
						this.walker.setAnimation(3);
					}
					if ((stepSize > 0.0D) && (stepSize < 1.0D)) {
						this.walker.setX(this.walker.getX() + 1);
					} else {
						this.walker.setX((int)(this.walker.getX() + stepSize));
					}
					if (this.walker.getX() >= 240 - this.walker.getHeight(0) / 2)
					{
						if (this.walker.getAnimation() != 2) {
							this.walker.setAnimation(2);
						}
						if (this.walker.getX() != 239) {
							this.walker.setX(239 - this.walker.getHeight(0) / 2);
						}
						this.movingLeft = true;
					}
				}
				// After 2000 ms of walking the figure jumps, and dustFx animation 12 provides the
				// vertical path. If phaseTimer has also reached 5000 in the same frame, the idle
				// phase wins because it is set last.
				if (this.walkTimer >= 2000)
				{
					this.phase = 1;
					this.walkTimer = 0;
					this.dustFx.setAnimation(12);

					if (this.movingLeft)
					{
						this.walker.setAnimation(4);
					} else {
						this.walker.setAnimation(5);
					}
				}
				if (this.phaseTimer >= 5000) {
					this.phase = 4;
					this.phaseTimer = 0;
				}
				break;
			}
		case 1:
			{
				if (this.movingLeft)
				{
					if ((stepSize > 0.0D) && (stepSize < 1.0D)) {
						this.walker.setX(this.walker.getX() - 1);
					} else {
						this.walker.setX((int)(this.walker.getX() - stepSize));
					}
					if (this.walker.getX() <= 0 + this.walker.getHeight(0) / 2)
					{
						if (this.walker.getAnimation() != 7) {
							this.walker.setAnimation(7);
						}
						if (this.walker.getX() != 0) {
							this.walker.setX(0 + this.walker.getHeight(0) / 2);
						}
						this.movingLeft = false;
					}
				} else {
					if ((stepSize > 0.0D) && (stepSize < 1.0D)) {
						this.walker.setX(this.walker.getX() + 1);
					} else {
						this.walker.setX((int)(this.walker.getX() + stepSize));
					}
					if (this.walker.getX() >= 240 - this.walker.getHeight(0) / 2)
					{
						if (this.walker.getAnimation() != 6) {
							this.walker.setAnimation(6);
						}
						if (this.walker.getX() != 239) {
							this.walker.setX(239 - this.walker.getHeight(0) / 2);
						}
						this.movingLeft = true;
					}
				}
				// The jump animation plays to its end, then the figure holds animation 6 or 7
				// according to its direction.
				if (this.walker.animate(this.delta)) {
					;
				}
				else if (this.movingLeft) {
					if (this.walker.getAnimation() != 6)
						this.walker.setAnimation(6);
				} else if (this.walker.getAnimation() != 7) {
					this.walker.setAnimation(7);
				}

				if (this.dustFx.getAnimation() == 12)
				{
					// The figure moves by dustFx's y change each frame. When animation 12 ends, it
					// switches to 13 and the figure is lifted by that frame's top offset.
					if (this.dustFx.animate(this.delta)) {
						this.walker.setY(this.walker.getY() + this.dustFx.getY() - this.dustFx.getPreviousY());
					} else {
						this.dustFx.setAnimation(13);
						this.walker.setY(this.walker.getY() - this.dustFx.getTop(0));
					}
				}
				if (this.dustFx.getAnimation() == 13) {
					this.dustFx.animate(this.delta);
					this.walker.setY(this.walker.getY() + this.dustFx.getY() - this.dustFx.getPreviousY());
					// Landing is detected by passing groundY. The figure is snapped back to the
					// ground, walking resumes, and dustFx's y is reset for the next jump.
					if (this.walker.getY() > this.groundY) {
						this.walker.setY(this.groundY);
						this.phase = 0;
						this.dustFx.setY(0);
					}

				}

				break;
			}
		case 2:
			{
				this.walker.animate(this.delta);
		
				// Enemies in state 3 go back to the pool at the same index. Empty slots are
				// counted before this frame's returns, so the move to idle happens one frame after
				// the last enemy returns.
				int emptySlots = 0;
				for (int i = 0; i < this.activeEnemies.length; i++)
				{
					if (this.activeEnemies[i] != null) {
						if (this.activeEnemies[i].state == 3)
						{
							this.pooledEnemies[i] = this.activeEnemies[i];
							this.activeEnemies[i] = null;
						}
					} else {
						emptySlots++;
					}
				}
				if (emptySlots == this.activeEnemies.length) {
					this.phase = 4;
					this.phaseTimer = 0;
				}

				break;
			}
		case 3:
			{
				this.walker.animate(this.delta);
		
				if (this.hazard != null)
				{
					// The hazard falls until it reaches groundY. Meanwhile every active enemy
					// takes damage equal to its own hitPoints and is removed without going back to
					// the pool.
					if (this.hazard.getY() < this.groundY) {
						this.hazard.animate(this.delta);
					}
					for (int i = 0; i < this.activeEnemies.length; i++)
					{
						if (this.activeEnemies[i] != null) {
							this.activeEnemies[i].damage(this.activeEnemies[i].hitPoints);
							this.activeEnemies[i] = null;
						}
					}
				}

				break;
			}
		case 4:
			{
				if (this.movingLeft)
				{
					if (this.walker.getAnimation() != 0) {
						this.walker.setAnimation(0);
					}
				} else if (this.walker.getAnimation() != 1) {
					this.walker.setAnimation(1);
				}

				this.walker.animate(this.delta);
		
				this.phaseTimer += this.delta;

				if (this.phaseTimer >= 2000)
				{
					// The choices are {0, 2}: a random pick between walking and releasing enemies,
					// so nextInt giving 1 selects phase 2.
					int[] options = new int[2];
					options[1] = 2;

					this.phase = options[this.random.nextInt(options.length)];
					this.phaseTimer = 0;

					switch (this.phase)
					{
					case 0:
					    if (this.movingLeft) {
							this.walker.setAnimation(2);
					    } else {
							this.walker.setAnimation(3);
					    }
						break;
					case 2:
						if (this.movingLeft) {
							this.walker.setAnimation(8);
						} else {
							this.walker.setAnimation(9);
						}
						// All five pooled enemies are moved out and spawned at once. This needs
						// every pool slot to hold an enemy, which phase 2 ensures by leaving only
						// once all slots are empty.
						for (int i = 0; i < this.activeEnemies.length; i++)
						{
							this.activeEnemies[i] = this.pooledEnemies[i];
							this.activeEnemies[i].spawn(this.random.nextInt(2), 0 - this.host.getOffsetY());
							this.pooledEnemies[i] = null;
						}
						break;
					default:
						break;
					}
				}
			}
		}
    }

    /**
     * Makes three passes: the level's shots against enemies, shots against the walking figure, and
     * the level's sprite against enemies and the figure. Bounds from getBounds are relative, so
     * each sprite's position is added before testing.
     */
    public void checkCollisions()
    {
		Sprite[] shots = this.stage.getShots();
		for (int i = 0; i < shots.length; i++)
		{
		    if (shots[i] != null)
		    {
				Rect[] r1 = new Rect[1];
				r1[0] = new Rect();
		
				shots[i].getBounds(r1, 0);

				for (int j = 0; j < this.activeEnemies.length; j++)
				{
				    if (this.activeEnemies[j] != null)
				    {
						Rect[] enemyRects = new Rect[1];
						enemyRects[0] = new Rect();
			
						this.activeEnemies[j].body.getBounds(enemyRects, 0);
			
						if (Collision.intersects(r1[0].x + shots[i].x, r1[0].y + shots[i].y, r1[0].width, r1[0].height, enemyRects[0].x + this.activeEnemies[j].body.x, enemyRects[0].y + this.activeEnemies[j].body.y, enemyRects[0].width, enemyRects[0].height))
						{
						    // A shot damages only the first enemy it overlaps; the damage depends
						    // on the shot index and the enemy kind, and the level is told of the
						    // hit.
						    this.activeEnemies[j].damage(this.stage.damageFor(i, this.activeEnemies[j].kind));
						
						    this.stage.onShotHit(i, this.activeEnemies[j].kind);
						
						    break;
						}
				    }
				}
		    }
		}

		// The figure can only be hit while idle or walking, not while jumping, releasing enemies
		// or already defeated.
		if ((this.phase == 4) || (this.phase == 0))
		{
		    Sprite[] playerSprites = this.stage.getShots();
		    for (int i = 0; i < playerSprites.length; i++)
		    {
				if (playerSprites[i] != null)
				{
					Rect[] r1 = new Rect[1];
					r1[0] = new Rect();
			
					playerSprites[i].getBounds(r1, 0);

					Rect[] bossRects = new Rect[1];
					bossRects[0] = new Rect();

					this.walker.getBounds(bossRects, 0);

					if (Collision.intersects(r1[0].x + playerSprites[i].x, r1[0].y + playerSprites[i].y, r1[0].width, r1[0].height, bossRects[0].x + this.walker.x, bossRects[0].y + this.walker.y, bossRects[0].width, bossRects[0].height))
					{
						// Defeat needs lives strictly below zero. With 10 lives and a 10 power
						// shot, lives become 0, the phase does not change, and drawWorld stops
						// drawing the gauge.
						this.lives -= this.stage.shotPower(i);
						if (this.lives < 0) {
							this.lives = 0;
							this.phase = 3;
							if (this.movingLeft) {
								this.walker.setAnimation(10);	
							} else {
								this.walker.setAnimation(11);
							}
							// The hazard starts one sprite height above the figure and then falls
							// during phase 3.
							this.hazard.setX(this.walker.x);
							this.hazard.setY(this.walker.y - this.walker.getHeight(0));
						}
						// Each shot that hits is removed, whether or not it defeated the figure.
						this.stage.removeShot(i);
					}
				}
		    }
		}
		if (!this.stage.isVulnerable()) {
		} else {
		    Rect[] r1 = new Rect[1];
		    r1[0] = new Rect();

		    this.stage.sprite.getBounds(r1, 0);

		    for (int j = 0; j < this.activeEnemies.length; j++)
		    {
		    if (this.activeEnemies[j] != null)
		    {
				Rect[] enemyRects = new Rect[1];
				enemyRects[0] = new Rect();

				this.activeEnemies[j].body.getBounds(enemyRects, 0);

				if (Collision.intersects(r1[0].x + this.stage.sprite.x, r1[0].y + this.stage.sprite.y, r1[0].width, r1[0].height, enemyRects[0].x + this.activeEnemies[j].body.x, enemyRects[0].y + this.activeEnemies[j].body.y, enemyRects[0].width, enemyRects[0].height))
				{
			   		// Contact damage comes from column 2 of the enemy's stageData row, and only
			   		// the first touching enemy hurts the level each frame.
			   		this.stage.hurt(this.stageData[this.activeEnemies[j].tableIndex][2]);

		    		break;
				}
		    }
		    }
		}
		if (!this.stage.isVulnerable()) {
		} else {
		    Rect[] r1 = new Rect[1];
		    r1[0] = new Rect();

		    this.stage.sprite.getBounds(r1, 0);

		    Rect[] walkerRects = new Rect[1];
		    walkerRects[0] = new Rect();

		    this.walker.getBounds(walkerRects, 0);

		    if (Collision.intersects(r1[0].x + this.stage.sprite.x, r1[0].y + this.stage.sprite.y, r1[0].width, r1[0].height, walkerRects[0].x + this.walker.x, walkerRects[0].y + this.walker.y, walkerRects[0].width, walkerRects[0].height)) {
				// Touching the walking figure costs the level 10 every frame while it is
				// vulnerable.
				this.stage.hurt(10);
		    }
		}
    }

    public void handleInput()
    {
		switch (this.state)
		{
		default:
			break;
		case STATE_PAUSE:
			// Keys 10 and 11 move the selection up and down, wrapping between 0 and 2; key 14 acts
			// on it.
			if (host.isKeyPressed(10)) {
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = 2;
				}
			} else if (host.isKeyPressed(11)) {
				menuIndex++;
				if (menuIndex > 2) {
					menuIndex = 0;
				}
			} else if (host.isKeyPressed(14)) {
				switch (menuIndex) {
				case 0:
					state = savedState;
					break;
				case 1:
					// Quitting saves with a zero play time and a zero clock before leaving for
					// screen 2.
					host.saveProgress(0, 0, level, 0L, 1, 0, 0, 0);
					host.setScreen(2);
					break;
				case 2:
					state = STATE_QUIT;
				}
			}
			break;
		case STATE_RUN:
			// Key 12 or 13 with key 1 or 3 held aims, and on its own moves; key 1 or 3 alone aims
			// without a direction.
			if (host.isKeyDown(12)) {
				if (host.isKeyDown(1) || host.isKeyDown(3))
				{
					stage.aim(true, true);
				} else {
					this.stage.moveLeft();
				}
			} else if (host.isKeyDown(13)) {
				if (this.host.isKeyDown(1) || this.host.isKeyDown(3))
				{
					this.stage.aim(true, false);
				} else {
					this.stage.moveRight();
				}
			} else if (this.host.isKeyDown(1) || this.host.isKeyDown(3)) {
				this.stage.aim(false, false);
			}
			if (this.host.isKeyDown(10))
			{
				this.stage.jump();
			} else if (this.host.isKeyDown(11)) {
				;
			}
			// With no movement, jump or aim key held, the level is told to reset its action.
			if ((!this.host.isKeyDown(13)) && (!this.host.isKeyDown(12)) && (!this.host.isKeyDown(10)) && (!this.host.isKeyDown(11)) && (!this.host.isKeyDown(1)) && (!this.host.isKeyDown(3)))
			{
				this.stage.reset();
			}
			// Key 14 fires only when keys 11, 1 and 3 are all released.
			if ((this.host.isKeyDown(14)) && (!this.host.isKeyDown(11)) && (!this.host.isKeyDown(1)) && (!this.host.isKeyDown(3)))
			{
				this.stage.fire();
			}

			if (this.host.isKeyPressed(7))
			{
				this.stage.cycleWeapon(true);
			} else if (this.host.isKeyPressed(9)) {
				this.stage.cycleWeapon(false);
			} else if (!this.host.isKeyPressed(0)) {
				this.host.isKeyPressed(8);
			}
			if (this.host.isKeyPressed(20)) {
				pause();
			}
			break;
		case STATE_QUIT:
			// Keys 12 or 19 select exit and 13 or 20 deselect it; key 14 leaves for screen 7 or
			// goes back to the pause menu.
			if ((this.host.isKeyPressed(12)) || (this.host.isKeyPressed(19))) {
				this.exitHighlighted = true;
		    } else if ((this.host.isKeyPressed(13)) || (this.host.isKeyPressed(20))) {
				this.exitHighlighted = false;
		    } else if (this.host.isKeyPressed(14)) {
				if (this.exitHighlighted) {
					this.host.setScreen(7);
				} else {
					this.state = STATE_PAUSE;
				}
			}
			break;
		}
    }

    public void pause()
    {
		// Pausing is ignored while loading, in the menu or in the exit confirmation, so savedState
		// always holds a playing or banner state.
		if ((this.state == STATE_INIT) || (this.state == STATE_PAUSE) || (this.state == STATE_QUIT)) {
			return;
		}
		this.menuIndex = 0;
		this.paused = true;
		this.savedState = this.state;
		this.state = STATE_PAUSE;
    }

    public boolean isPaused()
    {
		// True for both the pause menu and the exit confirmation.
		return (this.state == STATE_PAUSE) || (this.state == STATE_QUIT);
    }

    public void drawMenu()
    {
		Rect[] rects = new Rect[4];
		for (int i = 0; i < 4; i++)
			rects[i] = new Rect();

		// Frame 9's rects give the title line (rect 0) and the three entry lines (rects 1 to 3);
		// all text is centred on x 120.
		this.menuSheet.getFrame(9).getRects(0, rects, 0);

		this.menuSheet.getFrame(9).draw(this.canvasG, 120, 0 - this.host.getOffsetY() + 160, 0);

		this.host.fonts[0].drawString(this.canvasG, this.host.texts[this.host.language].getText(41), 120, 0 - this.host.getOffsetY() + 160 + rects[0].y - this.host.fonts[0].getHeight() / 2, 1);

		for (int i = 0; i < 3; i++)
		{
			this.host.fonts[1].drawString(this.canvasG, this.host.texts[this.host.language].getText(this.menuLabels[i]), 120, 0 - this.host.getOffsetY() + 160 + rects[(1 + i)].y - this.host.fonts[1].getHeight() / 2, 1);
		}
		// The highlight frame is picked by menuIndex, frames 10 to 12, and drawn over the menu.
		this.menuSheet.getFrame(10 + this.menuIndex).draw(this.canvasG, 120, 0 - this.host.getOffsetY() + 160, 0);
    }

    public void release() {
    }
    public boolean isLoading() {
		// True only before loadStep has finished and moved the scene to the intro.
		return this.state == STATE_INIT;
    }
}
