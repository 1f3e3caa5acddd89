/*
 * Runs one level of an arcade game. A loader builds sprites and object pools over several frames.
 * Each play tick then spawns targets, resolves board and cursor hits, drops and stacks balls into
 * screen columns, and scrolls the backdrop while the rope sprite moves. The `state` field drives
 * update, render and input: 0 loading, 4 intro slide, 1 play, 2 and 3 end sequences, 5 pause menu,
 * 6 quit confirmation. Targets, balls and hazards move between a fixed-size pool array and an
 * active array, and each move nulls the slot it leaves. `render` must store `graphics` before the
 * paint helpers run.
 */
import java.util.Date;

import javax.microedition.lcdui.Graphics;

public class LevelScene extends Scene {
	/**
	 * Screen size, scroll offset and world resizing.
	 */
	GameCanvas host;
	/**
	 * Loading step counter. `init` sets it to 0, `loadNextAsset` jumps to 15 and then counts down
	 * one step per update until case 1 ends loading.
	 */
	protected int phase;
	/**
	 * Both arrays get 50 slots. A ball sits in exactly one of them, moved by `spawnBall` and
	 * `returnBallToPool`.
	 */
	protected Shot activeBalls[],ballPool[];
	protected Enemy activeTargets[];
	protected Hazard activeHazards[],hazardPool[];
	protected Enemy targetPool[];
	protected SpriteBank hazardSheet,ballSheet,targetSheets[];
	protected Frame groundFrame,horizonFrame,spareFrame,leftIcon,rightIcon,meterBar,skyFrame,highFrame,lowFrame,digitFrames[];
	protected Sprite backdrops[],ropeSprite,anchorSprite,fallingSprite;
	/**
	 * `confirmHeld` is the current choice on the quit confirmation screen (state 6).
	 */
	protected boolean heightChanged,confirmHeld=false,ballsFalling=false,lostLife=false,paused;
	/**
	 * `columnHeights` splits the screen width into 20 columns, each holding the top y of the balls
	 * resting in it, so a smaller value means a taller stack; it starts at screen height.
	 * `ceilingLine` holds one y per pixel column, interpolated from the columns by
	 * `recalcCeiling`. `ceilingY` is the landing line, and `updateColumnHeights` only ever lowers
	 * its value.
	 */
	protected int columnHeights[],ceilingLine[],ceilingY;
	protected RandomSource random;
	protected Graphics graphics;
	/**
	 * `frameDelta` is the milliseconds since the last update; `elapsedMs` sums it and is divided
	 * by 1000 for seconds.
	 */
	protected int frameDelta,state;
	protected Level currentLevel;
	/**
	 * `resumeState` is the state that `pause` saved and that the menu's first option restores.
	 */
	protected int resumeState,bonusCount,phaseSlot;
	/**
	 * `filledCount` counts targets returned to the pool after reaching state 3. The level
	 * completes when it equals `LevelInfo.limits[level][0]`.
	 */
	protected int level,spawnedCount,filledCount;
	/**
	 * One row per target type. Columns 0, 1 and 5 go to the Enemy constructor, 2 is the damage
	 * on contact, 3 the pool count, 4 the spawn cooldown, 6 the image id, and 7 the sprite bank id, or
	 * -1 for a row that never spawns.
	 */
	protected int[][] levelConfig;
	/**
	 * Milliseconds left before each row may spawn again, clamped at 0 by `spawnTarget`.
	 */
	protected int[] spawnCooldown;
	protected int stateTimer;
	protected long elapsedMs;
	protected boolean soundOn=false,musicOn=false,cheatOn=false,debugOn=false;
	protected int lastPick,prevPick;
	protected boolean ready=true;
	protected SpriteBank menuSheet;
	protected int[] menuLabels;
	protected byte[] levelParams;

	public LevelScene(GameCanvas canvas){
		host=canvas;
		init();
	}

	/**
	 * Resets all level state and leaves `state` at 0, so the next updates run the loader. The
	 * random source is seeded from the clock, so ball types and spawn picks differ between runs.
	 */
	public void init(){
		levelParams=host.readLevelParams(0);
		state=0;
		resumeState=state;
		phase=0;
		backdrops=new Sprite[3];
		heightChanged=false;
		paused=false;
		columnHeights=new int[20];
		// Sized to the screen width so `recalcCeiling` can index it by pixel x.
		ceilingLine=new int[host.getScreenWidth()];
		random=new RandomSource();
		random.setSeed(new Date().getTime());
		elapsedMs=0;
		ceilingY=host.getScreenHeight();
		frameDelta=0;
		stateTimer=0;
		bonusCount=0;
		level=levelParams[15];
		System.out.println(level);
		spawnedCount=0;
		lastPick=-1;
		prevPick=-1;
		// Only values 0 to 4 assign a stage table. The loop below needs `levelConfig` set.
		switch(level){
		case 0:{levelConfig=Stages.TABLE_A;}break;
		case 1:{levelConfig=Stages.TABLE_B;}break;
		case 2:{levelConfig=Stages.TABLE_C;}break;
		case 3:{levelConfig=Stages.TABLE_D;}break;
		case 4:{levelConfig=Stages.TABLE_E;}break;
		}
		// Every type starts on its full cooldown. `spawnTarget` only spawns a type whose cooldown
		// has reached 0, so no target appears until that much time has passed.
		spawnCooldown=new int[levelConfig.length];
		for(int i=0;i<levelConfig.length;i++){
			spawnCooldown[i]=levelConfig[i][4];
		}
		filledCount=0;
	}

