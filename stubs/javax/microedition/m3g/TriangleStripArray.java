/* Stand-in for the JSR-184 M3G class of this name: keeps strip indices, explicit or implicit; index count is the sum of the strip lengths. */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

	private final int[] indices;
	private final int[] stripLengths;

	public TriangleStripArray(int[] indices, int[] stripLengths) {
		this.stripLengths = copy(stripLengths);
		int count = sum(stripLengths);
		this.indices = new int[count];
		System.arraycopy(indices, 0, this.indices, 0, count);
	}

	public TriangleStripArray(int firstIndex, int[] stripLengths) {
		this.stripLengths = copy(stripLengths);
		int count = sum(stripLengths);
		this.indices = new int[count];
		for (int i = 0; i < count; i++) {
			this.indices[i] = firstIndex + i;
		}
	}

	private static int[] copy(int[] a) {
		int[] b = new int[a.length];
		System.arraycopy(a, 0, b, 0, a.length);
		return b;
	}

	private static int sum(int[] a) {
		int total = 0;
		for (int i = 0; i < a.length; i++) {
			total += a[i];
		}
		return total;
	}
}
