/* Stand-in for the JSR-184 M3G class of this name: abstract holder of vertex indices. */
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
