/*
 * Converts primitives to and from little-endian byte arrays. The ...2ByteArray methods write
 * through a ByteBuffer set to LITTLE_ENDIAN, and the data2... methods read from the start of an
 * array, or from a given offset, least significant byte first.
 */
package com.zentanex.audiomanager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class JUtils {

    byte [] short2ByteArray(short val) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        // Without this the buffer's default big-endian order would put the most significant byte
        // first.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort(val);
        return byteBuffer.array();
    }

    byte [] int2ByteArray(int val) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(val);
        return byteBuffer.array();
    }

    byte [] float2ByteArray(float val) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putFloat(val);
        return byteBuffer.array();
    }

    byte [] double2ByteArray(double val) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putDouble(val);
        return byteBuffer.array();
    }

    /**
     * Only data[0] is read, and any nonzero byte gives true.
     */
    Boolean     data2Bool  (byte [] data)    { return (data[0] != 0 ); }
    byte        data2UInt8 (byte [] data)    { return  data[0]; }
    /**
     * data[0] is masked with 0xff before the OR, so {0x80, 0x01} gives 0x0180.
     */
    short       data2UInt16(byte [] data)    { return  (short)(((data[1] << 8)) | (data[0] & 0xff)); }
    int         data2UInt32(byte [] data)    {
        // Each byte is masked with 0xff so that a negative byte cannot sign-extend into the higher
        // bits; {0x01, 0x00, 0x00, 0x80} gives 0x80000001.
        return (data[0] & 0xff) | ((data[1] & 0xff) << 8) | ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 24);
    }

    int         data2UInt32Off(byte [] data, int off)
    {
        // Reads the four bytes at off to off + 3, so off + 3 must lie inside the array.
        return (data[off] & 0xff) | ((data[off + 1] & 0xff) << 8) | ((data[off + 2] & 0xff) << 16) | ((data[off + 3] & 0xff) << 24);
    }

    int         data2Int32 (byte [] data) {
        return (data[0] & 0xff) | ((data[1] & 0xff) << 8) | ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 24);
    }

    float       data2Float (byte [] data) {
        int ret = (data[0] & 0xff) | ((data[1] & 0xff) << 8) | ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 24);

        // The assembled bits are reinterpreted as an IEEE 754 float, which is the inverse of
        // float2ByteArray.
        return Float.intBitsToFloat(ret);
    }

    double      data2Double(byte [] data) {
        // Little-endian, the inverse of double2ByteArray.
        ByteBuffer wrapped = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        return wrapped.getDouble();
    }

    /**
     * Decodes with the platform default charset.
     */
    String      data2String(byte [] data) { return new String(data); }

    boolean     resetting (Byte [] data) {
        // The Byte elements are unboxed for the comparison, so this is true only when byte 4 is
        // 127 and byte 2 is 3.
        return data[4] == 127 && data[2] == 3;
    }

    byte []    data2data  (byte [] data) {  return  data;   }
}
