package unnamed;

import Coral.Math.Float.crlM44;
import Coral.Math.Float.crlV4;

public final class ChaseCamera extends Rider
{
	private crlM44 carMatrix;
	public float[] viewMatrix;

	private crlV4 target;
	private crlV4 offset;
	private crlV4 eye;
	private crlV4 sway;
	private crlV4 temp;
	
	private float swayDelta;
	private float swayAngle;

	private crlV4 up;

	private CarPhysics car;
	
	public static boolean shake;
	
	private boolean stabilize;
	
	public boolean reverse;
	
	/**
	 * Must run before setOffset, setSway, resetUp or update, which use these vectors.
	 */
	public final void initialize()
	{
		target = new crlV4();
		offset = new crlV4(0, 10, 20);
		eye = new crlV4();
		sway = new crlV4();
		temp = new crlV4();
		up = new crlV4(0, 1, 0);
	}

	public final void attach(CarPhysics car)
	{
		this.car = car;
		carMatrix = car.transform;
	}
	
	/**
	 * Only this constructor turns on stabilize; the one-argument form leaves it off.
	 */
	public ChaseCamera() { this(false); stabilize = true; }
	public ChaseCamera(boolean reverse) {}

	public final void setOffset(float x, float y, float z) { offset.Code(x, y, z); }
	public final void setSway(float x, float y, float z) { sway.Code(x, y, z); }
	
	/**
	 * Drops all references, so update needs initialize and attach again after this.
	 */
	public final void onReady()
	{
		carMatrix = null;
		target = null;
		offset = null;
		temp = null;
		eye = null;
		sway = null;
		up = null;
		car = null;
	}
	
	public final void toggleReverse()
	{
		reverse = !reverse;
		Vehicle.setDrag(!reverse ? -0.1f : -0.05f);
	}

	public final void resetUp()
	{
		up.Code(0, 1, 0);
		swayAngle = 0;
	}

	public final void update()
	{
		if (!reverse)
		{
			swayDelta = car.steerAngle * car.getSpeedRatio() * -16.0f;
			// Moves halfway toward the new delta each frame: steer 0.5 at full speed gives delta
			// -8, and the angle goes 0, -4, -6, -7, settling at -8.
			swayAngle = (swayAngle + swayDelta) * 0.5f;

			final float camSwayY = sway.I;

			final float camSwayX = sway.V + swayAngle;
			// The absolute value shifts this component the same way whichever side the car steers.
			final float camSwayZ = sway.Z + Math.abs(swayAngle);

			// Target: car position plus the offset along each matrix axis.
			target.Code(carMatrix.Z, carMatrix.F, carMatrix.b);
			temp.Code(carMatrix.I_2, carMatrix.S, carMatrix.a);
			temp.Code(offset.Z);
			target.V(temp);
			temp.Code(carMatrix.Code_3, carMatrix.B, carMatrix.D);
			temp.Code(offset.V);
			target.V(temp);
			temp.Code(carMatrix.V_2, carMatrix.C, carMatrix.L);
			temp.Code(offset.I);
			target.V(temp);

			// Eye: car position plus the swayed offset along each matrix axis.
			eye.Code(carMatrix.Z, carMatrix.F, carMatrix.b);

			temp.Code(carMatrix.I_2, carMatrix.S, carMatrix.a);
			temp.Code(camSwayZ);
			eye.V(temp);

			temp.Code(carMatrix.Code_3, carMatrix.B, carMatrix.D);
			temp.Code(camSwayX);
			eye.V(temp);

			temp.Code(carMatrix.V_2, carMatrix.C, carMatrix.L);
			temp.Code(camSwayY);
			eye.V(temp);
		}
		else
		{
			eye.Code(carMatrix.Z, carMatrix.F, carMatrix.b);
			eye.V(carMatrix.I_2 * 2, 1, carMatrix.a * 2);
			
			target.Code(eye);
			target.V(carMatrix.I_2 * 10, 0, carMatrix.a * 10);
		}
		
		if (stabilize)
		{
			// Tiny values are zeroed so the 0.8 decay reaches exactly zero instead of shrinking
			// forever.
			if (up.V > -0.000001f && up.V < 0.000001f) up.V = 0;
			if (up.Z > -0.000001f && up.Z < 0.000001f) up.Z = 0;
			
			up.V *= 0.8f;
			up.Z *= 0.8f;

			float bank = car.getSpeedRatio() * 1 * car.steerAngle;
			
			if (bank > -0.000001f && bank < 0.000001f) bank = 0;
			if (reverse) bank = -bank;
			
			up.V += -carMatrix.a * bank;
			up.Z += carMatrix.I_2 * bank;
		}

		// Jitter is added after the target is set, so only the eye moves, and each component is
		// nonnegative.
		if (shake)
			eye.V(Audio.random.nextFloat() / 10, Audio.random.nextFloat() / 4, Audio.random.nextFloat() / 10);
		
		crlM44.Code(viewMatrix, eye, target, up);
	}
}
