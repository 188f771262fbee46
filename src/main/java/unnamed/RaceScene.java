/*
 * Runs one race of a twelve-car field, where indexes 0 to 10 are AI cars and 11 is the player, and
 * keeps the championship state around it. create builds the vehicles, cameras and a ring of
 * skid-mark meshes, so it must run before loadStep, loadModels and update. loadStep attaches the
 * track and places the cars over three calls. update then drives the countdown, race and
 * post-finish phases, while completeLap records each line crossing. finishRound turns the times
 * into places and points and saves them, and loadState, which allocates the score arrays, reads
 * the three save records back in the order they were written.
 */
package unnamed;

import Coral.Math.Float.crlM44;
import Coral.Math.Float.crlV4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;

public final class RaceScene extends ScreenBase {
    /**
     * Texture coordinates, one pair per corner of QUAD_CORNERS in the same order, so corner (-1,
     * 0, -1) gets (1, 0) and corner (1, 0, 1) gets (0, 1).
     */
    private static final byte[] quadTexCoords = {1, 0, 1, 1, 0, 0, 0, 1};
    /**
     * Four corners as x, y, z triples with y always 0, visited in the order given by QUAD_INDICES.
     */
    private static final short[] QUAD_CORNERS = {-1, 0, -1, -1, 0, 1, 1, 0, -1, 1, 0, 1};
    private static final byte[] markTexCoords = {45, 105, 45, 96, 67, 105, 67, 96};
    /**
     * Points by 0-based place, so first place earns 25 and twelfth earns 4. finishRound adds
     * RANK_POINTS[difficultyRank[i]] to points[i], and fillRoundStandings lists the same table per
     * place.
     */
    public static final int[] RANK_POINTS = {25, 20, 16, 13, 11, 10, 9, 8, 7, 6, 5, 4};
    public static final int[] QUAD_INDICES = {0, 1, 2, 3};
    /**
     * A single strip that covers all four quad indices.
     */
    public static final int[] QUAD_STRIP_LENGTHS = {QUAD_INDICES.length};
    private static crlM44 swapMatrix;
    /**
     * Sixteen floats filled from gameView.getTransform and handed to effectsNode, only on frames
     * where difficulty is 2.
     */
    private static float[] viewFloats = new float[16];
    /**
     * 1-based place of the player. reset and finishRound set it to 12 between rounds. It is
     * static, so every instance shares it.
     */
    public static int currentPlace;
    /**
     * Four entries copied in loadStep stage 2, from RaceWorld.presetPenalties for the player's car
     * in mode 0 and from penalties otherwise.
     */
    public static int[] colorSlots = {0, 0, 0, 0};
    public static byte randomGroup;
    /**
     * Best lap per track index with 18 entries, where 0 means no record. completeLap lowers an
     * entry, saveScores writes the table and loadState reads it.
     */
    public static long[] lapTimes;
    /**
     * Saved with progress. finishRound increments secondPlaceCount when it is 1, and
     * computeTimeTrialPlace copies currentPlace into it.
     */
    public static int lastPlace;
    /**
     * raceClock value after which update detaches each skid-mark slot, set 1000 ms after the mark
     * is laid.
     */
    private long[] markExpiryTimes;
    /**
     * Start-position index into TrackData.startPositions for each racer index. It is the identity
     * until loadStep stage 2 rearranges it for gridded races.
     */
    private int[] gridOrder;
    private boolean hasPreviousFrame;
    private int[] aiModelIndexes;
    private boolean finished;
    /**
     * Twelve floats: 0 to 5 hold the previous pair of skid points and 6 to 11 the current pair,
     * each as x, y, z relative to track.origin.
     */
    private float[] markOffsets;
    private SceneNode effectsNode;
    private CarMaterial carMaterial;
    private int pendingAction;
    private int blinkState;
    /**
     * Next ring slot to fill, or -1 while every slot from the wrap point on is still showing a
     * mark.
     */
    private int nextMarkSlot;
    private int loadStage;
    private SpritePool spritePool;
    private boolean[] markActive;
    private SpriteMesh[] markMeshes;
    private short[] markVertices;
    private SceneRenderer sceneRenderer;
    private crlM44 cameraMatrix;
    private SceneNode cameraNode;
    /**
     * Camera swing progress, counted from 0 up to at least 1. startTransition resets it to 0.
     */
    private float animProgress;
    private ViewCamera viewCamera;
    private CarMaterial spriteMaterial;
    Racer playerRacer;
    private CarListener[] carListeners;
    /**
     * System time at which the current flicker step of update may change.
     */
    private long blinkDeadline;
    private Image2D liveryImage2D;
    private Texture2D liveryTexture;
    private ScreenBase[] raceCars;
    public int trackChoice;
    /**
     * Finish time per racer index while racing. After finishRound sorts the array, index i holds
     * the time of place i + 1.
     */
    public long[] finishTimes;
    /**
     * Championship points per racer index, where the racer index is the same index used in
     * baseOrder.
     */
    public int[] points;
    public boolean bonusPending;
    public int[] startOrder;
    public boolean roundOver;
    public int playerCarId;
    public int unlockedCar;
    public int unlockedTrack;
    public int maxLaps;
    public byte gameState;
    /**
     * Car id per racer index, with index 0 the player's car. It is not saved; restoreOrder
     * rebuilds it from the saved startOrder.
     */
    public int[] baseOrder;
    public long[] loadedIds;
    public boolean loaded;
    public int[] penalties;
    public int roundIndex;
    public ByteSlice secondaryData;
    public long[] lastStartTimes;
    public byte difficulty;
    public boolean roundComplete;
    public int penaltyBase;
    /**
     * 0-based place of each racer index in the last placement. Entry 0 always holds the player's
     * currentPlace - 1.
     */
    public int[] difficultyRank;
    public boolean timeUp;
    public int maxPoints = 7;
    public int totalScore;
    public int roundScore;
    public int bonusCount;
    public int firstPlaceCount;
    public int secondPlaceCount;
    public int trackFlags;
    public int carFlags;
    public int statusCode;
    public ByteSlice primaryData;
    public boolean released;
    /**
     * Number of AI cars ahead of the player. update recounts it each race frame, and finishRound
     * turns it into currentPlace.
     */
    public int carsAhead;
    /**
     * Counted line crossings per racer. The first crossing only starts timing, so count n means n
     * - 1 laps done.
     */
    public int[] lapCounts;
    public Image liveryImage;
    public RaceWorld[] liverySlots;
    /**
     * Rows by place: column 0 holds the car id and column 1 holds a finish time or a point value,
     * depending on which method filled it.
     */
    public long[][] standings;
    public byte mode;
    /**
     * Duration of each racer's last completed lap in race-clock milliseconds.
     */
    public long[] lapDeltas;
    public Rider[] riders;
    public Driver playerDriver;
    public Vehicle[] vehicles;
    public ChaseCamera chaseCam;
    public GameView gameView;

