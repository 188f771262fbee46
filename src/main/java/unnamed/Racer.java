/*
 * Drives one CarPhysics along the track's first racing line in three phases. Phase 0 raises
 * throttle until speed 2. Phase 1 steers toward the current waypoint from a point predicted ahead
 * along the velocity, brakes or swaps places around nearby cars, and holds a per-waypoint target
 * speed. Phase 2 holds a fixed steering lock after a crash, then places the car back on a segment.
 * attach must run before onReady and update, because it allocates every vector they write into.
 * recoverRate, gripFactor, steerStep and brakeThreshold are static, so every Racer uses whatever
 * the latest onReady drew.
 */
package unnamed;

import Coral.Math.Float.crlM44;
import Coral.Math.Float.crlV4;

/** AI that drives a car around the track by following waypoints */
public final class Racer extends Rider
{
    /**
     * Indexed by scene difficulty; onReady copies the entry into gripFactor, which yieldTo uses
     * both as a brake scale and in the throttle offset 1.2 - gripFactor.
     */
    private static final float[] cornerTable = { 1.2f, 1.15f, 1.1f, 1.05f };
    /** speed table */
    private static final float[] speedTable = { 0.75f, 0.8f, 0.9f, 1.0f };
    /**
     * Base of the random factor for the three rates: onReady adds a uniform 0 to 0.3, so
     * difficulty 0 gives a factor between 0.8 and 1.1.
     */
    private static final float[] randomScaleTable = { 0.8f, 0.85f, 0.9f, 0.95f };
    /**
     * Base of speedScale; onReady adds a uniform 0 to 0.8, so difficulty 3 gives a scale between
     * 1.25 and 2.05.
     */
    private static final float[] speedScaleTable = { 0.8f, 0.95f, 1.1f, 1.25f };
    
    /** index of the waypoint currently driven towards */
    public int targetIndex;
    /**
     * Waypoint after targetIndex, wrapped to 0 past the last one; refreshed only when a waypoint
     * is reached.
     */
    private int nextWaypoint;
    /** distance ahead of the car at which its position is predicted for steering */
    public float predictDistance;
    /**
     * Sideways offset of the target waypoint in car space, measured from the predicted position;
     * its sign picks the steering direction.
     */
    private float steerError;
    /**
     * steerError from the previous phase-1 update, compared inside the deadband to see whether the
     * error is growing.
     */
    private float prevSteerError;

    private crlV4 tmpPosition;
    /**
     * Car position plus predictDistance along the unit velocity, recomputed on each phase-1
     * update.
     */
    private crlV4 predictedPos;

    /** position of the current waypoint */
    public crlV4 waypointPos;
    /** inverse of the car frame, used to move points into car space */
    private crlM44 frameMatrix;
    /** base target speed taken from the car parameters */
    public float baseSpeed;
    /**
     * Starts at baseSpeed and is replaced by a reached waypoint's speed times the tuning factor
     * and speedScale whenever that product is nonzero.
     */
    public float targetSpeed;
    
    /** rate at which throttle is raised while recovering */
    private static float recoverRate = 0.2f;
    /** scale applied to another car's brake force when yielding to it */
    private static float gripFactor = baseForce;
    /** rate of steering change */
    private static float steerStep = 0.06f;
    private static float brakeThreshold = 0.7f;
    
    /** scale applied to the waypoint-based target speed */
    private float speedScale = 1.0f;
        
    /**
     * Position plus ten times the velocity, e.g. velocity (2, 0, 1) at (100, 0, 50) gives (120, 0,
     * 60); refreshed even before the race starts.
     */
    public crlV4 lookPoint;
    /** steering value commanded by the steering code */
    public float steerCommand;
    /**
     * Probe points on the velocity direction at 2.5 (front), 6.5 (side), 10.5 (ahead) and 4.0
     * (contact) units from the car.
     */
    private crlV4 frontProbe, sideProbe, aheadPoint, contactProbe;
    private boolean blocked;
    /**
     * Sampled once per update so every phase test uses the same value.
     */
    private float speed;
    /**
     * Homogeneous point (x, y, z, 1) taken into car space; element 0 becomes steerError.
     */
    private float[] pointBuffer;
    public crlV4 offset;
    private float steerStrength;
    /**
     * Squared radius, so a waypoint counts as reached within 35 units without a square root.
     */
    public float arriveDistSq = 35 * 35;
    /**
     * 0 starts from rest, 1 drives the racing line, 2 waits out a crash.
     */
    public int phase;
    /**
     * Segment the car crashed on; stepped back by 2 after each failed placement.
     */
    private int restartIndex;
    private long resetStart;
    /**
     * Row of the two-row difficultyTable, so only 0 and 1 are valid.
     */
    public int difficultyLevel;

