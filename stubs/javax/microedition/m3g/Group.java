/* Stand-in for the JSR-184 M3G class of this name: keeps an ordered list of child nodes and sets their parents. */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

	private final Vector<Node> children = new Vector<Node>();

	public void addChild(Node child) {
		if (child == null) {
			throw new NullPointerException("child is null");
		}
		if (child instanceof World) {
			throw new IllegalArgumentException("child is a World");
		}
		if (child.getParent() != null) {
			throw new IllegalArgumentException("child already has a parent");
		}
		for (Node n = this; n != null; n = n.getParent()) {
			if (n == child) {
				throw new IllegalArgumentException("child is this group or one of its ancestors");
			}
		}
		children.addElement(child);
		child.setParent(this);
	}

	public void removeChild(Node child) {
		if (child != null && children.removeElement(child)) {
			child.setParent(null);
		}
	}

	public int getChildCount() {
		return children.size();
	}

	public Node getChild(int index) {
		if (index < 0 || index >= children.size()) {
			throw new IndexOutOfBoundsException("index " + index);
		}
		return children.elementAt(index);
	}
}