    /**
     * Layout: trackFlags, then carFlags, 8 bytes in all. The 4 passed to ByteArrayOutputStream is
     * only an initial capacity, and the stream grows to fit.
     */
    public final void saveFlags() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(4);
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(trackFlags);
        out.writeInt(carFlags);
        // toByteArray is called before close. This is fine because DataOutputStream passes writes
        // straight to the underlying stream, so all eight bytes are already in buffer.
        byte[] bytes = buffer.toByteArray();
        out.close();
        // saveKeys[0] is the first record that loadState reads back, as two ints in this order.
        Audio.resources.save(RaceWorld.saveKeys[0], bytes);
    }

    /**
     * Writes the 18 unlock ints, then every lapTimes long. With the 18-entry array from loadState
     * that is 72 + 144 = 216 bytes under saveKeys[2]. lapTimes must already be allocated, so
     * loadState has to run first.
     */
    public static void saveScores() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(72);
        DataOutputStream out = new DataOutputStream(buffer);
        for (int idx = 0; idx < 18; idx++) {
            out.writeInt(RaceWorld.unlockFlags[idx]);
        }
        for (int idx = 0; idx < lapTimes.length; idx++) {
            out.writeLong(lapTimes[idx]);
        }
        byte[] bytes = buffer.toByteArray();
        out.close();
        Audio.resources.save(RaceWorld.saveKeys[2], bytes);
    }

    /**
     * Layout: 12 pairs of ints (points, startOrder), the randomGroup byte, 8 ints, 4 penalty ints,
     * a long, a boolean, an int, a boolean, two array lengths, then both byte arrays. That is 167
     * bytes before the arrays. primaryData and secondaryData must be non-null here.
     */
    public final void saveProgress() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(150);
        DataOutputStream out = new DataOutputStream(buffer);
        for (int idx = 0; idx < 12; idx++) {
            out.writeInt(points[idx]);
            out.writeInt(startOrder[idx]);
        }
        out.writeByte(randomGroup);
        out.writeInt(roundIndex);
        out.writeInt(maxPoints);
        out.writeInt(penaltyBase);
        out.writeInt(bonusCount);
        out.writeInt(firstPlaceCount);
        out.writeInt(secondPlaceCount);
        out.writeInt(totalScore);
        out.writeInt(roundScore);
        for (int i = 0; i < penalties.length; i++) {
            out.writeInt(penalties[i]);
        }
        out.writeLong(RaceWorld.bestLapTime);
        out.writeBoolean(timeUp);
        out.writeInt(lastPlace);
        out.writeBoolean(roundComplete);
        byte[] primary = primaryData.bytes;
        byte[] secondary = secondaryData.bytes;
        // Both lengths come before either array, so loadState can size its buffers before it reads
        // the bytes.
        out.writeInt(primary.length);
        out.writeInt(secondary.length);
        out.write(primary);
        out.write(secondary);
        byte[] bytes = buffer.toByteArray();
        out.close();
        Audio.resources.save(RaceWorld.saveKeys[1], bytes);
    }

    /**
     * With fresh true only the per-round counters and points are cleared, which is how loadState
     * uses it before reading saves. With false the penalties are also zeroed and both scores start
     * at 18. When no save was loaded, primaryData and a new field from chooseField are chosen too,
     * and baseOrder is copied into startOrder so saveProgress stores the field.
     */
    public final void reset(boolean fresh) {
        randomGroup = -1;
        roundIndex = 0;
        penaltyBase = 0;
        // Place 12 is the starting value here, matching what computeTimeTrialPlace uses when there
        // is no best lap.
        currentPlace = 12;
        lastPlace = 12;
        timeUp = false;
        for (int idx = 0; idx < 12; idx++) {
            points[idx] = 0;
        }
        bonusCount = 0;
        firstPlaceCount = 0;
        secondPlaceCount = 0;
        bonusPending = false;
        roundComplete = false;
        if (!fresh) {
            if (!loaded) {
                primaryData = ResourceManager.byteSlices[104];
                if (secondaryData == null) {
                    // secondaryData is only created when it is absent, so a value read by
                    // loadState or set earlier is kept.
                    secondaryData = new ByteSlice("55".getBytes(), 0, 2);
                }
                chooseField();
                for (int idx = 0; idx < baseOrder.length; idx++) {
                    startOrder[idx] = baseOrder[idx];
                }
            }
            for (int idx = 0; idx < 4; idx++) {
                penalties[idx] = 0;
            }
            totalScore = 18;
            roundScore = 18;
        }
    }

    /**
     * Runs once until loadStep stage 0 clears released. loadStage returns to 0 so the next load
     * repeats every stage.
     */
    public final void releaseResources() {
        if (released) {
            return;
        }
        loadStage = 0;
        for (int idx = 0; idx < 12; idx++) {
            finishTimes[idx] = 0L;
            lapCounts[idx] = 0;
            lastStartTimes[idx] = 0L;
            vehicles[idx].release();
        }
        RaceWorld.sceneRoot.removeChild(gameView);
        RaceWorld.track.clearTrack();
        RaceWorld.sceneRoot.detach(effectsNode);
        // The livery texture is unbound from carMaterial and both references here are dropped
        // before the ids are unloaded and collectGarbage runs.
        carMaterial.setTexture(0, null);
        liveryImage2D = null;
        liveryTexture = null;
        // This is the very array Audio.resources holds, not a copy, so the zeroing below changes
        // it in place before it is passed to unload.
        loadedIds = Audio.resources.loadedIds;
        // Every loaded id that also appears in Audio.levelIds is set to 0 before the list goes
        // back through setIds.
        for (int i = 0; i < loadedIds.length; i++) {
            for (int j = 0; j < Audio.levelIds.length; j++) {
                if (loadedIds[i] == Audio.levelIds[j]) {
                    loadedIds[i] = 0L;
                }
            }
        }
        Audio.resources.unload(loadedIds);
        loadedIds = null;
        collectGarbage();
        released = true;
    }

    public final void finishRound() {
        // Any exception inside ends the method at once and is ignored, and the remaining steps,
        // saving included, are then not reached.
        try {
            // Unless gameState is 3, AI cars without a finish time get an estimate, and the times
            // are made distinct and sorted. With gameState 3, only timeUp is set and finishTimes
            // stays as it is.
            if (gameState != 3) {
                for (int idx = 0; idx < 11; idx++) {
                    if (finishTimes[idx] == 0L) {
                        // estimate the remaining time from the distance covered so far
                        long elapsed = (long) ((float) (RaceWorld.raceClock - lastStartTimes[idx])
                                / RaceWorld.racerList.get(idx).segmentIndex * RaceWorld.track.waypoints.length
                                - lapDeltas[11]);
                        // Example: 30000 ms since the car's last line crossing, segmentIndex 10 of
                        // 40 waypoints and a player last lap of 100000 give 30000 / 10 × 40 −
                        // 100000 = 20000. That is added to the player's finish time.
                        finishTimes[idx] = finishTimes[11] + elapsed;
                    }
                }
                // Equal AI times are pushed apart by 1 ms per match. For example, two cars at
                // 50000 become 50001 and 50000, because the first is bumped and the later
                // comparison then sees no tie.
                for (int idx = 0; idx < 11; idx++) {
                    for (int idx2 = 0; idx2 < 11; idx2++) {
                        if (idx != idx2 && finishTimes[idx] == finishTimes[idx2]) {
                            finishTimes[idx] = finishTimes[idx] + 1;
                        }
                    }
                }
                // Sorts all 12 times (indexes 0 to 11, the bound is inclusive) ascending in place,
                // so that index i holds the time of place i + 1, as the standings read them.
                sortLongs(finishTimes, 0, 11);
            } else {
                timeUp = true;
            }
            // carsAhead counts cars ahead, so 0 ahead means place 1.
            currentPlace = carsAhead + 1;
            // computePlacements reads currentPlace and the sorted finishTimes, so it has to come
            // after both are set.
            computePlacements();
            // Mode 0 only shows one of two screens, chosen by readOnly. Mode 1 runs the
            // championship path below. Any other mode goes straight to saveScores.
            if (mode != 0) {
                if (mode == 1) {
                    // gameState 4 is the scoring branch. The other states only choose a follow-up
                    // screen or close, and then save progress.
                    if (gameState == 4) {
                        // A top-three finish unlocks the chosen track if it is locked. A win also
                        // unlocks the first locked car in carTable order, and unlockedCar stays -1
                        // when none is locked.
                        if (currentPlace <= 3) {
                            if (isTrackLocked(trackChoice)) {
                                unlockTrack(trackChoice);
                                unlockedTrack = trackChoice;
                            }
                            if (currentPlace == 1) {
                                int carId = -1;
                                for (int idx = 0; idx < RaceWorld.carTable.length; idx++) {
                                    if (isCarLocked(RaceWorld.carTable[idx][0])) {
                                        carId = RaceWorld.carTable[idx][0];
                                        unlockCar(carId);
                                        break;
                                    }
                                }
                                unlockedCar = carId;
                            }
                            try {
                                saveFlags();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Once the final round is marked complete, repeated calls do not add
                        // points or counts again.
                        if (!roundComplete) {
                            for (int idx = 0; idx < 12; idx++) {
                                points[idx] = points[idx] + RANK_POINTS[difficultyRank[idx]];
                            }
                            roundScore = 0;
                            if (currentPlace < 4) {
                                byte[] grades = {7, 5, 3};
                                // Places 1 to 3 score 7, 5 or 3; place 2, for example, gives
                                // grades[1] = 5. The cap below sums 100 minus each of the four
                                // penalties, so with no penalties it is 400 and does not bind.
                                roundScore = grades[currentPlace - 1];
                            }
                            int sumValue = 0;
                            for (int idx = 0; idx < penalties.length; idx++) {
                                sumValue = sumValue + (100 - penalties[idx]);
                            }
                            if (sumValue < roundScore) {
                                roundScore = sumValue;
                            }
                            totalScore = totalScore + roundScore;
                            if (currentPlace == 1) {
                                firstPlaceCount = firstPlaceCount + 1;
                            }
                            if (lastPlace == 1) {
                                secondPlaceCount = secondPlaceCount + 1;
                            }
                            if (bonusPending) {
                                bonusCount = bonusCount + 1;
                            }
                        }
                        // Before the last round, the index advances and the place and best lap are
                        // reset for the next race. On the last round, the win, lastPlace and bonus
                        // counts are added once; for example, 2, 1 and 1 add 4 to both scores.
                        if (roundIndex != RaceWorld.roundTracks.length - 1) {
                            roundIndex = roundIndex + 1;
                            timeUp = false;
                            currentPlace = 12;
                            lastPlace = currentPlace;
                            RaceWorld.bestLapTime = 0L;
                        } else if (!roundComplete) {
                            roundComplete = true;
                            roundScore = roundScore + firstPlaceCount + secondPlaceCount + bonusCount;
                            totalScore = totalScore + firstPlaceCount + secondPlaceCount + bonusCount;
                        }
                        roundOver = true;
                        RaceWorld.instance.show(true, 25, -26);
                    } else if (gameState != 3) {
                        roundOver = false;
                        RaceWorld.instance.show(true, 25, 40);
                    } else {
                        roundOver = false;
                        RaceWorld.instance.close();
                    }
                    try {
                        saveProgress();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                }
            } else {
                roundOver = false;
                if (!RaceWorld.readOnly) {
                    RaceWorld.instance.show(true, 25, 20);
                } else {
                    RaceWorld.instance.show(true, 25, 58);
                }
            }
            try {
                // Scores are saved in every mode, after saveProgress in mode 1.
                saveScores();
            } catch (IOException es) {
                es.printStackTrace();
            }
            RaceWorld.instance.refresh();
            Audio.fadeOut(16, 0);
        } catch (Exception ex) {
        }
    }

    public final int loadState() {
        // Every score array is reallocated on each call, so earlier references held elsewhere keep
        // the old arrays.
        standings = new long[12][2];
        finishTimes = new long[12];
        points = new int[12];
        baseOrder = new int[12];
        startOrder = new int[12];
        difficultyRank = new int[12];
        lapTimes = new long[18];
        loaded = false;
        RaceWorld.unlockFlags = new int[18];
        // reset(true) gives every field a starting value, so a missing record leaves defaults
        // rather than stale data.
        reset(true);
        setDefaultFlags();
        int result;
        try {
            byte[] data = null;
            // In readOnly mode nothing is read, and every record falls back to its defaults.
            if (!RaceWorld.readOnly) {
                data = ResourceManager.readBytes(RaceWorld.saveKeys[0]);
            }
            if (data != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream reader = new DataInputStream(bais);
                trackFlags = reader.readInt();
                carFlags = reader.readInt();
                reader.close();
                collectGarbage();
            } else {
                setDefaultFlags();
            }
            // result only gates the next record: a failed read skips the records after it, yet the
            // method still returns 0 on every path.
            result = 0;
        } catch (IOException e) {
            result = -1;
        }
        if (result == 0) {
            try { //セーブデータ読み込み
                byte[] data2 = null;
                if (!RaceWorld.readOnly) {
                    data2 = ResourceManager.readBytes(RaceWorld.saveKeys[1]);
                }
                if (data2 != null) {
                    ByteArrayInputStream bais2 = new ByteArrayInputStream(data2);
                    DataInputStream reader2 = new DataInputStream(bais2);
                    // Fields are read in the same order and widths that saveProgress writes them,
                    // so any change to one has to be mirrored in the other.
                    for (int idx = 0; idx < 12; idx++) {
                        points[idx] = reader2.readInt();
                        startOrder[idx] = reader2.readInt();
                    }
                    randomGroup = reader2.readByte();
                    roundIndex = reader2.readInt();
                    maxPoints = reader2.readInt();
                    penaltyBase = reader2.readInt();
                    bonusCount = reader2.readInt();
                    firstPlaceCount = reader2.readInt();
                    secondPlaceCount = reader2.readInt();
                    totalScore = reader2.readInt();
                    roundScore = reader2.readInt();
                    for (int idx = 0; idx < penalties.length; idx++) {
                        penalties[idx] = reader2.readInt();
                    }
                    RaceWorld.bestLapTime = reader2.readLong();
                    timeUp = reader2.readBoolean();
                    lastPlace = reader2.readInt();
                    roundComplete = reader2.readBoolean();
                    int primaryLength = reader2.readInt();
                    int secondaryLength = reader2.readInt();
                    byte[] primary = new byte[primaryLength];
                    byte[] secondary = new byte[secondaryLength];
                    reader2.read(primary, 0, primaryLength);
                    reader2.read(secondary, 0, secondaryLength);
                    primaryData = new ByteSlice(primary, 0, primaryLength);
                    secondaryData = new ByteSlice(secondary, 0, secondaryLength);
                    reader2.close();
                    // loaded set to true makes reset(false) keep the field and primaryData read
                    // here instead of choosing new ones.
                    loaded = true;
                    collectGarbage();
                } else {
                    loaded = false;
                }
                result = 0;
            } catch (IOException ev) {
                result = -1;
            }
            if (result == 0) {
                try {
                    byte[] data3 = null;
                    if (!RaceWorld.readOnly) {
                        data3 = ResourceManager.readBytes(RaceWorld.saveKeys[2]);
                    }
                    // With no scores record, the listed defaults apply, entry 17, the camera index
                    // used by create, becomes 1, and every track record is cleared to 0.
                    if (data3 == null) {
                        RaceWorld.unlockFlags[0] = 0;
                        RaceWorld.unlockFlags[1] = 1;
                        RaceWorld.unlockFlags[17] = 1;
                        RaceWorld.unlockFlags[3] = 1;
                        RaceWorld.unlockFlags[4] = 1;
                        RaceWorld.unlockFlags[5] = 0;
                        RaceWorld.unlockFlags[6] = 0;
                        RaceWorld.unlockFlags[7] = 0;
                        RaceWorld.unlockFlags[8] = 1;
                        RaceWorld.unlockFlags[9] = 1;
                        RaceWorld.unlockFlags[10] = 0;
                        RaceWorld.unlockFlags[11] = 1;
                        RaceWorld.unlockFlags[12] = 1;
                        RaceWorld.unlockFlags[13] = 0;
                        RaceWorld.unlockFlags[14] = 1;
                        RaceWorld.unlockFlags[15] = 1;
                        RaceWorld.unlockFlags[16] = 0;
                        for (int idx = 0; idx < lapTimes.length; idx++) {
                            lapTimes[idx] = 0L;
                        }
                    } else {
                        ByteArrayInputStream bais3 = new ByteArrayInputStream(data3);
                        DataInputStream reader3 = new DataInputStream(bais3);
                        for (int idx = 0; idx < 18; idx++) {
                            RaceWorld.unlockFlags[idx] = reader3.readInt();
                        }
                        for (int idx = 0; idx < lapTimes.length; idx++) {
                            lapTimes[idx] = reader3.readLong();
                        }
                        reader3.close();
                        collectGarbage();
                    }
                } catch (IOException e) {
                    // the score table keeps whatever was read so far
                }
            }
        }
        // -1 means the latest round unlocked nothing. finishRound overwrites these values when it
        // unlocks a track or car.
        unlockedTrack = -1;
        unlockedCar = -1;
        return 0;
    }

    public final int create() {
        finished = false;
        // Because completeLap counts the start crossing as 1, maxLaps 2 makes the third crossing
        // the finish, which is two full laps.
        maxLaps = 2;
        lapCounts = new int[12];
        lastStartTimes = new long[12];
        lapDeltas = new long[12];
        gridOrder = new int[12];
        for (int idx = 0; idx < 12; idx++) {
            gridOrder[idx] = idx;
        }
        vehicles = new Vehicle[12];
        riders = new Rider[12];
        carListeners = new CarListener[12];
        raceCars = new ScreenBase[12];
        liverySlots = new RaceWorld[6];
        for (int i = 0; i < 6; i++) {
            liverySlots[i] = new RaceWorld(this);
        }
        aiModelIndexes = new int[12];
        // Each AI vehicle is bound, registered with physics and paired with a Racer that drives
        // it. Its listener starts disabled until loadStep enables it. The loop stops at 11 because
        // index 11 is the player, built below.
        for (int idx = 0; idx < 11; idx++) {
            vehicles[idx] = new Vehicle();
            vehicles[idx].bindModel(null, idx);
            RaceWorld.racerList.add(vehicles[idx], false);
            riders[idx] = new Racer();
            ((Racer) riders[idx]).attach(RaceWorld.racerList.get(vehicles[idx].slotIndex));
            vehicles[idx].addBehavior(riders[idx]);
            carListeners[idx] = new CarListener();
            carListeners[idx].carRef = vehicles[idx];
            carListeners[idx].enabled = false;
            vehicles[idx].addListener(carListeners[idx]);
            RaceWorld.physicsWorld.register(vehicles[idx]);
            raceCars[idx] = new ScreenBase(this, null);
        }
        // The player drives through Rider(false). playerRacer is attached to the same car but kept
        // aside until completeLap hands the car to it after the finish.
        raceCars[11] = new ScreenBase(this, null);
        vehicles[11] = new Driver();
        playerDriver = (Driver) vehicles[11];
        playerDriver.bindModel(null, 11);
        RaceWorld.racerList.addDriver(playerDriver);
        riders[11] = new Rider(false);
        riders[11].attach(RaceWorld.racerList.get(playerDriver.slotIndex));
        playerRacer = new Racer();
        playerRacer.attach(RaceWorld.racerList.get(playerDriver.slotIndex));
        playerDriver.addBehavior(riders[11]);
        carListeners[11] = new CarListener();
        carListeners[11].carRef = playerDriver;
        playerDriver.addListener(carListeners[11]);
        RaceWorld.physicsWorld.register(playerDriver);

        // A 128×128 image filled black, which loadStep later copies into liveryImage2D.
        liveryImage = Image.createImage(128, 128);
        Graphics graphics = liveryImage.getGraphics();
        graphics.setColor(0, 0, 0); //黒で画像塗りつぶし
        graphics.fillRect(0, 0, 128, 128);

        carMaterial = new CarMaterial();
        cameraMatrix = new crlM44();
        sceneRenderer = new SceneRenderer();

        Background background = new SkyBackground();
        background.setColor(-1);
        sceneRenderer.setBackground(background);

        viewCamera = new ViewCamera();
        // Aspect comes from the canvas width over its height, with near plane 1 and far plane
        // 1200, the same as gameView below.
        viewCamera.setPerspective(50.0F,
                (float) RaceWorld.canvas.getWidth() / RaceWorld.canvas.getHeight(),
                1.0F, 1200.0F);
        viewCamera.setTranslation(0.0F, 0.0F, 6.75F);
        sceneRenderer.addChild(viewCamera);
        sceneRenderer.setActiveCamera(viewCamera);
        try {
            viewCamera.init();
        } catch (Exception e) {
        }

        gameView = new GameView();
        chaseCam = new ChaseCamera();
        gameView.setProjection((float) RaceWorld.canvas.getWidth() / RaceWorld.canvas.getHeight(),
                50.0F, 1.0F, 1200.0F);
        chaseCam.initialize();
        chaseCam.setEyeOffset(0.0F, 3.0F, -8.0F);
        chaseCam.setTargetOffset(0.0F, 1.0F, 0.0F);
        RaceWorld.sceneController.addCamera(gameView);
        gameView.setCamera(chaseCam); //カメラとしてセット
        // unlockFlags[17] picks the field of view from RaceWorld.cameraFovs, and loadState sets it
        // to 1 when there is no scores record.
        int angleIndex = RaceWorld.unlockFlags[17];
        gameView.setFov(RaceWorld.cameraFovs[angleIndex]);
        Viewport.setArea(0, 0, RaceWorld.canvas.getWidth(), RaceWorld.canvas.screenHeight());

        // 40 skid-mark meshes used as a ring. markVertices holds 4 vertices × 3 coordinates.
        markMeshes = new SpriteMesh[40];
        markActive = new boolean[40];
        markExpiryTimes = new long[40];
        markVertices = new short[12];
        markOffsets = new float[12];
        for (int idx = 0; idx < 40; idx++) {
            markMeshes[idx] = new SpriteMesh(4);
            markMeshes[idx].setIndices(QUAD_INDICES, QUAD_STRIP_LENGTHS);
            markActive[idx] = false;
        }
        nextMarkSlot = 0;
        hasPreviousFrame = false;

        spriteMaterial = new CarMaterial();
        spritePool = RaceWorld.spriteFactory.create(2, 16, spriteMaterial, (byte) 45, (byte) 105, (byte) 67, (byte) 127, 500, 250);
        spritePool.active = true;
        effectsNode = new SceneNode();
        effectsNode.setPool(spritePool);
        spritePool.translate(0.0F, 0.0F, -2.0F);
        spritePool.scale(0.01F, 0.01F, 0.0F);

        // swapMatrix is static, so the instance built by the latest create is the one swapCars
        // uses.
        swapMatrix = new crlM44();
        return 0;
    }

    /**
     * Runs one stage per call and advances loadStage only for stages 0 to 2. Later calls do nothing,
     * and loadProgress reports 0, 33, 66 and 100.
     */
    public final void loadStep() {
        switch (loadStage) {
            case 0:
                RaceWorld.track.prepare();
                released = false;
                // Taken from the last result before update starts recounting it, so stage 2 can
                // grid the player where they finished.
                carsAhead = currentPlace - 1;
                loadedIds = Audio.resources.loadedIds;
                // The black liveryImage from create is the source.
                liveryImage2D = new Image2D(Image2D.RGB, liveryImage);
                liveryTexture = new Texture2D(liveryImage2D);
                liveryTexture.setBlending(Texture2D.FUNC_REPLACE);
                carMaterial.setTexture(0, liveryTexture);
                break;
            case 1: {
                SceneNode trackNode = RaceWorld.track.createNode();
                RaceWorld.sceneRoot.attach(trackNode);
                Audio.skyBox.setSkyTexture(Audio.trackAssets[trackChoice][5], 12);
                // Night effects apply only at difficulty 2, the same level that makes update
                // flicker the lighting.
                effectsNode.setNight(difficulty == 2);
                RaceWorld.sceneRoot.attach(effectsNode);
                for (int i = 0; i < 40; i++) {
                    markMeshes[i].configure(true, RaceWorld.track.origin, RaceWorld.track.extent, false, null, 0.0078125F);
                    markMeshes[i].setTexCoords(markTexCoords, 0, 4);
                }
                RaceWorld.sceneRoot.addChild(gameView);
                RaceWorld.sceneRoot.attach(gameView);
                RaceWorld.spriteFactory.activeCamera = gameView;
                break;
            }
            case 2: {
                RaceWorld.instance.clear();
                RaceWorld.resetRace();
                RaceWorld.tuning[0][16] = difficulty != 2 ? 5000.0F : 1500.0F;
                if (gameState == 4) {
                    // the player takes the grid slot of its last result, the others fill the rest
                    int gridSlot = 0;
                    for (int idx = 0; idx < 12; idx++) {
                        gridOrder[idx] = gridSlot;
                        if (gridSlot == carsAhead) {
                            gridSlot++;
                            gridOrder[idx] = gridSlot;
                        }
                        gridSlot++;
                    }
                    // Example with carsAhead 2: AI racers 0 to 10 get slots 0, 1, 3, 4 … 11 and
                    // the player gets slot 2. gridOrder[11] briefly holds 12 from the loop before
                    // it is overwritten.
                    gridOrder[11] = carsAhead;
                }
                // Without a grid start the AI cars and their listeners are disabled, and the
                // player starts alone at TrackData.startOrigin.
                boolean gridStart = mode == 0 || gameState == 4;
                Group playerModel = Audio.resources.loadGroup(36406476946764L);
                ((Mesh) playerModel.getChild(0)).setAppearance(0, carMaterial.appearance);
                Group playerGroup = new Group();
                playerGroup.addChild(playerModel);
                SceneNode playerCarNode = new SceneNode(playerGroup);
                Group driverModel = Audio.resources.findGroup(36347420762199L);
                ((Mesh) driverModel.getChild(0)).setAppearance(0, carMaterial.appearance);
                for (int idx = 0; idx < driverModel.getChildCount(); idx++) {
                    Node child = driverModel.getChild(idx);
                    if (child instanceof SkinnedMesh) {
                        ((SkinnedMesh) child).setScale(0.1F, 0.1F, 0.1F);
                        ((SkinnedMesh) child).setTranslation(0.0F, 0.0F, 0.0F);
                        break;
                    }
                }
                vehicles[11].replaceModel(playerCarNode, 11);
                ((Driver) vehicles[11]).setDriverModel(new SceneNode(driverModel));
                if (gridStart) {
                    RaceWorld.racerList.get(vehicles[11].slotIndex).placeAt(TrackData.startPositions[gridOrder[11]], TrackData.startAngles[gridOrder[11]]);
                } else {
                    RaceWorld.racerList.get(vehicles[11].slotIndex).placeAt(TrackData.startOrigin, TrackData.startAngles[0]);
                }
                RaceWorld.racerList.get(vehicles[11].slotIndex).configure(RaceWorld.tuning[0]);
                playerRacer.onReady();
                // Both behaviours are removed and the Rider is added back, so the player drives
                // through riders[11] even if a previous race left playerRacer attached.
                vehicles[11].removeBehavior(playerRacer);
                vehicles[11].removeBehavior(riders[11]);
                vehicles[11].addBehavior(riders[11]);
                if (mode == 0) {
                    for (int idx = 0; idx < penalties.length; idx++) {
                        colorSlots[idx] = RaceWorld.presetPenalties[playerCarId][idx];
                    }
                } else {
                    for (int idx = 0; idx < penalties.length; idx++) {
                        colorSlots[idx] = penalties[idx];
                    }
                }
                riders[11].onReady();
                RaceWorld.racerList.get(vehicles[11].slotIndex).reset();
                // AI racers are active and their listeners enabled only on a grid start. Otherwise
                // the player races alone.
                for (int idx = 0; idx < 11; idx++) {
                    RaceWorld.racerList.get(vehicles[idx].slotIndex).active = gridStart;
                    carListeners[idx].enabled = gridStart;
                }
                if (gridStart) {
                    for (int idx = 0; idx < 11; idx++) {
                        Group model = Audio.resources.loadGroup(RaceWorld.carModelIds[raceCars[idx].modelIndex]);
                        ((Mesh) model.getChild(0)).setAppearance(0, carMaterial.appearance);
                        Group holder = new Group();
                        holder.addChild(model);
                        SceneNode carNode = new SceneNode(holder);
                        vehicles[idx].replaceModel(carNode, idx);
                        RaceWorld.racerList.get(vehicles[idx].slotIndex).placeAt(TrackData.startPositions[gridOrder[idx]], TrackData.startAngles[gridOrder[idx]]);
                        RaceWorld.racerList.get(vehicles[idx].slotIndex).configure(RaceWorld.tuning[0]);
                        int level;
                        // Each AI racer gets difficultyLevel 1 or 0 with even odds.
                        if (Audio.random.nextFloat() < 0.5F) {
                            level = 1;
                        } else {
                            level = 0;
                        }
                        ((Racer) riders[idx]).onReady();
                        ((Racer) riders[idx]).difficultyLevel = level;
                        vehicles[idx].resetWheels();
                        RaceWorld.racerList.get(vehicles[idx].slotIndex).reset();
                    }
                }
                playerDriver.resetDriver();
                // All skid marks are detached and the ring restarts at slot 0 with no previous
                // point pair.
                for (int idx = 0; idx < 40; idx++) {
                    markActive[idx] = false;
                    RaceWorld.sceneRoot.detach(markMeshes[idx]);
                }
                nextMarkSlot = 0;
                hasPreviousFrame = false;
                for (int idx = 0; idx < 12; idx++) {
                    lapCounts[idx] = 0;
                    lapDeltas[idx] = 0L;
                    lastStartTimes[idx] = 0L;
                }
                chaseCam.attach(RaceWorld.racerList.get(vehicles[11].slotIndex));
                playerDriver.start();
                // carsAhead starts at 11, with the player counted last, until update recounts
                // during the race.
                carsAhead = 11;
                RaceWorld.racePhase = 0;
                // The countdown runs 5000 ms from now, and raceClock stays 0 until update takes
                // raceStart at its end.
                RaceWorld.countdownEnd = System.currentTimeMillis() + 5000;
                RaceWorld.bestLap = 0L;
                RaceWorld.raceClock = 0L;
                RaceWorld.timeLimit = RaceWorld.defaultTimeLimit;
                RaceWorld.musicPlayer.play(0);
                break;
            }
            default:
                return;
        }
        loadStage++;
    }

    public final int update() {
        if (difficulty == 2) {
            // random flicker of the scene lighting
            switch (blinkState) {
                case 0:
                    // Once the deadline has passed, each frame has a 4 in 100 chance (draws 96 to
                    // 99) to start a flicker. The flicker runs off for 25 ms, on, off for 25 ms,
                    // on, and then waits at least 7000 ms before another can start.
                    if (System.currentTimeMillis() > blinkDeadline && Audio.random.nextInt(100) > 95) {
                        RaceWorld.sceneRoot.setLit(false);
                        blinkDeadline = System.currentTimeMillis() + 25;
                        blinkState = 1;
                    }
                    break;
                case 1:
                    if (System.currentTimeMillis() > blinkDeadline) {
                        RaceWorld.sceneRoot.setLit(true);
                        blinkState = 2;
                        blinkDeadline = System.currentTimeMillis() + 25;
                    }
                    break;
                case 2:
                    if (System.currentTimeMillis() > blinkDeadline) {
                        RaceWorld.sceneRoot.setLit(false);
                        blinkState = 3;
                        blinkDeadline = System.currentTimeMillis() + 25;
                    }
                    break;
                default:
                    if (System.currentTimeMillis() > blinkDeadline) {
                        RaceWorld.sceneRoot.setLit(true);
                        blinkState = 0;
                        blinkDeadline = System.currentTimeMillis() + 7000;
                    }
                    break;
            }
            gameView.getTransform(viewFloats);
            effectsNode.applyTransform(viewFloats);
        }
        // The camera swing advances every frame, whatever the race phase.
        animateCamera();
        switch (RaceWorld.racePhase) {
            case 0:
                RaceWorld.countdown = RaceWorld.countdownEnd - System.currentTimeMillis();
                // When under 1 ms is left, phase 1 begins. raceStart is taken here, so raceClock
                // counts from the end of the countdown.
                if (RaceWorld.countdown < 1L) {
                    RaceWorld.raceStart = System.currentTimeMillis();
                    RaceWorld.racePhase = 1;
                    chaseCam.attach(RaceWorld.racerList.get(vehicles[11].slotIndex));
                    return 0;
                }
                break;
            case 1: {
                // Expired marks are detached. A full ring (slot -1) reopens at the first freed
                // slot in index order.
                for (int i = 0; i < 40; i++) {
                    if (markActive[i] && markExpiryTimes[i] < RaceWorld.raceClock) {
                        markActive[i] = false;
                        RaceWorld.sceneRoot.detach(markMeshes[i]);
                        if (nextMarkSlot == -1) {
                            nextMarkSlot = i;
                        }
                    }
                }
                if (RaceWorld.countdown > 0L) {
                    RaceWorld.countdown = RaceWorld.countdownEnd - System.currentTimeMillis();
                }
                RaceWorld.raceClock = System.currentTimeMillis() - RaceWorld.raceStart;
                lapDeltas[11] = 0L;
                int playerSegment = riders[11].car.segmentIndex;
                // count the cars that are ahead of the player
                carsAhead = 0;
                // An AI car counts as ahead when it has more crossings, or the same count and a
                // later segment. On the same segment, it is ahead if it is closer than the player
                // to the midpoint of waypoints next and next + 1, where next is the player's
                // segment + 2, wrapped to 0.
                for (int idx = 0; idx < 11; idx++) {
                    if (lapCounts[idx] <= lapCounts[11]) {
                        if (lapCounts[idx] != lapCounts[11]) {
                            continue;
                        }
                        int segment = riders[idx].car.segmentIndex;
                        if (segment <= playerSegment) {
                            if (segment != playerSegment) {
                                continue;
                            }
                            int next = playerSegment + 2;
                            if (next >= RaceWorld.track.waypoints.length) {
                                next = 0;
                            }
                            crlV4 midpoint = new crlV4();
                            crlV4.differenceOf(midpoint, RaceWorld.track.waypoints[next + 1], RaceWorld.track.waypoints[next]);
                            midpoint.scale(0.5F);
                            crlV4.sumOf(midpoint, midpoint, RaceWorld.track.waypoints[next]);
                            float playerDistance = crlV4.distance(RaceWorld.racerList.get(11).position, midpoint);
                            if (!(crlV4.distance(RaceWorld.racerList.get(idx).position, midpoint) < playerDistance)) {
                                continue;
                            }
                        }
                    }
                    carsAhead++;
                }
                // In mode 1 with gameState 2 or 3, the round ends as soon as raceClock passes
                // timeLimit.
                if (mode == 1 && (gameState == 2 || gameState == 3) && RaceWorld.timeLimit - RaceWorld.raceClock < 0L) {
                    finishRound();
                }
                // Bit 6 of keyState toggles the chase view once per press, because it is cleared
                // here. The mask 0xffbf also clears any bits above bit 15.
                if ((Audio.keyState & 0x40) == 64) {
                    Audio.keyState &= 0xffbf;
                    chaseCam.toggleView();
                }
                break;
            }
            case 2:
                RaceWorld.raceClock = System.currentTimeMillis() - RaceWorld.raceStart;
                // Five seconds after the player's finish time, a fade starts once. When it is
                // done, the car goes back to the Rider, the round is scored, and Audio.stage
                // becomes 8.
                if (RaceWorld.raceClock > finishTimes[11] + 5000 && !finished) {
                    Audio.fadeIn(16, 0);
                    finished = true;
                }
                if (finished && !Audio.isFading()) {
                    finished = false;
                    vehicles[11].removeBehavior(playerRacer);
                    vehicles[11].addBehavior(riders[11]);
                    finishRound();
                    Audio.stage = 8;
                    Audio.fadeOut(32, 16777215);
                    return 0;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    public final void completeLap(int racer) {
        // The player's first crossing always counts. Later player crossings count only while
        // riders[11].lapArmed is set, and it is cleared on each counted lap.
        if ((racer != 11 || lapCounts[11] <= 0 || riders[11].lapArmed) && racer < 12) {
            lapCounts[racer]++;
            // The first crossing only starts the count. lastStartTimes is still 0 then, so the
            // first measured lap runs from raceClock 0.
            if (lapCounts[racer] != 1) {
                lapDeltas[racer] = RaceWorld.raceClock - lastStartTimes[racer];
                lastStartTimes[racer] = RaceWorld.raceClock;
                if (racer == 11) {
                    riders[11].lapArmed = false;
                    // A lap becomes the best when it is faster than the current best or when there
                    // is no best yet.
                    if (lapDeltas[11] < RaceWorld.bestLap || RaceWorld.bestLap == 0L) {
                        RaceWorld.bestLap = lapDeltas[11];
                        if (RaceWorld.scene.mode == 1 && RaceWorld.scene.gameState == 3) {
                            RaceWorld.bestLapTime = RaceWorld.bestLap;
                        }
                        // The bonus flag and the track record are updated except in mode 1 with
                        // gameState 2 or 3, where bestLapTime is kept instead for gameState 3.
                        if (RaceWorld.scene.mode != 1 || RaceWorld.scene.gameState != 3 && RaceWorld.scene.gameState != 2) {
                            RaceWorld.scene.bonusPending = true;
                            if (lapTimes[trackChoice] == 0L || RaceWorld.bestLap < lapTimes[trackChoice]) {
                                lapTimes[trackChoice] = RaceWorld.bestLap;
                            }
                        }
                        // The HUD shows the best-lap notice until 4000 ms of race clock later.
                        RaceWorld.instance.hud.bestLapUntil = RaceWorld.raceClock + 4000;
                    }
                }
                // With maxLaps 2, crossing counts go 1 (start), 2, then 3, and the third crossing
                // records the finish time.
                if (lapCounts[racer] > maxLaps) {
                    finishTimes[racer] = RaceWorld.raceClock;
                    if (racer == 11) {
                        vehicles[11].removeBehavior(riders[11]);
                        // Past the line the player's Racer rides on. As after a placement, it
                        // straightens the bike and aims past the nearest waypoint, searched around
                        // the one it starts each race with, whatever a crash left.
                        playerRacer.targetIndex = 1;
                        playerRacer.car.dirtyFlag = true;
                        vehicles[11].addBehavior(playerRacer);
                        playerDriver.finish();
                        RaceWorld.racePhase = 2;
                    }
                }
            }
        }
    }

    /**
     * Only bits 0 to 17 are stored. carFlags holds cars and trackFlags holds tracks, and a clear
     * bit means locked.
     */
    private void unlockCar(int bit) {
        if (bit < 18) {
            carFlags |= 1 << bit;
        }
    }

    private void unlockTrack(int bit) {
        if (bit < 18) {
            trackFlags |= 1 << bit;
        }
    }

    public final void render(Graphics graphics) {
        RaceWorld.sceneRoot.render(graphics, sceneRenderer);
    }

    public final void updateSpriteScale() {
        // The scale grows with the field of view, so fov 50 gives 0.01 and fov 60 gives 0.012.
        float scale = 0.01F * (gameView.fov / 50.0F);
        spritePool.setScale(scale, scale, 1.0F);
    }

    /**
     * Row k of column 0 gets the car id of the racer placed k, using the placement from
     * computePlacements. Column 1 gets the RANK_POINTS for each place, and statusCode becomes 1.
     */
    public final void fillRoundStandings() {
        statusCode = 1;
        for (int i = 0; i < 12; i++) {
            standings[difficultyRank[i]][0] = baseOrder[i];
            standings[i][1] = RANK_POINTS[i];
        }
    }

    /**
     * Bubble sort of racer indexes by points, descending, over 12 passes of 11 comparisons. The
     * strict comparison keeps equal totals in racer-index order, and the rows then list car id and
     * points.
     */
    public final void fillTotalStandings() {
        int[] order = new int[12];
        statusCode = 1;
        for (int i = 0; i < 12; i++) {
            order[i] = i;
        }
        for (int i = 0; i < 12; i++) {
            for (int k = 0; k < 11; k++) {
                if (points[order[k]] < points[order[k + 1]]) {
                    int swap = order[k];
                    order[k] = order[k + 1];
                    order[k + 1] = swap;
                }
            }
        }
        for (int i = 0; i < 12; i++) {
            standings[i][0] = baseOrder[order[i]];
            standings[i][1] = points[order[i]];
        }
    }

    /**
     * Fixes the player at currentPlace and draws every other racer's place from the remaining
     * ranks, then fills standings with car ids and sorted times. statusCode becomes 0.
     */
    public final void computePlacements() {
        statusCode = 0;
        difficultyRank[0] = currentPlace - 1;
        Vector pool = new Vector();
        for (int i = 0; i < 12; i++) {
            if (difficultyRank[0] != i) {
                pool.addElement(new Integer(i));
            }
        }
        // The pool has 11 entries, so spread is 10 / (difficulty + 1): 10, 5 or 3 for difficulty
        // 0, 1 or 2. Mode 4 subtracts twice penaltyBase, and the result never goes below 2.
        int spread = (pool.size() - 1) / (difficulty + 1);
        if (mode == 4) {
            spread -= penaltyBase << 1;
        }
        if (spread < 2) {
            spread = 2;
        }
        // Racers 1 to 11 in turn take a rank from near the front of the ascending pool, so a
        // smaller range keeps places closer to baseOrder order. With one entry left, range is 0.
        for (int i = 1; i < 12; i++) {
            int range;
            if (spread <= pool.size() - 1) {
                range = spread;
            } else {
                range = pool.size() - 1;
            }
            // nextInt() & range masks the value instead of taking a remainder, so only results
            // whose set bits are a subset of range come out. Range 5 yields 0, 1, 4 or 5, and
            // range 10 yields 0, 2, 8 or 10. The result is never negative and never above range,
            // and range never exceeds pool.size() - 1, so elementAt stays in bounds.
            int pick = Audio.random.nextInt() & range;
            int rank = ((Integer) pool.elementAt(pick)).intValue();
            pool.removeElementAt(pick);
            difficultyRank[i] = rank;
        }
        pool.removeAllElements();
        // Column 0 is indexed by place and gets the car id. Column 1 gets the sorted time for that
        // same place.
        for (int i = 0; i < 12; i++) {
            standings[difficultyRank[i]][0] = baseOrder[i];
            standings[i][1] = finishTimes[i];
        }
    }

    public final int destroy() {
        // The null checks let this run even when create never built the meshes or cameras.
        if (markMeshes != null) {
            for (int i = 0; i < 40; i++) {
                RaceWorld.sceneRoot.detach(markMeshes[i]);
                markMeshes[i] = null;
            }
        }
        if (gameView != null) {
            chaseCam.dispose();
            chaseCam = null;
            gameView = null;
        }
        return 0;
    }

    /**
     * Uses spriteMaterial, markMeshes and sceneRenderer, so create must have run first. All 40
     * marks share one loaded appearance.
     */
    public final void loadModels() {
        cameraNode = new SceneNode(Audio.resources.findGroup(29110710472514L));
        spriteMaterial.loadTexture(260078479782754L, 12);
        Audio.skyBox.setModel(Audio.resources.findGroup(20034382732895L));
        for (int i = 0; i < 40; i++) {
            markMeshes[i].setAppearance(Audio.resources.loadResource(260078479782754L));
        }
        RaceWorld.sceneRoot.attach(Audio.skyBox);
        sceneRenderer.attach(cameraNode);
    }

    public final void restoreOrder() {
        // Only startOrder is saved, so after loadState this rebuilds the field that racer indexes
        // refer to.
        for (int i = 0; i < baseOrder.length; i++) {
            baseOrder[i] = startOrder[i];
        }
    }

    /**
     * Returns the index of the highest set bit, for example 0x50 gives 6. Both 0 and 1 return 0,
     * and any negative value returns 31.
     */
    public static final int highestBit(int value) {
        for (int shift = 0; shift < 32; shift++) {
            if ((value << shift & 0x80000000) != 0) {
                return 31 - shift;
            }
        }
        return 0;
    }

    /**
     * Returns the index of the lowest set bit, for example 0x50 gives 4. A value of 0 returns 0,
     * the same as 1.
     */
    public static final int lowestBit(int value) {
        for (int shift = 0; shift < 32; shift++) {
            if ((value >> shift & 1) != 0) {
                return shift;
            }
        }
        return 0;
    }

    public static final boolean isBitSet(int value, int bit) {
        // Java uses only the low five bits of the shift count, so bit 32 tests bit 0.
        if ((value & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * A clear bit means locked. Unlike unlockCar, the bit is not limited to below 18.
     */
    public final boolean isCarLocked(int bit) {
        if ((carFlags & 1 << bit) == 0) {
            return true;
        }
        return false;
    }

    public final boolean isTrackLocked(int bit) {
        if ((trackFlags & 1 << bit) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns true while the swing continues and false once it is done. For example, progress 0.25
     * gives −10 degrees. The last step can pass 1, so 1.03 gives about 21.2 degrees before the
     * swing stops.
     */
    public final boolean animateCamera() {
        if (!(animProgress >= 1.0F)) {
            animProgress += Audio.frameSeconds();
            // swing the camera node from -20 to 20 degrees
            float angle = -20.0F + 40.0F * animProgress;
            // The matrix is rebuilt from identity each frame, so nothing accumulates between
            // frames.
            cameraMatrix.setIdentity();
            cameraMatrix.translate(0.0F, -0.68F, 0.0F);
            cameraMatrix.rotate(angle, 0.0F, 1.0F, 0.0F);
            cameraMatrix.translate(0.0F, 0.0F, 5.0F);
            cameraNode.setMatrix(cameraMatrix);
            if (!(animProgress >= 1.0F)) {
                return true;
            }
        }
        return false;
    }

    public static final Image2D loadImage2D(long id, int format) {
        Image image = Audio.resources.getImage(id);
        // Returns null when the resource has no image for the id.
        if (image != null) {
            return new Image2D(format, image);
        }
        return null;
    }

    /**
     * QUAD_CORNERS puts the four corners at ±1 in x and z with y 0, so a scale of half the width and
     * depth spans the full width × depth.
     */
    public static final SpriteMesh createQuad(float width, float depth, long textureId, int format) {
        SpriteMesh quad = new SpriteMesh(4, true, null, 1.0F, false, null, 1.0F);
        quad.setIndices(QUAD_INDICES, QUAD_STRIP_LENGTHS);
        quad.setPositions(QUAD_CORNERS, 0, 4);
        quad.setScale(width / 2.0F, 1.0F, depth / 2.0F);
        // With the coordinates above, corner (-1, 0, -1) samples (1, 0) and corner (1, 0, 1)
        // samples (0, 1), so the texture runs opposite to x.
        quad.setTexCoords(quadTexCoords, 0, 4);
        CarMaterial material = new CarMaterial();
        material.loadTexture(textureId, format);
        material.setBlended(true);
        quad.setMaterial(material);
        return quad;
    }

    public RaceScene() {
        // penalties is created only here, and reset, finishRound and both save paths index its
        // four entries.
        penalties = new int[]{0, 0, 0, 0};
    }

    public final void resetTrail() {
        hasPreviousFrame = false;
    }

    public final void setDefaultFlags() {
        // Leaves tracks 0 and 1 and cars 0 to 5 unlocked, which makes trackFlags 3 and carFlags
        // 63.
        trackFlags = 0;
        carFlags = 0;
        unlockTrack(0);
        unlockTrack(1);
        unlockCar(0);
        unlockCar(1);
        unlockCar(2);
        unlockCar(3);
        unlockCar(4);
        unlockCar(5);
    }

    public final void unlockAll() {
        // -1 sets all 32 bits, including those from 18 up that the unlock methods never set.
        trackFlags = -1;
        carFlags = -1;
    }

    public static final void collectGarbage() {
        try {
            // Blocks the caller for about half a second, and any exception, including an
            // interrupt, is ignored.
            System.gc();
            System.gc();
            Thread.sleep(500);
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 without writing when readOnly is set. Progress is saved only once roundIndex is
     * above 0, and the first IOException stops the remaining saves and returns -1.
     */
    public final int saveAll() {
        if (!RaceWorld.readOnly) {
            try {
                if (roundIndex > 0) {
                    saveProgress();
                }
                saveFlags();
                saveScores();
                collectGarbage();
            } catch (IOException e) {
                return -1;
            }
        }
        return 0;
    }

    public final void setFinishTimes(long base, int gap) {
        for (int idx = 0; idx < 12; idx++) {
            // The step is 238 × ((gap & 3) + 1), so 238 to 952 ms. Example: currentPlace 3 and gap
            // 1 give a step of 476, so index 2 gets base, index 0 gets base − 952 and index 11
            // gets base + 4284.
            long time = base + (idx - (currentPlace - 1)) * (238 * ((gap & 3) + 1));
            finishTimes[idx] = time;
        }
    }

    /**
     * Both cars must be out of the player's view. Uses the static swapMatrix, so create must have
     * run first.
     */
    public static void swapCars(CarPhysics first, CarPhysics second) {
        // Exchanges body matrix, position, segment, distance, velocity, throttle and steering
        // between two cars, but only when neither is in the player's view.
        if (!first.inPlayerView && !second.inPlayerView) {
            swapMatrix.set(first.bodyMatrix);
            float x = first.position.x;
            float y = first.position.y;
            float z = first.position.z;
            int segment = first.segmentIndex;
            int lastSegment = first.lastSegment;
            float distSq = first.distSq;
            float vx = first.velocity.x;
            float vy = first.velocity.y;
            float vz = first.velocity.z;
            float throttle = first.throttle;
            float steerAngle = first.steerAngle;
            // second receives only the fields saved above. Anything else that copyFrom gives to
            // first is not mirrored back.
            first.copyFrom(second);
            second.bodyMatrix.set(swapMatrix);
            second.position.set(x, y, z);
            second.segmentIndex = segment;
            second.lastSegment = lastSegment;
            second.distSq = distSq;
            second.velocity.set(vx, vy, vz);
            second.throttle = throttle;
            second.steerAngle = steerAngle;
        }
    }

    public final void startTransition(int action) {
        animProgress = 0.0F;
        pendingAction = action;
        Audio.stage = 17;
    }

    public final int takePendingAction() {
        // A one-shot read: the action is returned once, and later calls get -1 until
        // startTransition sets a new one.
        int action = pendingAction;
        pendingAction = -1;
        return action;
    }

    public final int loadProgress() {
        return loadStage * 100 / 3;
    }

    public final void loadTrack() {
        RaceWorld.track.loadTrack(Audio.trackAssets[trackChoice]);
    }

    public final int prepareRacers() {
        RaceWorld.setProgressPosition(2, RaceWorld.canvas.getHeight() - RaceWorld.fontHeight - 4);
        for (int i = 0; i < 12; i++) {
            raceCars[i].modelIndex = -1;
        }
        int slot = 0;
        byte lastGroup = -1;
        // Walks racers 1 to 11 and gives each new run of car groups the next livery slot, up to 6.
        // Slots beyond the runs found keep their earlier values.
        for (int i = 1; i < 12; i++) {
            byte group = RaceWorld.carTable[baseOrder[i]][2];
            if (group != lastGroup) {
                liverySlots[slot].helmetIndex = group;
                liverySlots[slot].suitIndex = group;
                liverySlots[slot].paintIndex = group;
                if (++slot == 6) {
                    break;
                }
                lastGroup = group;
            }
        }
        // Model 0 appears once and models 1 to 5 twice each, one per AI car, before the random
        // swaps shuffle them.
        aiModelIndexes[0] = 0;
        aiModelIndexes[1] = 1;
        aiModelIndexes[2] = 1;
        aiModelIndexes[3] = 2;
        aiModelIndexes[4] = 2;
        aiModelIndexes[5] = 3;
        aiModelIndexes[6] = 3;
        aiModelIndexes[7] = 4;
        aiModelIndexes[8] = 4;
        aiModelIndexes[9] = 5;
        aiModelIndexes[10] = 5;
        int swaps = 0;
        // Fifty random pair swaps. Drawing the same index twice leaves the order unchanged.
        while (swaps < 50) {
            int first = Audio.random.nextInt(11);
            int second = Audio.random.nextInt(11);
            int swap = aiModelIndexes[first];
            aiModelIndexes[first] = aiModelIndexes[second];
            swaps++;
            aiModelIndexes[second] = swap;
        }
        for (int i = 0; i < 11; i++) {
            raceCars[i].modelIndex = aiModelIndexes[i];
        }
        raceCars[11].modelIndex = 0;
        long overlayId;
        // Difficulty 2 selects other ids. They are written into trackAssets entries 5 and 6 of the
        // chosen track, and loadStep later reads entry 5 for the sky.
        if (difficulty == 2) {
            overlayId = 29228517820283L;
            Audio.trackAssets[trackChoice][5] = 19972052060387L;
        } else {
            overlayId = 29168731600959L;
            Audio.trackAssets[trackChoice][5] = 19913576927396L;
        }
        Audio.trackAssets[trackChoice][6] = overlayId;
        // The ids are the track's assets followed by 36 livery entries: for each of the 6 slots,
        // paint, helmet and suit texture ids, each followed by the same constant.
        long[] ids = new long[Audio.trackAssets[trackChoice].length + 36];
        System.arraycopy(Audio.trackAssets[trackChoice], 0, ids, 0, Audio.trackAssets[trackChoice].length);
        int length = Audio.trackAssets[trackChoice].length;
        for (int i = 0; i < 6; i++) {
            ids[length + i * 6] = RaceWorld.paintTextures[liverySlots[i].paintIndex];
            ids[length + i * 6 + 1] = -4294967292L;
            ids[length + i * 6 + 2] = RaceWorld.helmetTextures[liverySlots[i].helmetIndex];
            ids[length + i * 6 + 3] = -4294967292L;
            ids[length + i * 6 + 4] = RaceWorld.suitTextures[liverySlots[i].suitIndex];
            ids[length + i * 6 + 5] = -4294967292L;
        }
        Audio.resources.loadAll(ids);
        return 0;
    }

    public final void chooseField() {
        // Marks 6 of the 9 car groups: the player's own group, or a random one kept in randomGroup
        // when there is no player car, plus 5 more.
        boolean[] used = new boolean[9];
        for (int i = 0; i < 9; i++) {
            used[i] = false;
        }
        byte ownGroup;
        if (playerCarId == -1) {
            if (randomGroup == -1) {
                randomGroup = (byte) Audio.random.nextInt(9);
            }
            ownGroup = randomGroup;
        } else {
            ownGroup = RaceWorld.carTable[playerCarId][2];
        }
        int retries = 0;
        used[ownGroup] = true;
        // A repeated group is redrawn up to 5 times. After that, the loop takes the
        // highest-numbered unused group and resets the retry count.
        for (int n = 0; n < 5; n++) {
            int pick = Audio.random.nextInt(9);
            if (used[pick]) {
                if (++retries < 5) {
                    n--;
                    continue;
                }
                for (int k = 0; k < 9; k++) {
                    if (!used[k]) {
                        pick = k;
                    }
                }
                retries = 0;
            }
            used[pick] = true;
        }
        // Racer 0 is the player's car and racer 1 is its partner. The 5 other used groups then add
        // two cars each in ascending group order, filling racers 2 to 11.
        baseOrder[0] = playerCarId;
        int pos = 2;
        baseOrder[1] = RaceWorld.partnerOf(playerCarId);
        int[] members = new int[3];
        for (int group = 0; group < 9; group++) {
            if (group != ownGroup && used[group]) {
                int count = RaceWorld.carsInGroup(group, members);
                int second;
                // The first member is always taken, and the second is drawn from the group's other
                // members. A two-car group always uses member 1.
                if (count != 2) {
                    second = 1 + Audio.random.nextInt(count - 1);
                } else {
                    second = 1;
                }
                baseOrder[pos] = members[0];
                baseOrder[pos + 1] = members[second];
                pos += 2;
            }
        }
    }

    /**
     * In-place quicksort with an inclusive high bound. It scans from both ends around the value at
     * the middle index, then recurses on low..lower and upper..high.
     */
    public static final void sortInts(int[] values, int low, int high) {
        int upper = high + 1;
        int lower = low - 1;
        int left = low;
        int right = high;
        int pivot = values[(low + high) / 2];
        while (lower + 1 < upper) {
            int leftValue;
            while (true) {
                leftValue = values[left];
                if (left >= upper || leftValue >= pivot) {
                    break;
                }
                lower = left;
                left++;
            }
            int rightValue;
            while (true) {
                rightValue = values[right];
                if (lower > right || rightValue <= pivot) {
                    break;
                }
                upper = right;
                right--;
            }
            if (left != right) {
                if (left < right && leftValue >= rightValue) {
                    values[left] = rightValue;
                    lower = left;
                    left++;
                    upper = right;
                    values[right] = leftValue;
                    right--;
                }
                continue;
            }
            lower = left;
        }
        if (low < lower) {
            sortInts(values, low, lower);
        }
        if (upper < high) {
            sortInts(values, upper, high);
        }
    }

    /**
     * The same inclusive-bound partition scheme as sortInts, for longs. finishRound calls it with
     * bounds 0 and 11.
     */
    public static final void sortLongs(long[] values, int low, int high) {
        long pivot = values[(low + high) / 2];
        int left = low;
        int upper = high + 1;
        int right = high;
        int cursor = low - 1;
        int lower;
        while (true) {
            lower = cursor;
            if (lower + 1 >= upper) {
                break;
            }
            long leftValue;
            while (true) {
                cursor = left;
                leftValue = values[cursor];
                if (cursor >= upper || leftValue >= pivot) {
                    break;
                }
                lower = cursor;
                left = cursor + 1;
            }
            int rightIndex;
            long rightValue;
            while (true) {
                rightIndex = right;
                rightValue = values[rightIndex];
                if (lower > rightIndex || rightValue <= pivot) {
                    break;
                }
                right = rightIndex - 1;
                upper = rightIndex;
            }
            if (cursor != rightIndex) {
                if (cursor < rightIndex && leftValue >= rightValue) {
                    values[cursor] = rightValue;
                    values[rightIndex] = leftValue;
                    right = rightIndex - 1;
                    left = cursor + 1;
                    upper = rightIndex;
                    continue;
                }
                left = cursor;
                cursor = lower;
                right = rightIndex;
                continue;
            }
            left = cursor;
            right = rightIndex;
        }
        if (low < lower) {
            sortLongs(values, low, lower);
        }
        if (upper < high) {
            sortLongs(values, upper, high);
        }
    }

    /**
     * Builds each mark as a quad from the previous and the current pair of points, stored relative
     * to track.origin and raised by 0.1. The first call after a reset only records a pair.
     * When the ring is full (nextMarkSlot -1), the chain is broken so the next mark starts
     * fresh.
     */
    public final void addSkidMark(float x1, float y1, float z1, float x2, float y2, float z2) {
        if (nextMarkSlot != -1) {
            if (hasPreviousFrame) {
                // The previous current pair becomes the start of the new quad, so consecutive
                // marks join edge to edge.
                markOffsets[0] = markOffsets[6];
                markOffsets[1] = markOffsets[7];
                markOffsets[2] = markOffsets[8];
                markOffsets[3] = markOffsets[9];
                markOffsets[4] = markOffsets[10];
                markOffsets[5] = markOffsets[11];
            }
            markOffsets[6] = x2 - RaceWorld.track.origin[0];
            markOffsets[7] = y2 + 0.1F - RaceWorld.track.origin[1];
            markOffsets[8] = z2 - RaceWorld.track.origin[2];
            markOffsets[9] = x1 - RaceWorld.track.origin[0];
            markOffsets[10] = y1 + 0.1F - RaceWorld.track.origin[1];
            markOffsets[11] = z1 - RaceWorld.track.origin[2];
            if (hasPreviousFrame) {
                SpriteMesh mark = markMeshes[nextMarkSlot];
                markActive[nextMarkSlot] = true;
                // A mark lasts 1000 ms of race clock before update removes it.
                markExpiryTimes[nextMarkSlot] = RaceWorld.raceClock + 1000;
                // At slot 40 the ring wraps to 0 if that slot is free, and otherwise reports full
                // with -1.
                if (++nextMarkSlot == 40) {
                    int slot;
                    if (markActive[0]) {
                        slot = -1;
                    } else {
                        slot = 0;
                    }
                    nextMarkSlot = slot;
                }
                for (int i = 0; i < 12; i++) {
                    // Offsets are multiplied by track.quantScale and truncated to shorts: 4
                    // vertices of 3 coordinates each.
                    markVertices[i] = (short) (markOffsets[i] * RaceWorld.track.quantScale);
                }
                // The vertex order is previous second point, previous first point, current second
                // point, current first point, matching the four strip indices.
                mark.setPositions(markVertices, 0, 4);
                RaceWorld.sceneRoot.detach(mark);
                RaceWorld.sceneRoot.attach(mark);
                return;
            }
            hasPreviousFrame = true;
            return;
        }
        hasPreviousFrame = false;
    }

    /**
     * Reads count floats as x, y, z triples, so count is three times the vertex count. Each
     * coordinate is lowered by half the box size on its axis, and those halves are written to
     * center.
     */
    public static final float centerVertices(float[] coords, int count, float[] center) {
        float minX = 1000.0F;
        float maxX = -1000.0F;
        float maxZ = -1000.0F;
        float minZ = 1000.0F;
        float minY = 1000.0F;
        float maxY = -1000.0F;
        for (int i = 0; i < count; i += 3) {
            if (!(coords[i] < minX)) {
                if (coords[i] > maxX) {
                    maxX = coords[i];
                }
            } else {
                minX = coords[i];
            }
            if (!(coords[i + 1] < minY)) {
                if (coords[i + 1] > maxY) {
                    maxY = coords[i + 1];
                }
            } else {
                minY = coords[i + 1];
            }
            if (!(coords[i + 2] < minZ)) {
                if (coords[i + 2] > maxZ) {
                    maxZ = coords[i + 2];
                }
            } else {
                minZ = coords[i + 2];
            }
        }
        float halfY = (maxY - minY) / 2.0F;
        float halfZ = (maxZ - minZ) / 2.0F;
        float halfX = (maxX - minX) / 2.0F;
        for (int i = 0; i < count; i += 3) {
            coords[i] -= halfX;
            coords[i + 1] -= halfY;
            coords[i + 2] -= halfZ;
        }
        center[0] = halfX;
        center[1] = halfY;
        center[2] = halfZ;
        float extentZ;
        // The scale uses the largest absolute bound before the shift. Example: x from −2 to 6, y
        // from 0 to 1 and z from −3 to 3 give 6, and 16383 / 6 ≈ 2730.5.
        if (-minX > maxX) {
            maxX = -minX;
        }
        if (-minY > maxY) {
            maxY = -minY;
        }
        if (!(-minZ > maxZ)) {
            extentZ = maxZ;
        } else {
            extentZ = -minZ;
        }
        float extent;
        if (maxY > maxX) {
            extent = maxY;
        } else {
            extent = maxX;
        }
        if (!(extentZ > extent)) {
            extentZ = extent;
        }
        return 16383.0F / extentZ;
    }

    public final void computeTimeTrialPlace() {
        currentPlace = 0;
        if (RaceWorld.bestLapTime != 0L) {
            // The cast applies to the difference before integer division. Example: a record of
            // 62000 and a best lap of 58000 give 4000 / 2000 = 2, so place 4. A lap 6000 ms slower
            // gives place 9, and the result is clamped to 1..12.
            currentPlace = 6 - (int) (lapTimes[trackChoice] - RaceWorld.bestLapTime) / 2000;
            if (currentPlace < 1) {
                currentPlace = 1;
            }
            if (currentPlace > 12) {
                currentPlace = 12;
            }
        } else {
            currentPlace = 12;
        }
        timeUp = true;
        lastPlace = currentPlace;
    }

    public final boolean hasSavedProgress() {
        // Only a true result is cached, so while no record exists every call checks storage again.
        if (!loaded) {
            loaded = ResourceManager.exists(RaceWorld.saveKeys[1]);
        }
        return loaded;
    }

    /**
     * Big-endian: bytes 0x12, 0x34 give 0x1234. Masking with 0xff stops a byte such as 0xFF from
     * sign-extending to −1 before the shift.
     */
    public static final short readShortBE(byte[] bytes, int offset) {
        return (short) ((bytes[offset + 1] & 0xff) + ((bytes[offset] & 0xff) << 8));
    }

    /**
     * Little-endian: bytes 0x12, 0x34 give 0x3412.
     */
    public static final short readShortLE(byte[] bytes, int offset) {
        return (short) ((bytes[offset] & 0xff) + ((bytes[offset + 1] & 0xff) << 8));
    }

    /**
     * Big-endian: bytes 01 02 03 04 give 0x01020304. The masked parts never overlap, so adding
     * them gives the same result as OR.
     */
    public static final int readIntBE(byte[] bytes, int offset) {
        return (bytes[offset + 3] & 0xff) + ((bytes[offset + 2] & 0xff) << 8) + ((bytes[offset + 1] & 0xff) << 16)
                + ((bytes[offset] & 0xff) << 24);
    }

    /**
     * buffer.offset is used as the base offset, with 4 bytes per float.
     */
    public static final float readFloat(RaceWorld buffer, int index) {
        // Example: offset 8 and index 2 read bytes 16 to 19 as the big-endian bits of an IEEE
        // float.
        return Float.intBitsToFloat(readIntBE(buffer.data, buffer.offset + index * 4));
    }
}
