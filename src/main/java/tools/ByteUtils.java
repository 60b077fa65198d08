/*
 * Static helpers that render bytes as hex text, convert between an int and four big-endian bytes,
 * and extract the manufacturer-specific payload from length-prefixed advertisement data.
 */
package tools;

import android.util.Log;

import java.util.Arrays;

public class ByteUtils {
    public static String ByteArrayToString(byte[] ba)
    {
        if(ba==null)return "";
        StringBuilder hex = new StringBuilder(ba.length * 2);
        for (byte b : ba)
        {
            int w=b&0xff;
            if(w>255){
                Log.i("valore maggiore *******", w+"");
            }
            // A negative byte is formatted as its unsigned value, so {0x0a, -1} gives "0x0a 0xff "
            // with a trailing space.
            hex.append(String.format("0x%02x ", b));
        }
        return hex.toString();
    }
    public static String ByteArrayToStringHexFormat( byte[] ba )
    {
        if(ba==null)return "";
        StringBuilder hex = new StringBuilder(ba.length * 2);
        for (byte b : ba)
        {
            int w=b&0xff;
            if(w>255){
                Log.i("valore maggiore *******", w+"");
            }
            // Same digits without prefix or separator: {0x0a, -1} gives "0aff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static String singleByteArrayToString(byte baByte)
    {
        StringBuilder hex = new StringBuilder(2);
        int w=baByte&0xff;
        if(w>255){
            Log.i("valore maggiore *******", w+"");
        }
        hex.append(String.format("0x%02x ", baByte));

        return hex.toString();
    }

    public static int byteArrayToInt(byte[] b)
    {
        // Reads the first four bytes, most significant first, e.g. {0, 0, 1, 2} gives 258. Fewer
        // than four bytes throws.
        return              b[3] & 0xFF |
                (b[2]     & 0xFF) << 8 |
                (b[1]     & 0xFF) << 16 |
                (b[0]     & 0xFF) << 24;

    }
    public static byte[] intToByteArray(int value) {
        // Inverse of byteArrayToInt: 258 gives {0, 0, 1, 2}.
        return new byte[] {
                (byte)((value >> 24) & 0xff),
                (byte)((value >> 16) & 0xff),
                (byte)((value >> 8) & 0xff),
                (byte)(value & 0xff)
        };
    }

    public static  byte[] getManufacturerBytes(byte[] data){
        // Each entry is a length byte, a type byte and length-1 data bytes. For example, with
        // {0x02,0x01,0x06,0x03,0xFF,0xAA,0xBB} the first step jumps to index 3. The second step
        // finds type 0xFF and stays there, and the copy takes indexes 5 and 6, giving {0xAA,0xBB}.
        int index = 0;
        int last = -1;
        int length = 0;
        int currentSpecifier = 0;

        // Steps through the length-prefixed entries of the advertisement data
        while (index + 1 < data.length && currentSpecifier != 255 && last != 0 ) {
            currentSpecifier = data[index + 1] & 0xFF;

            // A zero length stops the walk after this step.
            length = data[index] & 0xFF;

            // Stays on the manufacturer entry once it is found
            if (currentSpecifier != 255) {
                index += length + 1;
            }

            Log.i("INFOO",index+" / "+data.length);
            last = length;
        }

        byte[] result = null;
        // These bounds checks turn a missing entry, a zero length or a length running past the
        // array into an empty array.
        if (currentSpecifier == 255 && index + 2 < data.length && length > 0 && index + 1 + length <= data.length) {
            result =  Arrays.copyOfRange(data, index + 2, index + 1 + length);
        } else {
            result = new byte[0];
        }
        return result;
    }

}
