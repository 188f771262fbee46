package unnamed;

/** A copy of length bytes of a byte array, from offset on. */
public final class ByteSlice
{
	public byte[] bytes;

	public ByteSlice(byte[] source, int offset, int length)
	{
		bytes = new byte[length];
		System.arraycopy(source, offset, bytes, 0, length);
	}
}
