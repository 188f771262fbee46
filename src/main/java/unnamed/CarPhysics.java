/*
 * Simulates one car on a track made of waypoint quads. Unless crashed, each step first resolves
 * contacts with other cars. It then finds the track triangle under the car and keeps the car
 * between the quad's edges. Next it integrates drive, drag and steering, and finally derives rpm,
 * gear and the engine force for the following step. The pose is held both in bodyMatrix and in the
 * 16-float matrixBuf, which the step copies between, and position mirrors the buffer's translation
 * entries. initialize must run first, then configure, then reset, after which step runs each
 * frame; clear drops every reference, so initialize and configure must run again.
 */
package unnamed;

import Coral.Math.Float.crlM44;
import Coral.Math.Float.crlV4;

/**
 * Holds the physics state of one racer slot; the static scratch fields declared near the end are
 * shared by every instance.
 */
public final class CarPhysics
{

    /**
     * Supplies the starting matrix and the slot passed to completeLap.
     */
    private Vehicle vehicle;
    /**
     * When false, step returns at once and other cars skip this one in their collision loop.
     */
    public boolean active = true;
    /**
     * Copied from the vehicle; step compares it with racerList indices to skip itself, and only
     * slot 11 drives inPlayerView, the contact sound and the fade-out.
     */
    public int slotIndex;
    public crlM44 bodyMatrix;
    /**
     * Flat copy of bodyMatrix: indices 3, 7 and 11 hold the position, and 0/4/8, 1/5/9 and 2/6/10
     * hold the side, normal and heading columns that step writes.
     */
    public float[] matrixBuf;
    /**
     * Scratch target of the y rotations; they never write entries 12 to 15, so the bottom row
     * copied back comes from setIdentity in initialize or reset.
     */
    private float[] tmpMatrix;
    /**
     * Mirrors matrixBuf 3, 7 and 11 after readPosition; step integrates x and z here before
     * writing them back to the buffer.
     */
    public crlV4 position;
    /**
     * syncBounds moves these three to the car's x and z; reset sets their posX to paramsArray[19],
     * four times that, and 500.
     */
    private RaceWorld boundsFront;
    private RaceWorld boundsCenter;
    private RaceWorld boundsRear;
    /**
     * Oriented box used by boxesOverlap; configure sets its half sizes with a zero height, and
     * syncBounds copies the pose into it.
     */
    public RaceWorld boundsBody;

    /**
     * Set on both cars by a collision roll; while it is true this car skips the collision pass and
     * other cars skip it. reset clears it.
     */
    public boolean crashed;
    public boolean inPlayerView;
    public crlV4 velocity;
    /**
     * Scratch for the post-contact velocity before it is copied into velocity.
     */
    private crlV4 impulse;

    /**
     * Corners of the current quad, waypoints segmentIndex to segmentIndex + 3; A-C and B-D are the
     * edges used by the wall check, and A-B is the crossing line for the segment search.
     */
    private crlV4 pointA;
    private crlV4 pointB;
    private crlV4 pointC;
    private crlV4 pointD;

    /**
     * Receives the point under the car from rayHitsTriangle; its y becomes the car's height.
     */
    private crlV4 hitPoint;

    /**
     * Index of the quad's first waypoint; it moves in steps of two and must stay between 0 and
     * waypoints.length - 4.
     */
    public int segmentIndex;
    /**
     * Segment whose frame was last applied; the -1 from initialize and reset forces a rebuild on
     * the first hit.
     */
    public int lastSegment;

    public float steerAngle;
    public float throttle;
    public float brakeForce;
    private int gearIndex;
    /**
     * Squared distance from the car to the A-C edge as of the end of step; -1 after reset means
     * none has been measured yet.
     */
    public float distSq;
    public float prevDistSq;

    /**
     * raceClock value when the car first found no triangle under it; 0 means no timer is running.
     */
    public float idleSince;
    public int rpm;
    /**
     * Set to -1 when distSq is under 100, 1 when it is over 1150, otherwise 0.
     */
    public int turnDirection;
    /**
     * True when the last step clamped the car back towards an edge; the next step's push-apart
     * loop stops while it is set.
     */
    private boolean hitWall;
    public boolean dirtyFlag;
    public crlV4 projected;

    /**
     * Length of the velocity signed by the forward component, so it is negative in reverse; step
     * keeps it at -5 or above.
     */
    private float speed;

    /**
     * Track frame of the current segment: unit normal of triangle A, B, C, unit direction from A
     * to C, and side as normal cross direction.
     */
    private float normalX, normalY, normalZ;
    private float trackDirX, trackDirY, trackDirZ;
    public float sideX, sideY, sideZ;

    private float headingX, headingY, headingZ;

    /**
     * Computed at the end of step and added into the next step's force sum, so drive lags one step
     * behind throttle.
     */
    private float engineForce;

    /**
     * Read by index: 0 and 10 scale the engine, 2 to 9 per gear, 11 to 16 drag, turning and the
     * divisors, 17 the top-speed figure, 19 and 20 the box size.
     */
    public float[] paramsArray;

    /**
     * Set by configure; getSpeedRatio multiplies by it, and it stays 0 until configure runs.
     */
    private float invSpeedScale;

    // Casts a vertical ray through origin and tests whether it hits the triangle v0, v1, v2; out receives the hit point.
    public static final boolean rayHitsTriangle(
            crlV4 origin, crlV4 v0, crlV4 v1, crlV4 v2, crlV4 out)
    {
        // The ray is the line through origin along y, so a triangle with ny zero is parallel to it
        // and makes t zero. Each of the three edge tests keeps the hit on the inner side of one
        // edge. A value of exactly 0 passes, so a point on a shared edge counts for both
        // triangles.
        float e0x = v1.x - v0.x;
        float e0y = v1.y - v0.y;
        float e0z = v1.z - v0.z;

        float e1x = v2.x - v0.x;
        float e1y = v2.y - v0.y;
        // nz, ny and nx, spread over these lines, are the components of e0 cross e1, the unscaled
        // plane normal.
        float nz = e1y * e0x - e0y * e1x;
        float e1z = v2.z - v0.z;
        float ny = e0z * e1x - e1z * e0x;

        float ox = origin.x - v0.x;
        // oy already carries the +1000, so above uses it as is and below takes 2000 off it.
        float oy = origin.y - v0.y + 1000.0F;
        float oz = origin.z - v0.z;
        float nx = e0y * e1z - e0z * e1y;

        // plane distances of the points 1000 below and 1000 above the origin
        float below = ox * nx + (oy - 2000.0F) * ny + oz * nz;
        float above = ox * nx + oy * ny + oz * nz;

        float t = above - below;

        // The ray keeps fixed x and z, so out.x and out.z equal origin's up to rounding; out.y
        // interpolates between the two probe points by their plane distances.
        out.x = (origin.x * above - origin.x * below) / t;
        out.y = ((origin.y - 1000.0F) * above - (origin.y + 1000.0F) * below) / t;
        out.z = (origin.z * above - origin.z * below) / t;

        // With v0 (0,0,0), v1 (0,0,10), v2 (10,0,0) and origin (2,5,2), n is (0,100,0), below is
        // -99500, above is 100500 and out is (2,0,2); the three edge products are 2000, 6000 and
        // 2000, so the method returns true.
        if (!((e1y * nz - e1z * ny) * (out.x - v0.x)
              + (e1z * nx - e1x * nz) * (out.y - v0.y)
              + (e1x * ny - e1y * nx) * (out.z - v0.z) < 0.0F))
        {
            float fx = v1.x - v2.x;
            float fy = v1.y - v2.y;
            float fz = v1.z - v2.z;

            if (!((fy * nz - fz * ny) * (out.x - v2.x)
                  + (fz * nx - fx * nz) * (out.y - v2.y)
                  + (fx * ny - fy * nx) * (out.z - v2.z) < 0.0F))
            {
                float gx = v0.x - v1.x;
                float gy = v0.y - v1.y;
                float gz = v0.z - v1.z;

                if (!((gy * nz - gz * ny) * (out.x - v1.x)
                      + (gz * nx - gx * nz) * (out.y - v1.y)
                      + (gx * ny - gy * nx) * (out.z - v1.z) < 0.0F))
                {
                    return true;
                }
            }
        }
        return false;
    }

