/*
 * Holds one FSK frame: a start byte, a payload length, 251 payload chars pre-filled with 0xFF, and
 * a 16-bit checksum.
 */
package org.brinodex.programmer.communication;

public class STR_FSK_MESSAGE implements Cloneable{
  public char[] data;
  public char startByte;
  public char packetSize;
  public short checksum ;

	public STR_FSK_MESSAGE() {
		this.data = new char[251];
        this.startByte = 0;
        this.packetSize = 0;
        this.checksum = 0;
        for (int i = 0; i < 251; i++) {
			this.data[i] = 0xFF;
		}
		checksum = 0;
	}

	public STR_FSK_MESSAGE getStruct() {
		return this;
	}

	public char[] getRawBytes() {
		// Index 0 holds the start byte, index 1 the length and indices 2 to 252 the payload; the
		// checksum is not included.
		char[] rawBytes = new char[256];
		rawBytes[0] = this.startByte;
		rawBytes[1] = this.packetSize;

		for (int j = 0; j < 251; j++) {
			rawBytes[j + 2] = this.data[j];
		}
		return rawBytes;
	}
    @Override
    public STR_FSK_MESSAGE clone(){
        STR_FSK_MESSAGE newObject = null;
        try{
            // Object.clone copies fields shallowly, so the copy shares the data array with the
            // original.
            newObject = (STR_FSK_MESSAGE) super.clone();
        }catch(CloneNotSupportedException ex){
            ex.printStackTrace();
        }
        return newObject;
    }
}
