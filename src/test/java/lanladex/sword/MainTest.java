/*
 * Drives Main's gameplay through the running loop: the tutorial start, jumping, throwing and
 * taking back the sword, dashing, wall touches that turn the player, advance the cycle and reroll
 * spikes, landing, enemy groups arriving, kills, pickups, and game over against the high score.
 * Main's fields are changed only inside onGame, so on the jME thread, and waitFor or frames() lets
 * the loop act before anything is checked. The helpers build on startGame: throwSword returns the
 * slot of the stuck sword, arrive forces a wall touch at a chosen cycle and group, arrival returns
 * a stopped unit of one type, and gameOver ends a game of score 5. Units and effects are checked
 * by their numeric type codes.
 */
package lanladex.sword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jme3.math.ColorRGBA;

import org.junit.Test;

import java.util.Random;

public class MainTest extends RunningGame {

    @Test
    public void tutorialWaitsTwoSecondsThenATouchStartsTheFirstGame() throws Exception {
        // Before any touch two effects of type 10 exist and the buttons are not attached.
        assertEquals(2, effects(10));
        assertNull(onGame(() -> main.buttonNode.getParent()));
        // With time back at 0 the tutorial's two seconds have not passed, so this tap must not
        // start a game and gamePaused stays true.
        onGame(() -> main.time = 0);
        tap(10, 10);
        assertTrue(onGame(() -> main.gamePaused));

        // Once the game starts, the player in slot 0 is type 0 and the only unit, 46 block slots
        // are in use, the buttons are attached and one type-7 effect exists.
        startGame();
        onGame(() -> {
            assertEquals(0, main.unitType[0]);
            assertEquals(1, main.unitCount);
            int blocks = 0;
            for (boolean spawned : main.blockSpawned) {
                blocks += spawned ? 1 : 0;
            }
            assertEquals(46, blocks);
            assertNotNull(main.buttonNode.getParent());
        });
        assertEquals(1, effects(7));
    }

    @Test
    public void jumpAddsUpwardSpeedShowsDustAndCoolsTheButton() throws Exception {
        startGame();
        // A jump gives upward speed, starts jumpTimer, lowers the red channel of button 0's
        // colour, and moves the button's z below the camera's z plus UIDepth.
        tapButton(0);
        onGame(() -> {
            assertTrue(main.unitVelocity[0].y > 0);
            assertTrue(main.jumpTimer > 0);
            ColorRGBA color = (ColorRGBA) main.buttonMat[0].getParam("Color").getValue();
            assertTrue(color.r < 1);
            assertTrue(main.buttonGeo[0].getLocalTranslation().z < main.getCamera().getLocation().z + main.UIDepth);
        });
        assertTrue(effects(0) > 0);
    }

    /** Holds the player still mid-arena, throws the sword and waits until it sticks; returns its slot. */
    int throwSword() throws Exception {
        startGame();
        onGame(() -> {
            // Zero walk speeds for types 0 and 3 and zero x speed keep the player at levelWidth *
            // blockScale, the split between the two halves, while the sword flies.
            main.unitWalkVelocity[0] = main.unitWalkVelocity[3] = main.unitVelocity[0].x = 0;
            main.unitPosition[0].x = main.levelWidth * main.blockScale;
        });
        // With the attack ready, button 1 must show texture 1 when the player faces left and
        // texture 2 when it faces right.
        waitFor(() -> main.unitAttackTimer[0] == 0);
        onGame(() -> {
            int thrown = main.unitDirection[0].x < 0 ? 1 : 2;
            assertSame(main.buttonTexture[thrown], main.buttonMat[1].getTextureParam("ColorMap").getTextureValue());
        });
        tapButton(1);
        // The thrown sword is the first spawned type-5 effect, or -1 if none; it turns into type 6
        // once it sticks.
        int sword = onGame(() -> {
            for (int i = 0; i < main.maxEffects; i++) {
                if (main.effectSpawned[i] && main.effectType[i] == 5) {
                    return i;
                }
            }
            return -1;
        });
        assertTrue(sword >= 0);
        waitFor(() -> main.effectType[sword] == 6);
        return sword;
    }

