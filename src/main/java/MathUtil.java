/*
 * Integer helpers. approxDistance estimates vector length without a square root, and the static
 * block fills a fixed-point sine table by stepwise rotation. The read and write pairs move bytes,
 * shorts and ints as little-endian bytes and swallow I/O failures. lookupDirection turns a vector
 * into one of eight direction codes using four sign tests.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MathUtil
{
  
  protected static final int[] sinTable = new int[91];
  
  public static int approxDistance(int a, int b)
  {
    if (a < 0)
    {
      a = -a;
    }
    if (b < 0)
    {
      b = -b;
    }
    
    final int low;
    final int high;
    if (a < b)
    {
      low = a;
      high = b;
    }
    else
    {
      low = b;
      high = a;
    }
    // Works out to (246*high + 102*low) >> 8, roughly 0.96*high + 0.40*low. For example, (3, 4)
    // gives (984 + 306) >> 8 = 5.
    return ((high * 256) + (high * 8) - (high * 16) - (high * 2)+ (low * 128) - (low * 32) + (low * 8) - (low * 2)) >> 8;
  }

  static
  {
    // Rotates the vector (cos, sin) by one degree per step in 24-bit fixed point: 2555 ≈ 2^24*(1 -
    // cos 1°) and 292802 ≈ 2^24*sin 1°. Each result is shifted down to 16.16, so sinTable[90] is
    // close to 65536; index 0 keeps its default 0.
    long sinV = 0L;
    long cosV = 16777216L;
    long oneMinusCos = 2555L;
    long sinStep = 292802L;
    for (int a = 0; a < 90; a++) // each degree 0-89
    {
      long oldCos = cosV;
      cosV -= ((oneMinusCos * cosV) >> 24) + ((sinStep * sinV) >> 24);
      sinV += ((sinStep * oldCos) >> 24) - ((oneMinusCos * sinV) >> 24);
      sinTable[(a + 1)] = ((int)(sinV >> 8));
    }
  }

  
  public static void writeByte(OutputStream stream, byte value)
  {
 
    try
    {
      stream.write(value);
    }
    catch (IOException e)
    {
    }
  }
  
  public static void writeShort(OutputStream stream, short value)
  {
 
    try
    {
      byte[] bytes = new byte[2];
      // Low byte first.
      bytes[0] = ((byte)(value & 0xFF));
      bytes[1] = ((byte)(value >> 8 & 0xFF));
      stream.write(bytes);
    }
    catch (IOException e)
    {
    }
  }
  
  public static void writeInt(OutputStream stream, int value)
  {
    try
    {
      byte[] bytes = new byte[4];
      bytes[0] = ((byte)(value & 0xFF));
      bytes[1] = ((byte)(value >> 8 & 0xFF));
      bytes[2] = ((byte)(value >> 16 & 0xFF));
      bytes[3] = ((byte)(value >> 24 & 0xFF));
      stream.write(bytes);
    }
    catch (IOException e)
    {
      // Unlike the byte and short writers, an IOException here prints a stack trace.
      e.printStackTrace();
    }
  }
  
  /**
   * The read helpers return 0 if the stream throws.
   */
  public static byte readByte(InputStream stream)
  {
    byte b = 0;
    try
    {
      int i = stream.read();
      b = (byte)i;
    }
    catch (Exception e) {}
    return b;
  }

  public static short readShort(InputStream stream)
  {
    int i = 0;
    try
    {
      i = stream.read() + (stream.read() << 8);
    }
    catch (Exception e) {}
    return (short)i;
  }
  
  public static int readInt(InputStream stream)
  {
    int i = 0;
    try
    {
      i = stream.read();
      i += (stream.read() << 8);
      i += (stream.read() << 16);
      i += (stream.read() << 24);

    }
    catch (Exception e) {}
    return i;
  }

  public static final byte[] dirTable={6,-1,5,4,7,-1,-1,-1,-1,-1,-1,3,0,1,-1,2};
  public static byte lookupDirection(int x2,int y2,byte fallback)
  {
    if((x2==0)&&(y2==0))
    {
      return fallback;
    }
    int d=0;
    // The four sign tests check the vector against lines of slope 2 and 1/2, giving a 4-bit sector
    // code. Codes whose table entry is -1 cannot come from these tests. For example, (10, 0) gives
    // 8+4+2+1 = 15, so direction 2.
    d += 8 * (2 * x2 - y2 < 0 ? 0 : 1);
    d += 4 * (x2 - 2 * y2 < 0 ? 0 : 1);
    d += 2 * (x2 + 2 * y2 < 0 ? 0 : 1);
    d += (2 * x2 + y2 < 0 ? 0 : 1);
    return dirTable[d];
  }
}