	/**
	 * Dispatches on `state`. Only state 0 runs the loader, and only states 1 to 3 advance the
	 * world.
	 */
	public void update(int frameDelta){
		this.frameDelta=frameDelta;
		switch(state){
		case 0:{
			loadNextAsset();
		}break;
		case 1:{
			// Only active play adds to `elapsedMs`; loading, intro, end sequences and menus do
			// not.
			elapsedMs+=this.frameDelta;
			updateFrame();
		}break;
		case 2:
		case 3:{
			stateTimer+=frameDelta;
			// The end sequence waits 3000 ms of accumulated delta before the falling sprite starts
			// to move.
			if(stateTimer>=1*1000*3){
				fallingSprite.advance(frameDelta);
				int y=fallingSprite.getY()+fallingSprite.getFrame().top(0)-host.getScrollY();
				// Fires once the sprite's top edge, measured from the view top, has passed y 320.
				if(y>320){
					// Splits play time into hours, minutes and seconds. For example, 3,725,000 ms
					// gives 3725 s, which is 1 h, 2 min and 5 s. Hours are capped at 99.
					long secs=elapsedMs/1000;
					int runHours=(int)(secs/60/60);
					if(runHours>99){
						runHours=99;
					}
					int runMinutes=(int)(secs%3600/60);
					int runSeconds=(int)(secs%60);
					// Each part is added to its own stored offset from `levelParams` separately,
					// with no carry between parts.
					int totalHours=runHours+levelParams[17];
					int totalMinutes=runMinutes+levelParams[18];
					int totalSeconds=runSeconds+levelParams[19];
					// State 3, set when `currentLevel.finished`, records with flag 0 and always
					// goes to screen 20. State 2, set when every target was filled, records with
					// flag 1 and picks the next screen by level.
					if(state==3){
						host.recordResult(currentLevel.perfect?0:1, bonusCount, level,elapsedMs,0,totalHours,totalMinutes,totalSeconds);
						host.switchScreen(20);
					}else if(state==2){
						host.recordResult(currentLevel.perfect?0:1, bonusCount, level,elapsedMs,1,totalHours,totalMinutes,totalSeconds);
						switch(level){
						case 0:
							host.switchScreen(15);
							break;
						case 1:
							host.switchScreen(16);
							break;
						case 2:
							host.switchScreen(17);
							break;
						case 3:
							host.switchScreen(18);
							break;
						case 4:
							// The last level also sets the host's `speedFactor` before switching
							// screens.
							host.speedFactor=3;
							host.switchScreen(11);
							break;
						}
					}
				}
			}else{
				// During the 3 s hold the sprite is pinned at frame 0 and y 0, which `render` uses
				// for its black fill.
				fallingSprite.setFrame(0);
				fallingSprite.setY(0);
			}
			// The world keeps ticking under the end sequence. The end checks in `updateFrame`
			// require state 1, so they cannot fire again.
			updateFrame();
		}break;
		// Intro slide: only the sprite moves, and play starts once its bottom edge (y + top +
		// spanHeight) passes 320.
		case 4:{
			fallingSprite.advance(frameDelta);
			int y=fallingSprite.getY()+fallingSprite.getFrame().top(0)+fallingSprite.getFrame().spanHeight;
			if(y>320){
				state=1;
			}
		}break;
		}
	}

