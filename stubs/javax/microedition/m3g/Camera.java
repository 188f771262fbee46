/* Stand-in for the JSR-184 M3G class of this name: keeps the perspective parameters set on it; computes no projection. */
package javax.microedition.m3g;

public class Camera extends Node {

	public static final int GENERIC = 48;
	public static final int PARALLEL = 49;
	public static final int PERSPECTIVE = 50;

	private int projectionType = GENERIC;
	private float fovy;
	private float aspectRatio;
	private float near;
	private float far;

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		this.fovy = fovy;
		this.aspectRatio = aspectRatio;
		this.near = near;
		this.far = far;
		projectionType = PERSPECTIVE;
	}

	public int getProjection(float[] params) {
		if (params != null) {
			params[0] = fovy;
			params[1] = aspectRatio;
			params[2] = near;
			params[3] = far;
		}
		return projectionType;
	}
}