    // Separating axis test between two oriented boxes.
    public static boolean boxesOverlap(RaceWorld a, RaceWorld b)
    {
        // Each box's columns m00/m10/m20, m01/m11/m21 and m02/m12/m22 are its three axes, and
        // halfX, halfY and halfZ are its extents along them.
        float aM00 = a.m00, aM10 = a.m10, aM20 = a.m20;
        float aM01 = a.m01, aM11 = a.m11, aM21 = a.m21;
        float aM02 = a.m02, aM12 = a.m12, aM22 = a.m22;
        float bM00 = b.m00, bM10 = b.m10, bM20 = b.m20;
        float bM01 = b.m01, bM11 = b.m11, bM21 = b.m21;
        float bM02 = b.m02, bM12 = b.m12, bM22 = b.m22;

        float ax = a.halfX, ay = a.halfY, az = a.halfZ;
        float bx = b.halfX, by = b.halfY, bz = b.halfZ;

        float dx = b.posX - a.posX;
        float dy = b.posY - a.posY;
        float dz = b.posZ - a.posZ;

        // offset between the boxes in a's frame
        float tx = dz * aM20 + (dx * aM00 + dy * aM10);
        float ty = dz * aM21 + (dx * aM01 + dy * aM11);
        float tz = dx * aM02 + dy * aM12 + dz * aM22;

        // r_ij is the dot product of a's axis i with b's axis j; adding 0.1 to each absolute value
        // widens every projected radius, so the test leans towards overlap.
        float r00 = aM00 * bM00 + aM10 * bM10 + aM20 * bM20;
        float r01 = aM00 * bM01 + aM10 * bM11 + aM20 * bM21;
        float r02 = aM00 * bM02 + aM10 * bM12 + aM20 * bM22;

        float a00 = (r00 < 0 ? -r00 : r00) + 0.1f;
        float a01 = (r01 < 0 ? -r01 : r01) + 0.1f;
        float a02 = (r02 < 0 ? -r02 : r02) + 0.1f;

        float projX = tx < 0 ? -tx : tx;
        // Two unrotated boxes with half sizes (1,0,2) placed 2.2 apart on x pass here, since 2.2
        // is not above 1 + 1.1 + 0.2, and they pass every later axis. They count as overlapping
        // even though their faces are 0.2 apart; at 3 apart this test returns false.
        if (projX > ax + bx * a00 + by * a01 + bz * a02) return false;

        float r10 = aM01 * bM00 + aM11 * bM10 + aM21 * bM20;
        float r11 = aM01 * bM01 + aM11 * bM11 + aM21 * bM21;
        float r12 = aM01 * bM02 + aM11 * bM12 + aM21 * bM22;

        float a10 = (r10 < 0 ? -r10 : r10) + 0.1f;
        float a11 = (r11 < 0 ? -r11 : r11) + 0.1f;
        float a12 = (r12 < 0 ? -r12 : r12) + 0.1f;

        float projY = ty < 0 ? -ty : ty;
        if (projY > ay + bx * a10 + by * a11 + bz * a12) return false;

        float r20 = aM02 * bM00 + aM12 * bM10 + aM22 * bM20;
        float r21 = aM02 * bM01 + aM12 * bM11 + aM22 * bM21;
        float r22 = aM02 * bM02 + aM12 * bM12 + aM22 * bM22;

        float a20 = (r20 < 0 ? -r20 : r20) + 0.1f;
        float a21 = (r21 < 0 ? -r21 : r21) + 0.1f;
        float a22 = (r22 < 0 ? -r22 : r22) + 0.1f;

        float projZ = tz < 0 ? -tz : tz;
        if (projZ > az + bx * a20 + by * a21 + bz * a22) return false;

        // These three tests use b's axes as separators, projecting the offset through the columns
        // of r.
        float radB0 = ax * a00 + ay * a10 + az * a20 + bx;
        float proj0 = tx * r00 + ty * r10 + tz * r20;
        proj0 = proj0 < 0 ? -proj0 : proj0;
        if (proj0 > radB0) return false;

        float radB1 = ax * a01 + ay * a11 + az * a21 + by;
        float proj1 = tx * r01 + ty * r11 + tz * r21;
        proj1 = proj1 < 0 ? -proj1 : proj1;
        if (proj1 > radB1) return false;

        float proj2 = tx * r02 + ty * r12 + tz * r22;
        float radB2 = ax * a02 + ay * a12 + az * a22 + bz;
        proj2 = proj2 < 0 ? -proj2 : proj2;
        if (proj2 > radB2) return false;

        // The nine remaining tests use the cross product of one axis from each box; any projection
        // above its radius proves separation and ends the method.
        float projC0 = tz * r10 - ty * r20;
        float radC0 = ay * a20 + az * a10 + by * a02 + bz * a01;
        projC0 = projC0 < 0 ? -projC0 : projC0;
        if (projC0 > radC0) return false;

        float radC1 = ay * a21 + az * a11 + bx * a02 + bz * a00;
        float projC1 = tz * r11 - ty * r21;
        projC1 = projC1 < 0 ? -projC1 : projC1;
        if (projC1 > radC1) return false;

        float radC2 = ay * a22 + az * a12 + bx * a01 + by * a00;
        float projC2 = tz * r12 - ty * r22;
        projC2 = projC2 < 0 ? -projC2 : projC2;
        if (projC2 > radC2) return false;

        float projC3 = tx * r20 - tz * r00;
        float radC3 = ax * a20 + az * a00 + by * a12 + bz * a11;
        projC3 = projC3 < 0 ? -projC3 : projC3;
        if (projC3 > radC3) return false;

        float projC4 = tx * r21 - tz * r01;
        float radC4 = ax * a21 + az * a01 + bx * a12 + bz * a10;
        projC4 = projC4 < 0 ? -projC4 : projC4;
        if (projC4 > radC4) return false;

        float projC5 = tx * r22 - tz * r02;
        float radC5 = ax * a22 + az * a02 + bx * a11 + by * a10;
        projC5 = projC5 < 0 ? -projC5 : projC5;
        if (projC5 > radC5) return false;

        float radC6 = ax * a10 + ay * a00 + by * a22 + bz * a21;
        float projC6 = ty * r00 - tx * r10;
        projC6 = projC6 < 0 ? -projC6 : projC6;
        if (projC6 > radC6) return false;

        float radC7 = ax * a11 + ay * a01 + bx * a22 + bz * a20;
        float projC7 = ty * r01 - tx * r11;
        projC7 = projC7 < 0 ? -projC7 : projC7;
        if (projC7 > radC7) return false;

        float radU = ax * a12 + ay * a02 + bx * a21 + by * a20;
        float projU = ty * r02 - tx * r12;
        projU = projU < 0 ? -projU : projU;

        // Reaching this point means no axis separated the boxes.
        return !(projU > radU);
    }

