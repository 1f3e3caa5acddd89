/*
 * Runs one level screen as a state machine. update() first drives loadNext() one resource step per
 * frame (state 0), then plays an intro that moves the rocket sprite (state 4), then enters guided
 * play (state 1). In guided play, checkPhase() advances a tutorial phase as the player performs
 * each shown action, and handleInput() enables only that action. Play calls updateWorld(), which
 * runs shot collisions, the Level, a camera that follows topSprite over recycled wall sprites, and
 * the active enemies. Pausing saves the state and opens a three-item menu (state 5) and a quit
 * confirmation (state 6), while states 2 and 3 move the rocket down and then change scene;
 * render() must agree with the same state numbering.
 */
import java.util.Date;

import javax.microedition.lcdui.Graphics;

public class WorldScreen extends Scene {
    GameCanvas game;
    /**
     * Current loading step for loadNext(): 0 before loading starts, then counted down from 15 to
     * 1.
     */
    protected int initStep;
    /**
     * Enemies currently simulated and painted; null slots are free. Its capacity comes from the
     * stage's LevelInfo row at load step 13.
     */
    protected Enemy[] activeEnemies;
    /**
     * Spare enemies, filled completely at load step 5; finished enemies (state 3) are moved back
     * into its first null slot.
     */
    protected Enemy[] enemyPool;
    protected SpriteBank stageSheet;
    protected SpriteBank[] enemySheets;
    protected Level stage;
    protected Sprite[] wallSprites;
    protected Sprite topSprite;
    protected Sprite bottomSprite;
    protected Sprite rocket;
    protected boolean loadDone;
    protected boolean paused;
    /**
     * Twenty entries, each set to the game height at load step 12.
     */
    protected int[] heights;
    /**
     * One ground height per pixel column of the game width. Each is set to groundY at load step
     * 12, and the array is handed to the Level and to every active enemy each frame.
     */
    protected int[] laneY;
    protected RandomSource rng;
    protected Graphics graphics;
    /**
     * Starts as the game height and is set at load step 12 to 70% of it, computed in integers
     * (height 320 gives 320/10*7 = 224). It is the line the player must rise above in phase 2 and
     * the lower edge for wall painting.
     */
    protected int groundY;
    /**
     * Milliseconds of the current frame as passed to update(); every update and timer step of that
     * frame reads it.
     */
    protected int frameDelta;
    /**
     * Screen state: 0 loading, 1 play, 2 and 3 exit sequence, 4 intro sequence, 5 pause menu, 6
     * quit confirmation.
     */
    protected int state;
    protected Frame sky;
    protected Frame hill;
    protected Frame cloudA;
    protected Frame cloudB;
    protected Frame cloudC;
    protected Frame treeB;
    protected Frame treeA;
    protected Frame bushA;
    protected Frame bushB;
    /**
     * Seven frames indexed by the Level's weapon number in paintSky(), so that number must stay
     * within 0..6.
     */
    protected Frame[] cutFrames;
    /**
     * State restored when the pause menu's first item is chosen.
     */
    protected int savedState;
    /**
     * Set to 4 in init(). It selects the stage table, the stage sheet and wall banks, and the
     * LevelInfo row.
     */
    protected int stageIndex;
    /**
     * One row per enemy type. Column 3 is how many enemies of that row to build, and columns 7 and
     * 6 are the bank and data ids of its sheet, with 7 set to -1 for none. Columns 0, 1 and 5 are
     * passed into each Enemy.
     */
    protected int[][] stageTable;
    /**
     * Adds up frame time in states 2 and 3, starting from 0; the rocket moves only while this is
     * not negative.
     */
    protected int stageTimer;
    /**
     * In the quit confirmation, true while the yes choice (frame 18 rather than 17) is selected.
     */
    protected boolean confirmHeld = false;
    protected boolean leftHeld = false;
    protected boolean rightHeld = false;
    protected boolean upHeld = false;
    protected boolean downHeld = false;
    protected boolean pauseHeld = false;
    protected boolean jumpHeld = false;
    protected int lastCellX;
    protected int lastCellY;
    protected boolean visible = true;
    protected SpriteBank uiSheet;
    protected int[] menuTextIds;
    /**
     * Pause menu selection, kept in 0..2 by wrap-around in handleInput() and reset to 0 by
     * pause().
     */
    protected int menuIndex;
    protected byte[] fontData;
    /**
     * Tutorial phase 0..7, advanced by checkPhase(); it also decides which input handleInput()
     * accepts.
     */
    protected int phase;
    protected SpriteBank bgSheet;
    protected Sprite statusSprite;
    protected Sprite menuCursor;
    private Hud hud;
    /**
     * Milliseconds spent in phase 7. From 2000 the closing panel replaces the sky, and the
     * continue key becomes live.
     */
    private int timer = 0;
    /**
     * Calls init() at once so every field is set before the first update; the loading of resources
     * is still deferred to loadNext().
     */
    public WorldScreen(GameCanvas game) {
        this.game = game;
        this.init();
    }
    /**
     * Resets the screen to loading: state, initStep and phase go to 0, arrays are rebuilt and a
     * clock-seeded RandomSource is made. The stage table follows stageIndex, so STAGE_4 is used,
     * and laneY is sized to the game width at this moment.
     */
    @Override
    public void init() {
        this.fontData = this.game.loadBytes(13);
        this.phase = 0;
        this.state = 0;
        this.savedState = this.state;
        this.initStep = 0;

        this.wallSprites = new Sprite[3];
        this.loadDone = false;
        this.paused = false;
        this.heights = new int[20];
        this.laneY = new int[this.game.getGameWidth()];
        this.rng = new RandomSource();
        // Seeding from the clock makes each pooled enemy's random 0-or-1 argument differ between
        // runs.
        this.rng.setSeed(new Date().getTime());
        this.hud = new Hud(this.game);
        this.groundY = this.game.getGameHeight();
        this.frameDelta = 0;
        this.stageTimer = 0;
        this.stageIndex = 4;
        this.lastCellX = -1;
        this.lastCellY = -1;
        switch (this.stageIndex)
        {
            case 0:
                this.stageTable = Stages.STAGE_0;
                break;
            case 1:
                this.stageTable = Stages.STAGE_1;
                break;
            case 2:
                this.stageTable = Stages.STAGE_2;
                break;
            case 3:
                this.stageTable = Stages.STAGE_3;
                break;
            case 4:
                this.stageTable = Stages.STAGE_4;
                break;
        }
    }