	/**
	 * Does one loading step per call, so asset loading spreads across frames. The countdown order
	 * matters: Level (15), ball sheet (14), target sheets (13), rope and anchor, which use the
	 * ball sheet (12), backdrops, falling sprite, HUD frames, hazards, digits, target pool, which
	 * needs the target sheets (5), ball pool, which needs the ball sheet (4), menu (3), and
	 * finally case 1, which starts the intro.
	 */
	public void loadNextAsset(){
		switch(phase){
		case 0:{
			// The first call only jumps to the top of the countdown and loads nothing.
			phase=15;
		}break;
		case 1:{
			// Hands the initial flat ceiling to Level, enters the intro state and frees assets no
			// longer referenced.
			currentLevel.applyCeiling(ceilingLine);
			state=4;
			Assets.releaseUnused();
		}break;
		case 2:{
			phase--;
		}break;
		case 3:{
			menuSheet=Assets.loadSpriteBank(2057);
			menuSheet.setImage(Assets.loadImage(2068));
			menuLabels=new int[]{42, 43, 44};
			menuIndex=0;
			phase--;
		}break;
		case 4:{
			ballPool=new Shot[50];
			for(int i=0;i<ballPool.length;i++){
				// `spawnBall` overwrites each ball's velocity type and frame at launch, so the
				// type chosen here does not carry into play.
				int ballType = random.nextInt(7);
				Shot ball = new Shot(ballSheet,ballType,0);
				ballPool[i]=ball;
			}
			phase--;
		}break;
		case 5:{
			// The pool holds every target the level can field. For example, row counts 3 and 2
			// give 5 Enemies: slots 0 to 2 of type 0 and 3 to 4 of type 1.
			int spawnSize=0;
			for(int i=0;i<levelConfig.length;i++){
				spawnSize+=levelConfig[i][3];
			}
			targetPool=new Enemy[spawnSize];
			for(int target_t=0,slotIndex=0;target_t<levelConfig.length;target_t++){
				for(int i=0;i<levelConfig[target_t][3];i++){
					// Each Enemy records its slot, a random side of 0 or 1, its row, and a y at
					// the top of the current view. Rows with bank -1 get a null sheet, and
					// `spawnTarget` never picks them.
					targetPool[slotIndex]=new Enemy(
							levelConfig[target_t][0],
							slotIndex,
							random.nextInt(2)==0?0:1,
							targetSheets[target_t],
							levelConfig[target_t][1],
							levelConfig[target_t][5],
							target_t,
							(0-host.getScrollY()));
					slotIndex++;
				}//for each number in the pool
			}//for each int in the group
			phase--;
		}break;
		case 6:{
			phase--;
		}break;
		case 7:{
			SpriteBank meterSheet=Assets.loadSpriteBank(4105);
			meterSheet.setImage(Assets.loadImage(4115));
			digitFrames=new Frame[7];
			for(int i=0;i<7;i++){
				digitFrames[i]=meterSheet.getFrame(i);
			}
			// Only the local sheet reference is dropped; the seven frames stay reachable through
			// `digitFrames`.
			meterSheet=null;
			phase--;
		}break;
		case 8:{
			hazardPool=new Hazard[5];
			activeHazards=new Hazard[5];
			hazardSheet=Assets.loadSpriteBank(4099);
			hazardSheet.setImage(Assets.loadImage(4109));

			// A hazard always returns to its own index, both in `updateFrame` and in
			// `resolveCollisions`, so the random index in `spawnHazard` names one specific hazard.
			// Slots 2 to 4 share kind 2 and differ in the next argument.
			hazardPool[0]=new Hazard(hazardSheet,0,0,0,0);
			hazardPool[1]=new Hazard(hazardSheet,1,0,0,0);
			hazardPool[2]=new Hazard(hazardSheet,2,0,0,0);
			hazardPool[3]=new Hazard(hazardSheet,2,1,0,0);
			hazardPool[4]=new Hazard(hazardSheet,2,2,0,0);
			phase--;
		}break;
		case 9:{
			SpriteBank levelIconSheet=Assets.loadSpriteBank(4098);
			levelIconSheet.setImage(Assets.loadImage(4108));
			skyFrame=levelIconSheet.getFrame(0);
			groundFrame=levelIconSheet.getFrame(1);
			horizonFrame=levelIconSheet.getFrame(2);
			meterBar=levelIconSheet.getFrame(7);
			spareFrame=levelIconSheet.getFrame(8);
			rightIcon=levelIconSheet.getFrame(10);
			leftIcon=levelIconSheet.getFrame(11);
			highFrame=levelIconSheet.getFrame(16);
			lowFrame=levelIconSheet.getFrame(17);
			phase--;
		}break;
		case 10:{
			SpriteBank borrowedRope=Assets.loadSpriteBank(3072);
			borrowedRope.setImage(Assets.loadImage(3075));
			// `render` draws this sprite with a black fill beside it during the intro and end
			// sequences.
			fallingSprite = new Sprite();
			fallingSprite.setBank(borrowedRope);
			fallingSprite.setFrame(1);
			fallingSprite.setX(0);
			fallingSprite.setY(0);
			phase--;
		}break;
		case 11:{
			SpriteBank bgSheet;
			// Unknown levels fall back to the first level's backdrop art.
			switch(level){
			case 0:{
				bgSheet=Assets.loadSpriteBank(9217);
				bgSheet.setImage(Assets.loadImage(9223));
			}break;
			case 1:{
				bgSheet=Assets.loadSpriteBank(9218);
				bgSheet.setImage(Assets.loadImage(9224));
			}break;
			case 2:{
				bgSheet=Assets.loadSpriteBank(9219);
				bgSheet.setImage(Assets.loadImage(9225));
			}break;
			case 3:{
				bgSheet=Assets.loadSpriteBank(9220);
				bgSheet.setImage(Assets.loadImage(9226));
			}break;
			case 4:{
				bgSheet=Assets.loadSpriteBank(9221);
				bgSheet.setImage(Assets.loadImage(9227));
			}break;
			default:{
				bgSheet=Assets.loadSpriteBank(9217);
				bgSheet.setImage(Assets.loadImage(9223));
			}break;
			}
			// Stacks three tiles, starting one tile above y 0. With a span of 200 they sit at
			// -200, 0 and 200. `updateFrame` later wraps them.
			for (int i = 0; i < backdrops.length; i++) {
				backdrops[i] = new Sprite();
				backdrops[i].setBank(bgSheet);
				backdrops[i].setFrame(0);
				if (i == 0) {
					backdrops[i].setY(0 - backdrops[i].getFrame().spanHeight);
				} else {
					backdrops[i].setY(backdrops[i - 1].getY() + backdrops[i].getFrame().spanHeight);
				}
			}
			phase--;
		}break;
		case 12:{
			SpriteBank ropeSheet=Assets.loadSpriteBank(4097);
			ropeSheet.setImage(Assets.loadImage(4107));
			ropeSprite=new Sprite();
			ropeSprite.setBank(ropeSheet);
			ropeSprite.setFrame(0);
			ropeSprite.setX(0);
			ropeSprite.setY(ceilingY);
			anchorSprite=new Sprite();
			// The anchor takes frame 21 of the ball sheet, so case 14 must have run first.
			anchorSprite.setBank(ballSheet);
			anchorSprite.setFrame(21);
			anchorSprite.setX(host.getScreenWidth()/2);
			ceilingY-=ropeSprite.frameHeight(0);
			// The landing line is set to 70% of the world height, for example 320/10*7 = 224.
			ceilingY=host.getScreenHeight()/10*7;
			ropeSprite.setY(ceilingY);
			anchorSprite.setY(ceilingY);
			// The ceiling starts flat. Every column starts at the world height, below the ceiling,
			// which counts as empty.
			for(int i=0;i<ceilingLine.length;i++){
				ceilingLine[i]=ceilingY;
			}
			for(int i=0;i<columnHeights.length;i++){
				columnHeights[i]=host.getScreenHeight();
			}
			phase--;
		}break;
		case 13:{
			targetSheets=new SpriteBank[levelConfig.length];
			// Concurrent slots come from `limits[level][1]`. `limits[level][0]` is the total
			// number of targets for the level.
			activeTargets=new Enemy[LevelInfo.limits[level][1]];
			for(int i=0;i<levelConfig.length;i++){
				if(levelConfig[i][7]!=-1){
					SpriteBank enemySheet=Assets.loadSpriteBank(levelConfig[i][7]);
					enemySheet.setImage(Assets.loadImage(levelConfig[i][6]));
					targetSheets[i]=enemySheet;
				}else{
					targetSheets[i]=null;
				}
			}
			phase--;
		}break;
		case 14:{
			activeBalls=new Shot[50];
			switch(level){
			case 0:{
				ballSheet=Assets.loadSpriteBank(8192);
				ballSheet.setImage(Assets.loadImage(8197));
			}break;
			case 1:{
				ballSheet=Assets.loadSpriteBank(8193);
				ballSheet.setImage(Assets.loadImage(8198));
			}break;
			case 2:{
				ballSheet=Assets.loadSpriteBank(8194);
				ballSheet.setImage(Assets.loadImage(8199));
			}break;
			case 3:{
				ballSheet=Assets.loadSpriteBank(8195);
				ballSheet.setImage(Assets.loadImage(8200));
			}break;
			case 4:{
				ballSheet=Assets.loadSpriteBank(8196);
				ballSheet.setImage(Assets.loadImage(8201));
			}break;
			}
			phase--;
		}break;
		case 15:{
			currentLevel=new Level(host.readLevelParams(0),level);
			phase--;
		}break;
		}
	}
	/**
	 * Ticks every cooldown down, then places at most one target. It does so only when the spawn
	 * total and the concurrent cap both allow it, the random type is drawable and cooled down, no
	 * ball is in motion, and fewer of that type are active than its pool count.
	 */
	public void spawnTarget(){
		for(int i=0;i<levelConfig.length;i++){
			spawnCooldown[i]-=frameDelta;
			if(spawnCooldown[i]<0){
				spawnCooldown[i]=0;
			}
		}
		int liveSlots=0;
		for(int i=0;i<activeTargets.length;i++){
			if(activeTargets[i]!=null){
				liveSlots++;
			}
		}
		if((spawnedCount<LevelInfo.limits[level][0]&&liveSlots<LevelInfo.limits[level][1])){
			int candidate=random.nextInt(levelConfig.length);
			if(levelConfig[candidate][7]!=-1&&spawnCooldown[candidate]==0){
				for(int b=0;b<activeBalls.length;b++){
					if(activeBalls[b]!=null){
						if(activeBalls[b].state!=0){
							// Any moving ball cancels the whole attempt, including the cooldown
							// restart below, so the type stays ready for the next frame.
							return;
						}
					}
				}
				int enemiesOfThisType=0;
				for(int p=0;p<activeTargets.length;p++){
					if(activeTargets[p]!=null){
						if(activeTargets[p].configIndex==candidate){
							enemiesOfThisType++;
						}
					}
				}
				if(enemiesOfThisType<levelConfig[candidate][3]){
					for(int i=0;i<activeTargets.length;i++){
						if(activeTargets[i]==null){
							// Takes the first pooled Enemy of the chosen type. If none is left,
							// the active slot stays empty.
							for(int j=0;j<targetPool.length;j++){
								if(targetPool[j]!=null){
									if(targetPool[j].configIndex==candidate){
										int spawnSlot=random.nextInt(2);
										activeTargets[i]=targetPool[j];
										activeTargets[i].place(spawnSlot,(0-host.getScrollY()));
										targetPool[j]=null;
										spawnedCount++;
										break;
									}
								}
							}
							// Only the first empty active slot is tried, whether or not a pooled
							// target was found.
							break;
						}
					}
				}
				// The cooldown restarts even when no target was placed.
				spawnCooldown[candidate]=levelConfig[candidate][4];
			}
		}
	}
	/**
	 * Acts only for x in 0..239. It draws one of the five hazard indices and spawns that hazard
	 * only if it is idle and its chance check passes.
	 */
	public void spawnHazard(int pX,int pY){
		if(pX>=0&&pX<240){
			int roll=random.nextInt(100);
			int rand=random.nextInt(5);
			boolean canSpawn=false;
			if(activeHazards[rand]==null){
				if(hazardPool[rand]!=null){
					switch(hazardPool[rand].kind){
					case 0:{
						// Kind 0 also spawns when exactly half of the targets remain. For example,
						// with a limit of 20 and 10 filled, 20 - 10 equals 20/2.
						if(roll<10||LevelInfo.limits[level][0]-filledCount==LevelInfo.limits[level][0]/2){
							canSpawn=true;
						}
					}break;
					case 1:{
						if(roll<10){canSpawn=true;}
					}break;
					case 2:{
						if(roll<10){canSpawn=true;}
					}break;
					}
					if(canSpawn){
						activeHazards[rand]=hazardPool[rand];
						activeHazards[rand].place(pX,pY);
						hazardPool[rand]=null;
					}
				}
			}
		}
	}
	/**
	 * Each ball in the loop takes a random type 0 to 6, the first empty active slot and the first
	 * pooled ball. If either is missing, that ball is skipped without notice.
	 */
	public void spawnBall(int pX,int pY){
		int numballs=random.nextInt(1)+2;
		int ballType;
		for(int i=0;i<numballs;i++){
			ballType=random.nextInt(7);
			for(int p=0;p<activeBalls.length;p++){
				if(activeBalls[p]==null){
					for(int b=0;b<ballPool.length;b++){
						if(ballPool[b]!=null){
							activeBalls[p]=ballPool[b];
							activeBalls[p].setVelocity(ballType,0);
							// The frame index equals the type for size 0. Growing a ball adds 7
							// per size step, as `settleBalls` does.
							activeBalls[p].frame=ballSheet.getFrame(ballType);
							activeBalls[p].launch(pX,pY);
							ballPool[b]=null;
							break;
						}
					}
					break;
				}
			}
		}
	}
	/**
	 * Moves the ball into the first empty pool slot and nulls its active slot, so callers must not
	 * read `activeBalls[slot]` afterwards. If no pool slot is free, the ball stays active.
	 */
	public void returnBallToPool(int slot){
		for(int i=0;i<ballPool.length;i++){
			if(ballPool[i]==null){
				ballPool[i]=activeBalls[slot];
				activeBalls[slot]=null;
				break;
			}
		}	
	}