    /**
     * Moves only the centre of boundsBody; its orientation stays as it was last copied.
     */
    private void setBoundsPosition(float x, float y, float z)
    {
        boundsBody.posX = x;
        boundsBody.posY = y;
        boundsBody.posZ = z;
    }

    /**
     * Keeps the parameter array by reference and sizes the body box from indices 19 and 20.
     * invSpeedScale comes from index 17: 200 gives 1 / 89.4. Must run before reset, step and
     * getSpeedRatio, which all read what it sets.
     */
    public final void configure(float[] v)
    {
        paramsArray = v;
        float halfLen = paramsArray[20];
        float halfWidth = paramsArray[19];
        boundsBody.halfX = halfWidth;
        boundsBody.halfY = 0.0f;
        boundsBody.halfZ = halfLen;
        invSpeedScale = (1.0f / (paramsArray[17] * 0.447f));
    }

    private void copyMatrixToBuffer(float[] a)
    {
        bodyMatrix.toArray(a);
    }

    private void copyBufferToMatrix(float[] a)
    {
        bodyMatrix.set(a);
    }

    /**
     * Scales the clamped speed by invSpeedScale and limits the result to 0..1, flushing values
     * under 0.000001 to 0; with index 17 at 200, a speed of 44.7 gives 0.5.
     */
    public final float getSpeedRatio()
    {
        float r = getSpeed() * invSpeedScale;
        return r > 1.0f ? 1.0f : r < 0.000001f ? 0.0f : r;
    }

    /**
     * Reverse motion reads as 0 here, although step keeps speed signed.
     */
    public final float getSpeed()
    {
        return speed < 0.0f ? 0.0f : speed;
    }

    /**
     * Places the car on seg using two shared slots in RaceState. If the front slot already holds
     * seg, the back side is used. If both slots hold it, the index drops by two and the method
     * returns false without placing, unless the index falls below zero; then it wraps to the last
     * quad and tries again. With both slots at 10 and seg 10, segmentIndex ends at 8 and the
     * result is false.
     */
    public final boolean moveToSegment(int seg)
    {
        segmentIndex = seg;
        if (RaceState.frontSegment == segmentIndex)
        {
            if (RaceState.backSegment != segmentIndex)
            {
                placeOnSegment(false);
                return true;
            }
            segmentIndex -= 2;
            if (segmentIndex < 0)
            {
                segmentIndex = RaceWorld.track.waypoints.length - 4;
                return moveToSegment(segmentIndex);
            }
            return false;
        }
        placeOnSegment(true);
        return true;
    }

    /**
     * Fills 16 floats with the identity; on tmpMatrix this keeps the bottom row at 0, 0, 0, 1
     * through later rotations.
     */
    private static final void setIdentity(float[] m)
    {
        m[0] = 1.0f;
        m[1] = 0.0f;
        m[2] = 0.0f;
        m[3] = 0.0f;
        m[4] = 0.0f;
        m[5] = 1.0f;
        m[6] = 0.0f;
        m[7] = 0.0f;
        m[8] = 0.0f;
        m[9] = 0.0f;
        m[10] = 1.0f;
        m[11] = 0.0f;
        m[12] = 0.0f;
        m[13] = 0.0f;
        m[14] = 0.0f;
        m[15] = 1.0f;
    }

    /**
     * Copies the three axis columns and the translation into boundsBody, so index 1 lands in m01
     * and index 4 in m10.
     */
    private void copyMatrixToBounds(float[] m)
    {
        boundsBody.m00 = m[0];
        boundsBody.m10 = m[4];
        boundsBody.m20 = m[8];
        boundsBody.m01 = m[1];
        boundsBody.m11 = m[5];
        boundsBody.m21 = m[9];
        boundsBody.m02 = m[2];
        boundsBody.m12 = m[6];
        boundsBody.m22 = m[10];
        boundsBody.posX = m[3];
        boundsBody.posY = m[7];
        boundsBody.posZ = m[11];
    }

    /**
     * Turns the basis about the y column: entries 0 and 2 of each row rotate by angle in radians,
     * while entry 1 and the translation stay. Starting from identity, 90 degrees makes the heading
     * column about (1, 0, 0). The result always goes through tmpMatrix into matrixBuf, whatever
     * array m is.
     */
    private void rotateY(float[] m, float angle)
    {
        float sin = (float) Math.sin(angle);
        float cos = (float) Math.cos(angle);
        tmpMatrix[0] = (m[0] * cos + m[2] * -sin);
        tmpMatrix[1] = m[1];
        tmpMatrix[2] = (m[0] * sin + m[2] * cos);
        tmpMatrix[3] = m[3];
        tmpMatrix[4] = (m[4] * cos + m[6] * -sin);
        tmpMatrix[5] = m[5];
        tmpMatrix[6] = (m[4] * sin + m[6] * cos);
        tmpMatrix[7] = m[7];
        tmpMatrix[8] = (m[8] * cos + m[10] * -sin);
        tmpMatrix[9] = m[9];
        tmpMatrix[10] = (m[8] * sin + m[10] * cos);
        tmpMatrix[11] = m[11];
        System.arraycopy(tmpMatrix, 0, matrixBuf, 0, 16);
    }

    /**
     * Needed after any copy from bodyMatrix so that position agrees with the buffer.
     */
    private void readPosition()
    {
        position.x = matrixBuf[3];
        position.y = matrixBuf[7];
        position.z = matrixBuf[11];
    }

