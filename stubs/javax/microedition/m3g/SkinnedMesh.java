/* Stand-in for the JSR-184 M3G class of this name: a mesh that keeps its skeleton group (as the skeleton's parent); does no skinning. */
package javax.microedition.m3g;

public class SkinnedMesh extends Mesh {

	private final Group skeleton;

	public SkinnedMesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance, Group skeleton) {
		super(vertices, submesh, appearance);
		if (skeleton == null) {
			throw new NullPointerException("skeleton is null");
		}
		if (skeleton instanceof World) {
			throw new IllegalArgumentException("skeleton is a World");
		}
		if (skeleton.getParent() != null) {
			throw new IllegalArgumentException("skeleton already has a parent");
		}
		this.skeleton = skeleton;
		skeleton.setParent(this);
	}
}