	/**
	 * One play tick. Collisions use positions from the previous tick, because they run before
	 * Level and target updates. Ball settling and end checks come last, so they see this tick's
	 * removals.
	 */
	public void updateFrame(){
		spawnTarget();
		resolveCollisions();
		currentLevel.applyCeiling(ceilingLine);
		currentLevel.update(frameDelta,host.getViewHeight(),host.getScrollY());
		for(int i=0;i<activeHazards.length;i++){
			if(activeHazards[i]!=null){
				activeHazards[i].update(frameDelta,ceilingLine);
				// A hazard in state 3 has finished and goes back to the pool at its own index.
				if(activeHazards[i].state==3){
					hazardPool[i]=activeHazards[i];
					activeHazards[i]=null;
				}
			}
		}
		// Scrolling happens only while the rope sprite is below the landing line and its `advance`
		// returns true. The scroll then shifts by how far the rope has moved from its `homeY`.
		if(ropeSprite.getY()>ceilingY&&ropeSprite.advance(frameDelta)){
			anchorSprite.advance(frameDelta);
			host.setScrollY(host.getScrollY()+(ropeSprite.homeY-ropeSprite.getY()));
			// Finds the topmost tile (the smallest y), which serves as the reference for wrapping.
			int topBGTile=backdrops[0].getY();
			int topBG=0;
			for(int i=0;i<backdrops.length;i++){
				backdrops[i].advance(frameDelta);
				if(backdrops[i].getY()<topBGTile){
					topBGTile=backdrops[i].getY();topBG=i;
				}
			}
			// Grows the world by 320 when the scroll nears the bottom. The scroll is read before
			// the resize and written back after it, so the view keeps its offset.
			if(host.getScrollY()>host.getScreenHeight()-320){
				int _scrollY=host.getScrollY();
				host.resizeWorld(host.getScreenWidth(), host.getScreenHeight()+320);
				System.out.println("reset game height:"+host.getScreenHeight());
				host.setScrollY(_scrollY);
			}
			// A tile whose top is below the view bottom (-scrollY + screenHeight) is moved
			// directly above the topmost tile, corrected by that tile's drift from `homeY`. This
			// keeps three tiles cycling.
			for(int i=0;i<backdrops.length;i++){
				if(backdrops[i].getY()>0-host.getScrollY()+host.getScreenHeight()){
					backdrops[i].setFrame(backdrops[i].getSequence());
					backdrops[i].setY(backdrops[topBG].getY()-backdrops[i].getFrame().spanHeight-(backdrops[topBG].getY()-backdrops[topBG].homeY));
					System.out.println(""+i+" "+(backdrops[i].getY()-backdrops[topBG].getY())+" done!"+(backdrops[topBG].getY()-backdrops[topBG].homeY));
				}
			}
		}

		for(int i=0;i<activeTargets.length;i++){
			if(activeTargets[i]!=null){
				// A finished target restarts its type's cooldown, returns to the first free pool
				// slot and counts as filled. The pool is sized to the level total, so a slot
				// exists.
				if(activeTargets[i].state==3){
					spawnCooldown[activeTargets[i].configIndex]=levelConfig[activeTargets[i].configIndex][4];
					for(int j=0;j<targetPool.length;j++){
						if(targetPool[j]==null){
							targetPool[j]=activeTargets[i];
							activeTargets[i]=null;
							filledCount++;
							break;
						}
					}
				}else{
					activeTargets[i].updateCeiling(ceilingLine);
					// Targets aim at the cursor's vertical middle: its y minus half its frame
					// height.
					activeTargets[i].update(frameDelta,currentLevel.cursor.getX(),currentLevel.cursor.getY()-(currentLevel.cursor.frameHeight(0)/2));
				}
			}
		}
		settleBalls(frameDelta);
		// Completion waits until every ball is at rest and the rope has reached the landing line,
		// so the final stack has settled before the end sequence.
		if(filledCount==LevelInfo.limits[level][0]&&state==1){
			currentLevel.complete();
			boolean allBallsSettled=true;
			for(int p=0;p<activeBalls.length;p++){
				if(activeBalls[p]!=null){
					if(activeBalls[p].state!=0){
						allBallsSettled=false;break;
					}
				}
			}
			if(ropeSprite.getY()>ceilingY){
				allBallsSettled=false;
			}
			if(allBallsSettled){
				state=2;
				fallingSprite.setFrame(0);
				fallingSprite.setY(0);
			}
		}
		// Both end checks require state 1. The completion check runs first, so it wins when both
		// conditions hold in the same tick.
		if(currentLevel.finished&&state==1){
			boolean allBallsSettled_TimeUp=true;
			for(int p=0;p<activeBalls.length;p++){
				if(activeBalls[p]!=null){
					if(activeBalls[p].state!=0){
						allBallsSettled_TimeUp=false;break;
					}
				}
			}
			if(ropeSprite.getY()>ceilingY){
				allBallsSettled_TimeUp=false;
			}
			if(allBallsSettled_TimeUp){
				state=3;
				fallingSprite.setFrame(0);
				fallingSprite.setY(0);
			}
		}
	}