    /**
     * Advances the tutorial phase once the player has done what the current phase asks, switching
     * the cursor to animation 2 and the status sprite to the next prompt. Only one phase's check
     * runs per call, and both sprites are updated on every call whatever the phase.
     */
    public void checkPhase()
    {
        switch(this.phase)
        {
            case 0:
                // Phase 0 completes once the player is left of x 80; phase 1 then needs x beyond
                // 120.
                if(this.stage.player.getX()<80)
                {
                    this.menuCursor.setAnimation(2);
                    this.statusSprite.setAnimation(1);
                    this.phase++;
                }
                break;
            case 1:
                if(this.stage.player.getX()>120)
                {
                    this.menuCursor.setAnimation(2);
                    this.statusSprite.setAnimation(2);
                    this.phase++;

                }
                break;
            case 2:
                // A y smaller than groundY means the player is above the ground line.
                if(this.stage.player.getY()<this.groundY)
                {
                    this.menuCursor.setAnimation(2);
                    this.statusSprite.setAnimation(3);
                    this.phase++;

                }
                break;
            case 3:
                // A live shot of type 3 or 4 completes phase 3 and jumps straight to phase 5 with
                // status animation 4. The break stops the loop so the phase moves only once.
                for(int i = 0; i < this.stage.shots.length; i++)
                {
                    if((this.stage.shots[i]!=null) && (this.stage.shotTypes[i] == 3 || this.stage.shotTypes[i] == 4))
                    {
                        this.menuCursor.setAnimation(2);
                        this.statusSprite.setAnimation(4);
                        this.phase++;
                        this.phase++;
                        break;
                    }
                }
                break;
            case 4:
                // Same test for type 4 alone, again advancing two phases, from 4 to 6.
                for(int i = 0; i < this.stage.shots.length; i++)
                {
                    if((this.stage.shots[i] != null) && (this.stage.shotTypes[i] == 4))
                    {
                        this.menuCursor.setAnimation(2);
                        this.statusSprite.setAnimation(4);
                        this.phase++;
                        this.phase++;
                        break;
                    }
                }
                break;
            case 5:
                // A live shot of type 1 completes phase 5.
                for(int i = 0; i < this.stage.shots.length; i++)
                {
                    if((this.stage.shots[i] != null) && (this.stage.shotTypes[i] == 1))
                    {
                        this.menuCursor.setAnimation(2);
                        this.statusSprite.setAnimation(5);
                        this.phase++;
                        break;
                    }
                }
                break;
            case 6:
                // Any weapon other than 0 completes phase 6.
                if(this.stage.weapon != 0)
                {
                    this.menuCursor.setAnimation(2);
                    this.statusSprite.setAnimation(5);
                    this.phase++;
                }
                break;
            case 7:
                // Phase 7 is final and only counts time, which paintPhase(), render() and
                // handleInput() compare against 2000.
                timer+=this.frameDelta;

                break;
        }
        this.statusSprite.update(this.frameDelta);
        this.menuCursor.update(this.frameDelta);
    }

