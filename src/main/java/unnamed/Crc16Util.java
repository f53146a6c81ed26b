/*
 * Computes a 16-bit CRC over bytes written as hex text; AudioModem uses it to check frames that
 * begin with start byte 3.
 */
package unnamed;

public final class Crc16Util {

    /** 
     * Take the MODBUS CRC16 of an input byte array.
     *
     * @param byteString  : The byte array(in string form) to take the MODBUS CRC16
     * @return String     : The modbus crc16 in hex string
     */
    public static String crc16Hex(String byteString) {
        byteString = byteString.replace(" ","");
        byteString = byteString.replace(" ","");
        if (byteString.length() % 2 != 0) {
            byteString = byteString + " ";
        }        

        // Each pair of hex digits becomes one value from 0 to 255; spaces are stripped first, so
        // "01 A0" and "01A0" give the same input.
        int bytes[] = new int[byteString.length() / 2];          
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (Integer.parseInt(byteString.substring(i * 2, i * 2 + 2), 16)) & 0xff;
        }       
        String result = "";
        long i = 0;
        long shr = 0; 

        long j = 0;
        long lsb = 0;
        // Starts at 0xFFFF; each byte is XORed in, then the value shifts right eight times, XORing
        // 0xA001 whenever a 1 bit falls out. The shr step leaves crc unchanged. Empty input gives
        // "ffff", and "313233343536373839" ("123456789") gives "374b".
        long crc = 65535L;
        long POLYNOMIAL = 0xa001L;
        
        for (i = 0; i <= (bytes.length - 1); i += 1) {
            shr = crc / 256;
            crc = ((crc % 256) + shr * 256) ^ bytes[(int) i];
            
            for (j = 0; j <= 7; j += 1) {
                lsb = crc & 1;
                crc /= 2;
                if (lsb == 1) {
                    crc ^= POLYNOMIAL;
                }
            }
        }
        crc = crc % 65536;
        int high = (int) crc / 256;
        int lower = (int) crc % 256;
        
        // Low byte first, each as two lowercase hex digits; callers that compare with uppercase
        // text must upper-case the result.
        if(Integer.toHexString(lower).length() < 2) {
            result = "0" + Integer.toHexString(lower);
        } else {
            result = Integer.toHexString(lower);
        } 

        if(Integer.toHexString(high).length() < 2) {
            result = result + "0" + Integer.toHexString(high);
        } else {
            result = result + Integer.toHexString(high);
        } 
     
        return result;
    }

}