	/**
	 * For each moving ball, finds its column and tests it against resting balls: it may merge,
	 * stop on contact, or keep falling. Column heights are rebuilt once at the end if anything
	 * landed.
	 */
	public void settleBalls(int frameDelta){
		boolean updateColumns=false;
		for(int i=0;i<activeBalls.length;i++){
			if(activeBalls[i]!=null){
				if(activeBalls[i].state!=0){
					Rect[] iballbounds=new Rect[1];
					iballbounds[0]=new Rect();
					activeBalls[i].frame.getBounds(activeBalls[i].frameIndex,iballbounds,0);
					boolean freefall=true;
					int ceilingIndex=0;
					// Column j covers x from j*w/20 to one column width past that, inclusive. For
					// example, at width 240 the columns are 12 px wide and x 30 falls in column 2
					// (24..36); a boundary x matches the lower column first.
					for(int j=0;j<columnHeights.length;j++){
						if(activeBalls[i].x>=j*host.getScreenWidth()/columnHeights.length&&activeBalls[i].x<=j*host.getScreenWidth()/columnHeights.length+(host.getScreenWidth()/columnHeights.length)){
							ceilingIndex=j;break;
						}
					}
					for(int j=activeBalls.length-1;j>=0;j--){
						if(activeBalls[j]!=null){
							if(i!=j&&activeBalls[j].state==0){
								boolean ballcollision=false;
								Rect[] jballbounds=new Rect[1];
								jballbounds[0]=new Rect();
								activeBalls[j].frame.getBounds(activeBalls[j].frameIndex,jballbounds,0);
								ballcollision=Collision.overlaps(
										iballbounds[0].x+activeBalls[i].x,
										iballbounds[0].y+activeBalls[i].y,
										iballbounds[0].width,
										iballbounds[0].height,
										jballbounds[0].x+activeBalls[j].x,
										jballbounds[0].y+activeBalls[j].y,
										jballbounds[0].width,
										jballbounds[0].height
								);
								// Contact counts only if the column's stack top is less than 16 px
								// above `ceilingY`. Empty columns pass because their height (the
								// world height) lies below the line; for example, 224 - 320 = -96.
								if(ballcollision&&(ceilingY-columnHeights[ceilingIndex]<16)){
									freefall=false;
									updateColumns=true;
									// Two small balls make the resting one medium, and a small
									// ball on a medium one makes it large. In both cases the
									// falling ball is pooled. Any other pair simply stops the
									// falling ball where it touched.
									if(activeBalls[i].size==0&&activeBalls[j].size==0){
										activeBalls[j].frame=ballSheet.getFrame(activeBalls[j].frame.getIndex()+7);
										activeBalls[j].size=1;
										activeBalls[j].state=0;
										// `activeBalls[i]` is now null, so the inner loop must
										// stop. The null check below also covers this.
										returnBallToPool(i);
										break;
									}else if(activeBalls[i].size==0&&activeBalls[j].size==1){
										activeBalls[j].frame=ballSheet.getFrame(activeBalls[j].frame.getIndex()+7);
										activeBalls[j].size=2;
										activeBalls[j].state=0;
										returnBallToPool(i);
										break;
									}else{
										activeBalls[i].state=0;
										break;
									}
								}
							}
						}
					}
					if(activeBalls[i]!=null){
						if(activeBalls[i].state!=0){
							if(freefall){
								activeBalls[i].step(frameDelta);
								// On reaching the line, the ball rests one pixel above it if its
								// column is within 16 px. Otherwise the ball is removed.
								if(activeBalls[i].y>=ceilingY){
									if(ceilingY-columnHeights[ceilingIndex]<16){
										activeBalls[i].y=ceilingY-1;
										activeBalls[i].state=0;
										updateColumns=true;
									}else{
										returnBallToPool(i);
									}
								}
							}
						}
					}
				}
			}
		}
		if(updateColumns){
			updateColumnHeights();
		}
	}

	public void paintWorld(){
		// Clips from the view top down to `ceilingY`, since y = -scrollY and height = ceilingY +
		// scrollY, so backdrops never draw below the landing line.
		graphics.setClip(
				0,
				0-host.getScrollY(),
				host.getScreenWidth(),
				(ceilingY)+host.getScrollY()
				);
		for (int i = 0; i < backdrops.length; i++) {
			backdrops[i].paint(graphics);
		}

		graphics.setClip(
				0,
				0-host.getScrollY(),
				host.getScreenWidth(),
				host.getScreenHeight()
				);
		graphics.setColor(0x000000);
		// Labels of kind-2 targets are painted after all target bodies so they appear on top.
		ObjectList deferredAims=new ObjectList();
		for(int i=0;i<activeTargets.length;i++){
			if(activeTargets[i]!=null){
				activeTargets[i].paint(graphics);
				if(activeTargets[i].kind==2){
					deferredAims.add(new Integer(i));
				}
			}
		}
		for(int i=0;i<deferredAims.size();i++){
			activeTargets[((Integer)deferredAims.get(i)).intValue()].getLabel().paint(graphics);
		}
		for(int i=0;i<activeHazards.length;i++){
			if(activeHazards[i]!=null){
				activeHazards[i].paint(graphics);
			}
		}
		currentLevel.paint(graphics);
		for(int i=activeBalls.length-1;i>=0;i--){
			if(activeBalls[i]!=null){
				activeBalls[i].paint(graphics);
			}
		}
		anchorSprite.paint(graphics);
		ropeSprite.paint(graphics);
		graphics.setColor(0x000000);
		// Blacks out everything below the rope's bottom edge.
		graphics.fillRect(
				ropeSprite.anchorX,
				ropeSprite.anchorY+ropeSprite.frameHeight(0)+ropeSprite.frameTop(0),
				host.getScreenWidth(),
				host.getScreenHeight()-ropeSprite.anchorY+ropeSprite.frameHeight(0)
				);
	}

