/* Stand-in for the JSR-184 M3G class of this name: keeps one submesh (vertex buffer, index buffer, appearance); draws nothing. */
package javax.microedition.m3g;

public class Mesh extends Node {

	private final VertexBuffer vertices;
	private final IndexBuffer[] submeshes;
	private final Appearance[] appearances;

	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
		if (vertices == null) {
			throw new NullPointerException("vertices is null");
		}
		if (submesh == null) {
			throw new NullPointerException("submesh is null");
		}
		this.vertices = vertices;
		this.submeshes = new IndexBuffer[] { submesh };
		this.appearances = new Appearance[] { appearance };
	}

	public VertexBuffer getVertexBuffer() {
		return vertices;
	}

	public void setAppearance(int index, Appearance appearance) {
		appearances[index] = appearance;
	}
}
