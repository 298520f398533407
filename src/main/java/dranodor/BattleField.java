/*
 * Runs one stage's enemy wave. There are slotsPerLevel enemy slots, half as many tower slots that
 * slide down the screen, and a fixed pool of eight projectiles, all held in parallel arrays
 * indexed by slot. reset must run before anything else, because it sizes every per-slot array from
 * level.stageIndex. Each call to update then resolves enemy-enemy and enemy-tower contacts, moves
 * or respawns towers and enemies, and advances shots; paintShadows and paint draw that same state.
 * Enemy Y and all shot coordinates are fixed point with 8 fractional bits, while the other
 * positions are whole pixels. Towers and enemies share the idleTicks spawn gate, and the static
 * spawnWeights table picks each new enemy's type.
 */
package dranodor;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class BattleField{

	Random fallbackRandom = new Random();

	/**
	 * Number of enemy slots for the current stage, set by reset from slotsPerLevel; it bounds
	 * every per-enemy array.
	 */
	public int enemyCount;
	public int focusIndex = -1;


	public int streak = 0;

	/**
	 * Type index per enemy slot, 0 to 4, used to read every type table below.
	 */
	public int[] enemyTypes;
	/**
	 * Enemy left edge in whole pixels; the collision boxes are 16 pixels wide from here.
	 */
	public int[] enemyX;
	/**
	 * Enemy top in fixed point: divide by 256 (shift right 8) for pixels, so 43008 is pixel row
	 * 168.
	 */
	public int[] enemyY;
	/**
	 * Collision and draw height in pixels, set to 16 by initEnemy.
	 */
	public int[] enemyHeight;

	/**
	 * Set while the enemy side-steps or creeps right or left; on contact, updateEnemy reads these
	 * to pick the direction in which it pushes the player.
	 */
	private boolean[] enemyMovingRight;
	private boolean[] enemyMovingLeft;

	/**
	 * Eight projectile rows of six ints: [0] and [1] are the fixed-point position, [2] and [3] the
	 * per-tick velocity, [4] the kind (1 or 2, which picks the hitbox and sprite) and [5] the
	 * angle in degrees.
	 */
	public int[][] shotSlots;

	/**
	 * Ten counters per tower, one per segment; a positive value means that segment carries a
	 * turret that fires and draws.
	 */
	public int[][] towerSegments;

	public boolean pendingRedraw = false;


	public boolean ready = true;
	/**
	 * Counts every tower and enemy spawn since reset.
	 */
	public int spawnCounter = 0;
	/**
	 * Incremented by stun for each enemy knocked out.
	 */
	public int destroyedEnemies = 0;
	/**
	 * Counts stuns since the last pickup drop; dropPickup compares it with a stage threshold, and
	 * a shot hitting the player resets it.
	 */
	public int dropCooldown = 0;
	public int percentTally = 0;

	/**
	 * Hit points; updateEnemy stuns the enemy once this drops below 1.
	 */
	public int[] enemyHealth;

	private int[] spawnTimer;

	/**
	 * Ticks since the tower last fired; spawnShot resets it to 0 when a slot is taken.
	 */
	private int[] towerCooldown;

	private boolean[] enemyFromRight;

	/**
	 * Slot in use; a cleared slot is refilled by spawnEnemy once the idle gate opens.
	 */
	public boolean[] enemyAlive;

	private boolean[] towerActive;

	/**
	 * Divisor for the speed of this enemy's shots, so larger values give slower shots.
	 */
	public int[] enemySpeed;

	/**
	 * Kind of shot this enemy fires: 1 is aimed straight at the player, 2 travels along one of the
	 * fixed compass angles.
	 */
	public int[] enemyMoveMode;

	/**
	 * True while shot row i is in flight; spawnShot reuses the first false row.
	 */
	private boolean[] shotActive;

	/**
	 * A stunned enemy stops acting, sparks, drifts down with the scroll and is dropped when it
	 * leaves the screen.
	 */
	public boolean[] enemyStunned;

	/**
	 * Ticks since the enemy last fired, compared with typeAttackInterval minus difficultyOffset.
	 */
	private int[] enemyAttackTimer;

	/**
	 * Remaining side steps, each step enemyStepSize pixels wide; the sign gives the direction
	 * (positive is right).
	 */
	private int[] enemySideSteps;

	/**
	 * Countdown to the next obstacle check; when it hits zero updateEnemy may call chooseMove and
	 * then reloads it from typeFireCooldown.
	 */
	private int[] enemyFireCooldown;

	/**
	 * Knockback velocity. Each tick the X value moves the enemy by value>>3 pixels, while the Y
	 * value moves it by value<<3 fixed units.
	 */
	private int[] enemyVelocityX;

	private int[] enemyVelocityY;

	/**
	 * Pixels per side step; after a stun it holds a signed drift of -2 or 2 per tick.
	 */
	private int[] enemyStepSize;

	/**
	 * Vertical speed term: the enemy moves by (value<<4) minus (64 / scrollSpeed) * 64 fixed units
	 * per tick.
	 */
	private int[] enemyTurnRate;

	private boolean[] enemyGrounded;

	/**
	 * Enemies flagged here are skipped as partners in findOverlapEnemy and update's pair pass.
	 */
	private boolean[] enemyDisabled;

	/**
	 * True while knockback velocity is still decaying and moving the enemy.
	 */
	private boolean[] enemyKnockback;

	/**
	 * Stage index divided by 3; it adds enemy health and turret count, shortens attack intervals
	 * and makes taller towers more likely.
	 */
	private int difficultyOffset = 0;

	/**
	 * Spawn gate shared by towers and enemies. Each empty slot visited in update adds one, and
	 * every spawn resets it to 0.
	 */
	private int idleTicks = 0;

	/**
	 * Tower column last used, so initTower never puts two towers in a row in the same column; -1
	 * means none yet.
	 */
	private int lastRoll = -1;

	/**
	 * Cleared in update once an enemy has joined a collision pair this tick, so each pair is
	 * resolved only once.
	 */
	private boolean[] enemyFree;

	/**
	 * Draw offset rolled every paintShadows, 0 or 1; paint shifts sprites 2 pixels and the shadow
	 * 4 pixels per unit.
	 */
	public int[] enemyJitter;

	/**
	 * Relative odds for enemy types 0 to 4; they start summing to 100, matching difficulty. The
	 * array is static, so changes made by increaseDifficulty carry over to later resets and
	 * instances.
	 */
	private static final byte[] spawnWeights = new byte[]{
		40, 25, 15, 15,
		5
	};

	/**
	 * enemySprites frame for each enemy type.
	 */
	private static final byte[] enemyDrawIndex = new byte[]{3, 0, 1, 4, 2, 5};

	/**
	 * Per-type flags, indexed by enemy type 0 to 4: flying enemies start above the screen and
	 * always advance by the turn-rate formula.
	 */
	private static final boolean[] typeIsFlying = new boolean[]{true, true, false, true, false};

	/**
	 * Types whose mode-2 shots are aimed at one of twelve angles rather than fired straight up or
	 * down.
	 */
	private static final boolean[] typeShoots = new boolean[]{false, false, true, true, false};

	/**
	 * Types that fire at all, once every attack interval.
	 */
	private static final boolean[] typeRuns = new boolean[]{false, true, true, true, true};

	private static final byte[] typeMoveMode = new byte[]{2, 2, 2, 2, 1};

	/**
	 * Base hit points per type, raised by difficultyOffset / 2 in initEnemy.
	 */
	private static final byte[] typeHealth = new byte[]{3, 5, 5, 11, 17};

	private static final int[] typeSpeed = new int[]{35, 25, 45, 26, 40};

	/**
	 * Points added to player.score when an enemy of this type leaves the screen.
	 */
	private static final int[] typeScore = new int[]{4, 4, 6, 7, 10};

	private static final int[] typeTurnRate = new int[]{45, 40, -35, 27, -32};

	private static final int[] typeStepSize = new int[]{1, 2, 2, 4, 2};

	/**
	 * Ticks between obstacle checks per type, reloaded into enemyFireCooldown.
	 */
	private static final int[] typeFireCooldown = new int[]{12, 10, 8, 2, 10};

	/**
	 * Ticks between shots per type before difficultyOffset is subtracted.
	 */
	private static final byte[] typeAttackInterval = new byte[]{25, 22, 30, 19, 15};

	private static final int[] typeUnused = new int[]{7, 18, 25, 10, 40};

	/**
	 * Half the enemy slot count, rounded down: 3 slots give 1 tower.
	 */
	public int towerCount;

	/**
	 * Segment count for type 8 towers; each segment adds 32 pixels of drawn height above the base.
	 */
	public int[] towerHeight;

	public SpriteSheet enemySprites;

	private SpriteSheet towerSprites;

	private SpriteSheet horizontalShotSprites;

	private SpriteSheet diagonalShotSpritesA;

	private SpriteSheet diagonalShotSpritesB;

	private SpriteSheet verticalShotSprites;

	private Vehicle player;

	private SpriteSheet turretSprites;

	/**
	 * Supplies stageIndex, the horizontal bounds (stageIndex on the left, maxX on the right),
	 * scrollSpeed, timeUp, sound, and the spark, hit-mark and pickup helpers.
	 */
	private GameScreen level;
	private int pendingScore = 0;

	/**
	 * Enemy slots per stage, indexed by level.stageIndex, so the stage index must lie from 0 to
	 * 18.
	 */
	private int slotsPerLevel[] = new int[]{3, 2, 3, 2, 3, 3, 4, 2, 4, 3, 5, 3, 5, 3, 5, 4, 6, 4, 6};

	/**
	 * 7 is a single turret block; 8 is a column of towerHeight segments plus a top piece.
	 */
	public int[] towerType;

	public int[] towerLives;

	/**
	 * Tower X in pixels; towerY is the base, and the tower extends upward from it.
	 */
	public int[] towerX;

	public int[] towerY;

	/**
	 * True when a tower has no live turret; paint recomputes it for type 8 towers each frame.
	 */
	public boolean[] towerIdle;

	public boolean paused = false;
	/**
	 * Recomputed by each paint: whether any shot, or any tower or enemy, was drawn.
	 */
	public boolean shotsVisible = false;
	public boolean anyVisible = false;
	private Random rng = new Random();
	/**
	 * Range of the spawnEnemy roll; increaseDifficulty adds 5 to it and to one weight, so it stays
	 * equal to the weight total.
	 */
	private short difficulty = 100;
	/**
	 * Used only by stun to choose which sound to play.
	 */
	public Random spawnRandom = new Random(); 



	/**
	 * Stores the sprite sheets, player and level; no per-slot array exists until reset is called.
	 */
	public BattleField(SpriteSheet enemySprites, SpriteSheet towerSprites, SpriteSheet horizontalShotSprites, SpriteSheet diagonalShotSpritesA, SpriteSheet diagonalShotSpritesB, SpriteSheet verticalShotSprites, Vehicle player, SpriteSheet turretSprites, GameScreen level){

		this.enemySprites = enemySprites;
		this.towerSprites = towerSprites;
		this.horizontalShotSprites = horizontalShotSprites;
		this.diagonalShotSpritesA = diagonalShotSpritesA;
		this.diagonalShotSpritesB = diagonalShotSpritesB;
		this.verticalShotSprites = verticalShotSprites;
		this.player = player;
		this.turretSprites = turretSprites;
		this.level = level;
	}





	/**
	 * Reallocates every per-slot array for the current stage and clears counters, so it must run
	 * before update or paint and again at each new stage.
	 */
	public void reset(){
		spawnCounter = 0;
		dropCooldown = 0;
		destroyedEnemies = 0;
		percentTally = 0;
		focusIndex = -1;
		streak = 0;
		// Stage 7, for example, gives an offset of 2.
		difficultyOffset = this.level.stageIndex / 3;
		// A negative start delays the first spawn: with the gate at 20 - stageIndex, stage 0 needs
		// 81 idle increments first.
		this.idleTicks = 0 - 60;
		this.towerCount = this.slotsPerLevel[this.level.stageIndex] >> 1;
		this.enemyCount = this.slotsPerLevel[this.level.stageIndex];
		this.enemyTypes = new int[enemyCount];
		this.towerType = new int[towerCount];
		this.enemyJitter = new int[enemyCount];

		int i = 0; 
		for(i = 0; i < this.enemyCount; ++i) {
			this.enemyTypes[i] = 0;
			this.enemyJitter[i] = 0;
		}
		this.enemyHealth = new int[this.enemyCount];
		this.towerLives = new int[this.enemyCount];
		this.enemyAttackTimer = new int[this.enemyCount];
		this.lastRoll = -1;
		this.enemySpeed = new int[this.enemyCount];
		this.enemyMoveMode = new int[this.enemyCount];
		this.enemySideSteps = new int[this.enemyCount];
		this.spawnTimer = new int[this.enemyCount];

		this.enemyVelocityX = new int[this.enemyCount];
		this.enemyVelocityY = new int[this.enemyCount];
		this.enemyGrounded = new boolean[this.enemyCount];


		this.enemyFromRight = new boolean[this.enemyCount];

		this.enemyStepSize = new int[this.enemyCount];
		this.enemyTurnRate = new int[this.enemyCount];
		this.enemyHeight = new int[this.enemyCount];

		this.towerHeight = new int[this.towerCount];
		this.towerCooldown = new int[this.towerCount];
		this.enemyFireCooldown = new int[this.enemyCount];
		this.enemyMovingRight = new boolean[this.enemyCount];
		this.enemyMovingLeft = new boolean[this.enemyCount];
		this.enemyKnockback = new boolean[this.enemyCount];
		this.enemyFree = new boolean[this.enemyCount];
		this.enemyDisabled = new boolean[this.enemyCount];
		this.enemyStunned = new boolean[this.enemyCount];
		this.towerIdle = new boolean[this.towerCount];

		this.enemyX = new int[this.enemyCount];
		this.enemyY = new int[this.enemyCount];
		this.towerX = new int[this.towerCount];
		this.towerY = new int[this.towerCount];
		this.enemyAlive = new boolean[this.enemyCount];
		this.towerActive = new boolean[this.towerCount];
		// Ten segment counters per tower, enough for the tallest column spawnTower can build.
		this.towerSegments = new int[this.towerCount][10];

		for(i = 0; i < this.enemyCount; ++i) {
			this.enemyFree[i] = true;
		}

		for(i = 0; i < this.enemyCount; ++i) {
			this.enemyAlive[i] = false;
		}



		for(i = 0; i < this.towerCount; ++i){
			this.towerActive[i] = false;

			for(int a = 0; a < 10; ++a){
				this.towerSegments[i][a] = 0;
			}
		}

		// The shot pool has a fixed size of eight no matter how many enemies or towers there are.
		shotSlots = new int[8][6];
		shotActive = new boolean[8];

		for(i = 0; i < 8; ++i){
			shotActive[i] = false;
		}
		this.ready = true;

	}

	//Metodo para las torres del tiroteo
	private void initTower(int tower){

		// Resets a tower's state and places it in a random column above the screen, then counts
		// the spawn.
		idleTicks = 0;
		int previousRoll = lastRoll;
		enemyAttackTimer[tower] = 0;
		this.towerActive[tower] = true;
		this.towerIdle[tower] = false;
		this.towerLives[tower] = 3;
		this.towerCooldown[tower] = 0;

		int roll = previousRoll;

		// roll starts equal to lastRoll, so the update runs at least once and keeps drawing
		// columns from 0 to 6 until one differs from the last; on the first spawn lastRoll is -1,
		// so any column is accepted.
		for(roll = previousRoll; roll == lastRoll; roll = (rng.nextInt() >>> 1) % 7){
		}
		lastRoll = roll;
		++this.spawnCounter;
		// Columns are 16 pixels apart: roll 3 gives x 52.
		this.towerX[tower] = (roll << 4) + 4;
		// The tower starts 15 pixels above the top edge and descends 1 pixel per updateTower.
		this.towerY[tower] = -15;
	}

	private void initEnemy(int enemy){

		idleTicks = 0;
		int previousRoll = lastRoll;
		int type = enemyTypes[enemy];
		// At stage 12 the offset is 4, so a type 4 enemy gets 17 + 2 = 19 hit points.
		this.enemyHealth[enemy] = typeHealth[type] + (difficultyOffset >> 1);
		this.enemySpeed[enemy] = typeSpeed[type];
		this.enemyMoveMode[enemy] = typeMoveMode[type];
		this.enemyStepSize[enemy] = typeStepSize[type];
		this.enemyTurnRate[enemy] = typeTurnRate[type];
		this.enemyFireCooldown[enemy] = typeFireCooldown[type];
		this.enemyAttackTimer[enemy] = 0;
		this.enemySideSteps[enemy] = 0;
		this.enemyAlive[enemy] = true;
		this.enemyStunned[enemy] = this.enemyMovingRight[enemy] = this.enemyMovingLeft[enemy] =
			this.enemyDisabled[enemy] = this.enemyKnockback[enemy] = false;
		this.enemyVelocityX[enemy] = this.enemyVelocityY[enemy] = 0;
		// Random horizontal offset from 0 to 63 pixels; the unsigned shift keeps the value
		// non-negative.
		int offset = rng.nextInt() >>> 1 & 63;
		if (typeIsFlying[type]){
			// Flying enemies start 15 pixels above the screen (-3840 / 256); ground enemies start
			// at row 168 (43008 / 256).
			this.enemyY[enemy] = -3840;
		}
		else {
			this.enemyY[enemy] = 43008;
		}

		// A coin flip picks the left bound or maxX as the base. A start past maxX is pushed back
		// by the bounds check in updateEnemy.
		if((rng.nextInt() >>> 1 & 1) == 1){
			this.enemyFromRight[enemy] = true;
			this.enemyX[enemy] = this.level.stageIndex + offset;
		}
		else{
			this.enemyFromRight[enemy] = false;
			this.enemyX[enemy] = this.level.maxX + offset;
		}

		this.enemyGrounded[enemy] = false;

		this.enemyFree[enemy] = true;
		this.enemyHeight[enemy] = 16;
		++this.spawnCounter;
	}


	private void updateTower(int tower){

		// Towers scroll down 1 pixel every tick, whatever their type.
		++this.towerY[tower];

		if(towerType[tower] == 7){

			// A single block is deactivated once its base passes row 184.
			if(this.towerY[tower] > 184){
				towerActive[tower] = false;
			}
			else if(this.towerCooldown[tower] > 40 && !this.towerIdle[tower] && this.towerY[tower] - 4 < 136 && this.towerY[tower] - 4 > 15){
				spawnShot(tower, this.towerX[tower], this.towerY[tower] - 8, true);
			}
			else ++this.towerCooldown[tower];
		}
		else if(this.towerY[tower] > 184 + (this.towerHeight[tower] << 5)){
			this.towerActive[tower] = false;
		}
		else{
			for(int seg = 0; seg < 10; ++seg){
				// Each live segment whose turret is on screen fires once the shared cooldown
				// passes 20; spawnShot resets it, so segments compete for one cooldown.
				if(this.towerSegments[tower][seg] > 0 && (this.towerY[tower] - (seg << 5) < 136 && this.towerY[tower] - (seg << 5) > 15)){
					if(this.towerCooldown[tower] > 20){
						spawnShot(tower, this.towerX[tower], this.towerY[tower] - (seg << 5) - 8, true);
					} else ++this.towerCooldown[tower];

				}
			}
		}

		// Contact costs 3 energy unless the player is already damaged, and pushes the player down,
		// up, or sideways away from the tower depending on its movement state.
		if(towerHitsPlayer(tower, 0, 0, 0, 0)){


			if(!player.damaged){
				player.takeDamage(3);
			}

			if(player.slippery){
				player.applyPush(0, 100);
			}
			else if(player.braking){
				player.applyPush(0, -100);
			}
			else{
				// A la derecha
				if(player.posX < this.towerX[tower]){
					player.applyPush(-100, 0);
				}
				// A la izquierda
				else{
					player.applyPush(100, 0);
				}
			}
		}

	}

	private void updateEnemy(int enemy) {

		// Fixed point is in use throughout: enemyY >> 8 gives the pixel row compared with the
		// player's pixel coordinates.
		int type = enemyTypes[enemy];

		if(this.enemyStunned[enemy]){

			// Random spark offsets from -4 to 3 pixels on each axis.
			byte rx = (byte)((rng.nextInt() >>> 1 & 7) - 4);
			byte ry = (byte)((rng.nextInt() >>> 1 & 7) - 4);
			this.level.addSpark(this.enemyX[enemy] - rx, (this.enemyY[enemy] >> 8) - 6 - ry, 2, 0);
			// scrollSpeed << 6 fixed units is scrollSpeed / 4 pixels per tick of downward drift.
			this.enemyY[enemy] += this.level.scrollSpeed << 6;

			// The drift direction comes from the sign that stun stored in enemyStepSize.
			this.enemyX[enemy] += this.enemyStepSize[enemy];

		}

		else{

			// The stun takes effect now, but movement for the rest of this tick still runs through
			// this branch.
			if(this.enemyHealth[enemy] < 1){
				this.stun(enemy);
			}

			// El enemigo se detiene si choca contra el otro
			if(this.enemySideSteps[enemy] > 0 && !overlapsAnything(enemy, -3)){

				this.enemyX[enemy] += this.enemyStepSize[enemy];

				--this.enemySideSteps[enemy];

				this.enemyMovingRight[enemy] = true;
				this.enemyMovingLeft[enemy] = false;

			} // El enemigo se detiene si choca contra uno
			else if(this.enemySideSteps[enemy] < 0 && !overlapsAnything(enemy, 3)){

				this.enemyX[enemy] -= this.enemyStepSize[enemy];

				++this.enemySideSteps[enemy];

				this.enemyMovingRight[enemy] = false;
				this.enemyMovingLeft[enemy] = true;
			}
			else{

				this.enemyMovingRight[enemy] = this.enemyMovingLeft[enemy] = false;

			}

			// Passed to isBlocked as the top offset, so the obstacle check reaches 30 pixels above
			// the enemy.
			int lookAhead = -30;
			boolean caution = true;
			if(typeIsFlying[type] || this.player.dead){

				if(type == 1){
					this.stepTowardPlayer(enemy);
				}

				// Integer division happens first: if scrollSpeed were 4, type 0 would move 45*16 -
				// 16*64 = -304 units, about 1.2 pixels up each tick.
				this.enemyY[enemy] += (this.enemyTurnRate[enemy] << 4) - 64 / this.level.scrollSpeed * 64;
			}
			else{

				// Ground enemies below row 110 use the same formula; higher up they close in
				// vertically on the player unless the player is in forced movement.
				if((this.enemyY[enemy] >> 8) > 110){
					this.enemyY[enemy] += (this.enemyTurnRate[enemy] << 4) - 64 / this.level.scrollSpeed * 64;
				}
				else if(!this.player.forceMove){

					if((this.enemyY[enemy] >> 8) < this.player.posY){
						// 256 fixed units is one pixel down.
						this.enemyY[enemy] += 256;
					}
					else if((this.enemyY[enemy] >> 8) > this.player.posY){
						this.enemyY[enemy] += (this.enemyTurnRate[enemy] << 4) - 64 / this.level.scrollSpeed * 64;
					}

					// Type 4 with more than 1 hit point also creeps sideways toward the player
					// while its top lies between posY - 10 and posY + 26.
					if(type == 4 && this.enemyHealth[enemy] > 1){

						if((this.enemyY[enemy] >> 8) > this.player.posY - 10){

							if((this.enemyY[enemy] >> 8) < this.player.posY + 26){

								this.stepTowardPlayer(enemy);

							}

						}

					}

				}
				else if((this.enemyY[enemy] >> 8) < this.player.posY - 50){

					this.enemyY[enemy] -= this.enemyTurnRate[enemy] << 4;

				}


			}



			if(this.enemyFireCooldown[enemy] > 0){
				--this.enemyFireCooldown[enemy];

			}
			else{

				// The check uses caution, so ground enemies are given 50 extra pixels of
				// clearance; if the path is blocked, chooseMove may start a side step.
				if(this.isBlocked(enemy, 0, 0, lookAhead, 0, false, caution)){
					this.chooseMove(enemy);

				}

				this.enemyFireCooldown[enemy] = typeFireCooldown[type];

			}

		}


		//Comprueba si el enemigo ha sobrepasado los limites de la pantalla
		if((this.enemyY[enemy] >> 8) > 184 ||
				(this.enemyY[enemy] >> 8) + this.enemyHeight[enemy] < -10 ||
				this.enemyX[enemy] < -15 ||
				this.enemyX[enemy] > 176){

			this.enemyAlive[enemy] = false;
			this.player.score += typeScore[type];

			if(type == 8 && !this.player.dead && !this.level.timeUp){
				++this.destroyedEnemies;
			}

		}

		// Contact pass: the side steps stop, then the code applies the player-state reaction, a
		// lateral shove, damage, and separation.
		if(overlapsPlayer(enemy, 0, 0, 0, 0)){

			this.enemySideSteps[enemy] = 0;

			if(this.player.slippery){

				if((this.enemyY[enemy] >> 8) < this.player.posY){
					// The enemy takes on the player's vertical velocity as knockback.
					this.applyImpulse(enemy, 0, this.player.velY);
				}

				if(!this.player.movingRight && !this.player.movingLeft){
					if((this.enemyY[enemy] >> 8) < this.player.posY){
						this.player.applyPush(0, 200);
					}
				}

			}
			else if(this.player.braking){

				this.applyImpulse(enemy, 0, this.player.velY);

				if(!this.player.movingRight && !this.player.movingLeft){
					if((this.enemyY[enemy] >> 8) > this.player.posY){
						this.player.applyPush(0, -150);
					}
				}

			}

			if(!this.player.movingRight && !this.player.movingLeft){

				// Side force used when the player is not steering.
				int pushForce = 170;
				if (type > 5){
					pushForce = 260;

				}

				if(enemyMovingRight[enemy]){
					this.player.cooldown += 3;
					// The enemy is knocked 24 the way it was moving, and the player is pushed the
					// same way with 3 ticks added to player.cooldown.
					this.applyImpulse(enemy, 24, 0);
					this.player.applyPush(pushForce, 0);
				}
				else if(enemyMovingLeft[enemy]){
					this.applyImpulse(enemy, -24, 0);
					this.player.cooldown += 3;
					this.player.applyPush(-pushForce, 0);
				}
				else if(!this.player.braking){

					// An enemy that was neither side-stepping nor creeping bounces away from the
					// player and upward, while the player is pushed the opposite way and down.
					if(this.enemyX[enemy] > this.player.posX){
						this.applyImpulse(enemy, 32, -100);
						this.player.applyPush(-110, 150);
					}
					else{
						this.applyImpulse(enemy, -32, -100);
						this.player.applyPush(110, 150);
					}

				}

			}
			else{

				if(enemyMovingRight[enemy]){

					if(type > 5){
						this.player.cooldown += 2;
						this.applyImpulse(enemy, this.player.pushSpeed << 3, 0);
						this.player.applyPush(100, 0);

					}
					else{
						this.player.applyPush(80, 0);
					}

				}
				else if(enemyMovingLeft[enemy]){

					if(type > 5){
						this.player.cooldown += 2;
						this.applyImpulse(enemy, this.player.pushSpeed << 3, 0);
						this.player.applyPush(-100, 0);

					}
					else{
						this.player.applyPush(-80, 0);
					}

				}
				else if(this.enemyX[enemy] > this.player.posX){

					// The enemy is knocked away from the player: a pushSpeed of 3 gives (3 + 2) <<
					// 3 = 40, under the cap of 55.
					this.applyImpulse(enemy, (Math.abs(this.player.pushSpeed) + 2) << 3, 0);
					this.player.applyPush(-80, 0);

				}
				else{

					this.applyImpulse(enemy, (-Math.abs(this.player.pushSpeed) - 2) << 3, 0);
					this.player.applyPush(80, 0);

				}

			}


			if(!this.player.damaged){

				// Types 0 and 3 deal 1 damage and the others 2, and only while the player is not
				// already damaged.
				if(type != 0 && type != 3){
					this.player.takeDamage(2);
				}
				else{
					this.player.takeDamage(1);
				}

			}

			// The enemy also loses 2 each contact tick; once below 1, the next tick stuns it.
			this.enemyHealth[enemy] -= 2;


			// Moving the enemy 20 pixels to the side it came from ends the overlap, so contact
			// does not repeat next tick.
			if(this.enemyX[enemy] > this.player.posX){
				this.level.addHitMark(this.player.posX + 16, this.player.posY + 8);
				this.enemyX[enemy] = this.player.posX + 20;
			}
			else{
				this.level.addHitMark(this.player.posX, this.player.posY + 8);
				this.enemyX[enemy] = this.player.posX - 20;
			}
		}



		// Past either horizontal bound, the X velocity is replaced by its negation plus or minus
		// 4; a vx of -10 at the left bound becomes 14.
		if(this.enemyX[enemy] < (this.level.stageIndex)){
			this.applyImpulse(enemy, -this.enemyVelocityX[enemy] + 4, 0);

		}
		else if(this.enemyX[enemy] > (this.level.maxX)){
			this.applyImpulse(enemy, -this.enemyVelocityX[enemy] - 4, 0);

		}




		if(this.enemyKnockback[enemy]){

			// Each axis loses an eighth per tick through an arithmetic shift: vx 55 becomes 49 and
			// moves the enemy 6 pixels.
			this.enemyVelocityX[enemy] = this.enemyVelocityX[enemy] - (this.enemyVelocityX[enemy] >> 3);
			this.enemyVelocityY[enemy] = this.enemyVelocityY[enemy] - (this.enemyVelocityY[enemy] >> 3);
			this.enemyX[enemy] = this.enemyX[enemy] + (this.enemyVelocityX[enemy] >> 3);
			this.enemyY[enemy] = this.enemyY[enemy] + (this.enemyVelocityY[enemy] << 3);

			// Knockback ends once the X step rounds to zero and the Y velocity is zero.
			if(this.enemyVelocityX[enemy] >> 3 == 0 && this.enemyVelocityY[enemy] << 3 == 0){
				this.enemyKnockback[enemy] = false;
			}
		}


		if(typeRuns[type] && this.enemyAlive[enemy]&& !this.enemyStunned[enemy]){

			// Example: type 3 with an offset of 2 fires when the timer reaches 17, so once every
			// 18 ticks.
			if(this.enemyAttackTimer[enemy] < typeAttackInterval[type] - this.difficultyOffset){
				++this.enemyAttackTimer[enemy];
			}
			else{
				this.enemyAttackTimer[enemy] = 0;
				this.spawnShot(enemy, this.enemyX[enemy], this.enemyY[enemy] >> 8, false);
			}

		}

	}

	/**
	 * Picks a random preferred side (bit 3 of the roll, so 50/50) and starts 14 / stepSize steps
	 * toward the first side with room inside the bounds and no obstacle in the box widened 16
	 * pixels that way. A step size of 4 gives 3 steps, or 12 pixels. If neither side is free, the
	 * side-step count is left unchanged.
	 */
	private void chooseMove(int enemy){
		if((rng.nextInt() >>> 1 & 8) < 4){
			if(enemyX[enemy] + 16 < this.level.maxX - 16 && !isBlocked(enemy, 16, 0, -5, 5, false, false)){
				enemySideSteps[enemy] = 14 / enemyStepSize[enemy];
			}
			else if(enemyX[enemy] - 16 > this.level.stageIndex && !isBlocked(enemy, 0, -16, -5, 5, false, false)){
				enemySideSteps[enemy] = -14 / enemyStepSize[enemy];
			}
		}
		else{
			if(enemyX[enemy] - 16 > this.level.stageIndex && !isBlocked(enemy, 0, -16, -5, 5, false, false)){
				enemySideSteps[enemy] = -14 / enemyStepSize[enemy];
			}
			else if(enemyX[enemy] + 16 < this.level.maxX - 16 && !isBlocked(enemy, 16, 0, -5, 5, false, false)){
				enemySideSteps[enemy] = 14 / enemyStepSize[enemy];
			}
		}

	}


	/**
	 * Box test of the enemy against other live enemies and active towers, then against the player
	 * only while braking. The enemy box is widened by rightEdge and leftEdge (pass a negative
	 * leftEdge to widen left) and spans vertically from y + yOffset1 to y + 10 + yOffset2. It
	 * stops at the first hit.
	 */
	private boolean isBlocked(int enemy, int rightEdge, int leftEdge, int yOffset1, int yOffset2, boolean ignoreBlocks, boolean caution){

		int extra = 0;
		boolean blocked = false;

		if(!ignoreBlocks){

			for(int i = 0; !blocked && i < this.enemyCount; ++i){

				if(i != enemy && this.enemyAlive[i]){

					if(!typeIsFlying[this.enemyTypes[i]] && caution){
						// Once a ground enemy sets this, extra stays at 50 for all later checks in
						// this call, including the tower checks.
						extra = 50;
					}

					blocked = this.enemyX[enemy] + leftEdge < this.enemyX[i] + 16 &&
						this.enemyX[i] < this.enemyX[enemy] + 16 + rightEdge &&
						(this.enemyY[enemy] >> 8) + yOffset1 - extra < (this.enemyY[i] >> 8) + this.enemyHeight[i] &&
						this.enemyY[i] >> 8 < (this.enemyY[enemy] >> 8) + 10 + yOffset2 + extra;

				}

			}

			for(int t = 0; !blocked && t < this.towerCount; ++t){

				if(this.towerActive[t]){

					short height = towerPixelHeight(t);

					// A tower's box runs from towerY - height up to towerY + 16.
					blocked = this.enemyX[enemy] + leftEdge < this.towerX[t] + 16 &&
						this.towerX[t] < this.enemyX[enemy] + 16 + rightEdge &&
						(this.enemyY[enemy] >> 8) + yOffset1 - extra < this.towerY[t] + 16 &&
						this.towerY[t] - height < (this.enemyY[enemy] >> 8) + 10 + yOffset2 + extra;

				}

			}

		}


		if(!blocked && this.player.braking){

			// The player test uses a 16-pixel enemy height and no caution margin.
			blocked = this.player.posX < this.enemyX[enemy] + 16 + rightEdge &&
				this.enemyX[enemy] + leftEdge < this.player.posX + 16 &&
				this.player.posY < (this.enemyY[enemy] >> 8) + 16 + yOffset2 &&
				(this.enemyY[enemy] >> 8) + yOffset1 < this.player.posY + 16;

		}

		return blocked;
	}


	/**
	 * Starts knockback. A zero component keeps its current velocity, so a push of (0, vy) leaves
	 * vx untouched. Only X is clamped, to plus or minus 55; velX 80 becomes 55.
	 */
	private void applyImpulse(int enemy, int velX, int velY){

		this.enemyKnockback[enemy] = true;

		if(velX != 0){
			this.enemyVelocityX[enemy] = velX;
		}

		if(velY != 0){
			this.enemyVelocityY[enemy] = velY;
		}

		if(this.enemyVelocityX[enemy] > 55){
			this.enemyVelocityX[enemy] = 55;
		}

		else if(this.enemyVelocityX[enemy] < -55){
			this.enemyVelocityX[enemy] = -55;
		}

	}

	/**
	 * Moves the enemy 1 pixel: right when it is left of the player and has 6 pixels of room,
	 * otherwise left. A player cooldown above 3 reverses the choice, so recently shoved players
	 * repel enemies.
	 */
	private void stepTowardPlayer(int enemy){

		int dir = 0;

		if(this.enemyX[enemy] < this.player.posX && !overlapsAnything(enemy, 6)){

			dir = 1;

		}

		if(this.player.cooldown > 3){

			dir = dir == 0 ? 1 : 0;

		}

		if(dir != 0){

			++this.enemyX[enemy];
			this.enemyMovingRight[enemy] = true;
			this.enemyMovingLeft[enemy] = false;

		}
		else{

			--this.enemyX[enemy];
			this.enemyMovingRight[enemy] = false;
			this.enemyMovingLeft[enemy] = true;

		}

	}

	//Pone los malos a calzón caído
	public void stun(int enemy){
		// Picks one of two sounds (track 11 for rolls 2 and 4, two chances in five), marks the
		// enemy stunned, counts it, offers a pickup at its position and sets a drift of 2 pixels
		// per tick away from the player.
		int x = (this.spawnRandom.nextInt() >>> 1) % 5;
		System.out.println(" valor del aleatorio: " + x);
		if(x == 2 || x == 4){
			level.sound.playTrackOnce((byte) 11);
		}
		else{
			level.sound.playTrackOnce((byte) 4);
		}

			this.enemyStunned[enemy] = true;
			++this.destroyedEnemies;
			this.dropPickup(this.enemyX[enemy], this.enemyY[enemy] >> 8, false);
			// An enemy left of the player gets -2, so it drifts further left.
			this.enemyStepSize[enemy] = this.enemyX[enemy] < this.player.posX ? -2 : 2;

	}


	/**
	 * Drops a pickup only once enough stuns have been counted: at stage 0 the threshold is 10, so
	 * ten calls only count and the eleventh drops; at stage 18 every second call drops. The type
	 * is 2 with odds one in four, otherwise 3. With aside set, the pickup lands 18 pixels toward x
	 * 70.
	 */
	public void dropPickup(int x, int y, boolean aside){

		if(this.dropCooldown < 10 - (this.level.stageIndex >> 1)){

			++this.dropCooldown;

		}
		else{

			int pickupType;
			if((rng.nextInt() >>> 1 & 3) == 1){

				pickupType = 2;

			}
			else{

				pickupType = 3;

			}

			this.dropCooldown = 0;

			if(aside){

				if(x > 70){

					this.level.addPickup(pickupType, x - 18, y);					

				}
				else{

					this.level.addPickup(pickupType, x + 18, y);

				}

			}
			else{

				this.level.addPickup(pickupType, x, y);

			}

		}

	}



	/**
	 * Moves the shot by its velocity. A hit on an undamaged player sparks, costs 5 energy, can
	 * kill, resets dropCooldown and frees the slot. Otherwise the slot is freed once the pixel
	 * position leaves x -3 to 178 or y -3 to 170.
	 */
	private void updateShot(int enemy){

		shotSlots[enemy][0] += shotSlots[enemy][2];
		shotSlots[enemy][1] += shotSlots[enemy][3];

		if(shotHitsPlayer(enemy) && !player.damaged){

			this.level.addSpark(this.shotSlots[enemy][0] >> 8, this.shotSlots[enemy][1] >> 8, 0, 0);
			this.dropCooldown = 0;
			this.player.takeDamage(5);

			if(this.player.energy < 1){

				this.player.die();

			}

			this.shotActive[enemy] = false;

		}
		else{

			if((this.shotSlots[enemy][0] >> 8 < -3) ||
					(this.shotSlots[enemy][1] >> 8 < -3) ||
					(this.shotSlots[enemy][1] >> 8 > 170) ||
					(this.shotSlots[enemy][0] >> 8 > 178)){

				this.shotActive[enemy] = false;

			}

		}

	}



	/**
	 * Fills the first free row of the eight-slot pool, or does nothing when all are in flight. The
	 * index argument is a tower index when the flag is true, or an enemy index when it is false.
	 * The start is the centre of the 16-pixel shooter, in fixed point.
	 */
	private void spawnShot(int shot, int x, int y, boolean flag){

		// Obtiene el lugar que ocupa un arma
		for(int i = 0; i < 8; ++i){

			if(!shotActive[i]){

				// Shift binds more loosely than addition, so this is (x + 8) << 8.
				shotSlots[i][0] = x + 8 << 8;
				shotSlots[i][1] = y + 8 << 8;

				if(flag){

					shotActive[i] = true;
					// Tower shots cover the gap to the player's current centre in exactly 17
					// ticks.
					shotSlots[i][2] = ((this.player.posX + 8 << 8) - shotSlots[i][0]) / 17;
					shotSlots[i][3] = ((this.player.posY + 8 << 8) - shotSlots[i][1]) / 17;
					shotSlots[i][5] = this.level.aimAngle((short)(this.player.posX - x), (short)(this.player.posY - y));
					shotSlots[i][4] = 1;
					// Reached only when a slot was found, so a tower whose shot found no slot
					// keeps its cooldown and tries again next tick.
					this.towerCooldown[shot] = 0;

				}
				else if(enemyMoveMode[shot] == 1){

					shotActive[i] = true;
					// Aimed enemy shots split the distance by enemySpeed and then double the step,
					// so speed 40 reaches the player in about 20 ticks.
					shotSlots[i][2] = ((this.player.posX + 8 << 8) - shotSlots[i][0]) / enemySpeed[shot] << 1;
					shotSlots[i][3] = ((this.player.posY + 8 << 8) - shotSlots[i][1]) / enemySpeed[shot] << 1;
					shotSlots[i][4] = enemyMoveMode[shot];
					shotSlots[i][5] = this.level.aimAngle((short)(this.player.posX - x), (short)(this.player.posY - y));

				}
				else if(enemyMoveMode[shot] == 2){

					if(typeShoots[enemyTypes[shot]]){

						shotSlots[i][5] = this.level.aimAngle((short)(this.player.posX - x), (short)(this.player.posY - y));

						// Angles count counterclockwise from straight up: 0 is up, 90 left, 180
						// down and 270 right. Axis speeds use 32768 and diagonals 45056 over
						// enemySpeed, doubled; at speed 45, 32768 / 45 = 728, doubled to 1456
						// units, about 5.7 pixels per tick.
						switch(shotSlots[i][5]){

						case 0 :

							shotSlots[i][2] = 0;
							shotSlots[i][3] = -32768 / this.enemySpeed[shot] << 1;
							break;

						case 15 :

							shotSlots[i][3] = -32768 / this.enemySpeed[shot] << 1;
							// The 15-degree cases give the X component a quarter of the Y speed.
							shotSlots[i][2] = shotSlots[i][3]*4 >> 4;
							break;

						case 45 :

							shotSlots[i][2] = -45056 / enemySpeed[shot] << 1;
							shotSlots[i][3] = shotSlots[i][2];
							break;

						case 90 :

							shotSlots[i][2] = -45056 / enemySpeed[shot] << 1;
							shotSlots[i][3] = 0;
							break;

						case 135 :

							shotSlots[i][2] = -45056 / enemySpeed[shot] << 1;
							shotSlots[i][3] = -shotSlots[i][2];
							break;

						case 165 :

							shotSlots[i][3] = 32768 / enemySpeed[shot] << 1;
							shotSlots[i][2] = -(shotSlots[i][3]*4) >> 4;
							break;

						case 180 :

							shotSlots[i][2] = 0;
							shotSlots[i][3] = 32768 / enemySpeed[shot] << 1;
							break;

						case 195 :

							shotSlots[i][3] = 32768 / enemySpeed[shot] << 1;
							shotSlots[i][2] = shotSlots[i][3]*4 >> 4;
							break;

						case 225 :

							shotSlots[i][2] = 45056 / enemySpeed[shot] << 1;
							shotSlots[i][3] = shotSlots[i][2];
							break;

						case 270 :

							shotSlots[i][2] = 45056 / enemySpeed[shot] << 1;
							shotSlots[i][3] = 0;
							break;

						case 315 :

							shotSlots[i][2] = 45056 / enemySpeed[shot] << 1;
							shotSlots[i][3] = -shotSlots[i][2];
							break;

						case 345 :

							shotSlots[i][3] = -32768 / enemySpeed[shot] << 1;
							shotSlots[i][2] = -(shotSlots[i][3]*4) >> 4;

							break;


						}



					}
					else{

						// Shooters that cannot aim fire straight down if they fly and straight up
						// if they walk.
						if(typeIsFlying[enemyTypes[shot]]){

							shotSlots[i][5] = 180;
							shotSlots[i][2] = 0;
							shotSlots[i][3] = 32768 / enemySpeed[shot] << 1;


						}
						else{

							shotSlots[i][5] = 0;
							shotSlots[i][2] = 0;
							shotSlots[i][3] = -32768 / enemySpeed[shot] << 1;

						}

					}

					shotActive[i] = true;
					shotSlots[i][4] = enemyMoveMode[shot];

				}

				else{

					// An unknown shot kind leaves the slot free, yet it still ends the search.
					shotActive[i] = false;

				}


				break;
			}

		}

	}



	/**
	 * Returns the first other enemy that is live, not yet paired this tick and enabled, and whose
	 * 16-wide box overlaps this one vertically by both heights; returns -1 when there is none.
	 */
	private int findOverlapEnemy(int enemy){

		int foundEnemy = -1;

		for(int e = 0; foundEnemy == -1 && e < this.enemyCount; ++e){

			if(e != enemy && this.enemyAlive[e] && this.enemyFree[e] && !this.enemyDisabled[e]){

				if(this.enemyX[enemy] < this.enemyX[e] + 16 && this.enemyX[e] < this.enemyX[enemy] + 16 && this.enemyY[enemy] >> 8 < (this.enemyY[e] >> 8) + this.enemyHeight[e] && this.enemyY[e] >> 8 < (this.enemyY[enemy] >> 8) + this.enemyHeight[enemy]){

					foundEnemy = e;

				}

			}

		}

		return foundEnemy;
	}

	/**
	 * Returns the first active tower whose box, from towerY - height to towerY + 16, overlaps the
	 * enemy's box; returns -1 when there is none.
	 */
	private int findOverlapTower(int enemy){

		int foundTower = -1;

		for(int t = 0; foundTower == -1 && t < this.towerCount; ++t){

			if(towerActive[t]){

				short height = towerPixelHeight(t);

				if(this.enemyX[enemy] < this.towerX[t] + 16 && this.towerX[t] < this.enemyX[enemy] + 16 && this.enemyY[enemy] >> 8 < this.towerY[t] + 16 && this.towerY[t] - height < (this.enemyY[enemy] >> 8) + this.enemyHeight[enemy]){

					foundTower = t;

				}

			}

		}

		return foundTower;
	}

	/**
	 * True when the enemy's box, shifted horizontally by enemIndex, touches any other live enemy
	 * or active tower. The enemy tests are inclusive, so boxes that only touch count as
	 * overlapping.
	 */
	private boolean overlapsAnything(int enemy, int enemIndex){

		boolean overlap = false;

		for(int e = 0; !overlap && e < this.enemyCount; ++e){

			if(e != enemy && this.enemyAlive[e]){

				overlap = this.enemyX[enemy] - 1 + enemIndex <= this.enemyX[e] + 15 &&
					this.enemyX[e] <= this.enemyX[enemy] + 15 + enemIndex &&
					this.enemyY[enemy] >> 8 <= (this.enemyY[e] >> 8) + this.enemyHeight[e] &&
					this.enemyY[e] >> 8 <= (this.enemyY[enemy] >> 8) + this.enemyHeight[enemy];

			}

		}

		for(int t = 0; !overlap && t < this.towerCount; ++t){

			if(this.towerActive[t]){

				short height = towerPixelHeight(t);

				overlap = this.enemyX[enemy] + enemIndex < this.towerX[t] + 16 &&
					this.towerX[t] < this.enemyX[enemy] + 16 + enemIndex &&
					this.enemyY[enemy] >> 8 < this.towerY[t] + 16 &&
					this.towerY[t] - height < (this.enemyY[enemy] >> 8) + this.enemyHeight[enemy];

			}

		}

		return overlap;
	}

	/**
	 * Box test against the player's 16 by 15 area, with each offset trimming the enemy box;
	 * stunned enemies are trimmed 4 more pixels on each side, so they need a deeper overlap.
	 */
	private boolean overlapsPlayer(int enemy, int topOffset, int bottomOffset, int leftOffset, int rightOffset){

		if(this.enemyStunned[enemy]){

			rightOffset += 4;
			leftOffset += 4;

		}

		return this.player.posX < this.enemyX[enemy] + 16 - rightOffset &&
			this.enemyX[enemy] + leftOffset < this.player.posX + 16 &&
			this.player.posY < (this.enemyY[enemy] >> 8) + this.enemyHeight[enemy] - bottomOffset &&
			(this.enemyY[enemy] >> 8) + topOffset < this.player.posY + 15;

	}

	//Alto de la torre sobre su base: 16 para el tipo 7, 16 por segmento para las demas
	private short towerPixelHeight(int tower){
		return (short)(this.towerType[tower] == 7 ? 16 : this.towerHeight[tower] << 4);
	}

	/**
	 * Same test for a tower, whose box reaches from towerY - height down to towerY + 16.
	 */
	private boolean towerHitsPlayer(int tower, int topOffset, int bottomOffset, int leftOffset, int rightOffset){

		short height = towerPixelHeight(tower);

		return this.player.posX < this.towerX[tower] + 16 - rightOffset &&
			this.towerX[tower] + leftOffset < this.player.posX + 16 &&
			this.player.posY < this.towerY[tower] + 16 - bottomOffset &&
			this.towerY[tower] - height + topOffset < this.player.posY + 15;

	}

	private boolean shotHitsPlayer(int enemy){

		// While level.fireLocked is set, no shot can hit. Kind 1 is a 4 by 4 box, and kind 2 a
		// 2-wide by 12-tall box, both tested against the player inset by 2 pixels.
		boolean hit = !this.level.fireLocked;
		switch(this.shotSlots[enemy][4]){

		case 1 :

			hit = hit && this.player.posX + 2 <= (this.shotSlots[enemy][0] >> 8) + 4 &&
			this.shotSlots[enemy][0] >> 8 <= this.player.posX + 13 &&
			this.player.posY + 2 <= (this.shotSlots[enemy][1] >> 8) + 4 &&
			this.shotSlots[enemy][1] >> 8 <= this.player.posY + 13;

			break;

		case 2 :

			hit = hit && this.player.posX + 2 <= (this.shotSlots[enemy][0] >> 8) + 2 &&
			this.shotSlots[enemy][0] >> 8 <= this.player.posX + 13 &&
			this.player.posY + 2 <= (this.shotSlots[enemy][1] >> 8) + 12 &&
			this.shotSlots[enemy][1] >> 8 <= this.player.posY + 13;



		}

		return hit;

	}

	/**
	 * Returns one of eight direction indices for the point (x, y) relative to the player, used as
	 * the turret frame. An axis wins when its distance is more than three times the other: a point
	 * 30 above and 5 left gives dy -30 and dx -5, and 30 > 15 yields 0. Diagonals fill the gaps:
	 * 1, 3, 5 and 7.
	 */
	private int directionTo(int x, int y ){

		int direction = 0;
		int dx = x - this.player.posX;
		int dy = y - this.player.posY;
		if(dy < 0){

			if(dx < 0){

				if(-dy > -dx * 3){

					direction = 0;

				}
				else if(-dx > -dy * 3){

					direction = 2;

				}
				else{

					direction = 1;

				}

			}
			else if(-dy > dx * 3){

				direction = 0;

			}
			else if(dx > -dy * 3){

				direction = 6;

			}
			else{

				direction = 7;

			}

		}
		else if(dx < 0){

			if(dy > -dx * 3){

				direction = 4;

			}
			else if(-dx > dy * 3){

				direction = 2;

			}
			else{

				direction = 3;

			}

		}
		else if(dy > dx * 3){

			direction = 4;

		}
		else if(dx > dy * 3){

			direction = 6;

		}
		else{

			direction = 5;

		}

		return direction;

	}

	/**
	 * Draws shadows for active towers and live enemies, and rolls each enemy's jitter for this
	 * frame before paint uses it.
	 */
	public void paintShadows(Graphics g){

		for(int t = 0; t < this.towerCount; ++t){

			if(this.towerActive[t]){

				int baseFrame = 2;
				if(this.towerType[t] == 7){

					this.level.coinSprite.draw(g, 2, this.towerX[t] + 6, this.towerY[t] + 4, 0);

					if(this.towerIdle[t]){

						this.level.coinSprite.draw(g, 0, this.towerX[t] + 6, this.towerY[t] - 16 + 4, 0);

					}
					else{

						this.level.coinSprite.draw(g, 0, this.towerX[t] + 6, this.towerY[t] - 16 + 4, 0);

					}

				}
				else{

					int segments = this.towerHeight[t];

					this.level.coinSprite.draw(g, baseFrame, this.towerX[t] + 6, this.towerY[t] + 4, 0);
					for(int i = 0; i < segments; ++i){

						this.level.coinSprite.draw(g, 1, this.towerX[t] + 6, this.towerY[t] - (i << 5) - 32 + 4, 0);
						if(this.towerSegments[t][i] > 0){

							this.level.coinSprite.draw(g, 1, this.towerX[t] + 6, this.towerY[t] + 4 - (i << 5) - 16, 0);

						}
						else{

							this.level.coinSprite.draw(g, 1, this.towerX[t] + 6, this.towerY[t] + 4 - (i << 5) - 16, 0);

						}

					}

					if(this.towerSegments[t][segments] > 0){

						this.level.coinSprite.draw(g, 0, this.towerX[t] + 6, this.towerY[t] + 4 - (segments << 5) - 16, 0);

					}
					else{

						this.level.coinSprite.draw(g, 0, this.towerX[t] + 6, this.towerY[t] + 4 - (segments << 5) - 16, 0);

					}

				}

			}

		}

		try{

			for(int e = 0; e < this.enemyCount; ++e){
				// The roll gives 0, 1 or 2, with 2 folded to 0, so jitter is 1 about a third of
				// the time and always 0 while paused.
				this.enemyJitter[e] = (rng.nextInt() >>> 1) % 3;

				if(this.enemyJitter[e] == 2){
					this.enemyJitter[e] = 0;
				}
				if(this.level.paused){

					this.enemyJitter[e] = 0;

				}


				if(this.enemyAlive[e]){

					if(this.enemyStunned[e]){

						// Stunned enemies below row 168 are freed here as well as in paint.
						if((this.enemyY[e] >> 8) > 168){

							this.enemyAlive[e] = false;

						}
						else{

							// The shadow sits 3 pixels right and down of the sprite and rises 4
							// pixels when jitter is 1.
							this.level.shadowSprite.draw(g, 0, this.enemyX[e] + 3, 3 + (this.enemyY[e] >> 8) - this.enemyJitter[e] * 4 , 0);

						}

					}
					else{

						this.level.shadowSprite.draw(g, 0, this.enemyX[e] + 3, 3 + (this.enemyY[e] >> 8) - this.enemyJitter[e] * 4 , 0);

					}

				}

			}

		}
		catch(Exception ex){

			System.out.println(new StringBuffer().append("fallo al pintar sombra: ").append(ex).toString());

		}

	}


	/**
	 * Draws towers, enemies and shots, and recomputes towerIdle, anyVisible and shotsVisible as it
	 * goes. level.blinkPhase selects the frame for kind-1 shots.
	 */
	public void paint(Graphics g){

		int blinkFrame = 0;
		if(this.level.blinkPhase){

			blinkFrame = 1;

		}

		this.anyVisible = false;
		for(int t = 0; t < this.towerCount; ++t){

			if(this.towerActive[t]){

				this.anyVisible = true;
				if(this.towerType[t] == 7){

					this.enemySprites.draw(g, 6, this.towerX[t], this.towerY[t], 0);

					if(this.towerIdle[t]){

						this.enemySprites.draw(g, 9, this.towerX[t], this.towerY[t] - 16, 0);

					}
					else{

						this.enemySprites.draw(g, 8, this.towerX[t], this.towerY[t] - 16, 0);
						// A live single block draws a turret facing the player using the
						// directionTo index.
						this.turretSprites.draw(g, this.directionTo(this.towerX[t], this.towerY[t] - 8), this.towerX[t], this.towerY[t] - 8, 0);

					}

				}
				else{

					// Assumed idle until a live segment or top piece is found below.
					this.towerIdle[t] = true;
					int segments = this.towerHeight[t];

					this.enemySprites.draw(g, 6, this.towerX[t], this.towerY[t], 0);

					// Each segment is two 16-pixel pieces: a lower frame 7, then an upper piece
					// with a turret when live or frame 10 when not.
					for(int i = 0; i < segments; ++i){

						this.enemySprites.draw(g, 7, this.towerX[t], this.towerY[t] - (i << 5) - 32, 0);

						if(this.towerSegments[t][i] > 0){

							this.towerIdle[t] = false;
							this.enemySprites.draw(g, 7, this.towerX[t], this.towerY[t] - (i << 5) - 16, 0);
							this.turretSprites.draw(g, this.directionTo(this.towerX[t], this.towerY[t] - (i << 5) - 8), this.towerX[t], this.towerY[t] - (i << 5) - 8, 0);

						}
						else{

							this.enemySprites.draw(g, 10, this.towerX[t], this.towerY[t] - (i << 5) - 16, 0);

						}

					}

					// The top piece sits at index segments, which spawnTower also fills, so a
					// column of height h has h + 1 turrets.
					if(this.towerSegments[t][segments] > 0){

						this.towerIdle[t] = false;
						this.enemySprites.draw(g, 8, this.towerX[t], this.towerY[t] - (segments << 5) - 16, 0);
						this.turretSprites.draw(g, this.directionTo(this.towerX[t], this.towerY[t] - (segments << 5) - 8), this.towerX[t], this.towerY[t] - (segments << 5) - 8, 0);

					}
					else{

						this.enemySprites.draw(g, 9, this.towerX[t], this.towerY[t] - (segments << 5) - 16, 0);

					}

				}

			}

		}



		try{

			for(int e = 0; e < this.enemyCount; ++e){

				if(this.enemyAlive[e]){

					if(this.enemyJitter[e] == 1){

						if(this.level.paused){

							this.enemyJitter[e] = 0;

						}

					}

					this.anyVisible = true;
					if(this.enemyStunned[e]){

						int stunnedFrame = 5;
						// Stunned enemies below row 168 are freed instead of drawn.
						if((this.enemyY[e] >> 8) > 168){

							this.enemyAlive[e] = false;

						}
						else{

							this.enemySprites.draw(g, stunnedFrame, this.enemyX[e] + 2*this.enemyJitter[e], this.enemyY[e] >> 8, 0);

						}

					}
					else{

						int type = this.enemyTypes[e];
						// enemyDrawIndex maps the type to its sprite frame.
						this.enemySprites.draw(g, enemyDrawIndex[type], this.enemyX[e] + 2*this.enemyJitter[e], this.enemyY[e] >> 8, 0);

					}

				}

			}

		}
		catch(Exception ex){

			System.out.println(new StringBuffer().append("fallo al pintar enemigo: ").append(ex).toString());

		}

		try{

			this.shotsVisible = false;
			for(int s = 0; s < 8; ++s){

				if(this.shotActive[s]){

					this.shotsVisible = true;
					// Kind 1 uses the two towerSprites frames. Kind 2 picks a sheet and frame by
					// angle, and the 135, 165, 195 and 225 cases pass 16384 as the final draw
					// argument.
					switch(this.shotSlots[s][4]){

					case 1 :

						this.towerSprites.draw(g, 0 + blinkFrame, this.shotSlots[s][0] >> 8, this.shotSlots[s][1] >> 8, 0);
						break;

					case 2 :

						switch(this.shotSlots[s][5]){

						case 0 :

							this.horizontalShotSprites.draw(g, 1, this.shotSlots[s][0] >> 8, this.shotSlots[s][1] >> 8, 0);
							break;

						case 15 :

							this.diagonalShotSpritesA.draw(g, 1, this.shotSlots[s][0] >> 8, this.shotSlots[s][1] >> 8, 0);
							break;

						case 45 :

							this.diagonalShotSpritesB.draw(g, 1, this.shotSlots[s][0] >> 8, this.shotSlots[s][1] >> 8, 0);
							break;

						case 90 :

							this.verticalShotSprites.draw(g, 0, this.shotSlots[s][0] >> 8, this.shotSlots[s][1] >> 8, 0);
							break;

						case 135 :

							this.diagonalShotSpritesB.draw(g, 1, this.shotSlots[s][0] >> 8, this.shotSlots[s][1] >> 8, 16384);
							break;

						case 165 :

							this.diagonalShotSpritesA.draw(g, 1, this.shotSlots[s][0] >> 8, this.shotSlots[s][1] >> 8, 16384);
							break;

						case 180 :

							this.horizontalShotSprites.draw(g, 0, this.shotSlots[s][0] >> 8, this.shotSlots[s][1] >> 8, 0);
							break;

						case 195 :

							this.diagonalShotSpritesA.draw(g, 0, this.shotSlots[s][0] >> 8, this.shotSlots[s][1] >> 8, 16384);
							break;

						case 225 :

							this.diagonalShotSpritesB.draw(g, 0, this.shotSlots[s][0] >> 8, this.shotSlots[s][1] >> 8, 16384);
							break;

						case 270 :

							this.verticalShotSprites.draw(g, 1, this.shotSlots[s][0] >> 8, this.shotSlots[s][1] >> 8, 0);
							break;

						case 315 :

							this.diagonalShotSpritesB.draw(g, 0, this.shotSlots[s][0] >> 8, this.shotSlots[s][1] >> 8, 0);
							break;

						case 345 :

							this.diagonalShotSpritesA.draw(g, 0, this.shotSlots[s][0] >> 8, this.shotSlots[s][1] >> 8, 0);

						}

					}

				}

			}

		}
		catch(Exception ex){}

	}


	//Update
	public void update(){
		// Every slot becomes pairable again at the start of each tick.
		for(int e = 0; e < this.enemyCount; ++e){
			enemyFree[e] = true;
		}
		/*Indica el malo afectado en las colisiones*/
		int effectedEnemy = -1;

		for(int e = 0; e < this.enemyCount; ++e){

			// Each overlapping pair is resolved once: both members are marked as not free, so
			// neither starts another pair this tick.
			if(this.enemyAlive[e] && this.enemyFree[e] && !this.enemyDisabled[e]){

				effectedEnemy = this.findOverlapEnemy(e);
				if(effectedEnemy != -1){

					this.enemyFree[e] = false;
					this.enemyFree[effectedEnemy] = false;

					// Knockback strength is 64 for a stunned enemy, otherwise twice the current
					// |vx|, with 24 as the minimum for a still enemy.
					int eKnockback = 0;
					//Malo aturdido
					if(this.enemyStunned[e]){
						eKnockback = 64;
					}
					//Malo normal
					else{
						eKnockback = Math.abs(this.enemyVelocityX[e]) << 1;

						if(eKnockback == 0){
							eKnockback = 24;
						}

					}

					int effectedEnemyKnockback = 0;
					//El otro malo está aturdido
					if(this.enemyStunned[effectedEnemy]){
						effectedEnemyKnockback = 64;
					}
					//El otro malo es normal
					else{

						effectedEnemyKnockback = Math.abs(this.enemyVelocityX[effectedEnemy]) << 1;

						if(effectedEnemyKnockback == 0){
							effectedEnemyKnockback = 24;
						}
					}

					// Each enemy damages the other: types 0 and 3 deal 1, the others 2.
					switch(this.enemyTypes[e]){
					case 0 :
					case 3 :
						--this.enemyHealth[effectedEnemy];
						break;
					default :
						this.enemyHealth[effectedEnemy] -= 2;
						break;
					}

					switch(this.enemyTypes[effectedEnemy]){
					case 0 :
					case 3 :
						--this.enemyHealth[e];
						break;
					default :
						this.enemyHealth[e] -= 2;
						break;
					}

					//Malo a la derecha del enemigo afectado por la colisión.
					if(this.enemyX[e] > this.enemyX[effectedEnemy] && this.enemyVelocityX[e] < this.enemyVelocityX[effectedEnemy]){

						this.applyImpulse(e, eKnockback, 0);
						this.applyImpulse(effectedEnemy, -effectedEnemyKnockback, 0);
						this.level.addHitMark(this.enemyX[e] + 4, (this.enemyY[effectedEnemy] >> 8) + 8);

					}
					// Enemigo a la izquierda
					else{

						this.applyImpulse(e, -eKnockback, 0);
						this.applyImpulse(effectedEnemy, effectedEnemyKnockback, 0);
						this.level.addHitMark(this.enemyX[effectedEnemy] + 4, (this.enemyY[e] >> 8) + 8);

					}

				}
				else{

					// With no enemy partner, a tower contact costs the enemy 2 and bounces it away
					// from the tower without moving the tower.
					effectedEnemy = findOverlapTower(e);
					if(effectedEnemy != -1){

						this.enemyFree[e] = false;

						int eKnockback = 0;

						if(this.enemyStunned[e]){

							eKnockback = 64;

						}
						else{

							eKnockback = Math.abs(this.enemyVelocityX[e]) << 1;
							if(eKnockback == 0){

								eKnockback = 24;

							}

						}

						this.enemyHealth[e] -= 2;

						// The bounce goes right only when the enemy is right of the tower and
						// moving left; otherwise it goes left.
						if(this.enemyX[e] > this.towerX[effectedEnemy] && this.enemyVelocityX[e] < 0){

							this.applyImpulse(e, eKnockback, 0);
							this.level.addHitMark(this.enemyX[e] + 4, (this.enemyY[e] >> 8) + 8);

						}
						else{

							this.applyImpulse(e, -eKnockback, 0);
							this.level.addHitMark(this.enemyX[e] + 4, (this.enemyY[e] >> 8) + 8);

						}

					}

				}

			}

		}


		try{

			for(int t = 0; t < this.towerCount; ++t){

				if(this.towerActive[t]){
					this.updateTower(t);

				}/*Para spawnear las torres de a una cada cierto tiempo*/
				else if(!this.level.timeUp && (rng.nextInt() >>> 1 & 3) == 2 && this.idleTicks > 20 - this.level.stageIndex){

					this.spawnTower(t);

				}
				else{

					++this.idleTicks;

				}

			}

			for(int e = 0; e < this.enemyCount; ++e){

				if(this.enemyAlive[e]){

					this.updateEnemy(e);

				}/*Para spawnar los enemigos de a uno cada determinado tiempo*/
				else if(!this.level.timeUp && this.idleTicks > 20 - this.level.stageIndex){

					this.spawnEnemy(e);

				}
				else{

					++this.idleTicks;

				}

			}

			// Shots move after enemies and towers, so a shot spawned this tick also advances this
			// tick.
			for(int s = 0; s < 8; ++s){

				if(this.shotActive[s]){

					this.updateShot(s);

				}

			}

		}
		catch(Exception e){

			e.printStackTrace();

		}

	}


	/**
	 * Rolls 0 to 6 plus difficultyOffset. Results under 6 give a single block (type 7), and higher
	 * ones a column of roll - 5 segments. At stage 9 the offset is 3, so a roll of 5 becomes 8: a
	 * height of 3, with segments 0 to 3 each set to 4 + 1 = 5.
	 */
	private void spawnTower(int tower){

		int roll = (rng.nextInt() >>> 1) % 7;

		roll += this.difficultyOffset;

		if(roll < 6){

			this.towerType[tower] = 7;

		}
		else{

			this.towerType[tower] = 8;
			this.towerHeight[tower] = roll - 5;

			for(int seg = 0; seg < 10; ++seg){
				if(seg < this.towerHeight[tower] + 1){
					this.towerSegments[tower][seg] = 4 + (this.difficultyOffset >> 1);

				}
				else{
					this.towerSegments[tower][seg] = 0;
				}
			}


		}

		this.initTower(tower);

	}

	/**
	 * Draws a roll below difficulty and subtracts weights until it goes negative. Roll 50 leaves
	 * 10 after type 0 and -15 after type 1, so type 1; roll 39 gives type 0.
	 */
	private void spawnEnemy(int enemy) {
		int roll = (rng.nextInt() >>> 1) % this.difficulty;
		int t = 0;
		while(roll >= 0 && t < spawnWeights.length){
			roll -= spawnWeights[t++];
	    }
		this.enemyTypes[enemy] = t - 1;
		this.initEnemy(enemy);
	}

	/*Sube en 5 el peso del primer tipo de malo que no supera
	 * el peso medio, y la dificultad total.
	 */
	public void increaseDifficulty(){
		// First call: the average is 100 / 5 = 20, so 40 and 25 are skipped, 15 becomes 20, and
		// difficulty becomes 105.
		int i;
		for(i = 0; spawnWeights[i] > this.difficulty / spawnWeights.length; ++i){
		}
		spawnWeights[i] = (byte)(spawnWeights[i] + 5);
		this.difficulty = (short)(this.difficulty + 5);
	}



}
