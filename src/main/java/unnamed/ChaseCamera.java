/*
 * Builds a per-frame camera view matrix from the attached car's body matrix and writes it into the
 * shared static viewMatrix. Call initialize first, then attach, then update once per frame. Update
 * treats matrix row 3 as the car position and rows 0 to 2 as its axes. It has two modes: a swaying
 * chase view and a bumper view ahead of the car. The static shake flag jitters the eye, and
 * stabilize banks the up vector with steering.
 */
package unnamed;

import Coral.Math.Float.crlM44;
import Coral.Math.Float.crlV4;

public final class ChaseCamera extends Rider
{
	private crlM44 carMatrix;
	public static float[] viewMatrix = new float[16];

	private crlV4 target;
	private crlV4 targetOffset;
	private crlV4 eye;
	private crlV4 eyeOffset;
	private crlV4 temp;
	
	private float swayDelta;
	private float swayAngle;

	private crlV4 up;

	public static boolean shake;
	
	private boolean stabilize;
	
	public boolean bumperView;
	
	/**
	 * Must run before setTargetOffset, setEyeOffset, resetUp or update, which use these vectors.
	 */
	public final void initialize()
	{
		target = new crlV4();
		targetOffset = new crlV4(0, 10, 20);
		eye = new crlV4();
		eyeOffset = new crlV4();
		temp = new crlV4();
		up = new crlV4(0, 1, 0);
	}

	public final void attach(CarPhysics car)
	{
		this.car = car;
		carMatrix = car.bodyMatrix;
	}
	
	/**
	 * Only this constructor turns on stabilize; the boolean one leaves it false, so the up vector
	 * is never banked.
	 */
	public ChaseCamera() { this(false); stabilize = true; }
	public ChaseCamera(boolean bumperView) { this.bumperView = bumperView; }

	public final void setTargetOffset(float x, float y, float z) { targetOffset.set(x, y, z); }
	public final void setEyeOffset(float x, float y, float z) { eyeOffset.set(x, y, z); }
	
	public final void dispose()
	{
		carMatrix = null;
		target = null;
		targetOffset = null;
		temp = null;
		eye = null;
		eyeOffset = null;
		up = null;
		car = null;
	}
	
	public final void toggleView()
	{
		bumperView = !bumperView;
		Vehicle.setCameraOffsetY(!bumperView ? -0.1f : -0.05f);
	}

	public final void resetUp()
	{
		up.set(0, 1, 0);
		swayAngle = 0;
	}

	public final void update()
	{
		if (!bumperView)
		{
			swayDelta = car.steerAngle * car.getSpeedRatio() * -16.0f;
			// Averaging with the last angle settles on swayDelta over a few frames: with delta 4
			// from 0 it goes 2, 3, 3.5.
			swayAngle = (swayAngle + swayDelta) * 0.5f;

			final float camSwayY = eyeOffset.y;

			final float camSwayX = eyeOffset.x + swayAngle;
			// The absolute value pulls the eye further along the z axis in either turn direction.
			final float camSwayZ = eyeOffset.z + Math.abs(swayAngle);

			// Target: car position plus the offset along each matrix axis.
			target.set(carMatrix.m30, carMatrix.m31, carMatrix.m32);
			temp.set(carMatrix.m20, carMatrix.m21, carMatrix.m22);
			temp.scale(targetOffset.z);
			target.add(temp);
			temp.set(carMatrix.m00, carMatrix.m01, carMatrix.m02);
			temp.scale(targetOffset.x);
			target.add(temp);
			temp.set(carMatrix.m10, carMatrix.m11, carMatrix.m12);
			temp.scale(targetOffset.y);
			target.add(temp);

			// Eye: car position plus the swayed offset along each matrix axis.
			eye.set(carMatrix.m30, carMatrix.m31, carMatrix.m32);

			temp.set(carMatrix.m20, carMatrix.m21, carMatrix.m22);
			temp.scale(camSwayZ);
			eye.add(temp);

			temp.set(carMatrix.m00, carMatrix.m01, carMatrix.m02);
			temp.scale(camSwayX);
			eye.add(temp);

			temp.set(carMatrix.m10, carMatrix.m11, carMatrix.m12);
			temp.scale(camSwayY);
			eye.add(temp);
		}
		else
		{
			eye.set(carMatrix.m30, carMatrix.m31, carMatrix.m32);
			// The world-space y offset and the ignored m21 keep the bumper eye and target level
			// while the car pitches.
			eye.add(carMatrix.m20 * 2, 1, carMatrix.m22 * 2);
			
			target.set(eye);
			target.add(carMatrix.m20 * 10, 0, carMatrix.m22 * 10);
		}
		
		if (stabilize)
		{
			// Tiny components snap to zero before the 0.8 decay, so the up vector settles back to
			// straight up.
			if (up.x > -0.000001f && up.x < 0.000001f) up.x = 0;
			if (up.z > -0.000001f && up.z < 0.000001f) up.z = 0;
			
			up.x *= 0.8f;
			up.z *= 0.8f;

			float bank = car.getSpeedRatio() * car.steerAngle;
			
			if (bank > -0.000001f && bank < 0.000001f) bank = 0;
			if (bumperView) bank = -bank;
			
			// The bank is added along the forward axis turned a quarter turn in the xz plane; up
			// is not normalised here.
			up.x += -carMatrix.m22 * bank;
			up.z += carMatrix.m20 * bank;
		}

		if (shake)
			eye.add(Audio.random.nextFloat() / 10, Audio.random.nextFloat() / 4, Audio.random.nextFloat() / 10);
		
		crlM44.setBasis(viewMatrix, eye, target, up);
	}
}