    /**
     * Writes the same point into the buffer and into position; bodyMatrix is not touched.
     */
    private void setPosition(float x, float y, float z)
    {
        matrixBuf[3] = x;
        matrixBuf[7] = y;
        matrixBuf[11] = z;
        position.x = x;
        position.y = y;
        position.z = z;
    }

    /**
     * Brings the bounds to the pose in m: boundsBody gets orientation and centre, the other three
     * only x and z through moveTo.
     */
    private final void syncBounds(float[] m)
    {
        copyMatrixToBounds(m);
        boundsFront.moveTo(m[3], m[11]);
        boundsCenter.moveTo(m[3], m[11]);
        boundsRear.moveTo(m[3], m[11]);
    }

    /**
     * Resets the pose to identity, moves it to pos and turns it by angleDegrees about y: 0 degrees
     * faces +z and 90 faces +x. The result goes into bodyMatrix, position and the front, rear and
     * body bounds; boundsCenter is not moved here.
     */
    public final void placeAt(crlV4 pos, float angleDegrees)
    {
        bodyMatrix.setIdentity();
        bodyMatrix.toArray(matrixBuf);
        setPosition(pos.x, pos.y, pos.z);
        float rad = (float) Math.toRadians(angleDegrees);
        rotateY(matrixBuf, rad);
        copyBufferToMatrix(matrixBuf);
        readPosition();
        boundsFront.moveTo(position.x, position.z);
        boundsRear.moveTo(position.x, position.z);
        setBoundsPosition(position.x, position.y, position.z);
        copyMatrixToBounds(matrixBuf);
    }

    // Projects p onto the line a-b on the ground plane; returns the line parameter.
    public static final float projectPoint(
            crlV4 a, crlV4 b, crlV4 p, crlV4 out)
    {
        // t is 0 at a and 1 at b, and out.y is left alone. If a and b share x and z, the division
        // is by zero. With a (0,0), b (10,0) and p (4,3), t is 0.4 and out is (4,0).
        float dx = b.x - a.x;
        float dz = b.z - a.z;
        float t = ((p.x - a.x) * dx + (p.z - a.z) * dz)
                / (dx * dx + dz * dz);
        out.x = (t * dx + a.x);
        out.z = (t * dz + a.z);
        return t;
    }

    /**
     * Reads column 2 of matrixBuf, so it must follow any copy or rotation that changed the buffer.
     */
    private final void readHeading()
    {
        headingX = matrixBuf[2];
        headingY = matrixBuf[6];
        headingZ = matrixBuf[10];
    }

    /**
     * Drops every allocated reference; afterwards step, reset and the placement methods would
     * dereference null until initialize and configure run again.
     */
    public final void clear()
    {
        projected = null;
        paramsArray = null;
        hitPoint = null;
        pointD = null;
        pointC = null;
        pointB = null;
        pointA = null;
        impulse = null;
        velocity = null;
        boundsBody = null;
        boundsRear = null;
        boundsCenter = null;
        boundsFront = null;
        position = null;
        tmpMatrix = null;
        matrixBuf = null;
        bodyMatrix = null;
    }

    /**
     * Points A and B at the segment's first two waypoints and stores the normal of the A-B line in
     * the xz plane in the static hitNormalX and hitNormalZ. It then hands this car to the physics
     * world's solve.
     */
    public final void prepareSegment()
    {
        pointA = RaceWorld.track.waypoints[segmentIndex];
        pointB = RaceWorld.track.waypoints[segmentIndex + 1];
        hitNormalX = -(pointA.z - pointB.z);
        hitNormalZ = (pointA.x - pointB.x);
        RaceWorld.physicsWorld.solve(this);
    }

    /**
     * Takes over pose, segment tracking, velocity, throttle and steering from src; crashed, speed,
     * gear, rpm and the bounds keep this car's own values.
     */
    public final void copyFrom(CarPhysics src)
    {
        bodyMatrix.set(src.bodyMatrix);
        position.set(src.position);
        segmentIndex = src.segmentIndex;
        lastSegment = src.lastSegment;
        distSq = src.distSq;
        velocity.set(src.velocity);
        throttle = src.throttle;
        steerAngle = src.steerAngle;
    }

    /**
     * Allocates every object this instance owns and loads the vehicle's matrix into bodyMatrix,
     * matrixBuf and position. The four corner points get placeholder vectors that reset and step
     * replace with waypoint references.
     */
    public final void initialize(Vehicle v)
    {
        vehicle = v;
        this.slotIndex = v.slotIndex;
        bodyMatrix = new crlM44();
        matrixBuf = new float[16];
        tmpMatrix = new float[16];
        position = new crlV4();
        boundsFront = new RaceWorld();
        boundsCenter = new RaceWorld();
        boundsRear = new RaceWorld();
        boundsBody = new RaceWorld(false, false, false, false, false, false, false, false, false);
        velocity = new crlV4();
        impulse = new crlV4();
        pointA = new crlV4(-1.0f, 1.0f, 2.0f);
        pointB = new crlV4(-1.0f, 1.0f, -1.0f);
        pointC = new crlV4(2.0f, 1.0f, -1.0f);
        pointD = new crlV4(-1.0f, 1.0f, -1.0f);
        hitPoint = new crlV4();
        lastSegment = -1;
        steerAngle = 0.0f;
        throttle = 0.0f;
        brakeForce = 0.0f;
        turnDirection = 0;
        distSq = 0.0f;
        prevDistSq = 0.0f;
        gearIndex = 0;
        rpm = 0;
        speed = 0.0f;
        setIdentity(tmpMatrix);
        crlM44 init = v.matrix;
        bodyMatrix.set(init);
        copyMatrixToBuffer(matrixBuf);
        readPosition();
        projected = new crlV4();
        hitWall = false;
        inPlayerView = true;
    }