    /**
     * Draws the tutorial overlay: the status sprite in phases 0 to 6. In phase 7, once timer
     * reaches 2000, it draws a panel at (120, 160) with wrapped text in the panel's first rect and
     * a single line in its second. The menu cursor is painted in every phase.
     */
    public void paintPhase()
    {
        Rect[] rects;
        switch(this.phase)
        {
            case 7:
                if(timer>=2000)
                {
                    uiSheet.getFrame(16).draw(this.graphics, 120, 320/2 + 0, 0);
                    rects = new Rect[2];
                    rects[0] = new Rect();
                    rects[1] = new Rect();
                    // collectRects fills both rects from frame 16. rects[0] gives the Hud's wrap
                    // width and offset, and rects[1] gives the second string's offset, both added
                    // to the panel's draw point.
                    uiSheet.getFrame(16).collectRects(0, rects);
                    this.hud.setText(this.game.fonts[1], this.game.texts[this.game.language].getText(6), rects[0].width);
                    this.hud.setStyle(3);
                    this.hud.draw(this.graphics, 120 + rects[0].x, 320/2 + 0 + rects[0].y, 4);
                    this.game.fonts[1].drawString(this.graphics, this.game.texts[this.game.language].getText(4), 120 + rects[1].x, 320/2 + 0 + rects[1].y, 1);
                }
                break;
            default:
                this.statusSprite.paint(this.graphics);
        }
        this.menuCursor.paint(this.graphics);
    }

    /**
     * Stores the frame time for the rest of the frame and runs the current state's work. States 5
     * and 6 do nothing here, which freezes the world while a menu is open.
     */
    public void update(int delta) {
        this.frameDelta = delta;
        switch(this.state)
        {
            case 0:
                this.loadNext();
                break;
            case 1:
                this.updateWorld();
                this.checkPhase();
                break;
            case 2:
            case 3:
                // The world keeps running while the rocket moves. Once its top edge in screen
                // terms (y plus frame offset minus viewY) passes 320, the screen leaves: game mode
                // 7 sets returnMode 1 and goes to scene 11, and any other mode goes to scene 1.
                this.stageTimer += this.frameDelta;
                this.updateWorld();
                if(this.stageTimer >= 0)
                {
                    this.rocket.update(this.frameDelta);
                    if((this.rocket.getY() + this.rocket.currentFrame().getOffsetY(0) - this.game.getViewY()) > 320)
                    {
                        this.game.prepareExit();
                        switch(this.game.gameMode)
                        {
                            case 7:
                                this.game.returnMode = 1;
                                this.game.changeScene(11);
                                break;
                            default:
                                this.game.changeScene(1);
                        }
                    }
                }else
                {
                    // A negative stageTimer holds the rocket at animation 0 and y 0.
                    this.rocket.setAnimation(0);
                    this.rocket.setY(0);
                }

                break;
            case 4:
                // Intro: the world is not updated, and the rocket moves until its lower edge (y
                // plus frame offset plus frame height) passes 320; play then starts in state 1.
                this.rocket.update(this.frameDelta);
                if((this.rocket.getY()+this.rocket.currentFrame().getOffsetY(0)+this.rocket.currentFrame().height) > 320)
                    this.state = 1;
        }
    }

    /**
     * Empty hook, called at the start of every updateWorld().
     */
    public void onSet() {

    }

