/* Stand-in for the JSR-184 M3G class of this name: an empty base class for the scene objects. */
package javax.microedition.m3g;

public abstract class Object3D {
}