    /**
     * Clears motion and drive state, then searches for the quad under the current position,
     * starting at the last quad and stepping back two waypoints at a time. The position must lie
     * over one of those quads, because the search never moves forward.
     */
    public final void reset()
    {
        crashed = false;
        steerAngle = 0.0f;
        throttle = 0.0f;
        brakeForce = 0.0f;
        speed = 0.0f;
        gearIndex = 0;
        rpm = 0;
        turnDirection = 0;
        distSq = -1.0f;
        prevDistSq = -1.0f;
        lastSegment = -1;
        velocity.set(0, 0, 0);
        impulse.set(0, 0, 0);
        segmentIndex = RaceWorld.track.waypoints.length - 4;
        inPlayerView = true;
        setIdentity(tmpMatrix);
        engineForce = 0.0F;
        // These posX values serve as radii: boundsCenter's 500 gives two cars a combined reach of
        // 1000 in step's view test.
        boundsFront.posX = paramsArray[19];
        boundsRear.posX = paramsArray[19] * 4;
        boundsCenter.posX = 500.0F;
        syncBounds(matrixBuf);
        boolean found = false;
        while (!found)
        {
            pointA = RaceWorld.track.waypoints[segmentIndex];
            pointB = RaceWorld.track.waypoints[segmentIndex + 1];
            pointC = RaceWorld.track.waypoints[segmentIndex + 2];
            pointD = RaceWorld.track.waypoints[segmentIndex + 3];
            // Each quad is split into triangles A, B, C and C, B, D, and both are tried before the
            // index moves.
            found = rayHitsTriangle(position, pointA, pointB, pointC, hitPoint);
            if (!found)
            {
                found = rayHitsTriangle(position, pointC, pointB, pointD,
                                        hitPoint);
            }
            if (!found)
            {
                segmentIndex -= 2;
            }
        }
    }
    /**
     * Indexed by RaceWorld.scene.difficulty, so only 0 to 3 are valid; a crash needs nextInt(10)
     * above the entry, which 2, 5, 8 and 10 of its 10 values are.
     */
    private static final int[] crashThresholds = {7, 4, 1, -1};