    /** first column is the steering divisor per difficulty level */
    private float[][] difficultyTable = { { 8, 1.00f }, { 6, 1.25f } };

    public final void attach(CarPhysics carPhysics)
    {
        car = carPhysics;

        pointBuffer = new float[4];
        predictedPos = new crlV4();
        offset = new crlV4();
        waypointPos = new crlV4();
        frameMatrix = new crlM44();
        tmpPosition = new crlV4();

        lookPoint = new crlV4();
        frontProbe = new crlV4();
        sideProbe = new crlV4();
        aheadPoint = new crlV4();
        contactProbe = new crlV4();
    }

    /**
     * Restarts at waypoint 1 and draws this race's speeds and rates; the scene difficulty must be
     * 0 to 3 to index the four-entry tables.
     */
    public final void onReady()
    {
        targetIndex = 1;
        nextWaypoint = 2;
        // E.g. a parameter of 100 at difficulty 3 gives 100 * 0.447 * 1.0 = 44.7.
        baseSpeed = (car.paramsArray[17] * 0.447f) * speedTable[RaceWorld.scene.difficulty];
        targetSpeed = baseSpeed;
        phase = 0;
        pointBuffer[0] = pointBuffer[1] = pointBuffer[2] = pointBuffer[3] = 0;
        predictedPos.set(0, 0, 0);
        offset.set(0, 0, 0);
        waypointPos.set(0, 0, 0);
        frameMatrix.setIdentity();
        prevSteerError = 0;
        tmpPosition.set(0, 0, 0);
        recoverRate = accelRate;
        // Each rate is its Rider value times randomScaleTable[d] plus up to 0.3; an accelRate of
        // 0.2 at difficulty 1 with a draw of 0.5 stays 0.2 * 1.0 = 0.2.
        recoverRate = recoverRate * (randomScaleTable[RaceWorld.scene.difficulty] + (Audio.random.nextFloat() * 0.3f));
        gripFactor = cornerTable[RaceWorld.scene.difficulty];
        steerStep = steerRate;
        steerStep = steerStep * (randomScaleTable[RaceWorld.scene.difficulty] + (Audio.random.nextFloat() * 0.3f));
        brakeThreshold = coastFactor;
        brakeThreshold = brakeThreshold * (randomScaleTable[RaceWorld.scene.difficulty] + (Audio.random.nextFloat() * 0.3f));
        speedScale = speedScaleTable[RaceWorld.scene.difficulty] + (Audio.random.nextFloat() * 0.8f);
    }

    /**
     * Both controls are replaced, not blended with the car's own: brake is the other car's times
     * gripFactor, throttle its throttle times 0.8 plus 1.2 - gripFactor. At difficulty 3 (1.05),
     * following a car at full throttle gives 0.8 + 0.15 = 0.95.
     */
    private void yieldTo(CarPhysics collisionObject)
    {
        car.brakeForce = collisionObject.brakeForce * gripFactor;
        car.throttle = collisionObject.throttle * 0.8f + (1.2f - gripFactor);
    }

    /** Raise the throttle and release the brake */
    private void recover()
    {
        // A rate of 0.2 at frameTime 0.05 adds 0.01 per call.
        car.throttle = car.throttle + (recoverRate * RaceWorld.frameTime);
        // Only the upper bound is set here; update's final clamp also bounds the lower end.
        if (car.throttle > 1)
        {
            car.throttle = 1.0f;
        }
        car.brakeForce = 0;
    }

