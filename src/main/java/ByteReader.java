/**
 * Reads big-endian bytes 2 and 3 as an unsigned 16-bit value, and flag bits stored
 * least-significant first from byte 4.
 */
public final class ByteReader
{
  // Flag bits start after a four-byte header.
  public static boolean getBit(byte[] data, int index)
  {
    if ((data[(4 + index / 8)] & 1 << index % 8) != 0)
    {
      return true;
    }
    return false;
  }

  public static int readUnsignedShort(byte[] data)
  {
    int value = 0xFFFF & (short)(data[2] << 8 & 0xFF00 | data[3] & 0xFF);

    return value;
  }
}
