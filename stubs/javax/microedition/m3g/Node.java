/* Stand-in for the JSR-184 M3G class of this name: keeps its parent, rendering flag and alignment settings; does no alignment math. */
package javax.microedition.m3g;

public abstract class Node extends Transformable {

	public static final int NONE = 144;
	public static final int ORIGIN = 145;
	public static final int X_AXIS = 146;
	public static final int Y_AXIS = 147;
	public static final int Z_AXIS = 148;

	private Node parent;
	private boolean renderingEnabled = true;
	private Node zReference;
	private int zTarget = NONE;
	private Node yReference;
	private int yTarget = NONE;
	private Node alignReference;

	public Node getParent() {
		return parent;
	}

	void setParent(Node parent) {
		this.parent = parent;
	}

	public void setRenderingEnable(boolean enable) {
		renderingEnabled = enable;
	}

	public boolean isRenderingEnabled() {
		return renderingEnabled;
	}

	public void setAlignment(Node zRef, int zTarget, Node yRef, int yTarget) {
		this.zReference = zRef;
		this.zTarget = zTarget;
		this.yReference = yRef;
		this.yTarget = yTarget;
	}

	public void align(Node reference) {
		alignReference = reference;
	}
}
