/*
 * Maps a handle's low byte, 0x25, 0x28, 0x2B or 0x2E, to this series' two-byte handle, low byte
 * first; any other byte gives null.
 */
package model;

public class SeriesBT {
    // two-byte characteristic handles
    public static final byte[] CHAR1_RW_HANDLE={0x25, 0x00};
    public static final byte[] CHAR2_R_HANDLE ={0x28, 0x00};
    public static final byte[] CHAR3_W_HANDLE ={0x2B, 0x00};
    public static final byte[] CHAR4_NTF_HANDLE ={0x2E, 0x00};
    
    /**
     * Returns the shared static arrays themselves, so a write by a caller changes them for all.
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