    // Loads one resource group per call, counting down from step 15.
    public void loadNext() {
        int n;
        // Step 0 only arms the countdown, so loading starts on the next call. Order matters: the
        // Level (15) and stage sheet (14) come before the top and bottom sprites (12), which use
        // that sheet, and the enemy sheets (13) come before the pool (5) that uses them. Step 1
        // does not decrement, because entering state 4 stops further calls.
        switch(this.initStep)
        {
            case 0:
                this.initStep = 15;
                break;
            case 1:
                this.stage.setGround(this.laneY);
                this.state = 4;
                Assets.finishLoading();
                break;
            case 2:
                --this.initStep;
                break;
            case 3:
                this.uiSheet = Assets.loadBank(2057);
                this.uiSheet.load(Assets.loadData(2068));
                this.menuTextIds = new int[]{42, 43, 44};
                this.menuIndex = 0;
                this.menuCursor = new Sprite();
                this.menuCursor.setBank(this.uiSheet);
                this.menuCursor.setAnimation(3);
                this.menuCursor.setX(120);
                this.menuCursor.setY(265);
                --this.initStep;
                break;
            case 4:
                --this.initStep;

                break;
            case 5:
                n = 0;
                int row = 0;
                // The first pass sums column 3 of every row so the pool has exactly one slot per
                // enemy; row counts 3, 2 and 0 give a pool of 5.
                while(row < this.stageTable.length)
                {
                    n += this.stageTable[row][3];
                    ++row;
                }
                this.enemyPool = new Enemy[n];
                n = 0;
                row = 0;
                // The second pass builds enemies row by row, so each row's enemies sit together. n
                // is both the slot and the id passed in, and each enemy gets a random 0 or 1, its
                // row's sheet, its row number and minus the current viewY.
                while(row < this.stageTable.length)
                {
                    int i = 0;
                    while(true)
                    {
                        if(i >= this.stageTable[row][3]) break;
                        this.enemyPool[n] = new Enemy(this.stageTable[row][0], n, (this.rng.nextInt(2)== 0)?0:1, this.enemySheets[row], this.stageTable[row][1], this.stageTable[row][5], row, 0-this.game.getViewY());

                        ++n;
                        ++i;
                    }

                    ++row;
                }
                --this.initStep;
                break;
            case 6:
                --this.initStep;
                break;
            case 7:
                {
                    SpriteBank sb;
                    sb = Assets.loadBank(4105);
                    sb.load(Assets.loadData(4115));
                    // Frames 0 to 6 of this bank become cutFrames, indexed later by weapon number.
                    this.cutFrames = new Frame[7];
                    for(int i = 0; i < 7; i++){
                        cutFrames[i] = sb.getFrame(i);
                    }
                    sb = null;
                    --this.initStep;
                }
                break;
            case 8:
                {
                    this.bgSheet = Assets.loadBank(3074);
                    this.bgSheet.load(Assets.loadData(3077));
                    this.statusSprite = new Sprite();
                    this.statusSprite.setBank(this.bgSheet);
                    this.statusSprite.setAnimation(0);
                    this.statusSprite.setX(120);
                    this.statusSprite.setY(265);
                    --this.initStep;
                }
                break;
            case 9:
                {
                    SpriteBank sb;
                    sb = Assets.loadBank(4098);
                    sb.load(Assets.loadData(4108));
                    this.sky = sb.getFrame(14);
                    this.hill = sb.getFrame(1);
                    this.cloudA = sb.getFrame(2);
                    this.cloudB = sb.getFrame(7);
                    this.cloudC = sb.getFrame(8);
                    this.treeA = sb.getFrame(10);
                    this.treeB = sb.getFrame(11);
                    this.bushA = sb.getFrame(16);
                    this.bushB = sb.getFrame(17);
                    --this.initStep;
                }
                break;
            case 10:
                {
                    SpriteBank sb;

                    sb = Assets.loadBank(3072);
                    sb.load(Assets.loadData(3075));
                    this.rocket = new Sprite();
                    this.rocket.setBank(sb);
                    this.rocket.setAnimation(1);
                    this.rocket.setX(0);
                    this.rocket.setY(0);
                    --this.initStep;
                }
                break;
            case 11:
                {
                    SpriteBank sb;

                    // The wall bank follows stageIndex; any value outside 0..4 falls back to the
                    // stage 0 bank.
                    switch(this.stageIndex)
                    {
                        case 0:
                            sb = Assets.loadBank(9217);
                            sb.load(Assets.loadData(9223));
                            break;
                        case 1:
                            sb = Assets.loadBank(9218);
                            sb.load(Assets.loadData(9224));
                            break;
                        case 2:
                            sb = Assets.loadBank(9219);
                            sb.load(Assets.loadData(9225));
                            break;
                        case 3:
                            sb = Assets.loadBank(9220);
                            sb.load(Assets.loadData(9226));
                            break;
                        case 4:
                            sb = Assets.loadBank(9221);
                            sb.load(Assets.loadData(9227));
                            break;
                        default:
                            sb = Assets.loadBank(9217);
                            sb.load(Assets.loadData(9223));
                    }
                    for(int i = 0; i < wallSprites.length; i++){
                        this.wallSprites[i] = new Sprite();
                        this.wallSprites[i].setBank(sb);
                        this.wallSprites[i].setAnimation(0);

                        // Walls are stacked downward from just above y 0. With a frame height of
                        // 160 they start at -160, 0 and 160, so each wall's top meets the previous
                        // wall's bottom.
                        if(i==0)
                            this.wallSprites[i].setY(0-this.wallSprites[i].currentFrame().height);
                        else
                            this.wallSprites[i].setY(this.wallSprites[i-1].getY()+this.wallSprites[i].currentFrame().height);
                    }
                    --this.initStep;
                }
                break;
            case 12:
                {
                    SpriteBank sb;

                    sb = Assets.loadBank(4097);
                    sb.load(Assets.loadData(4107));
                    this.topSprite = new Sprite();
                    this.topSprite.setBank(sb);
                    this.topSprite.setAnimation(0);
                    this.topSprite.setX(0);
                    this.topSprite.setY(this.groundY);
                    this.bottomSprite = new Sprite();
                    // The bottom sprite takes animation 21 of the stage sheet loaded at step 14
                    // and is centred at half the game width.
                    this.bottomSprite.setBank(this.stageSheet);
                    this.bottomSprite.setAnimation(21);
                    this.bottomSprite.setX(this.game.getGameWidth()/2);
                    this.groundY -= this.topSprite.getHeight(0);
                    // groundY ends as this value. Both sprites are then placed on it, and every
                    // laneY column takes it.
                    this.groundY = this.game.getGameHeight()/10*7;
                    this.topSprite.setY(this.groundY);
                    this.bottomSprite.setY(this.groundY);
                    n = 0;
                    while(n < this.laneY.length)
                    {
                        this.laneY[n] = this.groundY;
                        ++n;
                    }
                    n = 0;
                    while(n < this.heights.length)
                    {
                        this.heights[n] = this.game.getGameHeight();
                        ++n;
                    }
                    --this.initStep;
                }
                break;
            case 13:
                // One sheet slot per stage table row. Rows whose column 7 is -1 keep null, so
                // their enemies are built with a null sheet.
                this.enemySheets = new SpriteBank[this.stageTable.length];
                // Capacity comes from column 1 of the stage's LevelInfo row, independent of the
                // pool size.
                this.activeEnemies = new Enemy[LevelInfo.STAGE_INFO[this.stageIndex][1]];
                for(n = 0; n<this.stageTable.length; n++) {
                    if(this.stageTable[n][7]!=-1)
                    {
                        SpriteBank sb =Assets.loadBank(this.stageTable[n][7]);
                        sb.load(Assets.loadData(this.stageTable[n][6]));
                        this.enemySheets[n] = sb;
                    }else
                        this.enemySheets[n] = null;
                }
                --this.initStep;
                break;
            case 14:
                // Stage sheet bank and data ids follow stageIndex.
                switch(this.stageIndex)
                {
                    case 0:
                        this.stageSheet = Assets.loadBank(8192);
                        this.stageSheet.load(Assets.loadData(8197));
                        break;
                    case 1:
                        this.stageSheet = Assets.loadBank(8193);
                        this.stageSheet.load(Assets.loadData(8198));
                        break;
                    case 2:
                        this.stageSheet = Assets.loadBank(8194);
                        this.stageSheet.load(Assets.loadData(8199));
                        break;
                    case 3:
                        this.stageSheet = Assets.loadBank(8195);
                        this.stageSheet.load(Assets.loadData(8200));
                        break;
                    case 4:
                        this.stageSheet = Assets.loadBank(8196);
                        this.stageSheet.load(Assets.loadData(8201));
                        break;
                }
                --this.initStep;
                break;
            case 15:
                // Level data is read from resource 0 for the chosen stage; step 1 and all play
                // code reach the player through this object.
                this.stage = new Level(this.game.loadBytes(0), this.stageIndex);
                --this.initStep;
                break;
        }

    }