    /**
     * Advances the car by dt in this order: collision pass, search for the triangle under the car,
     * edge clamp, force integration in the heading frame, yaw from steering, then the new edge
     * distance, rpm, gear and the engine force the next call applies. hitWall, set midway through,
     * takes effect only in the next call's push-apart loop.
     */
    public final void step(float dt)
    {
        if (!active)
        {
            return;
        }
        // The bounds must match the pose before any box test against other cars.
        syncBounds(matrixBuf);
        if (!crashed)
        {
            // Skips itself by comparing the list index with slotIndex, so each car's slot must
            // equal its position in racerList.
            for (int carIdx = RaceState.count - 1; carIdx >= 0; carIdx--)
            {
                CarPhysics other = RaceWorld.racerList.get(carIdx);
                if (carIdx == slotIndex || !other.active)
                {
                    continue;
                }
                // Only slot 11 sets inPlayerView on other cars, and only for cars with a positive dot
                // against its heading.
                if (slotIndex == 11)
                {
                    dirX = (other.position.x - position.x);
                    dirY = (other.position.y - position.y);
                    dirZ = (other.position.z - position.z);
                    float d = (headingX * dirX + headingY * dirY + headingZ * dirZ);
                    boolean inView;
                    if (d > 0)
                    {
                        // circle test between the two center bounds
                        RaceWorld mine = boundsCenter;
                        RaceWorld theirs = other.boundsCenter;
                        // Reads m22 and m12 of each center bound as ground coordinates and posX as
                        // the radius.
                        float cx = mine.m22 - theirs.m22;
                        float cz = mine.m12 - theirs.m12;
                        float reach = mine.posX + theirs.posX;
                        inView = cx * cx + cz * cz <= reach * reach;
                    }
                    else
                    {
                        inView = false;
                    }
                    other.inPlayerView = inView;
                }
                if (other.crashed)
                {
                    continue;
                }
                // canCollide is a per-pair flag that is cleared once a contact is resolved; the
                // 10000 check skips the box test for cars 100 or more apart.
                boolean colliding = RaceWorld.racerList.canCollide(slotIndex, carIdx);
                if (colliding)
                {
                    if (crlV4.distanceSquared(position, other.position)
                        < 10000.0f)
                    {
                        colliding = boxesOverlap(boundsBody, other.boundsBody);
                    }
                    else
                    {
                        colliding = false;
                    }
                }
                if (colliding)
                {
                    // A crash can be rolled only when this car's speed ratio exceeds the other's
                    // by more than 0.1, and a crash marks both cars.
                    float mySpeed = getSpeedRatio();
                    float otherSpeed = other.getSpeedRatio();
                    float relSpeed = mySpeed - otherSpeed;
                    if (Audio.random.nextInt(10) > crashThresholds[RaceWorld.scene.difficulty] && relSpeed > 0.1f)
                    {
                        crashed = true;
                        other.crashed = true;
                    }
                    dirX = (other.position.x - position.x);
                    dirY = (other.position.y - position.y);
                    dirZ = (other.position.z - position.z);
                    // Coincident centres would give a zero length, so the direction is set to 0.01
                    // on each axis instead.
                    if (dirX == 0.0f && dirY == 0.0f && dirZ == 0.0f)
                    {
                        dirX = dirY = dirZ = 0.01f;
                    }
                    float len = 1.0f / (float) Math.sqrt(
                            (dirX * dirX + dirY * dirY + dirZ * dirZ));
                    hitNormalX = (len * dirX);
                    hitNormalY = (len * dirY);
                    hitNormalZ = (len * dirZ);
                    // The normal replaces the raw direction only when every component is a number.
                    if (!Float.isNaN(hitNormalX) && !Float.isNaN(hitNormalY) && !Float.isNaN(
                            hitNormalZ))
                    {
                        dirX = hitNormalX;
                        dirY = hitNormalY;
                        dirZ = hitNormalZ;
                    }
                    // push this car back along the contact direction until the boxes separate
                    while (boxesOverlap(boundsBody, other.boundsBody) && !hitWall)
                    {
                        // The contact sound needs slot 11 on either side, race phase 1 and the
                        // first setting at 1, and it plays on every pass of the loop.
                        if ((slotIndex == 11 || carIdx == 11)
                            && other.active
                            && RaceWorld.racePhase == 1
                            && RaceWorld.settings[0] == 1)
                        {
                            RaceWorld.musicPlayer.play(1, 25, 1);
                        }
                        // The direction has unit length, so each pass moves the car back one unit
                        // before the boxes are tested again.
                        position.x -= dirX;
                        position.y -= dirY;
                        position.z -= dirZ;
                        setBoundsPosition(position.x, position.y,
                                          position.z);
                    }
                    // Clearing the pair flag stops the same contact from being resolved again
                    // until the flag is set again.
                    RaceWorld.racerList.setCanCollide(slotIndex, carIdx, false);
                    matrixBuf[3] = position.x;
                    matrixBuf[7] = position.y;
                    matrixBuf[11] = position.z;
                    // vDot is the closing speed along the normal: this car loses that much
                    // velocity along the normal, the other car gains it, and y is zeroed on both.
                    // With this car at (10,0,0), the other at rest and normal (1,0,0), the results
                    // are (0,0,0) and (10,0,0).
                    float vDot = velocity.x * dirX + velocity.y * dirY + velocity.z * dirZ
                                            - (other.velocity.x * dirX + other.velocity.y * dirY + other.velocity.z * dirZ);
                    dirX = vDot * dirX;
                    dirY = vDot * dirY;
                    dirZ = vDot * dirZ;
                    impulse.x = (velocity.x - dirX);
                    impulse.z = (velocity.z - dirZ);
                    impulse.y = 0.0f;
                    other.impulse.x = (other.velocity.x + dirX);
                    other.impulse.z = (other.velocity.z + dirZ);
                    other.impulse.y = 0.0f;
                    other.velocity.set(other.impulse);
                    velocity.set(impulse);
                }
            }
        }
        boolean done = false;
        while (!done)
        {
            // The buffer is reloaded from bodyMatrix on each pass, so the search works on the last
            // committed pose.
            copyMatrixToBuffer(matrixBuf);
            readHeading();
            pointA = RaceWorld.track.waypoints[segmentIndex];
            pointB = RaceWorld.track.waypoints[segmentIndex + 1];
            pointC = RaceWorld.track.waypoints[segmentIndex + 2];
            pointD = RaceWorld.track.waypoints[segmentIndex + 3];
            dirX = (position.x - pointA.x);
            dirY = (position.y - pointA.y);
            dirZ = (position.z - pointA.z);
            // Normal of the A-B line in the xz plane; its dot product with the offset from A tells
            // which side of that line the car is on.
            hitNormalX = (-(pointA.z - pointB.z));
            hitNormalY = 0.0f;
            hitNormalZ = (pointA.x - pointB.x);
            boolean hit = rayHitsTriangle(position, pointA, pointB, pointC, hitPoint);
            if (!hit)
            {
                hit = rayHitsTriangle(position, pointC, pointB, pointD, hitPoint);
            }
            if (hit)
            {
                // Height comes only from the triangle hit; the force integration below changes
                // just x and z.
                matrixBuf[7] = hitPoint.y;
                // The frame is rebuilt only when the segment changes; A, B and C must not be
                // collinear, because the inverse of the normal's length is taken.
                if (lastSegment != segmentIndex)
                {
                    lastSegment = segmentIndex;
                    float e0x = pointB.x - pointA.x;
                    float e0y = pointB.y - pointA.y;
                    float e0z = pointB.z - pointA.z;
                    float e1x = pointC.x - pointA.x;
                    float e1y = pointC.y - pointA.y;
                    float e1z = pointC.z - pointA.z;
                    normalX = (e1z * e0y - e0z * e1y);
                    normalY = (e0z * e1x - e0x * e1z);
                    normalZ = (e0x * e1y - e0y * e1x);
                    float nLen = 1.0f / (float) Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
                    normalX = (nLen * normalX);
                    normalY = (nLen * normalY);
                    normalZ = (nLen * normalZ);
                    trackDirX = (pointC.x - pointA.x);
                    trackDirY = (pointC.y - pointA.y);
                    trackDirZ = (pointC.z - pointA.z);
                    float tLen = 1.0f / (float) Math.sqrt(trackDirX * trackDirX + trackDirY * trackDirY + trackDirZ * trackDirZ);
                    trackDirX = (tLen * trackDirX);
                    trackDirY = (tLen * trackDirY);
                    trackDirZ = (tLen * trackDirZ);
                    sideX = (normalY * trackDirZ - normalZ * trackDirY);
                    sideY = (normalZ * trackDirX - normalX * trackDirZ);
                    sideZ = (normalX * trackDirY - normalY * trackDirX);
                    matrixBuf[0] = sideX;
                    matrixBuf[4] = sideY;
                    matrixBuf[8] = sideZ;
                    matrixBuf[1] = normalX;
                    matrixBuf[5] = normalY;
                    matrixBuf[9] = normalZ;
                    matrixBuf[2] = trackDirX;
                    matrixBuf[6] = trackDirY;
                    matrixBuf[10] = trackDirZ;
                    // The rebuilt basis is turned about its y column by the angle between the old
                    // heading and trackDir; the sign of cross chooses between acos and 2π minus
                    // acos, which flips the sine.
                    float cross = headingZ * trackDirX - headingX * trackDirZ;
                    float dot = headingX * trackDirX + headingY * trackDirY + headingZ * trackDirZ;
                    dot = dot > 1.0f ? 1.0f : (dot < -1.0f ? -1.0f : dot);
                    float angle;
                    if (cross < 0)
                    {
                        angle = crlV4.acos(dot);
                    }
                    else
                    {
                        angle = 6.2831855F - crlV4.acos(dot);
                    }
                    // the clamped dot product serves as the cosine of the angle
                    float sin = (float) Math.sin(angle);
                    // Same rotation pattern as rotateY, applied inline to matrixBuf.
                    tmpMatrix[0] = (matrixBuf[0] * dot + matrixBuf[2] * -sin);
                    tmpMatrix[1] = matrixBuf[1];
                    tmpMatrix[2] = (matrixBuf[0] * sin + matrixBuf[2] * dot);
                    tmpMatrix[3] = matrixBuf[3];
                    tmpMatrix[4] = (matrixBuf[4] * dot + matrixBuf[6] * -sin);
                    tmpMatrix[5] = matrixBuf[5];
                    tmpMatrix[6] = (matrixBuf[4] * sin + matrixBuf[6] * dot);
                    tmpMatrix[7] = matrixBuf[7];
                    tmpMatrix[8] = (matrixBuf[8] * dot + matrixBuf[10] * -sin);
                    tmpMatrix[9] = matrixBuf[9];
                    tmpMatrix[10] = (matrixBuf[8] * sin + matrixBuf[10] * dot);
                    tmpMatrix[11] = matrixBuf[11];
                    System.arraycopy(tmpMatrix, 0, matrixBuf, 0, 16);
                }
            }
            else
            {
                // A positive dot steps forward and searches again within this call. A non-positive
                // dot steps back two and ends the call, so backward moves happen at most once per
                // step.
                float dot = hitNormalX * dirX + hitNormalY * dirY + hitNormalZ * dirZ;
                // On the last segment a positive dot wraps to segment 0 and calls completeLap for this
                // vehicle's slot instead of stepping forward.
                if (segmentIndex == RaceWorld.track.waypoints.length - 4)
                {
                    if (dot > 0.0f)
                    {
                        idleSince = 0.0f;
                        segmentIndex = 0;
                        RaceWorld.scene.completeLap(vehicle.slotIndex);
                        continue;
                    }
                    // An idleSince of 0 means no timer is running, so a timer started while
                    // raceClock is 0 starts again on the next miss.
                    if (idleSince == 0.0f)
                    {
                        idleSince = RaceWorld.raceClock;
                    }
                    // After more than 5500 raceClock units without a triangle hit, the car is
                    // placed again through moveToSegment.
                    if (RaceWorld.raceClock - idleSince > 5500)
                    {
                        if (slotIndex == 11)
                        {
                            Audio.fadeOut(16, -1);
                        }
                        moveToSegment(segmentIndex);
                        idleSince = 0.0f;
                    }
                    // In either case the index then moves back two, wrapping from 0 to the last
                    // quad.
                    segmentIndex = segmentIndex == 0 ? RaceWorld.track.waypoints.length - 4 : segmentIndex - 2;
                }
                else
                {
                    if (dot > 0.0f)
                    {
                        idleSince = 0.0f;
                        segmentIndex += 2;
                        continue;
                    }
                    if (idleSince == 0.0f)
                    {
                        idleSince = RaceWorld.raceClock;
                    }
                    if (RaceWorld.raceClock - idleSince > 5500)
                    {
                        if (slotIndex == 11)
                        {
                            Audio.fadeOut(16, -1);
                        }
                        moveToSegment(segmentIndex);
                        idleSince = 0.0f;
                    }
                    // Same timer and backward step as the last-quad branch.
                    segmentIndex = segmentIndex == 0 ? RaceWorld.track.waypoints.length - 4 : segmentIndex - 2;
                }
            }
            done = true;
        }
        // hitWall starts true and is cleared only when distSq lies from 16 to 1681, squared
        // distances of 4 and 41 from A-C; this distSq is still the one computed in the previous
        // step.
        hitWall = true;
        if (distSq > 1681)
        {
            // Too far from A-C: the car goes onto the B-D line, 4.5 along side from it, keeps 70
            // percent of its velocity and has its steering nudged.
            projectPoint(pointB, pointD, position, projected);
            position.x = (projected.x + sideX * 4.5F);
            position.z = (projected.z + sideZ * 4.5F);
            velocity.scale(0.7F);
            steerAngle += 0.02F;
        }
        else if (distSq < 16 && distSq != -1.0F)
        {
            // Too close: the car goes onto the A-C line, 4.5 against side, with the same damping
            // and the opposite nudge; the -1 left by reset keeps the first step out of this
            // branch.
            projectPoint(pointA, pointC, position, projected);
            position.x = (projected.x - sideX * 4.5F);
            position.z = (projected.z - sideZ * 4.5F);
            velocity.scale(0.7F);
            steerAngle -= 0.02F;
        }
        else
        {
            hitWall = false;
        }
        turnDirection = (distSq < 100 ? -1 : (distSq > 1150 ? 1 : 0));
        readHeading();
        // yaw is the heading's angle in the xz plane measured from +z towards +x, so forwardSpeed
        // and sideSpeed are the velocity along the heading and across it.
        float yaw = crlV4.atan2(headingX, headingZ);
        float sinY = (float) Math.sin(yaw);
        float cosY = (float) Math.cos(yaw);
        forwardSpeed = (cosY * velocity.z + sinY * velocity.x);
        sideSpeed = (-sinY * velocity.z + cosY * velocity.x);
        // Brake force is subtracted only while moving forward; in reverse engineForce acts alone.
        float engineFx = engineForce;
        if (forwardSpeed >= 0.0F)
        {
            engineFx -= brakeForce;
        }
        // Drag on each axis is linear plus quadratic: 15 and 16 for the linear parts, 11 for the
        // quadratic. With forwardSpeed 10, index 15 at 0.5 and index 11 at 0.01, the forward drag
        // is -6. The sums are divided by index 14 and turned back into world x and z.
        hitNormalX = (-(paramsArray[15] * forwardSpeed + paramsArray[11] * forwardSpeed * Math.abs(forwardSpeed)));
        hitNormalZ = (-(paramsArray[16] * sideSpeed + paramsArray[11] * sideSpeed * Math.abs(sideSpeed)));
        dirX = ((engineFx + hitNormalX) / paramsArray[14]);
        dirZ = (hitNormalZ / paramsArray[14]);
        velocity.x = (velocity.x + dt * (cosY * dirZ + sinY * dirX));
        velocity.z = (velocity.z + dt * (-sinY * dirZ + cosY * dirX));
        // Components under 0.0001 in size snap to 0, so a stopped car does not creep.
        if (velocity.x > -0.0001F && velocity.x < 0.0001F)
        {
            velocity.x = 0.0F;
        }
        if (velocity.z > -0.0001F && velocity.z < 0.0001F)
        {
            velocity.z = 0.0F;
        }
        position.x += dt * velocity.x;
        position.z += dt * velocity.z;
        speed = velocity.length() * crlV4.sign(forwardSpeed);
        matrixBuf[3] = (position.x);
        matrixBuf[11] = (position.z);
        // The turn rate is speed over the radius index 12 / sin(steerAngle). With index 12 at 2.5,
        // steerAngle 0.1, speed 20 and dt 0.016, the radius is about 25 and the turn about 0.0128
        // radians. A steerAngle of 0 gives an infinite radius and no turn.
        float radius = (float) (paramsArray[12] / Math.sin(steerAngle));
        float angularSpeed = dt * (speed / radius);
        // Tiny nonzero turns are pushed out to 1e-9 in size, keeping their sign.
        if (angularSpeed > -0.000000001F && angularSpeed < 0.0F)
        {
            angularSpeed = -0.000000001F;
        }
        else if (angularSpeed < 0.000000001F && angularSpeed > 0.0F)
        {
            angularSpeed = 0.000000001F;
        }
        if (Math.abs(angularSpeed) > 0.0F)
        {
            rotateY(matrixBuf, angularSpeed);
            readHeading();
        }
        // Commits the pose and refreshes position, whose y is the hit height when a triangle was
        // found.
        copyBufferToMatrix(matrixBuf);
        readPosition();
        prevDistSq = distSq;
        // squared distance from the car to the segment pointA-pointC
        float dx = (pointC.x - pointA.x);
        float dy = (pointC.y - pointA.y);
        float dz = (pointC.z - pointA.z);
        float px = (position.x - pointA.x);
        float py = (position.y - pointA.y);
        float pz = (position.z - pointA.z);
        // len is the projection scaled by the segment length squared. At or before A the distance
        // is to A, at or past C it is to C, and otherwise it is perpendicular. With A at the
        // origin, C 10 along x and the car 4 along and 3 aside: len 40, lenSq 100, distSq 25 - 16
        // = 9.
        float len = dx * px + dy * py + dz * pz;
        if (len <= 0.0f)
        {
            distSq = (px * px + py * py + pz * pz);
        }
        else
        {
            float qx = (position.x - pointC.x);
            float qy = (position.y - pointC.y);
            float qz = (position.z - pointC.z);
            float lenSq = dx * dx + dy * dy + dz * dz;
            if (len >= lenSq)
            {
                distSq = (qx * qx + qy * qy + qz * qz);
            }
            else
            {
                distSq = (px * px + py * py + pz * pz - len * (len / lenSq));
            }
        }
        // The first step after reset has no earlier distance, so both fields get the same value.
        if (prevDistSq == -1.0F)
        {
            prevDistSq = (distSq);
        }
        // Clamping to -5 caps reverse speed and the rpm computed from it.
        if (speed < -5.0F)
        {
            speed = -5.0F;
        }
        // rpm scales speed by entry 3 + gearIndex, index 10 and 60 / (2π), divided by index 13;
        // gearIndex -1 reads index 2, and the result is floored at -4000.
        rpm = (int) ((speed / paramsArray[13]) * (paramsArray[3 + gearIndex]) * 60.0F * paramsArray[10] / 6.2831855F);
        if (rpm < -4000)
        {
            rpm = -4000;
        }
        // Gear bands are fractions of index 17 / 100, compared with speed times 2.2. With index 17
        // at 200, speed 30 gives 66, which lies between 40 and 100, so gear 2. Values exactly on a
        // band edge, zero speed and values above g * 100 keep the current gear, while negative
        // speed selects -1.
        float g = paramsArray[17] / 100.0F;
        float kmh = speed * 2.2f;
        int newGear;
        if (speed > 0.0f && kmh < g * 20)
        {
            newGear = 1;
        }
        else if (kmh > g * 20 && kmh < g * 50)
        {
            newGear = 2;
        }
        else if (kmh > g * 50 && kmh < g * 60)
        {
            newGear = 3;
        }
        else if (kmh > g * 60 && kmh < g * 80)
        {
            newGear = 4;
        }
        else if (kmh > g * 80 && kmh < g * 95)
        {
            newGear = 5;
        }
        else if (kmh > g * 95 && kmh < g * 100)
        {
            newGear = 6;
        }
        else
        {
            newGear = speed < 0.0f ? -1 : gearIndex;
        }
        gearIndex = newGear;
        // Torque is 0.1 * (21000 - rpm) while speed times 2.2 stays under index 17, and 0
        // otherwise; rpm 3000 gives 1800. engineForce scales it by throttle, index 0, the gear
        // entry and index 10, for use in the next step.
        float torqueFactor = speed < -5.0f ? 0.0f : (speed * 2.2f < paramsArray[17]
                ? 100 * (1000 - (rpm - 20000)) * 0.001f : 0.0f);
        engineForce = (torqueFactor * this.throttle * paramsArray[0] * paramsArray[3 + gearIndex] * paramsArray[10]);
    }