	/**
	 * Every HUD element is placed relative to -scrollY, so it keeps its position in the view while
	 * the world scrolls.
	 */
	public void paintHud(){
		//sky
		skyFrame.drawAt(graphics,host.getScreenWidth()/2,0-host.getScrollY(),0);
		//horizon
		horizonFrame.drawAt(graphics,0,0-host.getScrollY()+160,0);
		Rect[] builder=new Rect[2];
		builder[0]=new Rect();builder[1]=new Rect();
		// Loads the horizon frame's first bounds area into `builder[0]`; this area is the meter
		// region.
		horizonFrame.getBounds(0,builder,0); //builder[0]
		//meter, clipped to the current health
		if(currentLevel.health>0){
			// The meter clip top drops as the health falls. For example, health 100 gives offset 0,
			// and health 40 gives (60/5) = 12 bar heights. Above 30 the meter uses the high frame,
			// otherwise the low frame.
			int barOffset=(100-currentLevel.health)/5*meterBar.spanHeight;
			int _y=0-host.getScrollY()+160+builder[0].y+barOffset;
			int _x=builder[0].x;
			graphics.setClip(_x,_y,builder[0].width,builder[0].height);
			if(currentLevel.health>30){
				highFrame.drawAt(graphics,0,0-host.getScrollY()+160,0);
			}else{
				lowFrame.drawAt(graphics,0,0-host.getScrollY()+160,0);
			}
			graphics.setClip(
					0,
					0-host.getScrollY(),
					host.getScreenWidth(),
					host.getScreenHeight()
					);
		}
		//right,left bonus counters
		int y=0;
		int boniRemaining=0;
		horizonFrame.getBounds(0,builder,1);
		if(currentLevel.leftBonus>0){
			// Each icon shown takes the next bounds entry and sits one more pixel higher. A lone
			// right icon uses entry 0.
			y=(0-host.getScrollY()+160)+builder[boniRemaining].y-boniRemaining;
			leftIcon.drawAt(graphics,builder[boniRemaining].x,y,0);
			boniRemaining++;
		}
		if(currentLevel.rightBonus>0){
			y=(0-host.getScrollY()+160)+builder[boniRemaining].y-boniRemaining;
			rightIcon.drawAt(graphics,builder[boniRemaining].x,y,0);
			boniRemaining++;
		}
		//digit and remaining count
		skyFrame.getBounds(0,builder,0);
		digitFrames[currentLevel.digitIndex].
		drawAt(
			graphics,
			builder[1].x+host.getScreenWidth()/2,
			builder[1].y+0-host.getScrollY(),
			0);
		// Targets left = level total minus filled, drawn centred in the sky frame's first area.
		String remain=(LevelInfo.limits[level][0]-filledCount)+"";
		host.fonts[0].
		drawString(graphics,
				remain,
				builder[0].x+host.getScreenWidth()/2+builder[0].widthOf(0)/2,
				builder[0].y+0-host.getScrollY()+builder[0].heightOf(0)/2-host.fonts[0].getHeight()/2,
				Graphics.HCENTER
		);
		//ground
		groundFrame.drawAt(graphics,host.getScreenWidth(),0-host.getScrollY()+320,0);
	}

	/**
	 * Stores the Graphics for the paint helpers. State 0 draws nothing.
	 */
	public void render(Graphics g){
		graphics=g;
		switch(state){
		case 1:{
			paintWorld();
			paintHud();
		}break;
		case 2:
		case 3:{
			paintWorld();
			paintHud();
			fallingSprite.drawAt(graphics,0,0-host.getScrollY(),0);
			graphics.setColor(0x000000);
			// End sequence: blacks out the view from its top down to the falling sprite's top
			// edge.
			graphics.fillRect(	0,0-host.getScrollY(),host.getScreenWidth(),fallingSprite.getY()+fallingSprite.getFrame().top(0));

		}break;
		case 4:{
			paintWorld();
			paintHud();
			fallingSprite.paint(graphics);
			graphics.setColor(0x000000);
			// Intro: blacks out the area below the sliding sprite.
			graphics.fillRect(
					0,
					fallingSprite.getY()+fallingSprite.getFrame().top(0)+fallingSprite.getFrame().height(2),
					host.getScreenWidth(),
					320-fallingSprite.getFrame().top(0));
		}break;
		case 5:{
			paintWorld();
			drawMenu();
		}break;
		case 6:{
			paintWorld();
			// Quit confirmation: panel frame 15, the prompt text, then frame 18 or 17 depending on
			// `confirmHeld`.
			menuSheet.getFrame(15).drawAt(graphics,120,0-host.getScrollY()+160,0);

			Rect[] builder=new Rect[1];
			builder[0]=new Rect();
			menuSheet.getFrame(15).getBounds(0,builder,1);

			String requestBanner=host.texts[host.language].getText(44)+"?";
			host.fonts[0].drawString(graphics,requestBanner,120,0-host.getScrollY()+160+builder[0].y-host.fonts[0].getHeight()/2,Graphics.HCENTER);
			if(confirmHeld){
				menuSheet.getFrame(18).drawAt(graphics,120,0-host.getScrollY()+160,0);
			}else{
				menuSheet.getFrame(17).drawAt(graphics,120,0-host.getScrollY()+160,0);
			}
		}break;
		}
	}