    /**
     * One play frame. Shots are tested against enemies before the Level moves, and the Level then
     * runs with the current view. The camera and walls follow, and the enemies come last, chasing
     * the player's new position.
     */
    public void updateWorld()
    {
        this.onSet();
        this.collideEnemies();
        this.stage.setGround(this.laneY);
        this.stage.update(this.frameDelta, this.game.getViewX(), this.game.getViewY());
        // The && means topSprite is updated only while it lies below groundY. When its update
        // returns true, the bottom sprite moves too and viewY shifts by topSprite's change, so the
        // camera follows it: a move down of 3 lowers viewY by 3.
        if(this.topSprite.getY() > this.groundY && this.topSprite.update(this.frameDelta))
        {
            this.bottomSprite.update(this.frameDelta);
            this.game.setViewY(this.game.getViewY()+(this.topSprite.prevY - this.topSprite.getY()));
            // While each wall is updated, the one with the smallest y, the topmost, is tracked as
            // the anchor for recycling.
            int topY = this.wallSprites[0].getY();
            int topIndex = 0;

            for(int index = 0; index < this.wallSprites.length; ++index)
            {
                this.wallSprites[index].update(this.frameDelta);
                if(this.wallSprites[index].getY() < topY)
                {
                    topY = this.wallSprites[index].getY();
                    topIndex = index;
                }
            }

            // Grow the game area once the view scrolls near its top.
            if(this.game.getViewY() > this.game.getGameHeight()-320)
            {
                // viewY is saved before the resize and restored after it, so the camera stays put.
                // With a height of 320, any viewY above 0 grows the area to 640.
                topY = this.game.getViewY();

                this.game.setGameSize(this.game.getGameWidth(),this.game.getGameHeight()+320);
                System.out.println("reset game height:"+this.game.getGameHeight());
                this.game.setViewY(topY);

            }
            // Walls that left the screen at the bottom move above the topmost wall.
            for(int index = 0; index < this.wallSprites.length; ++index) {
                // A wall whose y passes the game height minus viewY is placed directly above the
                // topmost wall, less that wall's movement this frame. A top wall at -200 that
                // moved 4, with a frame height of 160, gives -200 - 160 - 4 = -364.
                if(this.wallSprites[index].getY() > 0-this.game.getViewY()+this.game.getGameHeight())
                {
                    this.wallSprites[index].setAnimation(this.wallSprites[index].getAnimation());
                    this.wallSprites[index].setY(this.wallSprites[topIndex].getY()-this.wallSprites[index].currentFrame().height-(this.wallSprites[topIndex].getY()-this.wallSprites[topIndex].prevY));
                    System.out.println(index+" "+(this.wallSprites[index].getY()-this.wallSprites[topIndex].getY())+" done!"+(this.wallSprites[topIndex].getY()-this.wallSprites[topIndex].prevY));
                }

            }
        }
        // Enemies in state 3 go back to the first free pool slot and leave the active list. If the
        // pool has no free slot, they stay here without updates and are retried next frame. Other
        // enemies get the current ground and chase the player's x at half the player's height
        // above the player's y.
        for(int index = 0; index<this.activeEnemies.length; index++){
            if(this.activeEnemies[index]!=null)
            {
                if(this.activeEnemies[index].state == 3)
                {
                    for(int index2 = 0; index2<this.enemyPool.length; index2++){
                        if(this.enemyPool[index2] == null)
                        {
                            this.enemyPool[index2] = this.activeEnemies[index];
                            this.activeEnemies[index] = null;
                            break;
                        }
                    }
                    continue;
                }
                this.activeEnemies[index].setGround(this.laneY);
                this.activeEnemies[index].update(this.frameDelta, this.stage.player.getX(), this.stage.player.getY() - (this.stage.player.getHeight(0) / 2));
            }
        }

    }

