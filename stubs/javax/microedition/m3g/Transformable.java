/* Stand-in for the JSR-184 M3G class of this name: keeps translation, orientation, scale and a generic transform, and composes them as T * R * S * M. */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

	private float tx;
	private float ty;
	private float tz;
	private float angle;
	private float axisX;
	private float axisY;
	private float axisZ = 1.0F;
	private float sx = 1.0F;
	private float sy = 1.0F;
	private float sz = 1.0F;
	private final Transform transform = new Transform();

	public void setTranslation(float x, float y, float z) {
		tx = x;
		ty = y;
		tz = z;
	}

	public void translate(float x, float y, float z) {
		tx += x;
		ty += y;
		tz += z;
	}

	public void setOrientation(float angle, float ax, float ay, float az) {
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		if (angle != 0.0F && len == 0.0F) {
			throw new IllegalArgumentException("rotation axis is zero");
		}
		this.angle = angle;
		if (len != 0.0F) {
			axisX = ax / len;
			axisY = ay / len;
			axisZ = az / len;
		}
	}

	public void setScale(float sx, float sy, float sz) {
		this.sx = sx;
		this.sy = sy;
		this.sz = sz;
	}

	public void scale(float sx, float sy, float sz) {
		this.sx *= sx;
		this.sy *= sy;
		this.sz *= sz;
	}

	/**
	 * Unlike JSR-184, this stub does not check the bottom row of the matrix: the real class throws
	 * IllegalArgumentException when a Node gets a matrix whose bottom row is not 0 0 0 1.
	 */
	public void setTransform(Transform transform) {
		if (transform == null) {
			this.transform.setIdentity();
		} else {
			this.transform.set(transform);
		}
	}

	public void getTransform(Transform transform) {
		transform.set(this.transform);
	}

	public void getCompositeTransform(Transform transform) {
		transform.setIdentity();
		transform.postTranslate(tx, ty, tz);
		transform.postRotate(angle, axisX, axisY, axisZ);
		transform.postScale(sx, sy, sz);
		transform.postMultiply(this.transform);
	}
}