	/**
	 * Key codes are the host's. Play reads held keys for continuous control and pressed keys for
	 * one-shot actions, while the menus use only pressed keys.
	 */
	public void handleInput(){
		switch(state){
		case 1:{
			if(host.isKeyHeld(12)){
				// Key 12 or 13 combined with key 1 or 3 aims with a flag that tells the two
				// apart. Either of them alone starts a left or right move.
				if(host.isKeyHeld(1)||host.isKeyHeld(3)){
					currentLevel.aim(true,true);
				}else{
					currentLevel.startLeft();
				}
			}else if(host.isKeyHeld(13)){
				if(host.isKeyHeld(1)||host.isKeyHeld(3)){
					currentLevel.aim(true,false);
				}else{
					currentLevel.startRight();
				}
			}else if(host.isKeyHeld(1)||host.isKeyHeld(3)){
				currentLevel.aim(false,false);
			}
			if(host.isKeyHeld(10)){
				currentLevel.pressUp();
			}else if(host.isKeyHeld(11)){
			}
			//if nothing is pressed, reset
			if(!(host.isKeyHeld(13)||host.isKeyHeld(12)||host.isKeyHeld(10)||host.isKeyHeld(11)||host.isKeyHeld(1)||host.isKeyHeld(3))){
				currentLevel.reset();
			}
			if(host.isKeyHeld(14)){
				// Fire is ignored while key 11, 1 or 3 is held.
				if(!host.isKeyHeld(11)&&!host.isKeyHeld(1)&&!host.isKeyHeld(3)){
					currentLevel.pressFire();
				}
			}
			if(host.isKeyPressed(7)){
				currentLevel.cycleWeapon(true);
			}else if(host.isKeyPressed(9)){
				currentLevel.cycleWeapon(false);
			}
			else if(host.isKeyPressed(0)){
			}else if(host.isKeyPressed(8)){
			}
			if(host.isKeyPressed(20)){
				pause();
			}
		}break;
		case 5:{
			// Moving the selection wraps around the three options 0 to 2.
			if(host.isKeyPressed(10)){
				menuIndex--;
				if(menuIndex<0){
					menuIndex=2;
				}
			}else if(host.isKeyPressed(11)){
				menuIndex++;
				if(menuIndex>2){
					menuIndex=0;
				}
			}else if(host.isKeyPressed(14)){
				switch(menuIndex){
				case 0:{
					state=resumeState;
				}break;
				case 1:{
					// Option 1 records an all-zero result and switches to screen 2.
					host.recordResult(0, 0, level, 0, 0, 0, 0, 0);
					host.switchScreen(2);
				}break;
				case 2:{
					state=6;
				}break;
				}
			}
		}break;
		case 6:{
			// Keys 12 or 19 select confirm and 13 or 20 clear it. Key 14 then either switches to
			// screen 7 or returns to the pause menu.
			if(host.isKeyPressed(12)||host.isKeyPressed(19)){
				confirmHeld=true;
			}else if(host.isKeyPressed(13)||host.isKeyPressed(20)){
				confirmHeld=false;
			}else if(host.isKeyPressed(14)){
				if(confirmHeld){
					host.switchScreen(7);
				}else{
					state=5;
				}
			}
		}break;
		}
	}
	/**
	 * Builds the per-pixel ceiling by straight lines between column centres, each clamped to
	 * `ceilingY`. The outer half columns stay flat. For example, at width 240 each column is 12
	 * px, segment 0 spans x 6..17, and heights 200 to 188 give slope 1, so the values run 200,
	 * 199, ... 189.
	 */
	public void recalcCeiling(){
		for(int column=0;column<(host.getScreenWidth()/columnHeights.length)/2;column++){
			ceilingLine[column]=columnHeights[0]<ceilingY?columnHeights[0]:ceilingY;
		}
		int colWidth=(host.getScreenWidth()/columnHeights.length);
		for(int curColumn=0;curColumn<columnHeights.length-1;curColumn++){
			int offsetX=(curColumn*colWidth)+(colWidth/2);
			int startHeight=columnHeights[curColumn]<ceilingY?columnHeights[curColumn]:ceilingY;
			int endHeight=columnHeights[curColumn+1]<ceilingY?columnHeights[curColumn+1]:ceilingY;
			double slope;
			if(startHeight>endHeight){
				slope=(double)(startHeight-endHeight)/(double)colWidth;
			}else{
				slope=(double)(endHeight-startHeight)/(double)colWidth;
			}
			for(int col=0;col<(host.getScreenWidth()/columnHeights.length);col++){
				if(startHeight>endHeight){
					ceilingLine[offsetX+col]=(int)(startHeight-slope*col);
				}else{
					ceilingLine[offsetX+col]=(int)(startHeight+slope*col);
				}
			}
		}
		for(int column=host.getScreenWidth()-((host.getScreenWidth()/columnHeights.length)/2);column<host.getScreenWidth();column++){
			ceilingLine[column]=columnHeights[columnHeights.length-1]<ceilingY?columnHeights[columnHeights.length-1]:ceilingY;
		}
	}
	/**
	 * Each resting ball that overlaps a column horizontally can raise that column's top to the
	 * ball's top y. The landing line then follows the lowest column, and balls that fall outside
	 * the new limits are pooled.
	 */
	public void updateColumnHeights(){
		boolean newColumnFound=false;
		for(int x=0;x<columnHeights.length;x++){
			int ballsColumn=(x*host.getScreenWidth())/columnHeights.length;
			int ballsColWidth=(host.getScreenWidth()/columnHeights.length);
			for(int p=0;p<activeBalls.length;p++){
				if(activeBalls[p]!=null){
					if(activeBalls[p].state==0){
						boolean initBallCollision=false;
						Rect[] builder=new Rect[1];
						builder[0]=new Rect();
						activeBalls[p].frame.getBounds(activeBalls[p].frameIndex,builder,0);
						int a_x=builder[0].x+activeBalls[p].x;
						int a_w=builder[0].width;
						//does the settled ball overlap this column horizontally
						if(ballsColumn==a_x){initBallCollision=true;}
						if(ballsColumn<a_x&&ballsColumn+ballsColWidth>=a_x){initBallCollision=true;}
						if(ballsColumn>a_x&&a_x+a_w>=ballsColumn){initBallCollision=true;}
						if(builder[0].y+activeBalls[p].y<columnHeights[x]&&initBallCollision){
							columnHeights[x]=builder[0].y+activeBalls[p].y;
							newColumnFound=true;
						}
					}
				}
			}
		}
		// Takes the largest y, which is the lowest stack top. `ceilingY` moves up only once every
		// column is above it.
		int newHeight=columnHeights[0];
		for(int x=0;x<columnHeights.length;x++){
			if(newHeight<columnHeights[x]){
				newHeight=columnHeights[x];
			}
		}
		if(newHeight<ceilingY){
			heightChanged=true;
			ceilingY=newHeight;
		}
		for(int i=0;i<activeBalls.length;i++){
			if(activeBalls[i]!=null){
				int ceilingIndex=0;
				for(int j=0;j<columnHeights.length;j++){
					if(activeBalls[i].x>=j*host.getScreenWidth()/columnHeights.length&&activeBalls[i].x<=j*host.getScreenWidth()/columnHeights.length+(host.getScreenWidth()/columnHeights.length)){
						ceilingIndex=j;break;
					}
				}
				Rect[] queryBounds=new Rect[1];
				queryBounds[0]=new Rect();
				activeBalls[i].frame.getBounds(activeBalls[i].frameIndex,queryBounds,0);
				int _y=queryBounds[0].y+activeBalls[i].y;
				ropeSprite.getBounds(queryBounds,0);
				if(activeBalls[i].x>=0&&activeBalls[i].x<240){
					// Inside the field, a small ball whose centre lies below its column's top, in
					// a column stacked above the line, is removed. `continue` then skips the rope
					// test for that empty slot.
					if(columnHeights[ceilingIndex]<ceilingY&&activeBalls[i].size==0){
						if(activeBalls[i].y-(activeBalls[i].frame.height(0)/2)>columnHeights[ceilingIndex]){
							returnBallToPool(i);
							continue;
						}
					}
					// `ceilingY` cancels out, so the threshold is the rope's top edge (bounds y +
					// anchorY). Any ball whose top reaches it is removed.
					if(_y>=ceilingY+queryBounds[0].y+(ropeSprite.anchorY-ceilingY)){
						returnBallToPool(i);
					}
				}else{
					if(_y>=ceilingY+queryBounds[0].y+(ropeSprite.anchorY-ceilingY)){
						returnBallToPool(i);
					}
				}
			}
		}
		if(newColumnFound){
			recalcCeiling();
		}
	}