    @Test
    public void throwBouncesOffTheFirstWallAndSticksAtTheOther() throws Exception {
        int sword = throwSword();
        // The swordless player becomes type 3. Facing right, the sword bounces off the right wall
        // and sticks at exactly leftBound, and the other way round when facing left; button 1 then
        // shows texture 3 or 4 by facing.
        onGame(() -> {
            assertEquals(3, main.unitType[0]);
            float wall = main.unitDirection[0].x > 0 ? main.leftBound : main.rightBound;
            assertEquals(wall, main.effectPosition[sword].x, 0);
            int dash = main.unitDirection[0].x < 0 ? 3 : 4;
            assertSame(main.buttonTexture[dash], main.buttonMat[1].getTextureParam("ColorMap").getTextureValue());
        });
    }

    @Test
    public void swordlessAttackDashes() throws Exception {
        startGame();
        onGame(() -> {
            // A type-3 player with its attack ready dashes: its x speed exceeds type 3's walk
            // speed and type-4 effects appear.
            main.unitType[0] = 3;
            main.unitAttackTimer[0] = 0;
        });
        tapButton(1);
        assertTrue(onGame(() -> Math.abs(main.unitVelocity[0].x) > main.unitWalkVelocity[3]));
        assertTrue(effects(4) > 0);
    }

    @Test
    public void swordlessPlayerTakesBackAStuckSwordInReach() throws Exception {
        int sword = throwSword();
        // Standing on the stuck sword turns the player back to type 0, and two frames later no
        // type-6 effect is left.
        onGame(() -> main.unitPosition[0].set(main.effectPosition[sword].x, main.effectPosition[sword].y, main.unitDepth));
        waitFor(() -> main.unitType[0] == 0);
        frames();
        assertEquals(0, effects(6));
    }

    @Test
    public void touchingASideWallTurnsThePlayerAndRerollsSpikesOnTheFarHalf() throws Exception {
        startGame();
        // With both spike chances at 1, every block the reroll picks gets spikes; one type-0 block
        // is spiked by hand first and returned, or -1 if none.
        int spiked = onGame(() -> {
            main.spikeChanceBase = main.spikeChanceMax = 1;
            for (int i = 0; i < main.maxBlocks; i++) {
                if (main.blockType[i] == 0) {
                    main.blockSpiked[i] = true;
                    return i;
                }
            }
            return -1;
        });
        int cycle = onGame(() -> main.cycle);
        touchLeftWall();
        // The cycle rising by one shows that the wall touch has been handled.
        waitFor(() -> main.cycle == cycle + 1);
        onGame(() -> {
            assertEquals(1, main.unitDirection[0].x, 0);
            for (int i = 0; i < main.maxBlocks; i++) {
                boolean farHalf = main.blockPosition[i].x > main.levelWidth * main.blockScale;
                // After the turn the player faces right; every non-corner block on the right half,
                // except the one spiked by hand, is spiked, and every other block is not.
                assertEquals(farHalf && !main.blockCorner[i] && i != spiked, main.blockSpiked[i]);
            }
        });
        assertTrue(effects(11) > 0);
    }

    @Test
    public void landingHardBouncesAndLandingSoftlySettles() throws Exception {
        startGame();
        // floor is the player's resting y, lowerBound plus its size; from 0.05 above it, falling
        // at -0.5 bounces the player up, while -0.3 settles it exactly on floor.
        float floor = onGame(() -> main.unitSize[0] + main.lowerBound);
        onGame(() -> {
            main.unitPosition[0].y = floor + .05f;
            main.unitVelocity[0].y = -.5f;
        });
        frames();
        assertTrue(onGame(() -> main.unitPosition[0].y > floor));
        onGame(() -> {
            main.unitPosition[0].y = floor + .05f;
            main.unitVelocity[0].y = -.3f;
        });
        frames();
        assertEquals(floor, onGame(() -> main.unitPosition[0].y), 0);
    }

