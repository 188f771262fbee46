package unnamed;

import Coral.Math.Float.crlV4;

/**
 * A behaviour that drives a car. The plain rider is the player's: it turns the keys into
 * throttle, brake and steering once the race runs.
 */
public class Rider
{
	/** Brake force of a full brake. */
	public static float baseForce = 4000.0f;
	/** Per-second rates of throttle and steering, and the coasting throttle, of the AI. */
	public static float accelRate = 0.2f;
	public static float steerRate = 0.06f;
	public static float coastFactor = 0.7f;
	/** Steering angle reached with the left or right key held, and its change per second. */
	private static final float STEER_MAX = 0.12f, STEER_RATE = 0.5f;

	public CarPhysics car;
	/** Set once the car is past half of the lap, so that only a full lap counts. */
	public boolean lapArmed;

	public Rider()
	{
	}

	public Rider(boolean unused)
	{
		this();
	}

	public void attach(CarPhysics car)
	{
		this.car = car;
	}

	public void onReady()
	{
		lapArmed = false;
	}

	public void update()
	{
		if (car.segmentIndex > RaceWorld.track.waypoints.length / 2)
			lapArmed = true;
		if (RaceWorld.racePhase != 1)
			return;
		// A crash ends as it does for the AI: the player's Racer holds the bike, then puts it back
		// on the track, and the keys wait until it is back.
		Racer recovery = RaceWorld.scene.playerRacer;
		if (car.crashed || recovery.phase == 2)
		{
			recovery.update();
			return;
		}
		int keys = Audio.keyState;
		car.throttle = (keys & 1) != 0 ? 1.0f : 0.0f;
		car.brakeForce = (keys & 2) != 0 ? baseForce : 0.0f;
		// Braking hard lays a skid mark under the bike, as wide as the tyre.
		if (car.brakeForce > 0.0f && car.getSpeed() > 10.0f)
		{
			crlV4 p = car.position;
			RaceWorld.scene.addSkidMark(p.x + car.sideX * 0.2f, p.y, p.z + car.sideZ * 0.2f,
					p.x - car.sideX * 0.2f, p.y, p.z - car.sideZ * 0.2f);
		}
		else
			RaceWorld.scene.resetTrail();
		float target = (keys & 4) != 0 ? STEER_MAX : (keys & 8) != 0 ? -STEER_MAX : 0.0f;
		float step = STEER_RATE * RaceWorld.frameTime;
		if (car.steerAngle < target)
			car.steerAngle = Math.min(target, car.steerAngle + step);
		else
			car.steerAngle = Math.max(target, car.steerAngle - step);
	}
}
