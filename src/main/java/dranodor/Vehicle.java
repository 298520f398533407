/*
 * Player vehicle state and per-frame movement inside the level it holds. steer turns actions into
 * velocity changes. update applies friction, converts velocity into a pixel step through moveDivX
 * and moveDivY, keeps the step within stage bounds, then picks a facing direction. renderShadow
 * and renderShip draw it with damage blinking and a random bob, and renderShip uses the bobOffset
 * set by the latest renderShadow. spawn fixes the start point, while takeDamage, startFall and die
 * move the vehicle through damaged, falling and dead, with die spending a life.
 */
package dranodor;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Vehicle
{
    private int startX;
    private int startY;
    public int   posX;
    public int   posY;
    public int   jumpCounter = 0;    
    public int   energy;
    public int   bonuses = 0;
    public int   bonusTally = 0;
    public int   energyTally = 0;
    /**
     * Remaining blink frames after a hit; counted down in renderShadow, not in update.
     */
    private int   damageTimer = 0;
    public boolean  damaged = false;
    public int   cooldown = 0;   
    private int   accelX = 40;
    private int   accelY = 40;
    private int   frictionX = 19;
    private int   frictionY = 19;
    /**
     * Divisors turning velocity into pixels per frame: velX 250 gives 250/55 = 4 px, while velY
     * 250 gives 250/11 = 22 px.
     */
    public int   moveDivX = 55;
    public int   moveDivY = 11;
    private int   maxVelX = 250;
    private int   maxVelY = 250;
    public int   velX = 0;
    public int   velY = 0;
    public int   deltaX = 0;
    public int   deltaY = 0;    
    public int   pushSpeed = 6;
    public boolean  needsRedraw = false;
    public boolean  hurt = false;
    GameScreen   level;
    public int   direction;
    /**
     * Ring of the last three directions used by smoothDirection; historyIndex is the next slot to
     * be written.
     */
    private int[]   dirHistory = new int[]{3, 3, 3};
    private int   historyIndex = 0;
    public Random   rng = new Random();
    public int   lives = 1;
    public int   score = 0;
    public int   shownScore = 0;
    public boolean  bumped = false;
    public boolean  active = true;
    public boolean  falling = false;
    public boolean  dead = false;
    public boolean  launching;
    public boolean  braking;
    public boolean  forceMove;
    public boolean  slippery;
    public boolean  movingLeft;
    public boolean  movingRight;
    public boolean  stuck;
    /**
     * 0 or 1, chosen at random on each shadow draw; 1 moves the ship 2 px right and down and lifts
     * the shadow 3 px.
     */
    public int   bobOffset = 0;

    public SpriteSheet   mainSprites;
    public SpriteSheet   flipSprites;

    public Vehicle(GameScreen parent, SpriteSheet v1, SpriteSheet v2)
    {
        level = parent;
        mainSprites = v1;
        flipSprites = v2;
        // Starts with 3 lives, overriding the field default of 1. spawn and reset leave lives and
        // score untouched.
        lives = 3;
        score = 0;
        shownScore = 0;
        bonuses = 0;
        bonusTally = 0;
        energyTally = 0;
    }

    /**
     * Records the point that reset returns to. Setting launching makes updateDirection raise the
     * vehicle 2 px per frame until it reaches y 80.
     */
    public void spawn(int x, int y)
    {
        startX = x;
        startY = y;
        braking = false;
        forceMove = false;
        stuck = false;
        movingRight = false;
        movingLeft = false;
        slippery = false;
        launching = true;
        deltaX = 0;
        deltaY = 0;
        reset();
        active = true;
    }

    /**
     * Restores energy to 100, clears velocity, motion flags and the bonus and energy tallies, and
     * moves back to the start point. Lives and score are kept.
     */
    public void reset()
    {
        cooldown = 0;
        posX = startX;
        posY = startY;
        jumpCounter = 0;
        deltaX = 0;
        deltaY = 0;
        energy = 100;
        stuck = false;
        launching = true;
        falling = false;
        dead = false;
        braking = false;
        movingRight = false;
        movingLeft = false;
        slippery = false;
        forceMove = false;
        velX = 0;
        velY = 0;
        bonuses = 0;
        bonusTally = 0;
        energyTally = 0;
    }

    /**
     * Has no effect while level.invincible is set. Otherwise energy drops by severity with no
     * lower bound, a 16-step blink starts, and track 8 is requested once.
     */
    public void takeDamage(int severity)
    {
        if (!(level.invincible))
        {
            energy -= severity;
            damageTimer = 16;
            damaged = true;
            level.sound.playTrackOnce((byte) 8);
        }
    }

    public void steer(int action)
    {
        // Actions 2 and 8 lower and raise velY; 4 and 6 lower and raise velX. Each step is applied
        // only while the velocity is inside its limit, so a value can pass the limit by one step:
        // velX 230 + 40 becomes 270.
        switch (action)
        {
            case 2:
            {
                // The upward step is frictionY (19) against a limit of -254, so upward speed
                // builds more slowly than downward speed (40 per step).
                if (velY > (-4 - maxVelY))
                    velY -= frictionY;
            }
            break;

            case 4:
            {
                if (velX > -maxVelX)
                    velX -= accelX;
                // Steering sideways also slows level scrolling by 1 per call, never taking it
                // below 16.
                if (level.scrollSpeed > 16)
                    level.scrollSpeed--;
            }
            break;

            case 6:
            {
                if (velX < maxVelX)
                    velX += accelX;
                if (level.scrollSpeed > 16)
                    level.scrollSpeed--;
            }
            break;

            case 8:
            {
                if (velY < maxVelY)
                    velY += accelY;
            }
            break;
        }
    }

    /**
     * Each call sinks the vehicle 3 px. Once y passes 135, it calls die.
     */
    public void startFall()
    {
        falling = true;
        dead = false;
        posY += 3;

        if (posY > 135)
        {
            die();
        }
    }

    public void die()
    {
        // The track is started only when the sound manager reports nothing playing.
        if (!(level.sound.isPlaying()))
        {
            System.out.println("sonando el about d morir");
            level.sound.playTrackOnce((byte) 2);
        }

        dead = true;
        falling = false;
        // Parking at y 150 moves the vehicle off the area that update otherwise allows for a body
        // at y 0..144. Losing a life never takes lives below 0.
        posY = 150;

        if (--lives < 0)
            lives = 0;
    }

    public void update()
    {
        // While dead or inactive, no movement happens, but updateDirection still runs on every
        // call.
        if ((dead == false) && (active == true))
        {
            // Only negative energy starts a fall, and exactly 0 does not; this method only sets
            // the flag and does not move the vehicle down.
            if (energy < 0)
            {
                falling = true;
            }

            if (cooldown > 0)
            {
                --cooldown;
            }

            int actionX = 1;
            int actionY = 1;
            int slipFrict = 0;

            if (slippery)
            {
                slipFrict = 10;
            }

            // Horizontal friction is skipped while braking, unless forceMove is set. Being
            // slippery adds 10 to it: velX 100 becomes 81, or 71 when slippery. The result stops
            // at zero rather than crossing it.
            if ((!(braking)) || (forceMove))
            {
                if (velX > 0)
                {
                    velX -= frictionX + slipFrict;

                    if (velX < 0)
                    {
                        velX = 0;
                    }
                }
                else if (velX < 0)
                {
                    velX += frictionX + slipFrict;

                    if (velX > 0)
                    {
                        velX = 0;
                    }
                }
            }

            // Vertical decay is uneven and does not stop at zero: positive velY loses 40 per frame
            // and negative gains 19. So 30 becomes -10, then 9, then -31.
            if (velY > 0)
                velY -= accelY;
            else if (velY < 0)
                velY += frictionY;

            // Integer division truncates toward zero: velX 100 gives 1 px, velY -30 gives -2 px,
            // and any velX between -54 and 54 gives no horizontal step.
            deltaX = velX / moveDivX;
            deltaY = velY / moveDivY;

            // A step outside [level.stageIndex, level.maxX] is cancelled and velocity is reversed.
            // For example, deltaX 3 calls applyPush(-96, 0), which sets velX to -192.
            if (posX + deltaX < level.stageIndex)
            {
                actionX = 0;
                applyPush(-deltaX << 5, 0);
            }
            else if (posX + deltaX > level.maxX)
            {
                actionX = 0;
                applyPush(-deltaX << 5, 0);
            }

            // Vertical limits hold only while not falling: the 16-px body must stay within y
            // 0..160, so a falling vehicle can sink below.
            if (!(falling))
            {
                if (posY + 16 + deltaY > 160)
                    actionY = 0;
                else if (posY + deltaY < 0)
                    actionY = 0;
            }

            if (actionX != 0)
            {
                posX += deltaX;

                if (deltaX > 0)
                {
                    movingRight = true;
                }
                else
                {
                    movingLeft = true;
                }
            }

            // Both flags clear only when velX is exactly zero. Until then, each step sets one flag
            // without clearing the other, so both can be true at once; a step of 0 sets
            // movingLeft.
            if ((velX << 3) == 0)
            {
                movingRight = false;
                movingLeft = false;
            }

            // A blocked vertical step is dropped and velY is reduced by a further 19.
            if (actionY != 0)
                posY += deltaY;
            else
                velY -= frictionY;
        }

        updateDirection();
    }

    private void updateDirection()
    {
        // Once y reaches 80 or less, launching becomes false and stays false until spawn or reset
        // sets it again.
        if ((launching) && (posY > 80))
            posY -= 2;
        else
            launching = false;

        if (falling)
        {
            // >>> 1 makes the random value non-negative before % 7, giving a direction from 0 to
            // 6.
            direction = ((level.random.nextInt() >>> 1) % 7);
        }
        else
            switch (level.quantizeAngle((short)velX, (short)(velY - level.scrollSpeed)))
            {
                case -90:
                    direction = 6;
                    break;

                case -45:
                    direction = 5;
                    break;

                case -15:
                case 0:
                case 15:
                    direction = 3;
                    break;

                case 45:
                    direction = 1;
                    break;

                case 90:
                    direction = 0;
                    break;
            }
    }

    public void renderShip(Graphics g)
    {
        // Pausing removes any bob offset left over from the last shadow draw.
        if ((bobOffset == 1) && (level.paused))
            bobOffset = 0;

        boolean display = true;

        if (dead)
            display = false;

        if (display)
            try
            {
                // While damaged, the ship is drawn only on even damageTimer values, so it blinks
                // as renderShadow counts the timer down.
                if ((damaged == false) || ((damageTimer & 1) == 0))
                    drawFrame(g, direction, (short)(posX + (2 * bobOffset)), (short)(posY + (2 * bobOffset)));

                // Directions 0 and 6 give one spark just below the vehicle. A falling vehicle
                // gives two sparks jittered by up to ±4 px instead.
                if ((direction == 0) || (direction == 6))
                {
                    level.addSpark(posX + ((level.random.nextInt() >>> 1) & 3) - 2,

                                   posY + ((level.random.nextInt() >>> 1) & 7) + 8, 1,
                                   0);
                }
                else if (falling)
                {
                    level.addSpark(posX + ((level.random.nextInt() >>> 1) & 7) - 4,

                                   posY + ((level.random.nextInt() >>> 1) & 7) - 4, 0,
                                   0);
                    level.addSpark(posX + ((level.random.nextInt() >>> 1) & 7) - 4,

                                   posY + ((level.random.nextInt() >>> 1) & 7) - 4, 2,
                                   0);
                }
            }
            catch (Exception ie)
            {
            }

        needsRedraw = false;
    }

    public void renderShadow(Graphics g)
    {
        boolean display = true;

        // The damage countdown lives here: a timer of 16 reaches 0 after 16 calls, and damaged
        // clears on the 17th.
        if (damaged)
        {
            if (damageTimer > 0)
                --damageTimer;
            else
                damaged = false;
        }

        if (dead)
            display = false;
        else
        {
            try
            {
                if ((!(display)) || ((damaged) && ((damageTimer & 1) != 0)))
                {
                // do nothing
                }
                else
                {
                    // (nextInt() >>> 1) % 2 gives 0 or 1, picked again on every visible shadow
                    // draw.
                    bobOffset = (level.random.nextInt() >>> 1) % 2;

                    if (bobOffset == 2)
                        bobOffset = 0;

                    if (level.paused)
                        bobOffset = 0;

                    drawShadow(g, direction, (short)posX,
                               (short)(2 + posY - (bobOffset * 3)));
                }
            }
            catch (Exception ie)
            {
            }
        }
    }

    private void drawFrame(Graphics g, int frame, short scrX, short scrY)
    {
        // Smoothed directions 0 and 6 use main frames 0 and 2, directions 1 and 5 use flip-sheet
        // frames 1 and 0, and directions 2 to 4 use main frame 1.
        switch (smoothDirection(frame))
        {
            case 0:
                mainSprites.draw(g, 0, scrX, scrY, 0);

                break;

            case 1:
                flipSprites.draw(g, 1, scrX, scrY, 0);

                break;

            case 2:
            case 3:
            case 4:
            {
                mainSprites.draw(g, 1, scrX, scrY, 0);
            }
            break;

            case 5:
                flipSprites.draw(g, 0, scrX, scrY, 0);

                break;

            case 6:
                mainSprites.draw(g, 2, scrX, scrY, 0);

                break;
        }
    }

    private void drawShadow(Graphics g, int frame, short scrX, short scrY)
    {
        // Every direction draws shadow frame 0 shifted 2 px. The smoothDirection call still writes
        // a history slot, just as drawFrame's call does.
        switch (smoothDirection(frame))
        {
            case 0:
                level.shadowSprite.draw(g, 0, scrX + 2, scrY + 2, 0);

                break;

            case 1:
                level.shadowSprite.draw(g, 0, scrX + 2, scrY + 2, 0);

                break;

            case 2:
            case 3:
            case 4:
            {
                level.shadowSprite.draw(g, 0, scrX + 2, scrY + 2, 0);
            }
            break;

            case 5:
                level.shadowSprite.draw(g, 0, scrX + 2, scrY + 2, 0);

                break;

            case 6:
                level.shadowSprite.draw(g, 0, scrX + 2, scrY + 2, 0);

                break;
        }
    }

    // A direction that matches neither of the two previous ones is
    // replaced by the previous direction.
    private int smoothDirection(int direction)
    {
        // Previous slots wrap within the ring: at index 0 they are 2 and 1, at index 1 they are 0
        // and 2, and at index 2 they are 1 and 0.
        int prevIdx1 = (historyIndex - 1 < 0) ? 2 : historyIndex - 1;
        int prevIdx2 = (historyIndex - 2 < 0) ? historyIndex + 1
                                                    : historyIndex - 2;

        dirHistory[historyIndex] = direction;

        int result;

        // Starting from history {3,3,3} at index 0, a 5 is stored but 3 is returned. A second 5
        // then matches the stored one and is returned, so a new direction appears on its second
        // consecutive call.
        if ((direction == dirHistory[prevIdx1]) ||
                (direction == dirHistory[prevIdx2]))
            result = direction;
        else
            result = dirHistory[prevIdx1];

        historyIndex = (historyIndex == 2) ? 0 : historyIndex + 1;

        return result;
    }

    /**
     * A zero component leaves that velocity as it is. A nonzero one replaces it with twice the
     * value, rather than adding to it.
     */
    public void applyPush(int pushX, int pushY)
    {
        if (pushX != 0)
        {
            velX = pushX << 1;
        }

        if (pushY != 0)
        {
            velY = pushY << 1;
        }
    }
}
