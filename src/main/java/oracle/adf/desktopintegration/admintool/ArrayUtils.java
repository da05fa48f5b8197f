package oracle.adf.desktopintegration.admintool;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * Static helpers that copy bytes into a fixed-width slot of a larger buffer, padding the unused
 * tail.
 */
public final class ArrayUtils
{
  /**
   * copies the contents of the src into the buffer at the specified location.
   * @param src       source data
   * @param buffer    destination buffer
   * @param dstOffset offset in the destination buffer
   * @param dstLen    length of the destination space
   * @param fill      character to align data to destination space in case src.length < dstLen.
   */
  public static final void byteCopy(byte[] src, byte [] buffer, int dstOffset, int dstLen, byte fill) throws InternalError
  {
    // The whole slot is filled first, so a shorter source leaves fill bytes after it. For example,
    // 3 source bytes in a 5-byte slot give 3 copied bytes then 2 fill bytes. A null source leaves
    // the slot all fill.
    Arrays.fill(buffer, dstOffset, dstOffset+dstLen, fill);
    if (src != null)
    {
      // When this throws, the slot has already been overwritten with fill bytes.
      if (src.length > dstLen)
      {
        String msg = MessageFormat.format( "src.length {0} > dstLen {1}", src.length, dstLen);
        throw new InternalError(msg);
      }
      System.arraycopy(src, 0, buffer, dstOffset, src.length);
    }
  }


  /**
   * copies a String into the buffer at the specified location.
   * @param str       source data
   * @param buffer    destination buffer
   * @param dstOffset offset in the destination buffer
   * @param dstLen    length of the destination space
   * @param fill      character to align data to destination space in case str is shorter than dstLen.
   */
  public static final void byteCopy(String str, byte [] buffer, int dstOffset, int dstLen, byte fill) throws InternalError
  {
    if (str == null)
    {
      byteCopy((byte[])null, buffer, dstOffset, dstLen, fill);
    }
    else
    {
      // getBytes() uses the platform default charset, so the byte count can exceed the character
      // count.
      byteCopy(str.getBytes(), buffer, dstOffset, dstLen, fill);
    }
  }


}