    /**
     * Paints back to front: walls, enemies, enemy overlays, the Level, the bottom and top sprites,
     * then a black fill. Clips use -viewY as the top of the screen.
     */
    public void paintWorld()
    {
        // Walls are clipped to end at groundY: the clip starts at -viewY and is groundY + viewY
        // tall, so its bottom is groundY.
        this.graphics.setClip(0, 0-this.game.getViewY(), this.game.getGameWidth(), groundY+this.game.getViewY());
        for(int i=0; i<wallSprites.length; i++){
            wallSprites[i].paint(this.graphics);
        }
        this.graphics.setClip(0, 0-this.game.getViewY(), this.game.getGameWidth(), this.game.getGameHeight());
        this.graphics.setColor(0);
        ObjectList vector = new ObjectList();
        // Enemies with status 2 are remembered, and their overlays are painted in a second pass so
        // no later enemy covers an overlay.
        for(int i = 0; i < this.activeEnemies.length; i++) {
            if(this.activeEnemies[i]!=null) {
                this.activeEnemies[i].paint(this.graphics);
                if(this.activeEnemies[i].status == 2)
                    vector.add(new Integer(i));
            }
        }
        for(int j = 0; j < vector.size(); ++j) {
            this.activeEnemies[((Integer)vector.get(j)).intValue()].getOverlay().paint(this.graphics);
        }
        this.stage.paint(this.graphics);
        this.bottomSprite.paint(this.graphics);
        this.topSprite.paint(this.graphics);
        this.graphics.setColor(0);
        // Black fill from topSprite's lower edge (posY plus height plus frame offset) across the
        // full width, hiding everything below it.
        this.graphics.fillRect(this.topSprite.posX, this.topSprite.posY+this.topSprite.getHeight(0)+this.topSprite.getOffsetY(0), this.game.getGameWidth(), this.game.getGameHeight()-this.topSprite.posY+this.topSprite.getHeight(0));
    }

    /**
     * Draws the sky frame centred at the top of the view, then the current weapon's cut frame at
     * the sky frame's first rect. The hill goes at x equal to the game width, one screen height
     * (320) below the view top.
     */
    public void paintSky()
    {
        int y = 0;
        this.sky.draw(this.graphics, this.game.getGameWidth()/2, y-this.game.getViewY(), 0);
        Rect[] rects = new Rect[2];
        rects[0] = new Rect();
        rects[1] = new Rect();
        this.cloudA.getRects(0, rects, 0);
        this.sky.getRects(0, rects, 0);
        // rects[0], as last filled by the sky frame's getRects, offsets the cut frame from the
        // sky's centre point.
        cutFrames[this.stage.weapon].draw(this.graphics, rects[0].x+this.game.getGameWidth()/2, rects[0].y+y-this.game.getViewY(), 0);

        this.hill.draw(this.graphics, this.game.getGameWidth(), y-this.game.getViewY()+320, 0);

    }