    /** Lets the announced group arrive at the next wall touch, at a cycle that spawns. */
    void arrive(int cycle, int group) throws Exception {
        onGame(() -> {
            // Cycle and group are set before the wall touch, so that touch brings in the chosen
            // group.
            main.cycle = cycle;
            main.nextUnitSpawn = group;
        });
        touchLeftWall();
        waitFor(() -> main.cycle == cycle + 1);
    }

    int units(int type) throws Exception {
        return onGame(() -> {
            int count = 0;
            // Slot 0 is the player, so only enemy slots are counted.
            for (int i = 1; i < main.maxUnits; i++) {
                count += main.unitSpawned[i] && main.unitType[i] == type ? 1 : 0;
            }
            return count;
        });
    }

    /** Starts a game, lets the group arrive and stops its first unit of the type; returns its slot. */
    int arrival(int group, int type) throws Exception {
        startGame();
        // Cycle 3 spawns; the unit found is stopped so that it stays where a test puts it, and -1
        // means none of that type came.
        arrive(3, group);
        int unit = onGame(() -> {
            for (int i = 1; i < main.maxUnits; i++) {
                if (main.unitSpawned[i] && main.unitType[i] == type) {
                    return i;
                }
            }
            return -1;
        });
        onGame(() -> main.unitVelocity[unit].zero());
        return unit;
    }

    @Test
    public void theAnnouncedSwarmersArriveAndKick() throws Exception {
        int swarmer = arrival(0, 1);
        // Group 0 brings three type-1 units and type-8 effects; half a unit from the player with
        // its timer at 0, the swarmer kicks, and type-11 effects follow.
        assertEquals(3, units(1));
        assertTrue(effects(8) > 0);
        onGame(() -> {
            main.unitPosition[swarmer].set(main.unitPosition[0]).addLocal(.5f, 0, 0);
            main.unitAttackTimer[swarmer] = 0;
        });
        waitFor(() -> main.unitAttackTimer[swarmer] > 0);
        assertTrue(effects(11) > 0);
    }

    @Test
    public void eachCycleDrawsTheNextGroupFromItsLevelRow() throws Exception {
        startGame();
        // A Random whose nextInt always returns bound - 1 always takes the last choice, so the
        // groups are fixed: cycles 9, 12, 33 and 36 announce groups 1, 2, 3 and 4.
        onGame(() -> main.random = new Random() {
            @Override
            public int nextInt(int bound) {
                return bound - 1;
            }
        });
        int[][] cycleAndGroup = {{9, 1}, {12, 2}, {33, 3}, {36, 4}};
        for (int[] row : cycleAndGroup) {
            arrive(row[0], -1);
            assertEquals(row[1], (int) onGame(() -> main.nextUnitSpawn));
        }
    }

    @Test
    public void aFullUnitTableAnnouncesCometsThatThenCross() throws Exception {
        startGame();
        // A full unit table makes the touch at cycle 3 announce group 5 with one type-9 effect;
        // once slots are free again, group 5 arriving at cycle 6 brings type-11 effects.
        onGame(() -> main.unitCount = main.maxUnits);
        arrive(3, -1);
        assertEquals(5, (int) onGame(() -> main.nextUnitSpawn));
        assertEquals(1, effects(9));
        onGame(() -> main.unitCount = 1);
        arrive(6, 5);
        assertTrue(effects(11) > 0);
    }

