/*
 * Builds one textured mesh from raw vertex data. The constructor sizes a short position array and
 * a byte texture array. configure binds both to one vertex buffer with scale and bias, the set
 * methods fill them, and setIndices builds the mesh from triangle strips. The appearance may be
 * set before or after setIndices: a new mesh takes the stored one, and an existing mesh gets it on
 * its first submesh.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/** A node with one textured mesh of short positions and byte texture coordinates. */
public class SpriteMesh extends SceneNode
{
	private final VertexArray positions;
	private final VertexArray texCoords;
	private final VertexBuffer vertices = new VertexBuffer();
	private Mesh mesh;
	private Appearance appearance;

	public SpriteMesh(int vertexCount)
	{
		// Positions have three 2-byte components per vertex and texture coordinates two 1-byte
		// ones, so setPositions needs shorts and setTexCoords needs bytes.
		positions = new VertexArray(vertexCount, 3, 2);
		texCoords = new VertexArray(vertexCount, 2, 1);
		configure(true, null, 1.0f, false, null, 1.0f);
	}

	public SpriteMesh(int vertexCount, boolean hasPositions, float[] bias, float scale, boolean hasNormals,
			float[] texBias, float texScale)
	{
		this(vertexCount);
		configure(hasPositions, bias, scale, hasNormals, texBias, texScale);
	}

	/** Positions are scale * value + bias, texture coordinates texScale * value + texBias. */
	public final void configure(boolean hasPositions, float[] bias, float scale, boolean hasNormals,
			float[] texBias, float texScale)
	{
		vertices.setPositions(positions, scale, bias);
		vertices.setTexCoords(0, texCoords, texScale, texBias);
	}

	/** values holds count vertices of three shorts each, written from vertex first on. */
	public final void setPositions(short[] values, int first, int count)
	{
		positions.set(first, count, values);
	}

	public final void setTexCoords(byte[] values, int first, int count)
	{
		texCoords.set(first, count, values);
	}

	public final void setIndices(int[] indices, int[] stripLengths)
	{
		// Each call replaces the mesh, so only the latest strips are drawn, while the vertex
		// buffer and its arrays are kept and shared.
		if (mesh != null)
			removeChild(mesh);
		mesh = new Mesh(vertices, new TriangleStripArray(indices, stripLengths), appearance);
		addChild(mesh);
	}

	public final void setMaterial(CarMaterial material)
	{
		setAppearance(material.appearance);
	}

	public final void setAppearance(Appearance appearance)
	{
		this.appearance = appearance;
		if (mesh != null)
			mesh.setAppearance(0, appearance);
	}
}
