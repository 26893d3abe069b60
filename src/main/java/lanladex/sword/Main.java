/*
 * Runs a one-screen arena game on jMonkeyEngine that keeps every entity in fixed-size parallel
 * arrays indexed by slot: units (slot 0 is the player), the ring of border blocks, and short-lived
 * effects. Each frame, simpleUpdate moves units, then blocks, then effects while the game is
 * unpaused, and it always runs updateInterface. updateInterface resets the per-frame sound budget,
 * reads the shared static pointer arrays, routes touches to the two world-space buttons, and
 * places the camera, buttons and score text. Each time the player reaches a side wall, cycleLevel
 * rerolls the spikes on the far half of the arena and releases the enemy wave it announced on its
 * previous spawning call.
 */
package lanladex.sword;

import com.jme3.app.SimpleApplication;
import com.jme3.audio.AudioNode;
import com.jme3.collision.CollisionResults;
import com.jme3.font.BitmapText;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Matrix3f;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Box;
import com.jme3.texture.Texture;

import java.util.Random;

public class Main extends SimpleApplication {
    /**
     * Counts game overs. When it reaches adPeriod, updateInterface sets the public static
     * displayAd flag and starts the count again from 0.
     */
    private int adCounter;
    /**
     * cycle counts cycleLevel calls since newGame and drives both the spike chance and the wave
     * choice. gameOverTimer counts frames since the player died; its value 0 tells updateInterface
     * that the game-over banners and sound are still due.
     */
    int cycle, gameOverTimer;
    /**
     * Number of frames jumpTimer counts down after each jump. While it is nonzero, the jump button
     * does nothing and is drawn darkened and sunk back in proportion to the frames left.
     */
    int jumpCooldown = 20;
    /**
     * playerJumpAccel is added to the player's vertical velocity on a jump and to horizontal
     * velocity on a dash. bounceLimit is the smallest rebound speed kept after a floor bounce.
     * swordPickupRange is an x/y distance to a stuck sword.
     */
    float playerJumpAccel = 0.4f, bounceLimit = .1f, swordPickupRange = 3;
    float enemyBufferRange = 5;
    int jumpTimer;
    /**
     * spawnUnit forces every unit's z to unitDepth. The spike chance is 0.1 + 0.001 * cycle,
     * capped at 0.5, so the cap is first reached at cycle 400. spikeSpeed is the per-frame speed
     * of the effect shown when a spike retracts.
     */
    float unitDepth = .5f, spikeChanceBase = .1f, spikeIncrease = .001f, spikeChanceMax = .5f, spikeSpeed = .01f;
    /**
     * Knockback applied to the player by the two kicking enemy types. Type 1 guarantees the player
     * at least 0.2 horizontal and 0.4 upward speed; type 4 guarantees 0.8 horizontal speed, in the
     * kicker's facing direction.
     */
    Vector3f smallKickerKick = new Vector3f(.2f, .4f, 0);
    Vector3f bigKickerKick = new Vector3f(.8f, 0, 0);

    /**
     * Row i lists the wave codes cycleLevel may pick while cycle is at least levelThreshhold[i]
     * and below the next threshold. For example, cycle 15 passes 12 but not 24, so it picks from
     * row 1, {0, 1, 2}. The last row applies to every cycle from 36 up.
     */
    int[][] levelSpawns = {{0, 1}, {0, 1, 2}, {0, 1, 2, 3}, {0, 1, 2, 3, 4}};
    int[] levelThreshhold = {0, 12, 24, 36};
    /**
     * nextUnitSpawn is the wave already announced by warning effects. newGame sets it to -1, so
     * the first spawning call to cycleLevel releases nothing and only chooses. textGlow is set to
     * 60 on each pickup and counts down to 0. unitCount is compared with maxUnits to detect a full
     * unit pool.
     */
    int nextUnitSpawn = 0, time, score, textGlow, unitCount;
    /**
     * True from launch until the first touch after the tutorial. While it is true, simpleUpdate
     * skips units, blocks and effects, but updateInterface still runs and still advances time.
     */
    boolean gamePaused = true;

    /**
     * Arena size in blocks. The ring newGame builds is 10 blocks wide and 15 high, corners
     * included.
     */
    int levelWidth = 10;
    int levelHeight = 15;
    float scoreSize = 0.15f;
    int textGlowMax = 60;

    private int adPeriod = 3;

    /**
     * Per-frame velocity change. unitGravity shares this same instance for the falling types, and
     * blood effects use 0.4 times it as their acceleration.
     */
    Vector3f gravity = new Vector3f(0, -.009f, 0);
    /**
     * 10 * 2 + (15 - 2) * 2 = 46 slots. That is exactly the number newGame places: 4 corners, 8
     * top, 8 bottom and 13 on each side wall.
     */
    int maxBlocks = levelWidth * 2 + (levelHeight - 2) * 2;
    Vector3f[] blockPosition = new Vector3f[maxBlocks];
    // blocks
    boolean[] blockSpawned = new boolean[maxBlocks];

    int[] blockType = new int[maxBlocks];
    boolean[] blockSpiked = new boolean[maxBlocks];
    boolean[] blockCorner = new boolean[maxBlocks];
    Geometry[] blockGeo = new Geometry[maxBlocks];
    Material[] blockMat = new Material[maxBlocks];
    Node blockNode = new Node();
    float blockScale = 1;
    /**
     * With blockScale 1, left and lower are 1.5, right is 18.5 and upper is 28.5. Wall blocks are
     * centred at x 1 and 19 and at y 1 and 29, with half-size 1. So each bound lies between a
     * block's centre and its inner edge, which is how spikeRetract tells which wall a block sits
     * on.
     */
    float leftBound = (blockScale * 2) - (blockScale / 2);
    float rightBound = (levelWidth - 1) * 2 * blockScale + (blockScale / 2);
    float upperBound = (levelHeight - 1) * 2 * blockScale + (blockScale / 2);
    float lowerBound = (blockScale * 2) - (blockScale / 2);
    /**
     * Spiked textures sit 4 above their plain type. cycleLevel never spikes corner blocks, so the
     * +4 lookup in updateWorld only meets types 0 to 3.
     */
    int blockTypes = 12;
    Texture[] blockTexture = new Texture[blockTypes];
    // 0 - right wall; 1 - left wall; 2 - top; 3 - bottom; 4 to 7 - spiked versions of 0 to 3;
    // 8 - corner top left; 9 - corner top right; 10 - corner lower left; 11 - corner lower right

    // units
    int maxUnits = 13, unitWalkSprites = 4, unitSwagPeriod = 32;
    /**
     * unitSwagScale is radians of sway per sway step. unitZOffsetScale shifts slot i to z -0.02 *
     * i when drawn, so overlapping units do not share a depth.
     */
    float unitSwagScale = .004f, unitZOffsetScale = -0.02f;
    int unitWalkPeriod = unitSwagPeriod / unitWalkSprites;

    /**
     * Per-slot unit state, meaningful only where unitSpawned is true. Slot 0 is reserved for the
     * player because spawnUnit starts non-player types at slot 1.
     */
    Vector3f[] unitPosition = new Vector3f[maxUnits];
    Vector3f[] unitDirection = new Vector3f[maxUnits];
    Vector3f[] unitVelocity = new Vector3f[maxUnits];
    boolean[] unitSpawned = new boolean[maxUnits];
    int[] unitType = new int[maxUnits];
    /**
     * Index into the unit's texture row: 0 at spawn, 2 to 9 while walking, 10 and 11 while
     * airborne, 12 and 13 while attacking. Within each pair the even index faces right.
     */
    int[] unitSprite = new int[maxUnits];
    int[] unitWalkSprite = new int[maxUnits];

    /**
     * unitAttackTimer counts down to 0, after which the unit may attack again. While it is still
     * within unitAttackDuration of its full cooldown, updateUnits shows the attack sprite.
     */
    int[] unitAttackTimer = new int[maxUnits];
    int[] unitSwagTimer = new int[maxUnits];
    int[] unitWalkTimer = new int[maxUnits];
    Geometry[] unitGeo = new Geometry[maxUnits];
    Material[] unitMat = new Material[maxUnits];
    Node unitNode = new Node();

    // Type data
    boolean[] unitAttacks = {false, true, true, false, true, false, false};
    int[] unitAttackCooldown = {120, 180, 240, 120, 180, 90, 45};
    boolean[] unitPeriodic = {false, false, false, false, false, true, true};
    int[] unitPeriod = {0, 0, 0, 0, 0, 90, 30};
    int[] unitAttackDuration = {30, 15, 15, 30, 15, 15, 10};
    float[] unitSize = {.9f, 1f, 1.1f, .9f, 1.1f, 1.5f, 1.5f};
    // horizontal walk velocity
    float[] unitWalkVelocity = {.1f, .05f, 0.02f, .1f, .075f, 0.02f, .05f};
    /**
     * Wide types are scaled 1.5 times as wide as they are tall in spawnUnit. unitSize is a
     * half-size used for bounds, floor contact and hit distance.
     */
    boolean[] unitWideTexture = {true, false, false, true, true, false, true};
    /**
     * Types 2 and 5 get zero gravity, so they keep whatever vertical speed they are given.
     */
    Vector3f[] unitGravity = {gravity, gravity, Vector3f.ZERO, gravity, gravity, Vector3f.ZERO, gravity};
    /**
     * Maximum x/y distance to the player at which a range-attacking type fires once its timer
     * reaches 0. Types 0 and 3 have range 0 and unitAttacks false, so they never attack this way.
     */
    float[] unitRange = {0, 1.2f, 7, 0, 1.25f, 4, 4};
    /**
     * Only types 0 and 3, the two player forms, are killed by spiked blocks in updateWorld.
     */
    boolean[] unitSpikeImmune = {false, true, true, false, true, true, true};

    /**
     * Each unit type loads 14 textures, matching the sprite indices 0 to 13 used by updateUnits.
     * backgroundLayers is set in the constructor.
     */
    int unitTypes = 7, spritesPerUnit = 14, backgroundLayers;
    Texture[][] unitTexture = new Texture[unitTypes][spritesPerUnit];

    Geometry[] backGeo;
    // unshaded plain material, for sprites
    Material[] backMat;
    Texture[] backTexture;
    float[] backgroundZ;
    float[] backgroundSize;
    float[] backgroundY;

    /**
     * Pool of 40 effect slots shared by projectiles, pickups, particles, warnings and banners.
     * When every slot is busy, spawnEffect drops the request silently.
     */
    int maxEffects = 40;
    Geometry[] effectGeo = new Geometry[maxEffects];
    Material[] effectMat = new Material[maxEffects];
    Vector3f[] effectPosition = new Vector3f[maxEffects];
    Vector3f[] effectVelocity = new Vector3f[maxEffects];
    Vector3f[] effectAccel = new Vector3f[maxEffects];
    float[] effectRotation = new float[maxEffects];
    float[] effectSize = new float[maxEffects];
    int[] effectType = new int[maxEffects];
    int[] effectSprite = new int[maxEffects];
    int[] effectLife = new int[maxEffects];
    int[] effectFade = new int[maxEffects];
    boolean[] effectSpawned = new boolean[maxEffects];
    boolean[] effectDirected = new boolean[maxEffects];
    boolean[] effectHitsPlayer = new boolean[maxEffects];
    boolean[] effectHitsEnemies = new boolean[maxEffects];
    boolean[] effectLethal = new boolean[maxEffects];
    float[] effectRadius = new float[maxEffects];
    float[] effectGrowth = new float[maxEffects];
    int[] effectBounces = new int[maxEffects];

