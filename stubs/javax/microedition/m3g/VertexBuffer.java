/* Stand-in for the JSR-184 M3G class of this name: keeps the position and texture coordinate arrays with their scale and bias. */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

	private VertexArray positions;
	private float positionScale;
	private final float[] positionBias = new float[3];
	private final VertexArray[] texCoords = new VertexArray[2];
	private final float[] texCoordScale = new float[2];
	private final float[][] texCoordBias = new float[2][3];

	public void setPositions(VertexArray positions, float scale, float[] bias) {
		this.positions = positions;
		positionScale = scale;
		copyBias(positions, bias, positionBias);
	}

	public VertexArray getPositions(float[] scaleBias) {
		if (scaleBias != null && positions != null) {
			scaleBias[0] = positionScale;
			scaleBias[1] = positionBias[0];
			scaleBias[2] = positionBias[1];
			scaleBias[3] = positionBias[2];
		}
		return positions;
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
		this.texCoords[index] = texCoords;
		texCoordScale[index] = scale;
		copyBias(texCoords, bias, texCoordBias[index]);
	}

	/* A null bias means zero; otherwise one value per component is taken. */
	private static void copyBias(VertexArray array, float[] bias, float[] target) {
		for (int i = 0; i < target.length; i++) {
			target[i] = 0.0F;
		}
		if (array != null && bias != null) {
			int n = Math.min(array.getComponentCount(), target.length);
			for (int i = 0; i < n; i++) {
				target[i] = bias[i];
			}
		}
	}
}