    /**
     * fwd false raises steerAngle by steerStep * frameTime * strength, fwd true lowers it; update
     * clamps the result to [-1, 1].
     */
    private void steer(boolean fwd, float strength)
    {
        if (!fwd)
            car.steerAngle += steerStep * RaceWorld.frameTime * strength;
        else
            car.steerAngle -= steerStep * RaceWorld.frameTime * strength;
    }

    /** Main update */
    public final void update()
    {
        // Nothing else in this class changes steerStrength, so steering uses full strength and the
        // snap branch below runs whenever the command is within 0.05.
        steerStrength = 1.0f;
        blocked = true;
        speed = car.getSpeed();

        lookPoint.set(car.velocity);
        lookPoint.scale(10);
        crlV4.sumOf(lookPoint, lookPoint, car.position);

        // While racePhase is 0, no controls are written.
        if (RaceWorld.racePhase != 0)
        {
            if (car.dirtyFlag)
            {
                // reset the AI to the waypoint after the nearest one on the track.
                float nearestDist = Float.MAX_VALUE;
                int nearest = targetIndex;
                for (int i = -10; i < 10; i++)
                {
                    // Indices wrap once each way: with 100 waypoints, targetIndex 95 and i = 7
                    // give 2; targetIndex 3 and i = -5 give 98.
                    int index = targetIndex + i;
                    if (index >= 0)
                    {
                        if (index > RaceWorld.track.waypointCounts[0] - 1) index -= RaceWorld.track.waypointCounts[0];
                    }
                    else
                    {
                        index = RaceWorld.track.waypointCounts[0] + index;
                    }

                    crlV4.differenceOf(offset, RaceWorld.track.racingLines[0][index], car.position);

                    if (offset.length() < nearestDist)
                    {
                        nearest = index;
                        nearestDist = offset.length();
                    }
                }
                targetIndex = nearest + 1;
                if (targetIndex > RaceWorld.track.waypointCounts[0] - 1)
                {
                    targetIndex = 0;
                }

                // Clearing the flag limits the search to one update; phase 0 then raises throttle
                // again, with steering and wheels centred.
                car.dirtyFlag = false;
                phase = 0;
                steerCommand = 0;
                car.steerAngle = 0.0f;
                RaceWorld.scene.vehicles[car.slotIndex].resetWheels();
            }
            // The phase != 2 test keeps restartIndex and resetStart from being taken again while
            // the car stays crashed.
            if (car.crashed && phase != 2)
            {
                phase = 2;
                restartIndex = car.segmentIndex;
                resetStart = System.currentTimeMillis();
            }

            // high level phases                    
            switch (phase)
            {
                case 0:
                    recover();

                    // Speed 2 is the handover both ways, since phase 1 drops back here below 2.
                    if (speed >= 2)
                    {
                        phase = 1;
                    }

                    break;

                case 1:
                    // The prediction distance shrinks as speed grows: baseSpeed 30 at speed 15
                    // gives 50.
                    predictDistance = 25.0f * (baseSpeed / speed);

                    predictedPos.set(car.velocity);
                    predictedPos.normalize();
                    predictedPos.scale(predictDistance);
                    crlV4.sumOf(predictedPos, car.position, predictedPos);

                    // check for next waypoint
                    crlV4.differenceOf(offset, RaceWorld.track.racingLines[0][targetIndex], car.position);

                    // Only this arrival test moves the target forward in phase 1.
                    if ((offset.lengthSquared() < arriveDistSq))
                    {
                        targetIndex++;
                        if (targetIndex == RaceWorld.track.waypointCounts[0])
                        {
                            targetIndex = 0;
                        }

                        nextWaypoint = targetIndex + 1;
                        if (nextWaypoint == RaceWorld.track.waypointCounts[0])
                        {
                            nextWaypoint = 0;
                        }

                        // A product of 0 leaves targetSpeed as it was; e.g. speed 20, tuning 1.5
                        // and speedScale 1.2 give 36.
                        float nextTargetSpeed = RaceWorld.track.racingLines[0][targetIndex].speed * RaceWorld.tuning[0][18];
                        if (nextTargetSpeed != 0)
                        {
                            targetSpeed = (nextTargetSpeed * speedScale);
                        }
                    }

                    // calculate collision avoidance behaviour                
                    int numVehicles = RaceWorld.scene.vehicles.length;

                    aheadPoint.set(car.velocity);
                    aheadPoint.normalize();
                    sideProbe.set(aheadPoint);
                    frontProbe.set(aheadPoint);
                    contactProbe.set(aheadPoint);
                    aheadPoint.scale(10.5f);
                    sideProbe.scale(6.5f);
                    frontProbe.scale(2.5f);
                    contactProbe.scale(4.0f);
                    frontProbe.add(car.position);
                    sideProbe.add(car.position);
                    contactProbe.add(car.position);
                    aheadPoint.add(car.position);

                    // avoid collisions with vehicles ahead
                    boolean collided = false;
                    // The loop index is compared with this car's slotIndex, while the physics
                    // object is fetched by the other vehicle's slotIndex.
                    for (int i = 0; i < numVehicles; i++)
                    {
                        if (i != car.slotIndex)
                        {
                            int decisionCode = 0;

                            Vehicle vehicle = RaceWorld.scene.vehicles[i];
                            CarPhysics collisionObject = RaceWorld.racerList.get(vehicle.slotIndex);
                            crlV4 pos = collisionObject.position;

                            // Bands are tested nearest first, so a car inside two spheres gets the
                            // lower code.
                            if (crlV4.distanceSquared(pos, frontProbe) < (2.5f * 2.5f))
                            {
                                decisionCode = 1;
                            }
                            else if (crlV4.distanceSquared(pos, sideProbe) < (2.5f * 2.5f))
                            {
                                decisionCode = 2;
                            }
                            else if (crlV4.distanceSquared(pos, aheadPoint) < (2.5f * 2.5f))
                            {
                                decisionCode = 3;
                            }

                            if (decisionCode != 0)
                            {
                                // A point within 1.0 of the contact probe (4.0 ahead) lies within
                                // 2.5 of the front probe (2.5 ahead), so only band-1 hits reach
                                // code 4, which then skips the band-1 branch below.
                                if (crlV4.distanceSquared(collisionObject.position, contactProbe) < (1.0f * 1.0f))
                                {
                                    // hit with front of vehicle..    
                                    decisionCode = 4;

                                    // When neither car is in the player's view, nextInt(10) > 6
                                    // swaps the cars 3 times in 10 instead of braking; continue
                                    // skips this car's remaining checks.
                                    if (!car.inPlayerView && !collisionObject.inPlayerView && Audio.random.nextInt(10) > 6)
                                    {
                                        RaceScene.swapCars(car, collisionObject);
                                        continue;
                                    }
                                    collided = true;
                                    car.brakeForce = Rider.baseForce;
                                    yieldTo(collisionObject);
                                }

                                if (decisionCode == 1)
                                {
                                    // The same swap, at 2 in 10 (values 8 and 9), for band-1 hits
                                    // without contact.
                                    if (!car.inPlayerView && !collisionObject.inPlayerView && Audio.random.nextInt(10) > 7)
                                    {
                                        RaceScene.swapCars(car, collisionObject);
                                        continue;
                                    }
                                    car.brakeForce = Rider.baseForce;
                                    collided = true;
                                    yieldTo(collisionObject);
                                }
                                else if (decisionCode == 2)
                                {                                   
                                    // Band 2 brakes at half force without counting as blocked,
                                    // and leaves a block by a nearer car; band 3 takes no action.
                                    car.brakeForce = 0.5f * Rider.baseForce;
                                    yieldTo(collisionObject);
                                }
                            }
                        }
                    }
                    blocked = collided;

                    // calculate steering value    
                    // convert centre point of waypoint to vehicle space        
                    waypointPos.set(RaceWorld.track.racingLines[0][targetIndex]);
                    // The waypoint's offset from predictedPos is re-based at the car's position,
                    // so after the inverse body transform it is measured from the predicted point
                    // along the car's axes.
                    pointBuffer[0] = (waypointPos.x - predictedPos.x) + car.position.x;
                    pointBuffer[1] = (waypointPos.y - predictedPos.y) + car.position.y;
                    pointBuffer[2] = (waypointPos.z - predictedPos.z) + car.position.z;
                    pointBuffer[3] = 1;

                    // The inverted body matrix takes world points into car space; w = 1 lets its
                    // translation apply.
                    frameMatrix.set(car.bodyMatrix);
                    frameMatrix.invert();
                    frameMatrix.translateVector(pointBuffer);

                    // pointBuffer[0] now holds sideways offset from predicted vehicle position.

                    steerError = pointBuffer[0];

                    // Outside a deadband of predictDistance / 10, steering is proportional: radius 50
                    // and divisor 8 turn an error of 10 into 10 / 400 = 0.025. Inside the
                    // deadband, a fixed ±0.02 is set only from a zero command while the error
                    // stays on one side and does not shrink. A nonzero command is cleared.
                    if ((steerError > (predictDistance / 10.0f)) || (steerError < -(predictDistance / 10.0f)))
                    {
                        steerCommand = steerError / (predictDistance * difficultyTable[difficultyLevel][0]);
                    }
                    else if (steerCommand == 0)
                    {
                        if ((steerError < 0) && (prevSteerError < 0))
                        {
                            if (steerError <= prevSteerError)
                            {
                                steerCommand = -0.02f;
                            }
                        }
                        else if ((steerError > 0) && (prevSteerError > 0))
                        {
                            if (steerError >= prevSteerError)
                            {
                                steerCommand = 0.02f;
                            }
                        }
                    }
                    else
                    {
                        steerCommand = 0;
                    }

                    // While more than 0.05 away, the angle moves toward the command by one steer
                    // step per update; within 0.05 it snaps. E.g. angle 0 and command 0.2 call
                    // steer(false), which raises the angle.
                    if (Math.abs(steerCommand - car.steerAngle) > 0.05f)
                    {
                        if (steerCommand > car.steerAngle)
                        {
                            steer(false, steerStrength);
                        }
                        else if (steerCommand < car.steerAngle)
                        {
                            steer(true, steerStrength);
                        }
                    }
                    else if (steerStrength == 1)
                    {
                        car.steerAngle = steerCommand;
                    }

                    // Stored after the deadband test, so that test always sees the previous
                    // update's error.
                    prevSteerError = steerError;

                    // With no braking hit, speed is held within 1 of targetSpeed: over by more
                    // than 1 sets brake 10000, under by more than 1 releases the brake and calls
                    // recover, and inside that band the brake is released and throttle left
                    // unchanged.
                    if (!collided)
                    {
                        float speedDelta = (targetSpeed - speed);

                        if (speedDelta < -1)
                        {                            
                            car.brakeForce = 10000;
                        }
                        else if (speedDelta > 1 && !collided)
                        {
                            car.brakeForce = 0;
                            recover();
                        }
                        else
                        {
                            car.brakeForce = 0;
                        }
                    }

                    if (speed < 2)
                    {
                        phase = 0;
                    }

                    break;

                case 2:
                    // Steering is held at 0.8 with no throttle or brake until the wait ends.
                    steerCommand = 0.8f;
                    car.steerAngle = steerCommand;
                    car.brakeForce = 0;
                    car.throttle = 0;

                    // The random 0 to 499 ms is drawn again on every update.
                    if (System.currentTimeMillis() > (resetStart + 2750 + Audio.random.nextInt(500)))
                    {
                        // crashed is cleared before placement; if placement fails the car stays in
                        // phase 2 and, the wait having passed, retries at the next update.
                        car.crashed = false;
                        if (car.moveToSegment(restartIndex))
                        {
                            car.reset();
                            steerCommand = 0;
                        }
                        else
                        {
                            // Placement failed: step back two entries, wrapping to
                            // waypoints.length - 4, and retry on the next update.
                            restartIndex -= 2;
                            if (restartIndex < 0)
                            {
                                restartIndex = RaceWorld.track.waypoints.length - 4;
                            }
                        }
                    }
                    break;
            }

            // Applied after whichever phase wrote the controls.
            car.throttle = crlV4.clamp(car.throttle, -1.0f, 1.0f);
            car.steerAngle = crlV4.clamp(car.steerAngle, -1.0f, 1.0f);
        }
    }
}