    /**
     * Types load effectTypeSprites[i] textures each, so type 12 has only three. Animated types
     * step through effectSpritesPerType frames every 15 frames in updateEffects.
     */
    int effectTypes = 13, effectSpritesPerType = 5;
    int[] effectTypeSprites = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3};
    boolean[] effectTypeAnimated = {false, false, false, false, false, true, true, true, false, true, false, false,
            false};
    /**
     * Types 11 and 12 ignore the arena bounds. This is why comets, which are type 11 effects, can
     * start outside the walls and cross the whole arena.
     */
    boolean[] effectTypeHitsWalls = {true, true, true, true, true, true, true, true, true, true, true, false, false};
    Texture[][] effectTexture = new Texture[effectTypes][effectSpritesPerType];
    Node effectNode = new Node();

    /**
     * Fixed camera centre at (10, 12, 43). updateInterface re-places the camera there every frame,
     * plus a random shake offset.
     */
    Vector3f cameraPosition = new Vector3f(levelWidth * blockScale, (levelHeight - 3) * blockScale, 43f);
    Vector3f cameraFlow = new Vector3f();
    float cameraAttraction = .1f;
    /**
     * Shake strength in frames. updateInterface clamps it to 60 and lowers it by 1 per frame. Each
     * frame the camera moves up to 0.01 * shake on x and y, so at most 0.6 units.
     */
    int cameraShake = 0, cameraShakeMax = 60;
    float cameraShakeScale = .01f;
    // Buttons
    int totalButtons = 2, totalButtonTextures = 5;
    float buttonDarkenMax = .8f;
    Geometry[] buttonGeo = new Geometry[totalButtons];
    Material[] buttonMat = new Material[totalButtons];
    Texture[] buttonTexture = new Texture[totalButtonTextures];
    // x and y size measurements halved because box is twice size data
    float[] buttonXSize = {12, 12};
    float[] buttonYSize = {8, 8};
    // in world units from camera; positive is right and up
    float[] buttonXOffset = {-0.4f, 0.4f};

    /**
     * Both buttons sit 1.02 below the camera centre and 0.4 to either side. buttonTransparency is
     * their alpha when ready; it is halved while they cool down.
     */
    float[] buttonYOffset = {-1.02f, -1.02f};
    float[] buttonTransparency = {.5f, .5f};
    // world units per unit of size data
    float buttonScale = 0.023f;
    // where the buttons appear on the Z axis; where they bottom out;
    float UIDepth = -3, buttonMaxDepth = .1f;
    /**
     * Per-frame latch, cleared in updateInterface before pointers are read. If several pointers
     * hit the same button in one frame, buttonPress acts only once.
     */
    boolean[] buttonPressed = new boolean[totalButtons];
    Node buttonNode = new Node();
    Random random = new Random();
    /**
     * Frames after death before a touch can start a new game.
     */
    int gameOverDelay = 60;
    int totalText = 1;
    /**
     * The single text is the score. It is placed in world space in front of the camera each frame.
     */
    BitmapText[] text = new BitmapText[totalText];
    float[] textXOffset = {0};
    float[] textYOffset = {-0.9f};
    Node textNode = new Node();
    // Audio types
    AudioNode[] jumpSound = new AudioNode[4];
    AudioNode[] explosionSound = new AudioNode[4];
    AudioNode[] pointSound = new AudioNode[4];
    AudioNode[] laserSound = new AudioNode[4];
    AudioNode[] bounceSound = new AudioNode[4];
    AudioNode[] throwSound = new AudioNode[4];
    AudioNode[] stabSound = new AudioNode[1];
    AudioNode[] hitSound = new AudioNode[4];
    AudioNode[] metalSound = new AudioNode[3];
    AudioNode[] robotSound = new AudioNode[5];
    AudioNode[] powerSound = new AudioNode[1];
    AudioNode[] landingSound = new AudioNode[4];
    AudioNode[] gameOverSound = new AudioNode[2];
    /**
     * At most three playSound calls per frame produce sound; the rest are dropped. updateInterface
     * resets the count each frame.
     */
    short soundsThisCycle = 0, maxSoundsPerCycle = 3;

    /**
     * Static, so the best score survives newGame.
     */
    public static int highScore;

    /**
     * Set by main before start, giving other code a handle to the running instance.
     */
    public static Main app;

    // pointer state, set from outside this class
    public static int pointerCount;
    /**
     * Indexed by pointer, at least pointerCount long when read. While pointerUpdating is true,
     * updateInterface skips reading them for that frame.
     */
    public static boolean[] pointerDown;
    public static int pointerIndex;
    public static int pointerMask;
    public static Vector2f[] pointerPosition;
    public static boolean pointerUpdated;
    public static boolean pointerUpdating;

    public static boolean displayAd = false;

    /**
     * Creates the single instance, stores it in app, and starts the jME loop, which later calls
     * simpleInitApp and simpleUpdate.
     */
    public static void main(String[] args) {
        app = new Main();
        app.start();
    }

    /**
     * Sizes the background arrays. The far layer is centred at y 15 - 3 = 12, the same height as
     * the camera centre; the three near layers are centred at their own half-size.
     */
    public Main() {
        super();

        unitTexture = new Texture[unitTypes][spritesPerUnit];
        backgroundLayers = 4;
        backGeo = new Geometry[backgroundLayers];
        backMat = new Material[backgroundLayers];
        backTexture = new Texture[backgroundLayers];
        backgroundZ = new float[] {-2, -4, -6, -15};
        backgroundSize = new float[] {10, 10, 10, 27};
        backgroundY = new float[] {backgroundSize[0], backgroundSize[1], backgroundSize[2],
                levelHeight * blockScale - 3};
        effectTexture = new Texture[effectTypes][effectSpritesPerType];
    }

    @Override
    public void simpleInitApp() {
        initInterface();
        initGraphics();
        initSound();
        newGame();
        showTutorial();
        adCounter = 0;
    }

    /**
     * Casts a ray from the camera through the touched screen point, using the point at the far end
     * of the view as its target, and tests it against each button quad. It also handles the two
     * touch-only transitions: restarting after a game over and leaving the tutorial.
     */
    public void screenTouch(Vector2f touch) {
        CollisionResults results = new CollisionResults();
        Ray ray = new Ray(cam.getLocation(),
                cam.getWorldCoordinates(new Vector2f(touch.x, touch.y), 1f).subtractLocal(cam.getLocation()));
        // results is shared across iterations, but the loop stops at the first button that gathers
        // a hit, so no earlier button's result can be mistaken for a later one.
        for (int i = 0; i < totalButtons; i++) {
            buttonGeo[i].collideWith(ray, results);
            if (results.size() > 0) {
                // Buttons act only while the player is alive. A touch over a button after death
                // still falls through to the restart check below.
                if (unitSpawned[0]) { // if touch point is a button, active press
                    buttonPress(i);
                }
                break;
            }
        }
        // gameOverTimer starts counting in updateInterface at death, so touches during the first
        // 60 frames after dying do nothing.
        if (!unitSpawned[0] && gameOverTimer >= gameOverDelay) {
            newGame();
        }
        // time keeps rising while paused and was set to 0 by the first newGame, so touches are
        // ignored for the first 120 frames of the tutorial. The two spawned images match
        // showTutorial's, but with life 60 and fade 60 they fade from full opacity to nothing over
        // 60 frames, replacing the long-lived copies that newGame just cleared.
        if (gamePaused && time > 120) { // start the game
            gamePaused = false;
            newGame();
            spawnEffect(10, 0, 7f, 60, 60, new Vector3f(levelWidth * blockScale, levelHeight * blockScale + 4.5f, 5),
                    Vector3f.ZERO, Vector3f.ZERO, 0, false, false, false, false, 0, 0, 0);
            spawnEffect(10, 1, 7f, 60, 60, new Vector3f(levelWidth * blockScale, levelHeight * blockScale - 10f, 5),
                    Vector3f.ZERO, Vector3f.ZERO, 0, false, false, false, false, 0, 0, 0);
        }
    }

    /**
     * Applies one button's action at most once per frame. The latch is set even when a cooldown
     * blocks the action, so extra pointers on the same button in that frame are ignored either
     * way.
     */
    private void buttonPress(int index) {
        if (!buttonPressed[index]) {
            switch (index) {
                case 0:
                    // JUMP button
                    if (jumpTimer == 0) {
                        unitVelocity[0].addLocal(0, playerJumpAccel, 0);
                        jumpTimer = jumpCooldown;
                        playSound(0, 0);
                        spawnEffect(0, random.nextInt(3) + 1, 0.75f, 30, 10,
                                unitPosition[0].add(0, -unitSize[unitType[0]], -.25f), Vector3f.ZERO, Vector3f.ZERO,
                                unitVelocity[0].x, false, false, false, false, 0, 0, 0);
                    }
                    break;
                case 1:
                    // ATTACK button
                    if (unitAttackTimer[0] == 0) {
                        unitAttackTimer[0] = unitAttackCooldown[unitType[0]];
                        switch (unitType[0]) {
                            case 0:
                                // sword throw
                                playSound(5, 0);
                                spawnEffect(5, 0, 1.14f, 2000000000, 0,
                                        unitPosition[0].add(unitDirection[0].x * 1.07f, .415f, 1f),
                                        unitDirection[0].mult(.25f), Vector3f.ZERO, 0, true, false, true,
                                        true, .75f, 0, 1);
                                break;
                            case 3:
                                // no sword: dash in the facing direction
                                playSound(0, 0);
                                unitVelocity[0].addLocal(playerJumpAccel * unitDirection[0].x, 0, 0);
                                spawnEffect(4, random.nextInt(5), 1, 30, 10, unitPosition[0].add(0, 0, -0.5f),
                                        new Vector3f(unitVelocity[0].x * .3f, 0, 0),
                                        new Vector3f(-unitVelocity[0].x * .01f, 0, 0), 0, true, false, false, false,
                                        0, 0, 0);
                                break;
                        }
                        break;
                    }
            }
            buttonPressed[index] = true;
        }
    }

    /**
     * Sets up the fixed camera orientation and disables the fly camera, stats and cursor. It also
     * builds the button quads and score text, which updateInterface moves in front of the camera
     * every frame.
     */
    private void initInterface() {
        cameraFlow.set(Vector3f.ZERO);
        cam.setLocation(new Vector3f(0, 0, 15));
        cam.lookAtDirection(Vector3f.UNIT_Z.negate(), Vector3f.UNIT_Y);
        setDisplayStatView(false);
        setDisplayFps(false);
        flyCam.setEnabled(false);
        guiFont = assetManager.loadFont("Interface/font.fnt");
        inputManager.setCursorVisible(false);
        int i;
        // Nearest-neighbour sampling without mipmaps keeps each texel sharp when scaled. The same
        // filter settings are used for every texture loaded in this class.
        for (i = 0; i < totalButtonTextures; i++) {
            buttonTexture[i] = assetManager.loadTexture("Textures/UI/button" + i + ".png");
            buttonTexture[i].setMagFilter(Texture.MagFilter.Nearest);
            buttonTexture[i].setMinFilter(Texture.MinFilter.NearestNoMipMaps);
        }
        for (i = 0; i < totalButtons; i++) {
            // A Box with zero depth acts as a flat quad. Transparent bucket, no depth writes and
            // alpha blending let the semi-transparent buttons draw over the scene.
            buttonGeo[i] = new Geometry("Back",
                    new Box(buttonXSize[i] * buttonScale, buttonYSize[i] * buttonScale, 0));
            buttonMat[i] = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
            buttonGeo[i].setQueueBucket(RenderQueue.Bucket.Transparent);
            buttonMat[i].getAdditionalRenderState().setDepthWrite(false);
            buttonMat[i].getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
            buttonMat[i].getAdditionalRenderState().setAlphaTest(true);
            buttonGeo[i].setMaterial(buttonMat[i]);
            buttonMat[i].setTexture("ColorMap", buttonTexture[i]);
            buttonNode.attachChild(buttonGeo[i]);
        }
        rootNode.attachChild(buttonNode);
        for (i = 0; i < totalText; i++) {
            text[i] = new BitmapText(guiFont, false);
            text[i].setSize(scoreSize);
            text[i].setQueueBucket(RenderQueue.Bucket.Translucent);
            textNode.attachChild(text[i]);
        }
        rootNode.attachChild(textNode);
        BitmapText inter = new BitmapText(guiFont, false);
        guiNode.attachChild(inter);
    }

    /**
     * Loads every sound pool from numbered files as buffered, non-streamed, non-positional,
     * non-looping nodes. playSound then uses playInstance, so the same variant can overlap itself.
     */
    private void initSound() {
        int i;
        for (i = 0; i < jumpSound.length; i++) {
            jumpSound[i] = new AudioNode(assetManager, "Sounds/Jump/jump" + i + ".ogg", false);
            jumpSound[i].setPositional(false);
            jumpSound[i].setLooping(false);
            jumpSound[i].setVolume(1);
            rootNode.attachChild(jumpSound[i]);
        }
        for (i = 0; i < explosionSound.length; i++) {
            explosionSound[i] = new AudioNode(assetManager, "Sounds/Explosion/explosion" + i + ".ogg", false);
            explosionSound[i].setPositional(false);
            explosionSound[i].setLooping(false);
            explosionSound[i].setVolume(1);
            rootNode.attachChild(explosionSound[i]);
        }
        for (i = 0; i < pointSound.length; i++) {
            pointSound[i] = new AudioNode(assetManager, "Sounds/Point/point" + i + ".ogg", false);
            pointSound[i].setPositional(false);
            pointSound[i].setLooping(false);
            pointSound[i].setVolume(1);
            rootNode.attachChild(pointSound[i]);
        }
        for (i = 0; i < laserSound.length; i++) {
            laserSound[i] = new AudioNode(assetManager, "Sounds/Laser/laser" + i + ".ogg", false);
            laserSound[i].setPositional(false);
            laserSound[i].setLooping(false);
            laserSound[i].setVolume(1);
            rootNode.attachChild(laserSound[i]);
        }
        for (i = 0; i < bounceSound.length; i++) {
            bounceSound[i] = new AudioNode(assetManager, "Sounds/Bounce/bounce" + i + ".ogg", false);
            bounceSound[i].setPositional(false);
            bounceSound[i].setLooping(false);
            bounceSound[i].setVolume(1);
            rootNode.attachChild(bounceSound[i]);
        }
        for (i = 0; i < throwSound.length; i++) {
            throwSound[i] = new AudioNode(assetManager, "Sounds/Throw/throw" + i + ".ogg", false);
            throwSound[i].setPositional(false);
            throwSound[i].setLooping(false);
            throwSound[i].setVolume(1);
            rootNode.attachChild(throwSound[i]);
        }
        for (i = 0; i < stabSound.length; i++) {
            stabSound[i] = new AudioNode(assetManager, "Sounds/Stab/stab" + i + ".ogg", false);
            stabSound[i].setPositional(false);
            stabSound[i].setLooping(false);
            stabSound[i].setVolume(1);
            rootNode.attachChild(stabSound[i]);
        }
        for (i = 0; i < hitSound.length; i++) {
            hitSound[i] = new AudioNode(assetManager, "Sounds/Hit/hit" + i + ".ogg", false);
            hitSound[i].setPositional(false);
            hitSound[i].setLooping(false);
            hitSound[i].setVolume(1);
            rootNode.attachChild(hitSound[i]);
        }
        for (i = 0; i < metalSound.length; i++) {
            metalSound[i] = new AudioNode(assetManager, "Sounds/Metal/metal" + i + ".ogg", false);
            metalSound[i].setPositional(false);
            metalSound[i].setLooping(false);
            metalSound[i].setVolume(1);
            rootNode.attachChild(metalSound[i]);
        }
        for (i = 0; i < robotSound.length; i++) {
            robotSound[i] = new AudioNode(assetManager, "Sounds/Robot/robot" + i + ".ogg", false);
            robotSound[i].setPositional(false);
            robotSound[i].setLooping(false);
            robotSound[i].setVolume(1);
            rootNode.attachChild(robotSound[i]);
        }
        for (i = 0; i < powerSound.length; i++) {
            powerSound[i] = new AudioNode(assetManager, "Sounds/Power/power" + i + ".ogg", false);
            powerSound[i].setPositional(false);
            powerSound[i].setLooping(false);
            powerSound[i].setVolume(1);
            rootNode.attachChild(powerSound[i]);
        }
        for (i = 0; i < landingSound.length; i++) {
            landingSound[i] = new AudioNode(assetManager, "Sounds/Landing/landing" + i + ".ogg", false);
            landingSound[i].setPositional(false);
            landingSound[i].setLooping(false);
            landingSound[i].setVolume(1);
            rootNode.attachChild(landingSound[i]);
        }
        for (i = 0; i < gameOverSound.length; i++) {
            gameOverSound[i] = new AudioNode(assetManager, "Sounds/GameOver/gameover" + i + ".ogg", false);
            gameOverSound[i].setPositional(false);
            gameOverSound[i].setLooping(false);
            gameOverSound[i].setVolume(1);
            rootNode.attachChild(gameOverSound[i]);
        }
    }

    /**
     * Plays one variant from the pool chosen by sound. index is used only by codes 9 (robot, one
     * per wave code) and 12 (game over: 0 normal, 1 new high score). Any call made while under the
     * budget counts against it, even a code that matches no case.
     */
    private void playSound(int sound, int index) {
        if (soundsThisCycle < maxSoundsPerCycle) {
            switch (sound) {
                case 0:
                    // jump
                    jumpSound[random.nextInt(jumpSound.length)].playInstance();
                    break;
                case 1:
                    // explosion
                    explosionSound[random.nextInt(explosionSound.length)].playInstance();
                    break;
                case 2:
                    // point
                    pointSound[random.nextInt(pointSound.length)].playInstance();
                    break;
                case 3:
                    // laser
                    laserSound[random.nextInt(laserSound.length)].playInstance();
                    break;
                case 4:
                    // bounce
                    bounceSound[random.nextInt(bounceSound.length)].playInstance();
                    break;
                case 5:
                    // throw
                    throwSound[random.nextInt(throwSound.length)].playInstance();
                    break;
                case 6:
                    // stab
                    stabSound[random.nextInt(stabSound.length)].playInstance();
                    break;
                case 7:
                    // hit
                    hitSound[random.nextInt(hitSound.length)].playInstance();
                    break;
                case 8:
                    // metal
                    metalSound[random.nextInt(metalSound.length)].playInstance();
                    break;
                case 9:
                    // robot
                    robotSound[index].playInstance();
                    break;
                case 10:
                    // power
                    powerSound[random.nextInt(powerSound.length)].playInstance();
                    break;
                case 11:
                    // landing
                    landingSound[random.nextInt(landingSound.length)].playInstance();
                    break;
                case 12:
                    // gameOver
                    gameOverSound[index].playInstance();
                    break;
            }
            soundsThisCycle++;
        }
    }

    /**
     * Builds every geometry and material pair up front. Units, blocks and effects later only
     * attach, detach and re-texture them. Effect type i loads only effectTypeSprites[i] textures,
     * so type 12's last two texture slots stay null.
     */
    private void initGraphics() {
        short i;
        for (i = 0; i < maxUnits; i++) {
            unitGeo[i] = new Geometry("Back", new Box(1, 1, 0));
            unitMat[i] = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
            unitGeo[i].setQueueBucket(RenderQueue.Bucket.Transparent);
            unitMat[i].getAdditionalRenderState().setDepthWrite(false);
            unitMat[i].getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
            unitMat[i].getAdditionalRenderState().setAlphaTest(true);
            unitGeo[i].setMaterial(unitMat[i]);
            unitPosition[i] = new Vector3f();
            unitVelocity[i] = new Vector3f();
            unitDirection[i] = new Vector3f();
        }
        rootNode.attachChild(unitNode);
        for (i = 0; i < unitTypes; i++) {
            for (short j = 0; j < spritesPerUnit; j++) {
                unitTexture[i][j] = assetManager
                        .loadTexture("Textures/units/unit" + i + "/sprite" + j + ".png");
                unitTexture[i][j].setMagFilter(Texture.MagFilter.Nearest);
                unitTexture[i][j].setMinFilter(Texture.MinFilter.NearestNoMipMaps);
            }
        }
        for (i = 0; i < maxBlocks; i++) {
            blockGeo[i] = new Geometry("Back", new Box(blockScale, blockScale, 0));
            blockMat[i] = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
            blockGeo[i].setQueueBucket(RenderQueue.Bucket.Transparent);
            blockMat[i].getAdditionalRenderState().setDepthWrite(false);
            blockMat[i].getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
            blockMat[i].getAdditionalRenderState().setAlphaTest(true);
            blockGeo[i].setMaterial(blockMat[i]);
            blockPosition[i] = new Vector3f();
        }
        rootNode.attachChild(blockNode);
        for (i = 0; i < blockTypes; i++) {
            blockTexture[i] = assetManager.loadTexture("Textures/blocks/block" + i + ".png");
            blockTexture[i].setMagFilter(Texture.MagFilter.Nearest);
            blockTexture[i].setMinFilter(Texture.MinFilter.NearestNoMipMaps);
        }
        for (i = 0; i < backgroundLayers; i++) {
            backTexture[i] = assetManager.loadTexture("Textures/background/back" + i + ".png");
            backTexture[i].setMagFilter(Texture.MagFilter.Nearest);
            backTexture[i].setMinFilter(Texture.MinFilter.NearestNoMipMaps);
        }
        // Farther layers use larger quads. updateWorld re-applies these positions each frame while
        // the game runs.
        for (int j = 0; j < backgroundLayers; j++) {
            backGeo[j] = new Geometry("Back", new Box(backgroundSize[j], backgroundSize[j], 0));
            backMat[j] = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
            backGeo[j].setQueueBucket(RenderQueue.Bucket.Transparent);
            backMat[j].getAdditionalRenderState().setDepthWrite(false);
            backMat[j].getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
            backMat[j].getAdditionalRenderState().setAlphaTest(true);
            backMat[j].setTexture("ColorMap", backTexture[j]);
            backGeo[j].setMaterial(backMat[j]);
            backGeo[j].setLocalTranslation(blockScale * levelWidth, backgroundY[j], backgroundZ[j]);
            rootNode.attachChild(backGeo[j]);
        }
        for (i = 0; i < maxEffects; i++) {
            effectGeo[i] = new Geometry("Back", new Box(1, 1, 0));
            effectMat[i] = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
            effectGeo[i].setQueueBucket(RenderQueue.Bucket.Transparent);
            effectMat[i].getAdditionalRenderState().setDepthWrite(false);
            effectMat[i].getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
            effectMat[i].getAdditionalRenderState().setAlphaTest(true);
            effectGeo[i].setMaterial(effectMat[i]);
            effectPosition[i] = new Vector3f();
            effectVelocity[i] = new Vector3f();
            effectAccel[i] = new Vector3f();
            effectSpawned[i] = false;
        }
        rootNode.attachChild(effectNode);
        for (i = 0; i < effectTypes; i++) {
            for (short j = 0; j < effectTypeSprites[i]; j++) {
                effectTexture[i][j] = assetManager
                        .loadTexture("Textures/effects/type" + i + "/texture" + j + ".png");
                effectTexture[i][j].setMagFilter(Texture.MagFilter.Nearest);
                effectTexture[i][j].setMinFilter(Texture.MinFilter.NearestNoMipMaps);
            }
        }
    }

    @Override
    public void simpleUpdate(float tpf) {
        if (!gamePaused) {
            updateUnits();
            updateWorld();
            updateEffects();
        }
        updateInterface();
    }

    /**
     * Runs every frame, paused or not. It advances time, resets the sound budget, handles game
     * over, ticks the jump cooldown, processes touches, and positions the camera, buttons and
     * score text.
     */
    private void updateInterface() {
        time++;
        soundsThisCycle = 0;
        // Only while playing with a dead player. On the first such frame (gameOverTimer 0), the
        // score is compared with highScore and the matching banner pair and sound play once; the
        // timer then rises every frame until newGame.
        if (!unitSpawned[0] && !gamePaused) {
            if (gameOverTimer == 0) {
                if (score > highScore) {
                    playSound(12, 1);
                    highScore = score;
                    spawnEffect(12, 0, 9f, 20000, 60, new Vector3f(levelWidth * blockScale, levelHeight * blockScale + 4.5f, 5), Vector3f.ZERO,
                            Vector3f.ZERO, 0, false, false, false, false, 0, 0.002f, 0);
                    spawnEffect(12, 2, 9f, 20000, 60, new Vector3f(levelWidth * blockScale, levelHeight * blockScale - 8f, 5), Vector3f.ZERO,
                            Vector3f.ZERO, 0, false, false, false, false, 0, 0, 0);
                } else {
                    playSound(12, 0);
                    spawnEffect(10, 4, 9f, 20000, 60, new Vector3f(levelWidth * blockScale, levelHeight * blockScale + 4.5f, 5), Vector3f.ZERO,
                            Vector3f.ZERO, 0, false, false, false, false, 0, 0.002f, 0);
                    spawnEffect(12, 1, 9f, 20000, 60, new Vector3f(levelWidth * blockScale, levelHeight * blockScale - 8f, 5), Vector3f.ZERO,
                            Vector3f.ZERO, 0, false, false, false, false, 0, 0, 0);
                }
                // Every third game over raises displayAd. With adPeriod 3, the counter goes 1, 2,
                // then 3, which sets the flag and restarts the count from 0.
                adCounter++;
                if(adCounter == adPeriod) {
                    displayAd = true;
                    adCounter = 0;
                }
            }
            gameOverTimer++;
        }
        // Buttons
        if (jumpTimer > 0) {
            jumpTimer--;
        }
        for (int i = 0; i < totalButtons; i++) {
            buttonPressed[i] = false;
        }

        // Pointer fields are public and static. A snapshot is taken first, and any null or
        // out-of-range read is caught and skipped; the same pointers are read again on the next
        // frame.
        if (!pointerUpdating) {
            try {
                final int iLen = pointerCount;

                Vector2f[] pointerPos = new Vector2f[iLen];
                boolean[] pointerDownCopy = new boolean[iLen];

                // copy pointer data so it can't change while being handled
                for(int i = 0; i < iLen; i++) {
                    if (pointerPosition[i] != null) {
                        pointerPos[i] = new Vector2f(pointerPosition[i]);
                        pointerDownCopy[i] = pointerDown[i];
                    }
                }

                // flip y into screen coordinates
                for(int i = 0; i < iLen; i++) {
                    if (pointerPos[i] != null) {
                        // Subtracting from the screen height converts a top-origin y into jME's
                        // bottom-origin screen coordinate. For example, y 100 on a 1080-high
                        // screen becomes 980.
                        pointerPos[i].y = settings.getHeight() - (int) pointerPos[i].y;
                    }
                }

                for(int i = 0; i < iLen; i++) {
                    if (pointerPos[i] != null) {
                        if (pointerDownCopy[i]) {
                            // touch screen
                            screenTouch(pointerPos[i]);
                        }
                    }
                }
            } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
                // pointer data changed while being read; handled again next frame
            }
        }

        // Values added above 60 (killUnit adds up to 60 at a time) are clamped back to 60;
        // otherwise shake drops by one per frame until 0.
        if (cameraShake > cameraShakeMax) {
            cameraShake = cameraShakeMax;
        } else if (cameraShake > 0) {
            cameraShake--;
        }
        cameraFlow.set(cameraFlow.x, cameraFlow.y, 0);
        // The camera is reset to cameraPosition each frame before the shake offset is added, so
        // shake never accumulates into drift.
        cam.setLocation(
                cameraPosition.add(cameraShakeScale * random.nextFloat() * cameraShake, cameraShakeScale * random.nextFloat() * cameraShake, 0));
        cam.lookAtDirection(Vector3f.UNIT_Z.negate(), Vector3f.UNIT_Y);
        // Colours and places each button from its cooldown. For example, jumpTimer 10 of 20 gives
        // darken 0.8 * 0.5 = 0.4: colour 0.6, alpha 0.25 because the button is not ready, and a z
        // of 0.05 farther away.
        for (short i = 0; i < totalButtons; i++) {
            float buttonDarken = 0;
            boolean buttonReady = false;
            switch (i) {
                case 0:
                    // Jump button darken
                    if (jumpTimer == 0) {
                        buttonDarken = 0;
                        buttonReady = true;
                    } else {
                        buttonDarken = buttonDarkenMax * ((float) jumpTimer / jumpCooldown);
                    }
                    break;
                case 1:
                    // attack button darken
                    if (unitAttackTimer[0] == 0) {
                        buttonDarken = 0;
                        buttonReady = true;
                    } else {
                        buttonDarken = buttonDarkenMax * ((float) unitAttackTimer[0] / unitAttackCooldown[unitType[0]]);
                    }
                    break;
            }
            if (buttonReady) {
                buttonGeo[i].getMaterial().setColor("Color", new ColorRGBA(1.0f - buttonDarken, 1.0f - buttonDarken, 1.0f - buttonDarken,
                        buttonTransparency[i]));
            } else {
                buttonGeo[i].getMaterial().setColor("Color",
                        new ColorRGBA(1.0f - buttonDarken, 1.0f - buttonDarken, 1.0f - buttonDarken, buttonTransparency[i] * .5f));
            }
            buttonGeo[i].setLocalTranslation(cam.getLocation().add(buttonXOffset[i], buttonYOffset[i],
                    UIDepth - (buttonMaxDepth * (buttonDarken / buttonDarkenMax))));
        }

        // TEXT DISPLAY
        if (textGlow > textGlowMax) {
            textGlow = textGlowMax;
        } else if (textGlow > 0) {
            textGlow--;
        }
        float textGlowScale = (float) textGlow / textGlowMax;
        text[0].setText("" + score);

        // After death, the score is shown white, twice as large and 0.65 higher, and the buttons
        // become fully transparent. The text is centred by subtracting half its line width.
        if (gameOverTimer > 0) {
            text[0].setColor(ColorRGBA.White);
            text[0].setSize(scoreSize * 2.0f);
            text[0].setLocalTranslation(cam.getLocation().add(textXOffset[0] - text[0].getLineWidth() / 2,
                    textYOffset[0] + 0.65f, UIDepth));
            for (int i = 0; i < totalButtons; i++) {
                buttonGeo[i].getMaterial().setColor("Color", new ColorRGBA(0.2f, 0.2f, 0.2f, 0f));
            }
        } else {
            text[0].setColor(new ColorRGBA(1.0f - 0.5f * textGlowScale, 1.0f, 1.0f - 0.5f * textGlowScale,
                    0.8f + 0.2f * textGlowScale));
            text[0].setSize(scoreSize + scoreSize * textGlowScale / 7f);
            text[0].setLocalTranslation(
                    cam.getLocation().add(textXOffset[0] - text[0].getLineWidth() / 2, textYOffset[0], UIDepth));
        }
        // Change button texture based on direction
        if (unitType[0] == 0) {
            if (unitDirection[0].x < 0) {
                buttonMat[1].setTexture("ColorMap", buttonTexture[1]);
            } else {
                buttonMat[1].setTexture("ColorMap", buttonTexture[2]);
            }
        } else if (unitType[0] == 3) {
            if (unitDirection[0].x < 0) {
                buttonMat[1].setTexture("ColorMap", buttonTexture[3]);
            } else {
                buttonMat[1].setTexture("ColorMap", buttonTexture[4]);
            }
        }
    }

    /**
     * Fills the first free slot, starting at 0 only for type 0. With no free slot nothing happens
     * and unitCount does not change. Position, velocity and direction are copied into new vectors,
     * so later in-place changes such as flipping direction.x never touch caller constants like
     * Vector3f.UNIT_X.
     */
    private void spawnUnit(int type, Vector3f position, Vector3f velocity, Vector3f direction) {
        int start = 0;
        if (type != 0) {
            start = 1;
        }
        for (int i = start; i < maxUnits; i++) {
            if (!unitSpawned[i]) {
                unitType[i] = type;
                unitPosition[i] = new Vector3f(position);
                // position.z is replaced by the unit depth
                unitPosition[i].z = unitDepth;
                unitVelocity[i] = new Vector3f(velocity);
                unitMat[i].setTexture("ColorMap", unitTexture[type][0]);
                unitMat[i].setColor("Color", ColorRGBA.White);
                unitGeo[i].setLocalTranslation(unitPosition[i]);
                unitGeo[i].setLocalRotation(Matrix3f.ZERO);
                // scale 1.5 for widest textures
                if (unitWideTexture[unitType[i]]) {
                    unitGeo[i].setLocalScale(unitSize[unitType[i]] * 1.5f, unitSize[unitType[i]], 1);
                } else {
                    unitGeo[i].setLocalScale(unitSize[unitType[i]], unitSize[unitType[i]], 1);
                }
                unitDirection[i] = new Vector3f(direction);
                unitNode.attachChild(unitGeo[i]);
                unitSpawned[i] = true;
                // A new unit starts with a full cooldown, so it cannot attack at once. For
                // example, a type 2 waits 240 frames. newGame overrides this value for the player.
                unitAttackTimer[i] = unitAttackCooldown[unitType[i]];
                unitCount++;
                break;
            }
        }
    }

    /**
     * Frees the slot and detaches its geometry, then spawns four blood particles and three bubbles
     * at the last position, plays an explosion, and adds camera shake by type; type 6 adds none.
     * Killing slot 0 makes updateInterface start the game-over sequence on the next frame.
     */
    private void killUnit(int unitID) {
        unitSpawned[unitID] = false;
        unitGeo[unitID].removeFromParent();
        // Spawn blood effects
        for (int i = 0; i < 4; i++) {
            spawnEffect(3, random.nextInt(5), 0.5f, random.nextInt(60) + 90, 20, unitPosition[unitID],
                    unitVelocity[unitID].mult(0.3f).add(randomRange(.15f), randomRange(.15f) + 0.1f, 0.1f),
                    (gravity.mult(.4f)), 0, true, false, false, false, 0, 0, 1);
        }
        // Spawn death bubbles
        for (int i = 0; i < 3; i++) {
            spawnEffect(2, random.nextInt(5), 0.5f, random.nextInt(25) + 15, 5,
                    unitPosition[unitID].add((unitSize[unitType[unitID]] * randomRange(1)),
                            unitSize[unitType[unitID]] * randomRange(1), .25f + (.25f * i)),
                    Vector3f.ZERO, Vector3f.ZERO, randomRange(.01f), false, false, false, false, 0, .025f, 0);
        }
        playSound(1, 0);
        // Select shake on unit type
        switch (unitType[unitID]) {
            case 0:
                cameraShake += 60;
                break;
            case 1:
                cameraShake += 30;
                break;
            case 2:
                cameraShake += 30;
                break;
            case 3:
                cameraShake += 30;
                break;
            case 4:
                cameraShake += 40;
                break;
            case 5:
                cameraShake += 50;
                break;
        }
        unitCount--;
    }

    /**
     * Acts only while the unit is inside the arena by at least its half-size. For example, a
     * size-1.1 unit needs x between 2.6 and 17.4. Outside that range the timer is not reset, so
     * the unit retries every frame once it walks in.
     */
    private void unitAttack(int unitID) {
        // only attack while inside the arena
        if (unitPosition[unitID].x > leftBound + unitSize[unitType[unitID]]
                && unitPosition[unitID].x < rightBound - unitSize[unitType[unitID]]) {
            switch (unitType[unitID]) {
                case 0:
                    // Unit 0 sword does nothing
                    break;
                case 1:
                    // The type 1 kick only raises the player's speed to the minimum, never lowers
                    // it: a player already moving faster than 0.2 keeps that speed. The kicker
                    // also lunges 0.1 forward and 0.2 up itself.
                    if (FastMath.abs(unitVelocity[0].x) < smallKickerKick.x) {
                        unitVelocity[0].x = (smallKickerKick.x * unitDirection[unitID].x);
                    }
                    if (unitVelocity[0].y < smallKickerKick.y) {
                        unitVelocity[0].y = smallKickerKick.y;
                    }
                    unitVelocity[unitID].x += .1f * unitDirection[unitID].x;
                    unitVelocity[unitID].y += .2f;
                    spawnEffect(11, 0, 1, 25, 15, unitPosition[unitID].add(0, 0, .5f),
                            new Vector3f(smallKickerKick.x * unitDirection[unitID].x, smallKickerKick.y, 0), Vector3f.ZERO, 0,
                            true, false, false, false, 0, 0, 0);
                    playSound(8, 0);
                    break;
                case 2:
                    // SHOOT
                    spawnEffect(1, 1, .75f, 180, 0, unitPosition[unitID], unitDirection[unitID].mult(.1f),
                            Vector3f.ZERO, unitDirection[unitID].x * .1f, false, true, false, true, .375f, 0, 0);
                    playSound(3, 0);
                    break;
                case 3:
                    // does nothing
                    break;
                case 4:
                    // As with type 1, the player's speed is replaced only when it is below 0.8.
                    // The kicker lunges 0.3 forward; it has no upward part.
                    if (FastMath.abs(unitVelocity[0].x) < bigKickerKick.x) {
                        unitVelocity[0].x = (bigKickerKick.x * unitDirection[unitID].x);
                    }
                    unitVelocity[unitID].x += .3f * unitDirection[unitID].x;
                    spawnEffect(11, 1, 1, 25, 15, unitPosition[unitID].add(0, 0, .5f),
                            new Vector3f(.3f * unitDirection[unitID].x, 0, 0), Vector3f.ZERO, 0, true, false,
                            false, false, 0, 0, 0);
                    playSound(8, 0);
                    break;
                case 5:
                    // SHOOT DOWN
                    spawnEffect(1, 3, .6f, 180, 0, unitPosition[unitID].add(0, -.8f, .5f),
                            unitDirection[unitID].mult(.2f), Vector3f.ZERO, 0, true, true, false, true,
                            .25f, 0, 0);
                    playSound(3, 0);
                    break;
                case 6:
                    // SHOOT FORWARD
                    spawnEffect(1, 4, .6f, 180, 0,
                            unitPosition[unitID].add(unitDirection[unitID].x * 1.97f, .516f, .5f),
                            unitDirection[unitID].mult(.2f), Vector3f.ZERO, 0, true, true, false, true, .2f, 0,
                            0);
                    playSound(3, 0);
                    break;
            }
            unitAttackTimer[unitID] = unitAttackCooldown[unitType[unitID]];
        }
    }

    /**
     * Fills the first free block slot. Corner types 8 to 11 are flagged so cycleLevel never spikes
     * them.
     */
    private void spawnBlock(int type, Vector3f position) {
        for (int i = 0; i < maxBlocks; i++) {
            if (!blockSpawned[i]) {
                blockType[i] = type;
                blockSpiked[i] = false;
                blockPosition[i] = new Vector3f(position);
                blockMat[i].setTexture("ColorMap", blockTexture[type]);
                blockMat[i].setColor("Color", ColorRGBA.White);
                blockGeo[i].setLocalTranslation(blockPosition[i]);
                blockGeo[i].setLocalRotation(Matrix3f.ZERO);
                blockNode.attachChild(blockGeo[i]);
                blockSpawned[i] = true;
                if (blockType[i] == 8 || blockType[i] == 9 || blockType[i] == 10 || blockType[i] == 11) {
                    blockCorner[i] = true;
                }
                break;
            }
        }
    }

    /**
     * Fills the first free effect slot, or drops the request if all 40 are busy. Vectors are
     * copied into the slot's own preallocated instances with set, so callers may pass shared
     * constants such as Vector3f.ZERO. life is in frames; alpha fades over the last fade frames;
     * growth is added to size every frame.
     */
    private void spawnEffect(int type, int sprite, float size, int life, int fade, Vector3f position,
            Vector3f velocity, Vector3f accel, float rotation, boolean directed, boolean hitsPlayer,
            boolean hitsEnemies, boolean lethal, float radius, float growth, int bounces) {
        for (int i = 0; i < maxEffects; i++) {
            if (!effectSpawned[i]) {
                effectType[i] = type;
                effectSprite[i] = sprite;
                effectSize[i] = size;
                effectLife[i] = life;
                effectFade[i] = fade;
                effectPosition[i].set(position);
                effectVelocity[i].set(velocity);
                effectAccel[i].set(accel);
                effectRotation[i] = rotation;
                effectDirected[i] = directed;
                effectHitsPlayer[i] = hitsPlayer;
                effectHitsEnemies[i] = hitsEnemies;
                effectLethal[i] = lethal;
                effectRadius[i] = radius;
                effectGrowth[i] = growth;
                effectBounces[i] = bounces;
                effectGeo[i].setLocalScale(effectSize[i], effectSize[i], 1);
                effectMat[i].setTexture("ColorMap",
                        effectTexture[effectType[i]][effectSprite[i]]);
                effectMat[i].setColor("Color", ColorRGBA.White);
                effectGeo[i].setLocalTranslation(effectPosition[i]);
                effectGeo[i].setLocalRotation(Matrix3f.ZERO);
                effectNode.attachChild(effectGeo[i]);
                effectSpawned[i] = true;
                // Aligns the sprite's up axis with its velocity. For example, velocity (1, 0)
                // takes the last branch and gives -π/2 + atan(0) = -π/2, while (-1, 0) gives π/2.
                // updateEffects repeats the same calculation every frame.
                if (effectDirected[i]) {
                    if (effectVelocity[i].x < 0) {
                        if (effectVelocity[i].y < 0) {
                            effectGeo[i].rotate(0, 0,
                                    (FastMath.HALF_PI + FastMath.atan(effectVelocity[i].y / effectVelocity[i].x)));
                        } else {
                            effectGeo[i].rotate(0, 0,
                                    (FastMath.HALF_PI - FastMath.atan(-effectVelocity[i].y / effectVelocity[i].x)));
                        }
                    } else {
                        if (effectVelocity[i].y < 0) {
                            effectGeo[i].rotate(0, 0,
                                    (-FastMath.HALF_PI - FastMath.atan(-effectVelocity[i].y / effectVelocity[i].x)));
                        } else {
                            effectGeo[i].rotate(0, 0,
                                    (-FastMath.HALF_PI + FastMath.atan(effectVelocity[i].y / effectVelocity[i].x)));
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * For each live unit, in order: sword pickup or throw detection, attack timing, periodic
     * behaviour, walking and knockback decay, gravity and movement, clamping to the bounds, then
     * sprite, sway and tint.
     */
    private void updateUnits() {
        for (int i = 0; i < maxUnits; i++) {
            if (unitSpawned[i]) {
                // A swordless player within 3 units (x/y) of a stuck sword takes it back. The
                // sword effect's life is set to 0, so it is removed this frame, and a flash flies
                // toward the player. The timer is set to 30, below the 90 that would count as a
                // new throw.
                if (unitType[i] == 3) { // swordless unit picks up a landed sword
                    for (int j = 0; j < maxEffects; j++) {
                        if (effectSpawned[j] && effectType[j] == 6 && twoDimensionalDistance(unitPosition[i],
                                effectPosition[j]) < swordPickupRange) {
                            spawnEffect(0, 0, 1.5f, 15, 5, effectPosition[j].add(0, 0, 1),
                                    (unitPosition[0].subtract(effectPosition[j])).normalize().mult(.3f),
                                    Vector3f.ZERO, 0, true, true, false, false, .25f, 0, 0);
                            effectLife[j] = 0;
                            unitType[i] = 0;
                            unitAttackTimer[i] = 30;
                            break;
                        }
                    }
                } else if (unitType[i] == 0
                        && unitAttackTimer[i] == unitAttackCooldown[unitType[i]] - unitAttackDuration[unitType[i]]) {
                    // sword has been thrown; the unit is now swordless
                    unitType[i] = 3;
                }
                // The timer decrements until 0. From then on, each frame a range-attacking type
                // checks the player's distance and attacks when within range.
                if (unitAttackTimer[i] > 0) {
                    unitAttackTimer[i]--;
                } else if (unitSpawned[0] && unitAttacks[unitType[i]]
                        && (twoDimensionalDistance(unitPosition[0], unitPosition[i]) <= unitRange[unitType[i]])) {
                    unitAttack(i);
                }
                // Types 5 and 6 act when time is a multiple of 90 and 30 respectively. They call
                // unitAttack directly, because unitAttacks is false for both.
                if (unitPeriodic[unitType[i]] && time % unitPeriod[unitType[i]] == 0) {
                    switch (unitType[i]) {
                        case 5:
                            unitAttack(i);
                            // A claw drifts vertically at 0.01 per frame and turns back when below
                            // y 7.5 (1.5 + 6) or above 22.5 (28.5 - 6), checked only on its
                            // 90-frame beat.
                            if (unitPosition[i].y < lowerBound + (6 * blockScale)) {
                                unitVelocity[i].y = .01f;
                            } else if (unitPosition[i].y > upperBound - (6 * blockScale)) {
                                unitVelocity[i].y = -.01f;
                            }
                            break;
                        case 6:
                            unitAttack(i);
                            // A gun hops 0.4 upward every 180 frames, but only while resting
                            // exactly at floor height. That exact height is set by the floor clamp
                            // below.
                            if ((time % 180 == 0) && unitPosition[i].y == (unitSize[unitType[i]] + lowerBound)) {
                                unitVelocity[i].y += 0.4f;
                            }
                            break;
                    }
                }
                // Units at or below walking speed are set back to walking pace in their facing
                // direction. Faster units, after a kick or dash, slow by 5% per frame. A kick of
                // 0.8 takes about 41 frames to fall under the 0.1 walking speed.
                if (FastMath.abs(unitVelocity[i].x) <= unitWalkVelocity[unitType[i]]) {
                    unitVelocity[i].x = unitWalkVelocity[unitType[i]] * unitDirection[i].x;
                } else {
                    unitVelocity[i].x *= 0.95f;
                }
                unitVelocity[i].addLocal(unitGravity[unitType[i]]);
                unitPosition[i].addLocal(unitVelocity[i]);
                // High water mark is top of unit, low water is feet
                if (unitPosition[i].y - unitSize[unitType[i]] < lowerBound && unitVelocity[i].y < 0) {
                    unitVelocity[i].y *= -.3f;
                    if (unitVelocity[i].y < bounceLimit) {
                        unitVelocity[i].y = 0;
                    } else {
                        playSound(11, 0);
                    }
                    unitPosition[i].y = unitSize[unitType[i]] + lowerBound;
                } else if (unitPosition[i].y + unitSize[unitType[i]] > upperBound && unitVelocity[i].y > 0) {
                    unitPosition[i].y = upperBound - unitSize[unitType[i]];
                    unitVelocity[i].y = 0;
                }
                // Hitting a side bound flips both facing and horizontal speed and clamps the unit
                // inside. For example, a size-0.9 player is held at x 17.6 on the right. Only slot
                // 0 triggers cycleLevel, so each player wall touch advances the level once.
                if (unitPosition[i].x - unitSize[unitType[i]] < leftBound && unitVelocity[i].x < 0) {
                    unitPosition[i].x = unitSize[unitType[i]] + leftBound;
                    unitDirection[i].x *= -1;
                    unitVelocity[i].x *= -1;
                    if (i == 0) { // CYCLE LEVELS
                        cycleLevel();
                    }
                } else if (unitPosition[i].x + unitSize[unitType[i]] > rightBound && unitVelocity[i].x > 0) {
                    unitPosition[i].x = rightBound - unitSize[unitType[i]];
                    unitDirection[i].x *= -1;
                    unitVelocity[i].x *= -1;
                    if (i == 0) { // CYCLE LEVELS
                        cycleLevel();
                    }
                }
                // Units walking
                boolean unitWalking = false;
                // Update unit walking sprite based on position and velocity
                unitWalkTimer[i]++;
                // Sprite selection by priority: attack pose first, then walking when exactly at
                // floor height, otherwise airborne. The walk frame advances every 8 frames through
                // 0 to 3, giving sprites 2, 4, 6, 8 facing right and 3, 5, 7, 9 facing left.
                if (unitAttackTimer[i] >= unitAttackCooldown[unitType[i]] - unitAttackDuration[unitType[i]]) {
                    if (unitDirection[i].x > 0) {
                        unitSprite[i] = 12;
                    } else {
                        unitSprite[i] = 13;
                    }
                } else if (unitPosition[i].y == unitSize[unitType[i]] + lowerBound) {
                    if (unitWalkTimer[i] >= unitWalkPeriod) {
                        unitWalkSprite[i]++;
                        if (unitWalkSprite[i] == unitWalkSprites) {
                            unitWalkSprite[i] = 0;
                        }
                        unitWalkTimer[i] = 0;
                    }
                    if (unitDirection[i].x > 0) {
                        unitSprite[i] = (2 + (unitWalkSprite[i] * 2));
                    } else {
                        unitSprite[i] = (3 + (unitWalkSprite[i] * 2));
                    }
                    unitWalking = true;
                } else {
                    if (unitDirection[i].x > 0) {
                        unitSprite[i] = 10;
                    } else {
                        unitSprite[i] = 11;
                    }
                }
                unitGeo[i].setLocalRotation(Matrix3f.ZERO);
                // Walking units bob by up to 0.25 on a half-sine over 32 frames. They tilt by
                // +0.004 radians per step for the first 16 steps and by -0.004 radians per step
                // for the rest. The rotation is reset each frame, so the tilt does not accumulate.
                if (unitWalking) {
                    unitGeo[i].setLocalTranslation(unitPosition[i].add(0,
                            .25f * FastMath.abs(FastMath.sin(FastMath.PI * ((float) unitSwagTimer[i] / unitSwagPeriod))),
                            i * unitZOffsetScale));
                    if (unitSwagTimer[i] < (unitSwagPeriod / 2)) {
                        unitGeo[i].rotate(0, 0, unitSwagScale * unitSwagTimer[i]);
                    } else {
                        unitGeo[i].rotate(0, 0, -unitSwagScale * unitSwagTimer[i]);
                    }
                    unitSwagTimer[i]++;
                    if (unitSwagTimer[i] == unitSwagPeriod) {
                        unitSwagTimer[i] = 0;
                    } else if (unitSwagTimer[i] == unitSwagPeriod / 2) {

                    }
                } else {
                    unitGeo[i].setLocalTranslation(unitPosition[i].add(0, 0, i * unitZOffsetScale));
                }
                unitMat[i].setTexture("ColorMap", unitTexture[unitType[i]][unitSprite[i]]);
                // Each colour channel becomes 1 plus up to 0.5 in proportion to the remaining
                // cooldown. For example, 60 frames left of 120 gives 1.25.
                float cooldownDarken = .5f * ((float) unitAttackTimer[i] / unitAttackCooldown[unitType[i]]);
                unitMat[i].setColor("Color",
                        new ColorRGBA(1 + cooldownDarken, 1 + cooldownDarken, 1 + cooldownDarken, 1));
            }
        }
    }

    /**
     * Re-textures every block each frame according to its spiked flag, and kills any non-immune
     * unit whose x/y distance to a spiked block is under its half-size + 1. For example, a player
     * of size 0.9 standing at y 2.4 above a spiked floor block at y 1 is 1.4 away, which is under
     * 1.9, so the player dies.
     */
    private void updateWorld() {
        int i;
        for (i = 0; i < maxBlocks; i++) {
            if (blockSpawned[i]) {
                blockGeo[i].setLocalTranslation(blockPosition[i]);
                if (blockSpiked[i]) {
                    blockMat[i].setTexture("ColorMap", blockTexture[blockType[i] + 4]);
                    for (int j = 0; j < maxUnits; j++) {
                        if (unitSpawned[j] && (!unitSpikeImmune[unitType[j]])
                                && twoDimensionalDistance(unitPosition[j], blockPosition[i]) < unitSize[unitType[j]]
                                + blockScale) {
                            killUnit(j);
                        }
                    }
                } else {
                    blockMat[i].setTexture("ColorMap", blockTexture[blockType[i]]);
                }
            }
        }
        // Background layers
        for (i = 0; i < backgroundLayers; i++) {
            backGeo[i].setLocalTranslation(blockScale * levelWidth, backgroundY[i], backgroundZ[i]);
            backMat[i].setColor("Color", ColorRGBA.White);
        }
    }

    /**
     * For each live effect: animate, grow, accelerate and move; bounce off or stop at the side
     * bounds; test hits against the player and enemies; orient; fade; and finally count down life,
     * freeing the slot after the frame in which life is 0.
     */
    private void updateEffects() {
        for (int i = 0; i < maxEffects; i++) {
            if (effectSpawned[i]) {
                // Animated types step one frame every 15 frames, wrapping at 5 frames per type.
                if (time % 15 == 0 && effectTypeAnimated[effectType[i]]) {
                    effectSprite[i]++;
                    if (effectSprite[i] >= effectSpritesPerType) {
                        effectSprite[i] = 0;
                    }
                    effectMat[i].setTexture("ColorMap", effectTexture[effectType[i]][effectSprite[i]]);
                }
                effectSize[i] += effectGrowth[i];
                // apply acceleration
                effectVelocity[i].addLocal(effectAccel[i]);

                effectPosition[i].addLocal(effectVelocity[i]);
                // Only x is bounded: an effect past a side bound is clamped to it and its x speed
                // is reversed at 80%. An effect with bounces left uses one up; one with none left
                // either sticks (a thrown sword) or is ended.
                if (effectTypeHitsWalls[effectType[i]]) {
                    boolean hitWall = false;
                    if (effectPosition[i].x > rightBound) {
                        effectPosition[i].x = rightBound;
                        hitWall = true;
                    } else if (effectPosition[i].x < leftBound) {
                        effectPosition[i].x = leftBound;
                        hitWall = true;
                    }
                    if (hitWall) {
                        effectVelocity[i].x *= -.8f;
                        if (effectBounces[i] > 0) {
                            effectBounces[i]--;
                            // A thrown sword starts with one bounce, so its first wall hit bounces
                            // with blood and a bounce sound, and its second turns it into a stuck
                            // sword.
                            if (effectType[i] == 5) { // if bouncing thrown sword
                                // Spawn blood effects
                                for (int j = 0; j < 3; j++) {
                                    spawnEffect(3, random.nextInt(5), 0.5f, random.nextInt(30) + 45, 15,
                                            effectPosition[i], effectVelocity[i].mult(0.3f).add(randomRange(.15f),
                                            randomRange(.15f) + 0.1f, 0.1f),
                                            (gravity.mult(.4f)), 0, true, false, false, false, 0, 0, 1);
                                }
                                playSound(4, 0);
                            }
                        } else {
                            // Becoming type 6 makes it a pickup target in updateUnits. Lethality,
                            // enemy hits and direction are cleared and the speed is set to zero.
                            // Its effectRotation of 0 then keeps the angle it had at impact.
                            if (effectType[i] == 5) { // thrown sword out of bounces sticks in the wall
                                spawnEffect(11, 4, .25f, 60, 45, effectPosition[i].add(0, 0, .25f),
                                        effectVelocity[i].mult(.35f), Vector3f.ZERO, 0, true, false, false, false, 0,
                                        .025f, 0);
                                effectType[i] = 6;
                                effectHitsEnemies[i] = false;
                                effectLethal[i] = false;
                                effectDirected[i] = false;
                                effectVelocity[i].set(Vector3f.ZERO);
                                effectMat[i].setTexture("ColorMap", effectTexture[effectType[i]][effectSprite[i]]);
                                playSound(6, 0);

                            } else { // Other wall hitting
                                // Setting life to 0 ends the effect at the end of this same
                                // update. Laser shots (type 1) also spray three blood drops and
                                // play a hit sound.
                                effectLife[i] = 0;
                                if (effectType[i] == 1) { // if making a laser splat
                                    // Blood drop
                                    for (int j = 0; j < 3; j++) {
                                        spawnEffect(3, random.nextInt(5), 0.5f, random.nextInt(15) + 30, 15,
                                                effectPosition[i], effectVelocity[i].mult(0.3f).add(randomRange(.15f),
                                                randomRange(.15f) + 0.1f, 0.1f),
                                                (gravity.mult(.4f)), 0, true, false, false, false, 0, 0, 1);
                                    }
                                    playSound(7, 0);
                                }
                            }
                        }
                    }
                }
                effectGeo[i].setLocalTranslation(effectPosition[i]);
                // Hit test against the player: the effect radius plus half the player's size. A
                // lethal effect kills the player; a type 7 pickup scores instead.
                if (effectHitsPlayer[i] && unitSpawned[0]
                        && (twoDimensionalDistance(unitPosition[0], effectPosition[i]) <= (effectRadius[i]
                        + (unitSize[unitType[0]] / 2f)))) {
                    if (effectLethal[i]) { // lethal to player
                        killUnit(0);
                    } else {
                        switch (effectType[i]) {
                            // A pickup adds a point, maxes textGlow, shows a points effect, and is
                            // replaced on the opposite half from the player. For example, with the
                            // player at x 12 (more than 10), the new one appears at x 3.5, at a
                            // random y in [2.5, 26.5).
                            case 7: // increase score when collecting a pickup
                                effectLife[i] = 0;
                                score++;
                                textGlow = textGlowMax;
                                // spawn points effect
                                spawnEffect(1, 2, .25f, 60, 30, effectPosition[i].add(0, 0, 1), Vector3f.ZERO,
                                        Vector3f.ZERO, 0, false, false, false, false, 0, .025f, 0);
                                if (unitPosition[0].x > levelWidth * blockScale) {
                                    spawnEffect(7, 0, .75f, 2000000, 0,
                                            new Vector3f(leftBound + blockScale * 2,
                                                    random.nextFloat() * (levelHeight - 3) * 2 * blockScale
                                                            + lowerBound + blockScale,
                                                    2f),
                                            Vector3f.ZERO, Vector3f.ZERO, unitDirection[0].x * .05f, false, true,
                                            false, false, 2, 0, 0);
                                } else {
                                    spawnEffect(7, 0, .75f, 2000000, 0,
                                            new Vector3f(rightBound - blockScale * 2,
                                                    random.nextFloat() * (levelHeight - 3) * 2 * blockScale
                                                            + lowerBound + blockScale,
                                                    2f),
                                            Vector3f.ZERO, Vector3f.ZERO, unitDirection[0].x * .05f, false, true,
                                            false, false, 2, 0, 0);
                                }
                                playSound(2, 0);
                                break;
                        }
                    }
                }
                // Enemy slots start at 1, so the player is never hit by its own thrown sword here.
                // Non-lethal effects that hit enemies do nothing.
                if (effectHitsEnemies[i]) {
                    for (int j = 1; j < maxUnits; j++) {
                        if (unitSpawned[j] && (twoDimensionalDistance(unitPosition[j], effectPosition[i]) <= (effectRadius[i]
                                + (unitSize[unitType[j]] / 2f)))) {
                            if (effectLethal[i]) { // lethal to enemies
                                killUnit(j);
                            }
                        }
                    }
                }
                // Velocity-aligned effects have their rotation reset and recomputed each frame
                // from the current velocity, using the same angle rules as spawnEffect.
                if (effectDirected[i]) {
                    effectGeo[i].setLocalRotation(Matrix3f.ZERO);
                    if (effectVelocity[i].x < 0) {
                        if (effectVelocity[i].y < 0) {
                            effectGeo[i].rotate(0, 0,
                                    (FastMath.HALF_PI + FastMath.atan(effectVelocity[i].y / effectVelocity[i].x)));
                        } else {
                            effectGeo[i].rotate(0, 0,
                                    (FastMath.HALF_PI - FastMath.atan(-effectVelocity[i].y / effectVelocity[i].x)));
                        }
                    } else {
                        if (effectVelocity[i].y < 0) {
                            effectGeo[i].rotate(0, 0,
                                    (-FastMath.HALF_PI - FastMath.atan(-effectVelocity[i].y / effectVelocity[i].x)));
                        } else {
                            effectGeo[i].rotate(0, 0,
                                    (-FastMath.HALF_PI + FastMath.atan(effectVelocity[i].y / effectVelocity[i].x)));
                        }
                    }
                } else {
                    // rotate is relative, so non-directed effects spin by effectRotation radians
                    // every frame. For example, a pickup spins 0.05 per frame in the player's
                    // facing direction at spawn.
                    effectGeo[i].rotate(0, 0, effectRotation[i]);
                }
                effectGeo[i].setLocalScale(effectSize[i], effectSize[i], 1);
                // Alpha is life / fade once life reaches fade or less. For example, life 30 with
                // fade 60 gives alpha 0.5.
                if (effectLife[i] > effectFade[i]) {
                    effectMat[i].setColor("Color", ColorRGBA.White);
                } else {
                    effectMat[i].setColor("Color",
                            new ColorRGBA(1, 1, 1, (float) effectLife[i] / effectFade[i]));
                }
                if (effectLife[i] > 0) {
                    effectLife[i]--;
                } else {
                    effectSpawned[i] = false;
                    effectGeo[i].removeFromParent();
                }
            }
        }
    }

    /**
     * Called each time the player touches a side wall. It rerolls the spikes on the half away from
     * the player and, on every third call, releases the announced wave and announces the next.
     */
    private void cycleLevel() {
        float spikeChance = spikeChanceBase + (spikeIncrease * cycle);
        int i;
        if (spikeChance > spikeChanceMax) {
            spikeChance = spikeChanceMax;
        }
        // The player has just touched one wall, so the half beyond the arena's midline (x 10) is
        // rerolled. Each unspiked, non-corner block there becomes spiked with probability
        // spikeChance. Every other block there, including any spiked one, is cleared, so no block
        // stays spiked through two rerolls of its half.
        if (unitPosition[0].x < levelWidth * blockScale) {
            for (i = 0; i < maxBlocks; i++) {
                if (blockPosition[i].x > levelWidth * blockScale) {
                    if (!blockSpiked[i] && !blockCorner[i] && random.nextFloat() < spikeChance) {
                        blockSpiked[i] = true;
                    } else {
                        if (blockSpiked[i]) {
                            spikeRetract(i);
                        }
                        blockSpiked[i] = false;
                    }
                }
            }
        } else {
            for (i = 0; i < maxBlocks; i++) {
                if (blockPosition[i].x < levelWidth * blockScale) {
                    if (!blockSpiked[i] && !blockCorner[i] && random.nextFloat() < spikeChance) {
                        blockSpiked[i] = true;
                    } else {
                        if (blockSpiked[i]) {
                            spikeRetract(i);
                        }
                        blockSpiked[i] = false;
                    }
                }
            }
        }
        // Calls 0, 3, 6 and so on release nextUnitSpawn. Because cycle is only incremented at the
        // end of the method, the very first call lands here with nextUnitSpawn -1 and releases
        // nothing.
        if (cycle % 3 == 0) {
            switch (nextUnitSpawn) {
                case 0: // spawn swarmers
                    playSound(9, 0);
                    // Three swarmers enter from left, above and right, starting 5 units outside
                    // the arena. They only become able to attack once unitAttack's in-arena check
                    // passes.
                    spawnUnit(1, new Vector3f(-5, levelHeight * blockScale * 2, 0), new Vector3f(.5f, 0, 0),
                            Vector3f.UNIT_X);
                    spawnUnit(1, new Vector3f(levelWidth * blockScale, levelHeight * blockScale * 2 + 5, 0),
                            new Vector3f(0, -.5f, 0), Vector3f.UNIT_X);
                    spawnUnit(1, new Vector3f(levelWidth * blockScale * 2 + 5, levelHeight * blockScale * 2, 0),
                            new Vector3f(-.5f, 0, 0), Vector3f.UNIT_X.negate());

                    break;
                case 1: // Spawn drones
                    playSound(9, 1);
                    // Two gravity-free drones enter from both sides at random heights in [2.5,
                    // 26.5).
                    spawnUnit(2, new Vector3f(-5,
                            ((levelHeight - 3) * blockScale * 2 * random.nextFloat()) + lowerBound + blockScale, 0), new Vector3f(.1f, 0, 0),
                            Vector3f.UNIT_X);
                    spawnUnit(2,
                            new Vector3f(levelWidth * blockScale * 2 + 5,
                                    ((levelHeight - 3) * blockScale * 2 * random.nextFloat()) + lowerBound + blockScale, 0),
                            new Vector3f(-.1f, 0, 0), Vector3f.UNIT_X.negate());
                    break;
                case 2: // Spawn vultures
                    playSound(9, 2);
                    spawnUnit(4, new Vector3f(-5, levelHeight * blockScale * 2, 0), new Vector3f(.25f, 0, 0),
                            Vector3f.UNIT_X);

                    spawnUnit(4, new Vector3f(levelWidth * blockScale * 2 + 5, levelHeight * blockScale * 2, 0),
                            new Vector3f(-.25f, 0, 0), Vector3f.UNIT_X.negate());

                    break;
                case 3: // spawn claws
                    playSound(9, 3);
                    if (random.nextBoolean()) {
                        spawnUnit(5, new Vector3f(-5,
                                ((levelHeight - 2) * blockScale * 2 * random.nextFloat()) + lowerBound, 0), new Vector3f(.2f, .01f, 0),
                                Vector3f.UNIT_X);
                    } else {
                        spawnUnit(5, new Vector3f(levelWidth * blockScale * 2 + 5,
                                ((levelHeight - 2) * blockScale * 2 * random.nextFloat()) + lowerBound, 0), new Vector3f(-.2f, -.01f, 0),
                                Vector3f.UNIT_X.negate());
                    }
                    break;
                case 4: // Spawn guns
                    playSound(9, 4);
                    if (random.nextBoolean()) {
                        spawnUnit(6, new Vector3f(-5, levelHeight * blockScale, 0), new Vector3f(.5f, .2f, 0),
                                Vector3f.UNIT_X);
                    } else {
                        spawnUnit(6, new Vector3f(levelWidth * blockScale * 2 + 5, levelHeight * blockScale, 0),
                                new Vector3f(-.5f, .2f, 0), Vector3f.UNIT_X.negate());
                    }
                    break;
                // Comets are lethal type 11 effects, which ignore walls. Each of the 13 rows from
                // y 2.5 to 26.5, in steps of 2, gets one with 60% chance, starting staggered 0.5
                // further out per row on the side opposite the player and crossing at 0.2 per
                // frame.
                case 5: // Spawn comets
                    cameraShake += 45;
                    playSound(3, 0);
                    playSound(3, 0);
                    if (unitPosition[0].x > levelWidth * blockScale) {
                        for (i = 0; i < levelHeight - 2; i++) {
                            if (random.nextFloat() < .6f) {
                                spawnEffect(11, 3, 1.5f, 600, 0,
                                        new Vector3f(leftBound - 3 * blockScale - .5f * i, lowerBound + blockScale + i * 2 * blockScale, 0.5f),
                                        Vector3f.UNIT_X.mult(.2f), Vector3f.ZERO, 0, true, true, false, true,
                                        .75f, 0, 0);
                            }
                        }
                    } else {
                        for (i = 0; i < levelHeight - 2; i++) {
                            if (random.nextFloat() < .6f) {
                                spawnEffect(11, 3, 1.5f, 600, 0,
                                        new Vector3f(rightBound + 3 * blockScale + .5f * i, lowerBound + blockScale + i * 2 * blockScale, 0.5f),
                                        Vector3f.UNIT_X.mult(-.2f), Vector3f.ZERO, 0, true, true, false, true,
                                        .75f, 0, 0);
                            }
                        }
                    }
                    break;
            }
            // Picks the next wave from the levelSpawns row for the current cycle. If all 13 unit
            // slots are taken, comets (code 5) are chosen instead, since they need no unit slot.
            if (unitCount != maxUnits) {
                for (i = 0; i < levelThreshhold.length; i++) {
                    if (i == (levelThreshhold.length - 1) || (cycle < levelThreshhold[i + 1])) {
                        nextUnitSpawn = levelSpawns[i][random.nextInt(levelSpawns[i].length)];
                        break;
                    }
                }
            } else { // no free unit slots: comets
                nextUnitSpawn = 5;
            }
            // display warning images based on spawn type
            switch (nextUnitSpawn) {
                case 0:
                    for (i = 0; i < 3; i++) {
                        spawnEffect(8, nextUnitSpawn, 1.5f, 300, 30,
                                new Vector3f(levelWidth * blockScale, 1.1f * levelHeight
                                        * blockScale - (2.5f * i), -8),
                                new Vector3f(0, .07f, .01f), Vector3f.ZERO, 0, false, false, false, false, 0, 0, 0);
                    }
                    break;
                case 1:
                case 2:
                    for (i = 0; i < 2; i++) {
                        spawnEffect(8, nextUnitSpawn, 1.5f, 300, 30,
                                new Vector3f(levelWidth * blockScale,
                                        1.1f * levelHeight * blockScale - (2.5f * i), -8),
                                new Vector3f(0, .07f, .01f), Vector3f.ZERO, 0, false, false, false, false, 0, 0, 0);
                    }
                    break;
                case 3:
                case 4:
                    spawnEffect(8, nextUnitSpawn, 1.5f, 300, 30,
                            new Vector3f(levelWidth * blockScale, 1.1f * levelHeight * blockScale, -8),
                            new Vector3f(0, .07f, .01f), Vector3f.ZERO, 0, false, false, false, false, 0, 0, 0);
                    break;
                case 5:
                    playSound(10, 0);
                    spawnEffect(9, 0, 3, 500, 60, new Vector3f(levelWidth * blockScale, 1.1f * levelHeight * blockScale, -5),
                            Vector3f.ZERO, Vector3f.ZERO, .1f, false, false, false, false, 0, .005f, 0);
                    break;
            }
        }
        // Incremented last so the spike chance and the every-third-call test above use the count
        // before this call.
        cycle++;
    }

    /**
     * Resets counters and clears every pool. It then spawns the player in slot 0 falling from the
     * arena centre with a random facing, rebuilds the 46-block ring, and places the first pickup
     * on the left side, at x 3.5.
     */
    private void newGame() {
        rootNode.attachChild(buttonNode);
        rootNode.attachChild(textNode);
        gameOverTimer = 0;
        time = 0;
        score = 0;
        cycle = 0;
        nextUnitSpawn = -1;
        unitCount = 0;
        int i;
        for (i = 0; i < maxUnits; i++) {
            unitGeo[i].removeFromParent();
            unitSpawned[i] = false;
        }
        for (i = 0; i < maxBlocks; i++) {
            blockGeo[i].removeFromParent();
            blockSpawned[i] = false;
        }
        for (i = 0; i < maxEffects; i++) {
            effectGeo[i].removeFromParent();
            effectSpawned[i] = false;
        }
        if (random.nextBoolean()) {
            spawnUnit(0, new Vector3f(levelWidth * blockScale, levelHeight * blockScale, 0), new Vector3f(0, -.5f, 0),
                    Vector3f.UNIT_X);
            spawnEffect(10, 3, 2f, 180, 15, unitPosition[0].add(0, 2.5f, 0), Vector3f.ZERO,
                    new Vector3f(-.0015f, .001f, .002f), 0, false, false, false, false, 0, 0, 0);

        } else {
            spawnUnit(0, new Vector3f(levelWidth * blockScale, levelHeight * blockScale, 0), new Vector3f(0, -.5f, 0),
                    Vector3f.UNIT_X.negate());
            spawnEffect(10, 2, 2f, 180, 15, unitPosition[0].add(0, 2.5f, 0), Vector3f.ZERO,
                    new Vector3f(.0015f, .001f, .002f), 0, false, false, false, false, 0, 0, 0);
        }
        // Overrides spawnUnit's full cooldown of 120. Counting down from 120 would pass 90, the
        // value updateUnits reads as a sword throw, and turn the player into type 3 without a
        // throw.
        unitAttackTimer[0] = 60;
        jumpTimer = 0;
        // Corners sit at (1, 29), (1, 1), (19, 29) and (19, 1). Top and bottom edges fill x 3 to
        // 17 and the side walls fill y 3 to 27, in steps of 2.
        spawnBlock(8, new Vector3f(blockScale, (levelHeight - 1) * blockScale * 2 + blockScale, 0));
        spawnBlock(10, new Vector3f(blockScale, blockScale, 0));
        spawnBlock(9,
                new Vector3f((levelWidth - 1) * blockScale * 2 + blockScale,
                        (levelHeight - 1) * blockScale * 2 + blockScale, 0));
        spawnBlock(11, new Vector3f((levelWidth - 1) * 2 + blockScale, blockScale, 0));
        for (i = 1; i < levelWidth - 1; i++) {
            spawnBlock(2, new Vector3f(i * blockScale * 2 + blockScale,
                    (levelHeight - 1) * blockScale * 2 + blockScale, 0));
            spawnBlock(3, new Vector3f(i * blockScale * 2 + blockScale, blockScale, 0));
        }
        for (int j = 1; j < levelHeight - 1; j++) {
            spawnBlock(1, new Vector3f(blockScale, 2 * blockScale * j + blockScale, 0));
            spawnBlock(0,
                    new Vector3f(blockScale * (levelWidth - 1) * 2 + blockScale, 2 * blockScale * j + blockScale, 0));
        }
        spawnEffect(7, 0, .75f, 2000000, 0,
                new Vector3f(leftBound + blockScale * 2, random.nextFloat() * (levelHeight - 3) * 2 * blockScale
                        + lowerBound + blockScale, 2f),
                Vector3f.ZERO, Vector3f.ZERO, unitDirection[0].x * .05f, false, true, false, false, 2, 0, 0);

    }

    /**
     * Units and effects sit at different depths, so every range, hit and pickup test ignores z.
     */
    private float twoDimensionalDistance(Vector3f o1, Vector3f o2) { // distance using only x and y values
        return FastMath.sqrt(FastMath.sqr(o1.x - o2.x) + FastMath.sqr(o1.y - o2.y));
    }

    /**
     * Uniform in [-radius, radius), since nextFloat returns values in [0, 1).
     */
    private float randomRange(float radius) {
        return radius * (2 * random.nextFloat() - 1);
    }

    @Override
    public void simpleRender(RenderManager rm) {
    }

    /**
     * Returns to the title state: hides the HUD, clears units and effects, and shows two nearly
     * permanent tutorial images. Blocks are left in place, and screenTouch later starts the game.
     */
    private void showTutorial() {
        textNode.removeFromParent();
        buttonNode.removeFromParent();
        int i;
        for (i = 0; i < maxUnits; i++) {
            unitGeo[i].removeFromParent();
            unitSpawned[i] = false;
        }
        for (i = 0; i < maxEffects; i++) {
            effectGeo[i].removeFromParent();
            effectSpawned[i] = false;
        }
        spawnEffect(10, 0, 7f, 200000, 60, new Vector3f(levelWidth * blockScale, levelHeight * blockScale + 4.5f, 5), Vector3f.ZERO,
                Vector3f.ZERO, 0, false, false, false, false, 0, 0, 0);
        spawnEffect(10, 1, 7f, 200000, 60, new Vector3f(levelWidth * blockScale, levelHeight * blockScale - 10f, 5), Vector3f.ZERO,
                Vector3f.ZERO, 0, false, false, false, false, 0, 0, 0);
    }

    /**
     * Sends a retract effect outward from the wall the block belongs to. For example, a top block
     * at y 29 is above 28.5 and moves up at 0.01 per frame. Top and bottom are tested first, so
     * any block past both a horizontal and a vertical bound moves vertically.
     */
    private void spikeRetract(int blockID) {
        if (blockPosition[blockID].y > upperBound) {
            spawnEffect(11, 2, blockScale, 90, 15, blockPosition[blockID].add(0, 0, -0.1f),
                    Vector3f.UNIT_Y.mult(spikeSpeed), Vector3f.ZERO, 0, true, false, false, false, 0, 0, 0);

        } else if (blockPosition[blockID].y < lowerBound) {
            spawnEffect(11, 2, blockScale, 90, 15, blockPosition[blockID].add(0, 0, -0.1f),
                    Vector3f.UNIT_Y.mult(-spikeSpeed), Vector3f.ZERO, 0, true, false, false, false, 0, 0, 0);
        } else if (blockPosition[blockID].x < leftBound) {
            spawnEffect(11, 2, blockScale, 90, 15, blockPosition[blockID].add(0, 0, -0.1f),
                    Vector3f.UNIT_X.mult(-spikeSpeed), Vector3f.ZERO, 0, true, false, false, false, 0, 0, 0);
        } else if (blockPosition[blockID].x > rightBound) {
            spawnEffect(11, 2, blockScale, 90, 15, blockPosition[blockID].add(0, 0, -0.1f),
                    Vector3f.UNIT_X.mult(spikeSpeed), Vector3f.ZERO, 0, true, false, false, false, 0, 0, 0);
        }
    }
}