    @Test
    public void theThrownSwordKillsAnEnemyWithBloodAndShake() throws Exception {
        int swarmer = arrival(0, 1);
        onGame(() -> {
            // The swarmer is placed four units ahead of the player and the attack readied;
            // cameraShake starts at 0, so any later value comes from the kill, along with type-3
            // and type-2 effects.
            main.unitPosition[swarmer].set(main.unitPosition[0]).addLocal(4 * main.unitDirection[0].x, 0, 0);
            main.unitAttackTimer[0] = 0;
            main.cameraShake = 0;
        });
        tapButton(1);
        waitFor(() -> !main.unitSpawned[swarmer]);
        assertTrue(effects(3) > 0);
        assertTrue(effects(2) > 0);
        assertTrue(onGame(() -> main.cameraShake > 0));
    }

    @Test
    public void spikesKillThePlayerButSpareImmuneEnemies() throws Exception {
        int swarmer = arrival(0, 1);
        // The swarmer waits by the left wall at y 3 while the player is put on a spiked block; the
        // swarmer must outlive the player.
        onGame(() -> main.unitPosition[swarmer].set(main.leftBound + 1, 3, main.unitDepth));
        killPlayer();
        assertTrue(onGame(() -> main.unitSpawned[swarmer]));
    }

    @Test
    public void aDroneShotKillsThePlayer() throws Exception {
        int drone = arrival(1, 2);
        // Group 1 brings a type-2 unit; three units to the player's right, facing left, with its
        // attack ready, its shot must remove the standing player.
        onGame(() -> {
            main.unitWalkVelocity[0] = 0;
            main.unitPosition[drone].set(main.unitPosition[0]).addLocal(3, 0, 0);
            main.unitDirection[drone].x = -1;
            main.unitAttackTimer[drone] = 0;
        });
        waitFor(() -> !main.unitSpawned[0]);
    }

    @Test
    public void aPickupScoresGlowsAndTheNextAppearsOnTheFarHalf() throws Exception {
        startGame();
        onGame(() -> {
            // Moves the player onto each type-7 effect; once the score is 1, text glows and the
            // new pickup stands at rightBound minus two blocks.
            for (int i = 0; i < main.maxEffects; i++) {
                if (main.effectSpawned[i] && main.effectType[i] == 7) {
                    main.unitPosition[0].set(main.effectPosition[i].x, main.effectPosition[i].y, main.unitDepth);
                }
            }
        });
        waitFor(() -> main.score == 1);
        frames();
        onGame(() -> {
            assertTrue(main.textGlow > 0);
            for (int i = 0; i < main.maxEffects; i++) {
                if (main.effectSpawned[i] && main.effectType[i] == 7) {
                    assertEquals(main.rightBound - 2 * main.blockScale, main.effectPosition[i].x, 0);
                }
            }
        });
        assertEquals(1, effects(7));
    }

    /** Ends a game of score 5 against the given high score; returns how many result images show. */
    int gameOver(int highScore) throws Exception {
        startGame();
        // A score of 5 above the given high score shows two type-12 effects; a score equal to it
        // shows one.
        Main.highScore = highScore;
        onGame(() -> main.score = 5);
        killPlayer();
        frames();
        return effects(12);
    }

    @Test
    public void deathShowsTheNewHighScoreOnceAndATouchAfterASecondRestarts() throws Exception {
        // Beating 3 stores 5 and doubles text[0]'s size; a tap before gameOverDelay changes
        // nothing, and a tap after it respawns the player with score 0.
        assertEquals(2, gameOver(3));
        assertEquals(5, Main.highScore);
        assertEquals(2 * main.scoreSize, onGame(() -> main.text[0].getSize()), 0);
        tap(10, 10);
        assertFalse(onGame(() -> main.unitSpawned[0]));
        assertEquals(2, effects(12));
        waitFor(() -> main.gameOverTimer >= main.gameOverDelay);
        tap(10, 10);
        assertTrue(onGame(() -> main.unitSpawned[0] && main.score == 0));
    }

    @Test
    public void aScoreEqualToTheHighScoreIsAnOrdinaryGameOver() throws Exception {
        // A tie leaves the high score at 5.
        assertEquals(1, gameOver(5));
        assertEquals(5, Main.highScore);
    }
}
