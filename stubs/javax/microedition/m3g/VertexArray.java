/* Stand-in for the JSR-184 M3G class of this name: keeps vertex components in a short array (bytes are widened). */
package javax.microedition.m3g;

public class VertexArray extends Object3D {

	private final int vertexCount;
	private final int componentCount;
	private final int componentSize;
	private final short[] data;

	/**
	 * Unlike M3G, this stub range-checks neither the vertex count, nor the component count, nor
	 * the component size.
	 */
	public VertexArray(int numVertices, int numComponents, int componentSize) {
		this.vertexCount = numVertices;
		this.componentCount = numComponents;
		this.componentSize = componentSize;
		this.data = new short[numVertices * numComponents];
	}

	/**
	 * M3G throws IllegalStateException when the component size does not match the array type; this
	 * stub ignores componentSize in both set and get.
	 */
	public void set(int firstVertex, int numVertices, short[] values) {
		checkRange(firstVertex, numVertices);
		System.arraycopy(values, 0, data, firstVertex * componentCount, numVertices * componentCount);
	}

	public void set(int firstVertex, int numVertices, byte[] values) {
		checkRange(firstVertex, numVertices);
		int start = firstVertex * componentCount;
		int n = numVertices * componentCount;
		for (int i = 0; i < n; i++) {
			data[start + i] = values[i];
		}
	}

	public void get(int firstVertex, int numVertices, short[] values) {
		checkRange(firstVertex, numVertices);
		System.arraycopy(data, firstVertex * componentCount, values, 0, numVertices * componentCount);
	}

	public void get(int firstVertex, int numVertices, byte[] values) {
		checkRange(firstVertex, numVertices);
		int start = firstVertex * componentCount;
		int n = numVertices * componentCount;
		for (int i = 0; i < n; i++) {
			values[i] = (byte) data[start + i];
		}
	}

	public int getVertexCount() {
		return vertexCount;
	}

	public int getComponentCount() {
		return componentCount;
	}

	private void checkRange(int firstVertex, int numVertices) {
		if (firstVertex < 0 || numVertices < 0 || firstVertex + numVertices > vertexCount) {
			throw new IndexOutOfBoundsException("vertices " + firstVertex + ".." + (firstVertex + numVertices) + " of " + vertexCount);
		}
	}
}