	/**
	 * Runs three passes: board sprites against target bodies, then the dropping cursor against
	 * targets and kind-2 aims, then hazards against the cursor.
	 */
	public void resolveCollisions(){
		Sprite[] boards=currentLevel.getBoardSprites();
		for(int i=0;i<boards.length;i++){
			if(boards[i]!=null){
				Rect[] builder=new Rect[1];
				builder[0]=new Rect();
				boards[i].getBounds(builder,0);
				for(int j=0;j<activeTargets.length;j++){
					if(activeTargets[j]!=null){
						Rect[] invaderRect=new Rect[1];
						invaderRect[0]=new Rect();
						activeTargets[j].body.getBounds(invaderRect,0);
						boolean overlap=Collision.overlaps(
								builder[0].x+boards[i].anchorX,
								builder[0].y+boards[i].anchorY,
								builder[0].width,
								builder[0].height,
								invaderRect[0].x+activeTargets[j].body.anchorX,
								invaderRect[0].y+activeTargets[j].body.anchorY,
								invaderRect[0].width,
								invaderRect[0].height
								); 
						if(overlap){
							// A confirmed hit spawns balls and maybe a hazard at the target's top.
							// The hit is always cleared, and `break` limits each board to one
							// target per tick.
							if(activeTargets[j].hit(currentLevel.damageFor(i,activeTargets[j].slot))){
								spawnBall(activeTargets[j].getX(),activeTargets[j].getY()-activeTargets[j].body.frameHeight(0));
								spawnHazard(activeTargets[j].getX(),activeTargets[j].getY()-activeTargets[j].body.frameHeight(0));
							}
							currentLevel.clearHit(i,activeTargets[j].slot);
							break;
						}
					}
				}
			}
		}
		// While dropping, the first target body under the cursor costs its row's damage and ends
		// the pass. Kind-2 targets passed before that point are queued so their aim sprites are
		// tested next.
		if(currentLevel.isVulnerable()){
			ObjectList powerUpdeferredPaints=new ObjectList();
			Rect[] cursorBounds=new Rect[1];
			cursorBounds[0]=new Rect();
			currentLevel.cursor.getBounds(cursorBounds,0);
			for(int m=0;m<activeTargets.length;m++){
				if(activeTargets[m]!=null){
					Rect[] invaderRect=new Rect[1];
					invaderRect[0]=new Rect();
					activeTargets[m].body.getBounds(invaderRect,0);
					boolean overlap=Collision.overlaps(
							cursorBounds[0].x+currentLevel.cursor.anchorX,
							cursorBounds[0].y+currentLevel.cursor.anchorY,
							cursorBounds[0].width,
							cursorBounds[0].height,
							invaderRect[0].x+activeTargets[m].body.anchorX,
							invaderRect[0].y+activeTargets[m].body.anchorY,
							invaderRect[0].width,
							invaderRect[0].height
							);
					int damage=levelConfig[activeTargets[m].configIndex][2];
					if(overlap){
						currentLevel.damage(damage);
						break;
					}else{
						if(activeTargets[m].kind==2){
							powerUpdeferredPaints.add(new Integer(m));
						}
					}
				}
			}
			// check the power ups now that the target check is done
			for(int p=0;p<powerUpdeferredPaints.size();p++){
				Rect[] powerupquery=new Rect[1];
				powerupquery[0]=new Rect();
				activeTargets[((Integer)powerUpdeferredPaints.get(p)).intValue()].aim.getBounds(powerupquery,0);
				int pX=activeTargets[((Integer)powerUpdeferredPaints.get(p)).intValue()].aim.anchorX;
				int pY=activeTargets[((Integer)powerUpdeferredPaints.get(p)).intValue()].aim.anchorY;
				boolean overlap=Collision.overlaps(
						cursorBounds[0].x+currentLevel.cursor.anchorX,
						cursorBounds[0].y+currentLevel.cursor.anchorY,
						cursorBounds[0].width,
						cursorBounds[0].height,
						powerupquery[0].x+pX,
						powerupquery[0].y+pY,
						powerupquery[0].width,
						powerupquery[0].height
						);
				if(overlap){
					// The first aim under the cursor defeats its target and costs its row's
					// damage.
					activeTargets[((Integer)powerUpdeferredPaints.get(p)).intValue()].defeat();
					int damage=levelConfig[activeTargets[((Integer)powerUpdeferredPaints.get(p)).intValue()].configIndex][2];
					currentLevel.damage(damage);
					break;
				}
			}
		}
		for(int h=0;h<activeHazards.length;h++){
			if(activeHazards[h]!=null){
				if(activeHazards[h].state!=3){
					Rect[] powerupquery=new Rect[1];
					powerupquery[0]=new Rect();
					activeHazards[h].body.getBounds(powerupquery,0);
					int pX=activeHazards[h].body.anchorX;
					int pY=activeHazards[h].body.anchorY;
					Rect[] cursorquery=new Rect[1];
					cursorquery[0]=new Rect();
					currentLevel.cursor.getBounds(cursorquery,0);
					boolean overlap=Collision.overlaps(
							powerupquery[0].x+pX,
							powerupquery[0].y+pY,
							powerupquery[0].width,
							powerupquery[0].height,
							cursorquery[0].x+currentLevel.cursor.anchorX,
							cursorquery[0].y+currentLevel.cursor.anchorY,
							cursorquery[0].width,
							cursorquery[0].height
							);
					if(overlap){
						// A rectangle overlap is confirmed by the body's own `collidesWith` test
						// before the pickup applies.
						boolean hitaim=activeHazards[h].body.collidesWith(currentLevel.cursor);
						if(hitaim){
							// Type 0 adds to `bonusCount`, which is reported to `recordResult`.
							// Types 1 to 4 pass the hazard's `param` to a Level power. The hazard
							// then returns to its own pool index.
							switch(activeHazards[h].type){
							case 0:{
								bonusCount++;
							}break;
							case 1:{
								currentLevel.applyPowerA(activeHazards[h].param);
							}break;
							case 2:{
								currentLevel.applyPowerB(activeHazards[h].param);
							}break;
							case 3:{
								currentLevel.applyPowerC(activeHazards[h].param);
							}break;
							case 4:{
								currentLevel.applyPowerD(activeHazards[h].param);
							}break;
							}
							hazardPool[h]=activeHazards[h];
							activeHazards[h]=null;
						}
					}
				}
			}
		}
	}

	public void pause(){
		// Ignored while loading or in a menu, so `resumeState` never holds a menu state.
		if(state!=0&&state!=5&&state!=6){
			paused=true;
			resumeState=state;
			state=5;
			menuIndex=0;
		}
	}

	public boolean isPaused(){
		return (state==5||state==6);
	}
	/**
	 * Selected pause option, 0 to 2, highlighted with menu frame 10 + index.
	 */
	protected int menuIndex;
	public void drawMenu(){
		// The panel's frame 9 supplies four bounds areas: the first for the title and the next
		// three for the option labels.
		Rect[] builder=new Rect[4];
		for(int i=0;i<4;i++){ builder[i]=new Rect(); }
		menuSheet.getFrame(9).getBounds(0,builder,0);
		menuSheet.getFrame(9).drawAt(graphics,120,0-host.getScrollY()+160,0);
		host.fonts[0].
		drawString(
				graphics,
				host.texts[host.language].getText(41),
				120,
				0-host.getScrollY()+160+builder[0].y-host.fonts[0].getHeight()/2,
				Graphics.HCENTER
		);
		for(int i=0;i<3;i++){
			host.fonts[1].drawString(
					graphics,
					host.texts[host.language].getText(menuLabels[i]),
					120,
					0-host.getScrollY()+160+builder[1+i].y-host.fonts[1].getHeight()/2,
					Graphics.HCENTER
			);
		}
		menuSheet.getFrame(10+menuIndex).drawAt(graphics,120,0-host.getScrollY()+160,0);
	}
	public boolean isLoading(){
		return (state==0);
	}
	public void release(){}
}