    /**
     * Draws to match state; state 0 draws nothing. In state 1 the sky shows only until phase 7's
     * timer reaches 2000, when the closing panel takes over. Positions use -viewY as the screen
     * top and 120, 160 as the screen centre.
     */
    public void render(Graphics graphics) {
        this.graphics = graphics;
        switch (this.state)
        {
            case 1:
                this.paintWorld();
                if(this.timer<2000)
                    this.paintSky();
                this.paintPhase();
                break;
            case 2:
            case 3:
                this.paintWorld();
                this.paintPhase();
                // The rocket is drawn at the view top, and everything from the view top down to
                // its top edge is filled black, so the covered area grows as it moves down.
                this.rocket.paintAt(graphics, 0, 0-this.game.getViewY(), 0);
                graphics.setColor(0);
                graphics.fillRect(0, 0-this.game.getViewY(), this.game.getGameWidth(), rocket.getY()+rocket.currentFrame().getOffsetY(0));
                break;
            case 4:
                this.paintWorld();
                this.paintSky();
                this.rocket.paint(graphics);
                graphics.setColor(0);
                // Black fill starting below the rocket's frame, so the area left open above it
                // grows as the rocket moves down.
                graphics.fillRect(0, this.rocket.getY()+this.rocket.currentFrame().getOffsetY(0)+this.rocket.currentFrame().getHeight(2), this.game.getGameWidth(), 320-this.rocket.currentFrame().getOffsetY(0));
                break;
            case 5:
                this.paintWorld();
                this.paintPauseMenu();
                break;
            case 6:
                this.paintWorld();
                // Quit confirmation: panel frame 15 at the screen centre with text 44 plus a
                // question mark on its first rect, then frame 18 or 17 depending on confirmHeld.
                this.uiSheet.getFrame(15).draw(graphics, 120, 0-this.game.getViewY()+320/2, 0);
                Rect[] rects = new Rect[1];
                rects[0] = new Rect();
                this.uiSheet.getFrame(15).getRects(0, rects, 1);
                this.game.fonts[0].drawString(graphics, this.game.texts[this.game.language].getText(44)+"?", 120, 0-this.game.getViewY()+320/2+rects[0].y-this.game.fonts[0].getHeight()/2, 1);
                if(this.confirmHeld)
                    this.uiSheet.getFrame(18).draw(graphics, 120, 0-this.game.getViewY()+320/2, 0);
                else
                    this.uiSheet.getFrame(17).draw(graphics, 120, 0-this.game.getViewY()+320/2, 0);
                break;
        }
    }

    /**
     * In play, each tutorial phase accepts only the action it teaches, so other action keys do
     * nothing. The pause key works in every phase except 7.
     */
    public void handleInput()
    {
        switch(this.state)
        {
            case 1:
                switch(this.phase)
                {
                    case 0:
                        if(this.game.isKeyDown(12)) {
                            // Holding key 1 or 3 with left turns the move into aim(true,
                            // true); phase 1 does the same with right as aim(true, false).
                            if(this.game.isKeyDown(1)||this.game.isKeyDown(3))
                                this.stage.aim(true, true);
                            else
                                this.stage.moveLeft();
                        }
                        break;
                    case 1:
                        if(this.game.isKeyDown(13)) {

                            if(this.game.isKeyDown(1)||this.game.isKeyDown(3))
                                this.stage.aim(true, false);
                            else
                                this.stage.moveRight();
                        }
                        break;
                    case 2:
                        if(this.game.isKeyDown(10))
                            this.stage.jump();
                        break;
                    case 3:
                        // Fire needs key 14 with none of keys 11, 1 and 3 held, which keeps it
                        // apart from the special move.
                        if(this.game.isKeyDown(14)&&!this.game.isKeyDown(11)&&!this.game.isKeyDown(1)&&!this.game.isKeyDown(3))
                            this.stage.fire();
                        break;
                    case 4:
                        if(this.game.isKeyDown(14)&&!this.game.isKeyDown(11)&&!this.game.isKeyDown(1)&&!this.game.isKeyDown(3))
                            this.stage.fire();
                        break;
                    case 5:
                        if(this.game.isKeyDown(1)||this.game.isKeyDown(3))
                            this.stage.aim(false, false);

                        break;
                    case 6:
                        if(this.game.isKeyPressed(7))
                            this.stage.switchWeapon(true);
                        else if(this.game.isKeyPressed(9))
                            this.stage.switchWeapon(false);
                        break;
                    case 7:
                        // The panel shows from 2000, but key 17 needs timer strictly above 2000.
                        // It starts the exit sequence with the rocket reset to animation 0 at y 0.
                        if(this.game.isKeyPressed(17)&&this.timer>2000) {
                            this.state = 2;
                            this.rocket.setAnimation(0);
                            this.rocket.setY(0);
                        }
                        break;
                }
                // When none of keys 13, 12, 10, 11, 1 and 3 is held, the Level is reset on every
                // frame.
                if(!this.game.isKeyDown(13))
                    if(!this.game.isKeyDown(12))
                        if(!this.game.isKeyDown(10))
                            if(!this.game.isKeyDown(11) && !this.game.isKeyDown(1) && !this.game.isKeyDown(3) )
                                this.stage.reset();
                if( this.game.isKeyPressed(20) && phase !=7 )
                    this.pause();
                break;
            case 5:
                // Keys 10 and 11 move the selection up and down with wrap-around: 0 up goes to 2,
                // and 2 down goes to 0. Key 14 resumes the saved state, changes to scene 4, or
                // opens the quit confirmation.
                if( this.game.isKeyPressed(10))
                {
                    this.menuIndex = this.menuIndex-1;
                    if( this.menuIndex < 0)
                        this.menuIndex = 2;
                }else if( this.game.isKeyPressed(11))
                {
                    this.menuIndex = this.menuIndex+1;
                    if( this.menuIndex > 2)
                        this.menuIndex = 0;
                }else if( this.game.isKeyPressed(14))
                {
                    switch( this.menuIndex)
                    {
                        case 0:
                            this.state = this.savedState;
                            break;
                        case 1:
                            this.game.changeScene( 4);
                            break;
                        case 2:
                            this.state = 6;
                            break;
                    }
                }
                break;
            case 6:
                // Keys 12 or 19 choose yes, and 13 or 20 choose no. Key 14 on yes leaves as the
                // exit sequence does, except that prepareExit() is called here only for game mode
                // 7; on no it returns to the pause menu.
                if( this.game.isKeyPressed(12) || this.game.isKeyPressed( 19))
                    this.confirmHeld = true;
                else if( this.game.isKeyPressed( 13) || this.game.isKeyPressed( 20))
                    this.confirmHeld = false;
                else if( this.game.isKeyPressed(14))
                {
                    if( this.confirmHeld)
                        switch(this.game.gameMode) {
                            case 7:
                                this.game.prepareExit();
                                this.game.returnMode = 1;
                                this.game.changeScene( 11);
                                break;
                            default:
                                this.game.changeScene( 1);
                                break;
                        }
                    else
                        this.state = 5;
                }
                break;
        }
    }

