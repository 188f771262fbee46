/* Stand-in for the JSR-184 M3G class of this name: a 4x4 row-major float matrix; points are column vectors and post operations compute M' = M * T. */
package javax.microedition.m3g;

public class Transform {

	private float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public Transform(Transform transform) {
		set(transform);
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = 0.0F;
		}
		m[0] = 1.0F;
		m[5] = 1.0F;
		m[10] = 1.0F;
		m[15] = 1.0F;
	}

	/**
	 * Unlike M3G, which throws IllegalArgumentException for an array shorter than 16, this stub
	 * lets arraycopy throw an index exception; get below does the same.
	 */
	public void set(float[] matrix) {
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void set(Transform transform) {
		System.arraycopy(transform.m, 0, m, 0, 16);
	}

	public void get(float[] matrix) {
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	public void postMultiply(Transform transform) {
		postMultiply(transform.m);
	}

	public void postTranslate(float tx, float ty, float tz) {
		float[] t = identity();
		t[3] = tx;
		t[7] = ty;
		t[11] = tz;
		postMultiply(t);
	}

	public void postRotate(float angle, float ax, float ay, float az) {
		if (angle == 0.0F) {
			return;
		}
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		if (len == 0.0F) {
			throw new IllegalArgumentException("rotation axis is zero");
		}
		float x = ax / len;
		float y = ay / len;
		float z = az / len;
		double rad = Math.toRadians(angle);
		float c = (float) Math.cos(rad);
		float s = (float) Math.sin(rad);
		float t = 1.0F - c;
		float[] r = identity();
		r[0] = t * x * x + c;
		r[1] = t * x * y - s * z;
		r[2] = t * x * z + s * y;
		r[4] = t * x * y + s * z;
		r[5] = t * y * y + c;
		r[6] = t * y * z - s * x;
		r[8] = t * x * z - s * y;
		r[9] = t * y * z + s * x;
		r[10] = t * z * z + c;
		postMultiply(r);
	}

	public void postScale(float sx, float sy, float sz) {
		float[] s = identity();
		s[0] = sx;
		s[5] = sy;
		s[10] = sz;
		postMultiply(s);
	}

	private static float[] identity() {
		float[] a = new float[16];
		a[0] = 1.0F;
		a[5] = 1.0F;
		a[10] = 1.0F;
		a[15] = 1.0F;
		return a;
	}

	/* this = this * b; the result is built in a new array, so b may be this matrix. */
	private void postMultiply(float[] b) {
		float[] r = new float[16];
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				float sum = 0.0F;
				for (int k = 0; k < 4; k++) {
					sum += m[row * 4 + k] * b[k * 4 + col];
				}
				r[row * 4 + col] = sum;
			}
		}
		m = r;
	}
}