    /**
     * Builds the track frame from the current segment's triangle A, B, C, writes it into the
     * buffer's three axis columns and commits the buffer to bodyMatrix; the translation entries
     * keep whatever the buffer held. It is the same computation as the rebuild in step, without
     * the heading turn.
     */
    public final void computeFrame()
    {
        pointA = RaceWorld.track.waypoints[segmentIndex];
        pointB = RaceWorld.track.waypoints[segmentIndex + 1];
        pointC = RaceWorld.track.waypoints[segmentIndex + 2];
        float e0x = pointB.x - pointA.x;
        float e0y = pointB.y - pointA.y;
        float e0z = pointB.z - pointA.z;
        float e1x = pointC.x - pointA.x;
        float e1y = pointC.y - pointA.y;
        float e1z = pointC.z - pointA.z;
        normalX = (e1z * e0y - e0z * e1y);
        normalY = (e0z * e1x - e0x * e1z);
        normalZ = (e0x * e1y - e0y * e1x);
        float nLen = 1.0f / (float) Math.sqrt(normalX * normalX + normalY
                                              * normalY + normalZ * normalZ);
        normalX = (nLen * normalX);
        normalY = (nLen * normalY);
        normalZ = (nLen * normalZ);
        trackDirX = (pointC.x - pointA.x);
        trackDirY = (pointC.y - pointA.y);
        trackDirZ = (pointC.z - pointA.z);
        float tLen = 1.0f / (float) Math.sqrt(trackDirX * trackDirX
                                              + trackDirY * trackDirY + trackDirZ * trackDirZ);
        trackDirX = (tLen * trackDirX);
        trackDirY = (tLen * trackDirY);
        trackDirZ = (tLen * trackDirZ);
        sideX = (normalY * trackDirZ - normalZ * trackDirY);
        sideY = (normalZ * trackDirX - normalX * trackDirZ);
        sideZ = (normalX * trackDirY - normalY * trackDirX);
        matrixBuf[0] = sideX;
        matrixBuf[4] = sideY;
        matrixBuf[8] = sideZ;
        matrixBuf[1] = normalX;
        matrixBuf[5] = normalY;
        matrixBuf[9] = normalZ;
        matrixBuf[2] = trackDirX;
        matrixBuf[6] = trackDirY;
        matrixBuf[10] = trackDirZ;
        copyBufferToMatrix(matrixBuf);
    }
    /**
     * Static scratch shared by every instance; step and placeOnSegment write each value before
     * reading it within a call, and prepareSegment returns with hitNormalX and hitNormalZ still
     * set.
     */
    private static float hitNormalX, hitNormalY, hitNormalZ, forwardSpeed,
            sideSpeed, dirX, dirY, dirZ;