    /**
     * Each live shot's first collision rect, shifted by the sprite's position, is tested against
     * the first rect of every active enemy. The first enemy hit takes the Level's damage for that
     * shot and enemy kind, the Level records the hit, and the loop moves to the next shot. So a
     * shot hits at most one enemy per frame, and nothing here removes it.
     */
    public void collideEnemies()
    {
        Sprite[] playbackSprites = this.stage.getShotSprites();
        Rect[] playbackRects = null;
        for(int index = 0; index < playbackSprites.length; index++) {
            if(playbackSprites[index]!=null)
            {
                playbackRects = new Rect[1];
                playbackRects[0] = new Rect();
                playbackSprites[index].getCollisionRects(playbackRects, 0);


                for(int index2 = 0; index2<this.activeEnemies.length; index2++) {
                    if(this.activeEnemies[index2]!=null)
                    {
                        Rect[] enemyRects = new Rect[1];
                        enemyRects[0] = new Rect();
                        this.activeEnemies[index2].sprite.getCollisionRects(enemyRects, 0);
                        if(Collision.intersects(playbackRects[0].x+playbackSprites[index].posX, playbackRects[0].y+playbackSprites[index].posY, playbackRects[0].width, playbackRects[0].height
                                ,enemyRects[0].x+this.activeEnemies[index2].sprite.posX, enemyRects[0].y+this.activeEnemies[index2].sprite.posY, enemyRects[0].width, enemyRects[0].height) == true)
                        {
                            this.activeEnemies[index2].hit(this.stage.getDamage(index, this.activeEnemies[index2].kind));
                            this.stage.registerHit(index, this.activeEnemies[index2].kind);
                            break;
                        }
                    }
                }

            }
        }
    }

    /**
     * Ignored while loading or when a menu is already open, so pausing never stores 0, 5 or 6 in
     * savedState. Otherwise it remembers the state, opens the menu and selects the first item.
     */
    public void pause()
    {
        if(  this.state != 0 &&  this.state != 5 &&  this.state != 6)
        {
            this.paused = true;
            this.savedState =  this.state;
            this.state = 5;
            this.menuIndex = 0;
        }
    }

    /**
     * True in the pause menu and the quit confirmation, the two states in which update() does no
     * work.
     */
    public boolean isPaused()
    {
        return  this.state == 5 ||  this.state == 6;
    }

    /**
     * Frame 9 supplies four rects: the title (text 41) goes on the first and the three menu items
     * on the next three. Frame 10, 11 or 12 then marks the selection for menuIndex 0, 1 or 2.
     */
    public void paintPauseMenu()
    {
        Rect[] rects = new Rect[4];
        for(int i = 0; i<4; i++)
            rects[i] = new Rect();
        this.uiSheet.getFrame(9).getRects(0, rects, 0);
        this.uiSheet.getFrame(9).draw(this.graphics, 120, 0-this.game.getViewY()+320/2, 0);
        this.game.fonts[0].drawString(this.graphics, this.game.texts[this.game.language].getText(41), 120, 0-this.game.getViewY()+320/2+rects[0].y-this.game.fonts[0].getHeight()/2, 1);
        for(int i = 0; i<3; i++)
            this.game.fonts[1].drawString(this.graphics, this.game.texts[this.game.language].getText(this.menuTextIds[i]), 120, 0-this.game.getViewY()+320/2+rects[1+i].y-this.game.fonts[1].getHeight()/2, 1);
        this.uiSheet.getFrame(10+this.menuIndex).draw(this.graphics, 120, 0-this.game.getViewY()+320/2, 0);
    }

    /**
     * Idle only in state 0, the loading state.
     */
    @Override
    public boolean isLoading() { return state == 0; }

    @Override
    public void release() { }
}
