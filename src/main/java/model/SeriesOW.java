/*
 * Four two-byte handles of this series, low byte first, looked up by the same keys SeriesBT uses.
 */
package model;

public class SeriesOW {
    // two-byte characteristic handles
    public static final byte[] CHAR1_RW_HANDLE={0x15, 0x00};
    public static final byte[] CHAR2_R_HANDLE ={0x17, 0x00};
    public static final byte[] CHAR3_W_HANDLE ={0x19, 0x00};
    public static final byte[] CHAR4_NTF_HANDLE ={0x1B, 0x00};
    
    /**
     * For example, 0x28 gives {0x17, 0x00}; any byte other than 0x25, 0x28, 0x2B or 0x2E,
     * including 0x17, gives null.
     */
    public static byte[] getHandle(byte lowByte){
    	 byte [] b=null;
    	 switch (lowByte){
    		 case 0x25:b=CHAR1_RW_HANDLE; break;
    		 case 0x28:b=CHAR2_R_HANDLE ; break;
    		 case 0x2B:b=CHAR3_W_HANDLE ; break;
    		 case 0x2E:b=CHAR4_NTF_HANDLE;break;
    	 }
    	 return b;
    }
}