    /**
     * Brings the car to a standstill on the current quad, facing along trackDir. The front side
     * uses the midpoint of A and C shifted 10 against side, and the back side uses the midpoint of
     * B and D shifted 10 along side. The height is halfway from A to B plus 10 times trackDir's y.
     * The method claims the matching RaceState slot with a time 5000 raceClock units ahead.
     */
    private void placeOnSegment(boolean front)
    {
        pointA = RaceWorld.track.waypoints[segmentIndex];
        pointB = RaceWorld.track.waypoints[segmentIndex + 1];
        pointC = RaceWorld.track.waypoints[segmentIndex + 2];
        pointD = RaceWorld.track.waypoints[segmentIndex + 3];
        computeFrame();
        dirY = ((pointB.y - pointA.y) / 2.0F) + trackDirY * 10.0F + pointA.y;
        if (front)
        {
            dirX = ((pointA.x + pointC.x) / 2.0F) - sideX * 10.0F;
            dirZ = ((pointA.z + pointC.z) / 2.0F) - sideZ * 10.0F;
            RaceState.frontSegment = segmentIndex;
            RaceState.frontTime = RaceWorld.raceClock + 5000;
        }
        else
        {
            dirX = ((pointB.x + pointD.x) / 2.0F) + sideX * 10.0F;
            dirZ = ((pointB.z + pointD.z) / 2.0F) + sideZ * 10.0F;
            RaceState.backSegment = segmentIndex;
            RaceState.backTime = RaceWorld.raceClock + 5000;
        }
        throttle = 0.0F;
        velocity.set(0, 0, 0);
        // computeFrame committed bodyMatrix before this point, so position carries the new x and z
        // into the next step, which writes them into the buffer after reloading it.
        setPosition(dirX, dirY, dirZ);
        matrixBuf[0] = sideX;
        matrixBuf[4] = sideY;
        matrixBuf[8] = sideZ;
        matrixBuf[1] = normalX;
        matrixBuf[5] = normalY;
        matrixBuf[9] = normalZ;
        matrixBuf[2] = trackDirX;
        matrixBuf[6] = trackDirY;
        matrixBuf[10] = trackDirZ;
        // Nothing in this class clears dirtyFlag.
        dirtyFlag = true;
    }

}
