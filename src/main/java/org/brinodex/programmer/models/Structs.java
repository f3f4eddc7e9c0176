/*
 * Maps two parameter blocks to and from fixed-layout byte images: a 64-byte identity block and a
 * 1856-byte register block built from legacy, system, axis, surface, mix, servo, differential and
 * autopilot sections, along with the numeric codes and counts those sections use. Each section
 * keeps its values in public fields plus an asByte array; getAsByte packs the fields into that
 * array in a fixed order, and setAsByte adopts a given array and unpacks it. The two block classes
 * chain these calls section by section with a running offset. Reads and writes by address work on
 * the byte image, so fields and bytes must be synchronised in the right direction around each
 * access. The constructor either parses images supplied by the caller or takes defaults from
 * initializeStruct, which starts from an all-0xFF image and overrides chosen fields, and every
 * nested type is an inner class that needs an enclosing Structs instance, whose createByteArray
 * cuts the slices handed to the sections.
 */
package org.brinodex.programmer.models;

import java.io.Serializable;

/**
 * Holds one identity block and one register block, both assigned only by the constructor. The int
 * and byte constants below are section counts, channel and control-point codes, bit flags and
 * message start bytes.
 */
public class Structs implements Serializable{

	private static final long serialVersionUID = 1L;
	private final String TAG = Structs.class.getSimpleName();
	public STR_FP_IDENT identity;
	public FP_REGS regs;
	
	/**
	 * NUM_MIXES, NUM_AXIS, NUM_FLT_MODES, NUM_SURFACE_CHANNELS, NUM_SERVO_CHANNELS and
	 * NUM_ATT_AXIS size the section arrays and bound the pack and unpack loops, so changing any of
	 * them changes the byte layout of the register image.
	 */
	public static final int NUM_MIXES = 16;
	public static final int NUM_AXIS = 3;
	public static final int NUM_FLT_MODES = 5;
	public static final int NUM_HOPS = 23;
	public static final int NUM_SURFACE_CHANNELS = 20;
	public static final int NUM_SERVO_CHANNELS = 20;
	public static final int NUM_ATT_AXIS = 2;
	public static final int NUM_FLT_MODES_SAFE = 3;
	public static final int NUM_SLOTS = 20;
	/**
	 * Equals the sum of the section sizes packed by FP_REGS: 64 + 64 + 3 × 80 + 20 × 32 + 16 × 16
	 * + 48 + 32 + 103 + 409 = 1856, the same length FP_REGS gives its asByte array as a literal.
	 */
	public static final int SIZE_FP_REGS = 1856;

	public final static int PARAMETER_STRUCT_VERSION = 18;

	/**
	 * S1 to S8 are zero-based indices; added to CH_SURFACE_OFFSET (32) they give CH_S1 to CH_S8,
	 * for example 32 + S3 (2) = 34 = CH_S3.
	 */
	public final static int S1 = 0;
	public final static int S2 = 1;
	public final static int S3 = 2;
	public final static int S4 = 3;
	public final static int S5 = 4;
	public final static int S6 = 5;
	public final static int S7 = 6;
	public final static int S8 = 7;

	public final static int REVERSE = 1;
	public final static int NORMAL = 0;
	/**
	 * Input and output limits both span a signed 12-bit range, -2048 to 2047, that is -2^11 to
	 * 2^11 - 1.
	 */
	public final static int MIN_IN = -2048;
	public final static int MAX_IN = 2047;
	public final static int MIN_OUT = -2048;
	public final static int MAX_OUT = 2047;
	public final static int MIX_IHN = 0x00;

	public final static int CH_THR = 0;
	public final static int CH_GER = 1;
	public final static int CH_AX1 = 2;
	public final static int CH_AX2 = 3;
	public final static int CH_AX3 = 4;
	public final static int CH_AX4 = 5;
	public final static int CH_AX5 = 6;
	public final static int CH_AX6 = 7;
	public final static int CH_AX7 = 8;
	public final static int CH_AX8 = 9;
	public final static int CH_AX9 = 10;
	public final static int CH_AX10 = 11;
	public final static int CH_S1 = 32;
	public final static int CH_S2 = 33;
	public final static int CH_S3 = 34;
	public final static int CH_S4 = 35;
	public final static int CH_S5 = 36;
	public final static int CH_S6 = 37;
	public final static int CH_S7 = 38;
	public final static int CH_S8 = 39;

	/**
	 * Has the same value as CH_S1, the first of the S channel codes.
	 */
	public final static int CH_SURFACE_OFFSET = 32;
	public final static int CH_ROLL = 16;
	public final static int CH_PITCH = 17;
	public final static int CH_YAW = 18;
	public final static int CH_LIVE = 48;
	public final static int CH_MIX1 = 49;
	public final static int CH_MIX2 = 50;
	public final static int CH_MIX3 = 51;
	/**
	 * 0x3f keeps the low six bits, values 0 to 63, which covers every CH_ code above except
	 * CH_NULL (0xff).
	 */
	public final static int CH_MASK = 0x3f;
	public final static int CH_NULL = 0xff;

	/**
	 * CH_FUNCTION_MASK clears bit 7, the bit WINGTYPE_ASSIGNED_CH sets; FUNCTION_ASSIGNED_CH is
	 * bit 6, which the mask keeps.
	 */
	public final static int CH_FUNCTION_MASK = 0x7f;
	public final static int WINGTYPE_ASSIGNED_CH = 0x80;
	public final static int FUNCTION_ASSIGNED_CH = 0x40;

	/**
	 * The CP_ codes run from 0 to 28 without gaps. Surface defaults use CP_R_CENTER, CP_P_CENTER,
	 * CP_Y_CENTER and CP_NOTASSIGNED as associatedAxis values.
	 */
	public final static int CP_MIX = 0;
	public final static int CP_R_CENTER = 1;
	public final static int CP_R_RIGHT_1 = 2;
	public final static int CP_R_RIGHT_2 = 3;
	public final static int CP_R_LEFT_1 = 4;
	public final static int CP_R_LEFT_2 = 5;
	public final static int CP_P_CENTER = 6;
	public final static int CP_P_RIGHT = 7;
	public final static int CP_P_LEFT = 8;
	public final static int CP_Y_CENTER = 9;
	public final static int CP_Y_RIGHT = 10;
	public final static int CP_Y_LEFT = 11;

	public final static int CP_RP_RIGHT = 12;
	public final static int CP_RP_LEFT = 13;
	public final static int CP_RNP_RIGHT = 14;
	public final static int CP_RNP_LEFT = 15;
	public final static int CP_RM_RIGHT = 16;
	public final static int CP_RM_LEFT = 17;
	public final static int CP_RMM_RIGHT = 18;
	public final static int CP_RMM_LEFT = 19;

	public final static int CP_FLAPPERON_POS_RIGHT = 20;
	public final static int CP_FLAPPERON_POS_LEFT = 21;
	public final static int CP_FLAPPERON_NEG_RIGHT = 22;
	public final static int CP_FLAPPERON_NEG_LEFT = 23;

	public final static int CP_YP_RIGHT = 24;
	public final static int CP_YP_LEFT = 25;
	public final static int CP_YNP_RIGHT = 26;
	public final static int CP_YNP_LEFT = 27;
	public final static int CP_NOTASSIGNED = 28;
	public final static int CP_FIRST_SERVO_CONSTANT = 1;
	/**
	 * Works out to 27 - 1 + 1 = 27, the count of codes from CP_FIRST_SERVO_CONSTANT (1) through
	 * CP_YNP_LEFT (27) inclusive.
	 */
	public final static int CP_LAST_SERVO_CONSTANT = (CP_YNP_LEFT - CP_FIRST_SERVO_CONSTANT + 1);

	// constants for assigning throttle on a surface
	public final static int L_THR = 0;
	/**
	 * The L_ codes are declared out of numeric order, but together they use each value from 0 to
	 * 11 exactly once.
	 */
	public final static int L_AX1 = 5;
	public final static int L_AX2 = 6;
	public final static int L_AX3 = 7;
	public final static int L_AX4 = 8;
	public final static int L_AX5 = 9;
	public final static int L_AX6 = 10;
	public final static int L_AX7 = 11;
	public final static int L_ALE = 1;
	public final static int L_RUD = 3;
	public final static int L_ELE = 2;
	public final static int L_GER = 4;

	/**
	 * Shares the value 0xff with CH_NULL and with the fill that initializeStruct writes into
	 * unassigned slot and output entries.
	 */
	public final static int NON_SURFACE = 0xff;

	/**
	 * ROLL, PITCH and YAW index the three axis entries; initializeStruct loops with axis <= YAW to
	 * reach all of them.
	 */
	public final static int ROLL = 0;
	public final static int PITCH = 1;
	public final static int YAW = 2;

	// MIXER NOTES
	public final static int MIX1 = 0;
	public final static int MIX2 = 1;
	public final static int MIX3 = 2;

	public final static int MIX_ON = 0x1F;
	/**
	 * Values 0 to 5 select one of six associated mixes. No constant here has the value 6, and
	 * CP_ASSOCIATED_MIX_NONE (7) is what every surface gets in initializeStruct and resetWingType.
	 */
	public final static int CP_ASSOCIATED_MIX_1 = 0;
	public final static int CP_ASSOCIATED_MIX_2 = 1;
	public final static int CP_ASSOCIATED_MIX_3 = 2;
	public final static int CP_ASSOCIATED_MIX_4 = 3;
	public final static int CP_ASSOCIATED_MIX_5 = 4;
	public final static int CP_ASSOCIATED_MIX_6 = 5;
	public final static int CP_ASSOCIATED_MIX_NONE = 7;

	/**
	 * Each ATT_ flag is a single bit from 0x01 to 0x80, so flags combine with | and test with &.
	 * ATT_FAILSAFE_LOITER is an int because 0x80 (128) is outside the signed byte range and would
	 * need a cast.
	 */
	public final static byte ATT_STAGILITY_EN = 0x01;
	public final static byte ATT_PANIC_EN = 0x02;
	public final static byte ATT_T2PH_EN = 0x04;
	public final static byte ATT_T2PL_EN = 0x08;
	public final static byte ATT_SELF_LEVEL_EN = 0x10;
	public final static byte ATT_ENVELOPE_EN = 0x20;
	public final static byte ATT_ANGLE_DEMAND_EN = 0x40;
	public final static int ATT_FAILSAFE_LOITER = 0x80;

	public final static int GYRO_X = 0;
	public final static int GYRO_Y = 1;
	public final static int GYRO_Z = 2;
	public static final int MAX_FSK_DATA_SIZE = 251;

	/**
	 * Every ack code has bit 7 set (128 and above). For requests 2, 3, 4, 7 and 10 to 17 the ack
	 * is the request plus 128, for example START_BYTE_READ_RAM 13 + 128 = 141 =
	 * START_BYTE_READ_RAM_ACK, while START_BYTE_NACK is 128 by itself.
	 */
	public static final int START_BYTE_ECHO = 0;
	public static final int START_BYTE_ID_REQ = 1;
	public static final int START_BYTE_WRITE_ACK_RAM = 2;
	public static final int START_BYTE_WRITE_ACK_SEQ = 3;
	public static final int START_BYTE_READ_IDENT_SEQ = 4;
	public static final int START_BYTE_CABLE_DISCOVERY = 5;
	public static final int START_BYTE_WRITE_ACKLESS_RAM = 6;
	public static final int START_BYTE_FLASH_SAVE = 7;

	public static final int START_BYTE_KEEP_ALIVE = 10;
	public static final int START_BYTE_SERIAL_REQ = 11;
	public static final int START_BYTE_BOOTLOAD_MODE = 12;
	public static final int START_BYTE_READ_RAM = 13;
	public static final int START_BYTE_READ_SEQ = 14;
	public static final int START_BYTE_CRC_REQ = 15;
	public static final int START_BYTE_TNC_STATUS = 16;
	public static final int START_BYTE_TNC_START = 17;

	public static final int START_BYTE_NACK = 128;
	public static final int START_BYTE_WRITE_RAM_ACK = 130;
	public static final int START_BYTE_WRITE_SEQ_ACK = 131;
	public static final int START_BYTE_READ_IDENT_SEQ_ACK = 132;
	public static final int START_BYTE_FLASH_SAVE_ACK = 135;

	public static final int START_BYTE_CABLE_ACK = 136;
	public static final int START_BYTE_IQ_REQ_ACK = 137;
	public static final int START_BYTE_KEEP_ALIVE_ACK = 138;
	public static final int START_BYTE_SERIAL_ACK = 139;
	public static final int START_BYTE_BOOTLOAD_MODE_ACK = 140;
	public static final int START_BYTE_READ_RAM_ACK = 141;
	public static final int START_BYTE_READ_SEQ_ACK = 142;
	public static final int START_BYTE_CRC_REQ_ACK = 143;
	public static final int START_BYTE_TNC_STATUS_ACK = 144;
	public static final int START_BYTE_TNC_START_ACK = 145;

	/**
	 * The three views are separate fields with separate storage, so writing one does not change
	 * the others. Only guidAsBytes is copied into and out of the identity image.
	 */
	public class GUID_UNION implements Serializable{
		private static final long serialVersionUID = 1L;
		public int guidAsLong;
		public byte[] guidAsBytes;
		public short[] guidAsWords;
		public GUID_UNION() {
			this.guidAsLong = 0;
			this.guidAsBytes = new byte[4];
			this.guidAsWords = new short[2];
			this.guidAsLong = 0;
			guidAsBytes[0] = 0;
			guidAsBytes[1] = 0;
			guidAsBytes[2] = 0;
			guidAsBytes[3] = 0;
			guidAsWords[0] = 0;
			guidAsWords[1] = 0;
		}
	}

	/**
	 * Groups a GUID_UNION with two single bytes; STR_FP_IDENT stores the four GUID bytes, date and
	 * id at image offsets 16 to 21.
	 */
	public class MID implements Serializable{
		private static final long serialVersionUID = 1L;
		public GUID_UNION guid;
		public byte date;
		public byte id;
		public MID() {
			this.guid = new GUID_UNION();
			this.date = 0;
			this.id = 0;
		}
	}

	/**
	 * Holds fields only, with no pack or unpack methods: hopTable has NUM_HOPS (23) bytes and
	 * failSafeSlots has NUM_SLOTS (20) shorts. tx_GUID is not created here, so it stays null until
	 * something assigns it.
	 */
	class STR_FP_RADIO implements Serializable{
		private static final long serialVersionUID = 1L;
		public byte lastPathAFreq;
		public byte lastPathBFreq;
		public byte hopTable[] = new byte[NUM_HOPS];
		public byte bound;
		public byte tested;
		public short failSafeSlots[] = new short[NUM_SLOTS];
		public byte txSystem;
		GUID_UNION tx_GUID;
		public byte rfu[] = new byte[24];
	}

	/**
	 * With 4-byte ints the numeric and text fields add up to 4 + 4 + 4 × 4 + 4 + 32 = 60 bytes,
	 * the length of asByte; the class has no methods that copy between them.
	 */
	class STRU_SECURITY implements Serializable{
		private static final long serialVersionUID = 1L;
		public int serialNumber;
		public int productCode;
		public int key[] = new int[4];
		public int encryption;
		public byte serialText[] = new byte[32];
		public byte asByte[] = new byte[60];
	}

	/**
	 * Pairs a fresh identity block with a fresh register block. initializeStruct returns one, and
	 * the reset methods edit one in place, changing only its regs fields and not any byte image.
	 */
	public class STR_PARAM implements Serializable{
		private static final long serialVersionUID = -3340219727292928989L;
		public STR_FP_IDENT identity = new STR_FP_IDENT();
		public FP_REGS regs = new FP_REGS();
	}

	/**
	 * Image layout (64 bytes): 0 to 9 hold the ten single-byte fields, 10 to 15 configMask, 16 to
	 * 19 the GUID bytes, 20 date, 21 id, 22 to 23 productParameterID high byte first, 24
	 * productParameterVersion, and 25 to 63 rfu.
	 */
	public class STR_FP_IDENT implements Serializable {
		private static final long serialVersionUID = 1L;
		public byte productID;
		public byte config;
		public byte myFpAddr;
		public byte fwVersion;
		public byte candidate;
		public byte parameterVersion;
		public byte numChannels;
		public byte numSurfaces;
		public byte numMixes;
		public byte numFlightModes;
		public short productParameterID;
		public byte productParameterVersion;
		public byte configMask[] = new byte[6];
		public MID rx_mid;
		public byte rfu[] = new byte[39];
		public byte[] asByte = new byte[64]; 
		
		/**
		 * rx_mid has to exist before the loop, because each synchronizeAsByteToValues call writes
		 * into rx_mid.guid. The call runs once per byte, 64 times, and each time it parses the
		 * whole array, so when the constructor ends the fields have been read from an all-zero
		 * image.
		 */
		public STR_FP_IDENT(){
			this.productID = 0;
			this.config = 0;
			this.myFpAddr = 0;
			this.fwVersion = 0;
			this.candidate = 0;
			this.parameterVersion = 0;
			this.numChannels = 0;
			this.numSurfaces = 0;
			this.numMixes = 0;
			this.numFlightModes = 0;
			this.rx_mid = new MID();
			//Initialize this array with 0
			for(int i = 0; i<this.asByte.length; i++ ){
				this.asByte[i]= 0;
				synchronizeAsByteToValues();
			}		
		}
		
		//Get the Byte Array that represent the Identity parameters
		public byte[] getAsByte(){
			// Packs the fields first so the copy reflects them, then returns a clone, so callers
			// cannot change this object's image through the result.
			synchronizeValuesToAsByte();
			return this.asByte.clone();
		}
		
		/**
		 * Writes every field into asByte in the layout above. Any bytes stored by
		 * writeToAddressSequential and not parsed back first are overwritten by the field values.
		 */
		public void synchronizeValuesToAsByte(){
			int offset;
			int size;
			byte[] buffer;			
			this.asByte[0] = this.productID;
			this.asByte[1] = this.config;
			this.asByte[2] = this.myFpAddr;
			this.asByte[3] = this.fwVersion;
			this.asByte[4] = this.candidate;
			this.asByte[5] = this.parameterVersion;
			this.asByte[6] = this.numChannels;
			this.asByte[7] = this.numSurfaces;
			this.asByte[8] = this.numMixes;
			this.asByte[9] = this.numFlightModes;
		     offset = 10;
		     size = this.configMask.length;
		     buffer = this.configMask;		     
		     for(int i = 0; i< size; i++){
		    	 asByte[offset+i] = buffer[i];
		     }
		     offset += size;		     
		     this.asByte[offset] = this.rx_mid.guid.guidAsBytes[0];offset++;
		     this.asByte[offset] = this.rx_mid.guid.guidAsBytes[1];offset++;
		     this.asByte[offset] = this.rx_mid.guid.guidAsBytes[2];offset++;
		     this.asByte[offset] = this.rx_mid.guid.guidAsBytes[3];offset++;
		     this.asByte[offset] = this.rx_mid.date;offset++;
		     this.asByte[offset] = this.rx_mid.id;offset++;  
		     // Splits the value big-endian: 0x1234 gives 0x12 at offset 22 and 0x34 at offset 23.
		     // For a negative short, sign extension does not affect the result because only bits 8
		     // to 15 are kept before the shift.
		     asByte[offset] = (byte) ((this.productParameterID & 0xFF00) >> 8); offset += 1;
		     asByte[offset] = (byte) (this.productParameterID & 0x00FF) ;offset += 1;
			 asByte[offset] = this.productParameterVersion; offset += 1;
		     buffer = this.rfu;
		     size = this.rfu.length;
		     for(int i = 0; i< size; i++){
		    	 asByte[offset+i] = buffer[i];
		     }
		     offset += size;
		}
		
		
		/**
		 * Does the reverse of synchronizeValuesToAsByte with the same offsets. asByte must hold at
		 * least 64 bytes, or the rfu loop runs past its end.
		 */
		public void synchronizeAsByteToValues(){
			int offset;
			
			offset = 0;
			this.productID = this.asByte[offset];offset++; 
			this.config = this.asByte[offset];offset++;; 
			this.myFpAddr = this.asByte[offset];offset++;; 
			this.fwVersion = this.asByte[offset];offset++;; 
			this.candidate = this.asByte[offset];offset++;;
			this.parameterVersion = this.asByte[offset];offset++;;
			this.numChannels = this.asByte[offset];offset++;;
			this.numSurfaces = this.asByte[offset];offset++;;
			this.numMixes = this.asByte[offset];offset++;;
			this.numFlightModes = this.asByte[offset];offset++;;
			
			// Sets offset to 10 again; the ten single-byte reads above already leave it at 10.
			offset = 10;			
		     int size = this.configMask.length;
		     for(int i = 0; i< size; i++){
		    	 this.configMask[i] = this.asByte[offset+i];
		     }
		     offset += size;	
		     
		     
		     this.rx_mid.guid.guidAsBytes[0] = this.asByte[offset]; offset++;
			 this.rx_mid.guid.guidAsBytes[1] = this.asByte[offset]; offset++;
			 this.rx_mid.guid.guidAsBytes[2] = this.asByte[offset]; offset++;
			 this.rx_mid.guid.guidAsBytes[3] = this.asByte[offset]; offset++;
			 this.rx_mid.date = this.asByte[offset]; offset++;
			 this.rx_mid.id = this.asByte[offset]; offset++;
		     // Masks are needed because bytes are signed. For bytes 0x12 and 0xAB, (0x12 << 8 &
		     // 0xFF00) | (0xAB & 0xFF) = 0x12AB; without the low mask, 0xAB sign-extends to -85
		     // and would set every upper bit.
		     this.productParameterID = (short) (asByte[offset] << 8 & 0XFF00 | asByte[offset+1] & 0x00FF); offset +=2;
		     this.productParameterVersion = asByte[offset]; offset ++;			
			 			 
		     size = this.rfu.length;
		     for(int i = 0; i< size; i++){
		    	 this.rfu[i] = this.asByte[offset+i];
		     }
		     offset += size;	
		
		}		
		
		/**
		 * Keeps the passed array itself, not a copy, so later changes the caller makes to it
		 * appear in asByte. It parses the array at once.
		 */
		public void setAsByte(byte[] newBytes){
			this.asByte = newBytes;
			synchronizeAsByteToValues();
		}
		
		/**
		 * Packs the fields first so untouched bytes stay current, then overwrites length bytes
		 * starting at address. The fields are not updated, so call synchronizeAsByteToValues
		 * afterwards to see the new values, and do it before any getAsByte or
		 * synchronizeValuesToAsByte, which would rebuild the bytes from the old fields. address +
		 * length must not exceed 64, and data must hold length bytes.
		 */
		public void writeToAddressSequential(int address, int length,
				byte[] data) {
			synchronizeValuesToAsByte();
			for (int i = 0; i < length; i++) {
				this.asByte[address + i] = data[i];
			}
		}
		
		/**
		 * Parses the image into the fields before copying, so field edits not yet packed are
		 * replaced by the stored bytes. The returned array is new; address 22 with length 2, for
		 * example, returns the two bytes of productParameterID.
		 */
		public byte[] readSequential(int address, int length) {
			synchronizeAsByteToValues();
			byte[] data = new byte[length];
			for (int i = 0; i < length; i++) {
				data[i] = this.asByte[address + i];
			}
			return data;
		}		
	}

	/**
	 * Package-access int fields only; nothing in this class reads or fills them.
	 */
	public class FSK_MESSAGE_ID_REQ_ACK {
		int productID;
		int fskProtocolVersion;
		int firmwareCandidate;
		int parameterVersion;
		int firmwareVersion;
		int parameterCRCHMid;
		int parameterCRCHigh;
		int parameterCRCLMid;
		int parameterCRCLow;
	}

	/**
	 * A null asBytesRegs selects defaults: regs comes from initializeStruct, the identity has all
	 * fields zero, and asBytesIdent is ignored. Otherwise both arrays are kept by reference and
	 * parsed at once, so asBytesIdent must then be non-null with at least 64 bytes, and
	 * asBytesRegs must hold at least 1856 bytes.
	 */
	public Structs(byte[] asBytesRegs, byte[] asBytesIdent) {

		if (asBytesRegs == null) {
			regs = new FP_REGS();	 
			// initializeStruct runs on this instance before identity is set. It builds its own
			// STR_PARAM, whose regs are kept and whose identity is dropped.
			regs = initializeStruct().regs;
			//Initialize with Default Values
			regs.synchronizeValuesToAsByte();
			identity = new STR_FP_IDENT();				
			
			} 
		else {
			regs = new FP_REGS();
			regs.asByte = asBytesRegs;			
			regs.synchronizeAsByteToValues();
			identity = new STR_FP_IDENT();			
			identity.asByte = asBytesIdent;			
			identity.synchronizeAsByteToValues();
		}	

	}
	
	
	/**
	 * Returns a new array of size bytes copied from bytes starting at offset. A size of 0 gives an
	 * empty array, and offset + size past the end of bytes throws ArrayIndexOutOfBoundsException.
	 * The register sections use it so each one gets its own copy of its slice.
	 */
	public byte[] createByteArray(byte[] bytes, int offset, int size){
		byte[] byteArray = new byte[size];
		
		for(int i = 0; i < size; i++ )
			byteArray[i] = bytes[offset+i];
		
		return byteArray;
	}
	
	/**
	 * Starts from an 1856-byte image filled with 0xFF and parses it, so every field not set below
	 * reads as (byte) 0xFF, which is -1. That covers the autopilot section, headingHoldDelay,
	 * servo frame data left untouched, and all rfu bytes. It then sets axis, slot, surface, servo,
	 * mix, legacy and differential defaults, and finally packs the fields back so the returned
	 * regs image matches them.
	 */
	public STR_PARAM initializeStruct(){
		STR_PARAM recvValues = new STR_PARAM();

		for(int i = 0; i < recvValues.regs.asByte.length; i++ )
			recvValues.regs.asByte[i] = (byte) 0xFF;
		recvValues.regs.synchronizeAsByteToValues();
		// system defaults
		recvValues.regs.system.axis2aircraft = 0x24;
		recvValues.regs.system.axisDirection = 0x02;

		// axis runs from 0 to YAW (2), covering all NUM_AXIS entries. Each flight mode gets 100
		// for both dual rates and 0 for stick gain and both expos.
		for (int axis = 0; axis <= YAW; ++axis)
			for (int flightMode = 0; flightMode < NUM_FLT_MODES; ++flightMode) {
				recvValues.regs.axis[axis].stickGain[flightMode] = 0;
				recvValues.regs.axis[axis].dualRateNeg[flightMode] = 100;
				recvValues.regs.axis[axis].dualRatePos[flightMode] = 100;
				recvValues.regs.axis[axis].expoPos[flightMode] = 0;
				recvValues.regs.axis[axis].expoNeg[flightMode] = 0;
			}

		// Entries 0 to 3 get 0, 16, 17 and 18, the values of CH_THR, CH_ROLL, CH_PITCH and CH_YAW.
		recvValues.regs.system.channel2slot[0] = 0;
		recvValues.regs.system.channel2slot[1] = 16;
		recvValues.regs.system.channel2slot[2] = 17;
		recvValues.regs.system.channel2slot[3] = 18;
		// For i from 4 to 8, (i + 1) - 4 gives 1 to 5 (i = 6 gives 3); entries 9 to 19 get 0xFF.
		for (int i = 4; i < NUM_SLOTS; i++)
		{
		// assign out-of-range errors for channels that aren't assigned

			if (i < 9)
				recvValues.regs.system.channel2slot[i] = (byte) ((i + 1) - 4);
			else
				recvValues.regs.system.channel2slot[i] = (byte) 0xFF;
		}
		recvValues.regs.system.flightModeSwitch = (byte) 0xFF;

		// Surfaces 0, 1 and 2 get CP_R_CENTER, CP_P_CENTER and CP_Y_CENTER. All surfaces get a
		// travel of 100 (0x64) in both directions, zero sub-trim and balance, absolute travel
		// 0xFFFF, and no associated mix.
		recvValues.regs.surface[0].associatedAxis  = CP_R_CENTER;
		recvValues.regs.surface[0].associatedMix   = CP_ASSOCIATED_MIX_NONE;
		recvValues.regs.surface[0].posTravel       = 0x64;
    	recvValues.regs.surface[0].negTravel       = 0x64;
    	recvValues.regs.surface[0].subTrimH        = 0x00;
    	recvValues.regs.surface[0].subTrimL        = 0x00;
    	// (short) 0xFFFF is -1; packing writes it as 0xFF, 0xFF at offsets 20 and 21 of the
    	// surface image.
    	recvValues.regs.surface[0].absTravelPos    = (short) 0xFFFF;
    	recvValues.regs.surface[0].absTravelNeg    = (short) 0xFFFF;
	      for(int i=0 ; i<7 ; i++)
	      {
	    	  recvValues.regs.surface[0].balance_Y[i] = 0;
	    	  recvValues.regs.surface[0].balance_X[i] = 0;		  
	      }    	
    	  recvValues.regs.surface[1].associatedAxis  = CP_P_CENTER;
    	  recvValues.regs.surface[1].associatedMix   = CP_ASSOCIATED_MIX_NONE;
    	  recvValues.regs.surface[1].posTravel       = 0x64;
    	  recvValues.regs.surface[1].negTravel       = 0x64;
    	  recvValues.regs.surface[1].subTrimH        = 0x00;
    	  recvValues.regs.surface[1].subTrimL        = 0x00;
    	  recvValues.regs.surface[1].absTravelPos    = (short) 0xFFFF;
    	  recvValues.regs.surface[1].absTravelNeg    = (short) 0xFFFF;
	      for(int i=0 ; i<7 ; i++)
	      {
	    	  recvValues.regs.surface[1].balance_Y[i] = 0;
	    	  recvValues.regs.surface[1].balance_X[i] = 0;		  
	      }
    	  recvValues.regs.surface[2].associatedAxis  = CP_Y_CENTER;
    	  recvValues.regs.surface[2].associatedMix   = CP_ASSOCIATED_MIX_NONE;
    	  recvValues.regs.surface[2].posTravel       = 0x64;
    	  recvValues.regs.surface[2].negTravel       = 0x64;
    	  recvValues.regs.surface[2].subTrimH        = 0x00;
    	  recvValues.regs.surface[2].subTrimL        = 0x00;
    	  recvValues.regs.surface[2].absTravelPos    = (short) 0xFFFF;
    	  recvValues.regs.surface[2].absTravelNeg    = (short) 0xFFFF;
	      for(int i=0 ; i<7 ; i++)
	      {
	    	  recvValues.regs.surface[2].balance_Y[i] = 0;
	    	  recvValues.regs.surface[2].balance_X[i] = 0;		  
	      }

    	  // Surfaces 3 to 19 are marked CP_NOTASSIGNED, and CP_ASSOCIATED_MIX_NONE & 0xff is still
    	  // 7.
    	  for(int i=3 ; i<NUM_SURFACE_CHANNELS ; i++)
	      {
    		  recvValues.regs.surface[i].associatedAxis = CP_NOTASSIGNED;
    		  recvValues.regs.surface[i].associatedMix = (CP_ASSOCIATED_MIX_NONE & 0xff);
    	      recvValues.regs.surface[i].posTravel = (byte)100;
    	      recvValues.regs.surface[i].negTravel = (byte)100;
    	      recvValues.regs.surface[i].subTrimH = 0;
    	      recvValues.regs.surface[i].subTrimL = 0;
    	      recvValues.regs.surface[i].absTravelPos = (short) 0xFFFF;
    	      recvValues.regs.surface[i].absTravelNeg = (short) 0xFFFF;
    	      for(int j=0 ; j<7 ; j++)
    	      {
    	    	  recvValues.regs.surface[i].balance_Y[j] = 0;
    	    	  recvValues.regs.surface[i].balance_X[j] = 0;		  
    	      }
	      } 
	
	
	      // Entries 1 to 3 get (byte) 160, 161 and 162, which a signed byte holds as -96, -95 and
	      // -94. Entries 4 to 8 get 1 to 5, and entries 9 to 19 get 0xFF.
	      recvValues.regs.servo.outputSurface2servo[0] = 0;
	      recvValues.regs.servo.outputSurface2servo[1] = (byte) 160;
	      recvValues.regs.servo.outputSurface2servo[2] = (byte) 161;
	      recvValues.regs.servo.outputSurface2servo[3] = (byte) 162;
    	for(int i=4 ; i<NUM_SURFACE_CHANNELS ; i++)
	      {
			if(i < 9)
				recvValues.regs.servo.outputSurface2servo[i] = (byte) ((i + 1) - 4);
			else
				recvValues.regs.servo.outputSurface2servo[i] = (byte) 0xFF;
	      }
      //servo
      for(int i=0 ; i<5 ; i++){
    	  recvValues.regs.servo.frameRate[i] = 0;
    	  recvValues.regs.servo.phase[i] = 0;
      }
      recvValues.regs.servo.failsafe[0] = 0x01;
      recvValues.regs.servo.failsafe[1] = 0x0;
      recvValues.regs.servo.failsafe[2] = 0x0;
           
      //mixes
      for(int i=0 ; i<NUM_MIXES ; i++)
      {
        // Each of the NUM_MIXES mixes is cleared field by field, which leaves its rfu bytes at
        // 0xFF from the starting fill.
        recvValues.regs.mixes[i].mixMaster.trimEnabled = 0;
        recvValues.regs.mixes[i].mixMaster.mixMaster = 0;
        recvValues.regs.mixes[i].mixSlave = 0;
        recvValues.regs.mixes[i].mixPosRate = 0;
        recvValues.regs.mixes[i].mixNegRate = 0;        
        recvValues.regs.mixes[i].conditionID = 0;
        recvValues.regs.mixes[i].activePositions = 0;
        recvValues.regs.mixes[i].offset = 0;
      }


	      //legacy
	      for(
        	int axis=0;
	        axis <= YAW;
	        ++axis)
	      {
	        for(
	          	int flightMode = 0;
	          	flightMode <= 2;
	          	++flightMode)
	          {
	          // Both loops stop at 2, so all nine [flightMode][axis] entries of each 3 × 3 gain
	          // table get 0x80, which is -128 as a signed byte.
	          recvValues.regs.legacy.rateGain[flightMode][axis] = (byte)0x80;
	          recvValues.regs.legacy.headingGain[flightMode][axis] = (byte)0x80;
	       }
	      }
	      //differential
	    	  for(
	          	int flightMode = 0;
	          	flightMode < NUM_FLT_MODES;
	          	++flightMode)
	          {
	        	  // All five flight modes get zero differential; the 17 rfu bytes keep 0xFF.
	        	  recvValues.regs.differential.innerRollDifferential[flightMode] = 0;
	        	  recvValues.regs.differential.outterRollDifferential[flightMode] = 0;
	        	  recvValues.regs.differential.yawDifferential[flightMode] = 0;
	          }
	      
	      
	      
	      // The assignments above changed only fields. Without this pack, regs.asByte would still
	      // hold the all-0xFF image parsed at the start, because the sections were given copies of
	      // it.
	      recvValues.regs.synchronizeValuesToAsByte();
	      
		
		return recvValues;
		
	}
	
	/**
	 * Rewrites only regs.system.channel2slot: entries 0 to 3 become 0, 16, 17 and 18, entries 4 to
	 * 7 become 1 to 4, and entries 8 to 19 become 0xFF. Neither the system image nor regs.asByte
	 * is updated, so pack regs afterwards before reading its bytes.
	 */
	public void resetIncommingChannels(STR_PARAM structToSet){
		structToSet.regs.system.channel2slot[0] = 0;
		structToSet.regs.system.channel2slot[1] = 16;
		structToSet.regs.system.channel2slot[2] = 17;
		structToSet.regs.system.channel2slot[3] = 18;
		for (int i = 4; i < NUM_SURFACE_CHANNELS; i++)
		{
		// assign out-of-range errors for channels that aren't assigned

			if (i < 8)
				structToSet.regs.system.channel2slot[i] = (byte) ((i + 1) - 4);
			else
				structToSet.regs.system.channel2slot[i] = (byte) 0xFF;
		}
		
	}
	
	/**
	 * Applies the same surface defaults as initializeStruct for associatedAxis, associatedMix,
	 * travel, sub-trim and balance_Y. balance_X, absTravelPos, absTravelNeg and rfu keep their
	 * current values. Only fields change, so pack regs afterwards to update the image.
	 */
	public void resetWingType(STR_PARAM structToSet){
		structToSet.regs.surface[0].associatedAxis  = CP_R_CENTER;
		structToSet.regs.surface[0].associatedMix   = CP_ASSOCIATED_MIX_NONE;
		structToSet.regs.surface[0].posTravel       = 0x64;
	    structToSet.regs.surface[0].negTravel       = 0x64;
	    structToSet.regs.surface[0].subTrimH        = 0x00;
	    structToSet.regs.surface[0].subTrimL        = 0x00;
	      for(int i=0 ; i<7 ; i++)
	      {
	    	  structToSet.regs.surface[0].balance_Y[i] = 0;
	      }    	
    	  structToSet.regs.surface[1].associatedAxis  = CP_P_CENTER;
    	  structToSet.regs.surface[1].associatedMix   = CP_ASSOCIATED_MIX_NONE;
    	  structToSet.regs.surface[1].posTravel       = 0x64;
    	  structToSet.regs.surface[1].negTravel       = 0x64;
    	  structToSet.regs.surface[1].subTrimH        = 0x00;
    	  structToSet.regs.surface[1].subTrimL        = 0x00;
	      for(int i=0 ; i<7 ; i++)
	      {
	    	  structToSet.regs.surface[1].balance_Y[i] = 0;
	      }
    	  structToSet.regs.surface[2].associatedAxis  = CP_Y_CENTER;
    	  structToSet.regs.surface[2].associatedMix   = CP_ASSOCIATED_MIX_NONE;
    	  structToSet.regs.surface[2].posTravel       = 0x64;
    	  structToSet.regs.surface[2].negTravel       = 0x64;
    	  structToSet.regs.surface[2].subTrimH        = 0x00;
    	  structToSet.regs.surface[2].subTrimL        = 0x00;
	      for(int i=0 ; i<7 ; i++)
	      {
	    	  structToSet.regs.surface[2].balance_Y[i] = 0;
	      }

    	  for(int i=3 ; i<NUM_SURFACE_CHANNELS ; i++)
	      {
    		  structToSet.regs.surface[i].associatedAxis = CP_NOTASSIGNED;
    		  structToSet.regs.surface[i].associatedMix = (CP_ASSOCIATED_MIX_NONE & 0xff);
    	      structToSet.regs.surface[i].posTravel = (byte)100;
    	      structToSet.regs.surface[i].negTravel = (byte)100;
    	      structToSet.regs.surface[i].subTrimH = 0;
    	      structToSet.regs.surface[i].subTrimL = 0;
    	      for(int j=0 ; j<7 ; j++)
    	      {
    	    	  structToSet.regs.surface[i].balance_Y[j] = 0;
    	      }
	      } 
	
	
		
	}

	/**
	 * Entries 1 to 3 become CH_S1 to CH_S3 (32, 33, 34), entries 4 to 7 become 1 to 4, and entries
	 * 8 to 19 become 0xFF. The loop bound NUM_SURFACE_CHANNELS equals the array length
	 * NUM_SERVO_CHANNELS, both 20. As with the other resets, only fields change.
	 */
	public void resetChannelOutput(STR_PARAM structToSet){
	      structToSet.regs.servo.outputSurface2servo[0] = 0;
	      structToSet.regs.servo.outputSurface2servo[1] = CH_S1;
	      structToSet.regs.servo.outputSurface2servo[2] = CH_S2;
	      structToSet.regs.servo.outputSurface2servo[3] = CH_S3;
	      for(int i=4; i < NUM_SURFACE_CHANNELS ; i++)
	      {
				if(i < 8)
					structToSet.regs.servo. outputSurface2servo[i] = (byte) ((i + 1) - 4);
				else
					structToSet.regs.servo. outputSurface2servo[i] = (byte) 0xFF;
	      }    	
	}
	
	
	/**
	 * Clears mixMaster, trimEnabled, mixSlave, both rates and conditionID for all NUM_MIXES mixes;
	 * activePositions, offset and rfu stay as they are.
	 */
	public void resetMixes(STR_PARAM structToSet){
	      //mixes
		 for(int i=0 ; i<NUM_MIXES ; i++)
		 {
		    structToSet.regs.mixes[i].mixMaster.mixMaster = 0;
		    structToSet.regs.mixes[i].mixSlave = 0;
		    structToSet.regs.mixes[i].mixMaster.trimEnabled = 0;
		    structToSet.regs.mixes[i].mixPosRate = 0;
		    structToSet.regs.mixes[i].mixNegRate = 0;
		    structToSet.regs.mixes[i].conditionID = 0;
		 }
		
	}	


	// ----------------------------------------------------------------------------------------------------
	// *********************************
	// *********************************
	// *** REGISTER STRUCTURE ***
	// *********************************
	// *********************************

	public class FP_REGS implements Serializable{	
		private static final long serialVersionUID = 1L;
			/**
			 * Image layout by offset: legacy at 0, system at 64, axis at 128 (80 each), surface at
			 * 368 (32 each), mixes at 1008 (16 each), servo at 1264, differential at 1312,
			 * autopilot at 1344 (103 bytes), and rfu from 1447 to 1855. Both sync methods walk the
			 * sections in exactly this order, so any change to the order or to a section length
			 * must be made in both.
			 */
			public STR_FP_LEGACY legacy = new STR_FP_LEGACY();
		    public STR_FP_SYSTEM system = new STR_FP_SYSTEM();
		    public STR_FP_AXIS[] axis;
		    public STR_FP_SURFACE[] surface;
		    public STR_FP_MIXES[] mixes;
		    public STR_FP_SERVO servo = new STR_FP_SERVO();
			public STR_FP_DIFFERENTIAL differential = new STR_FP_DIFFERENTIAL();
			public STR_FP_AUTOPILOT autopilot;
		    public byte rfu[] = new byte[409];
		    public byte asByte[] = new byte[1856];
		    
		    /**
		     * Object arrays start as nulls, so every element is created here; both sync methods
		     * dereference each one.
		     */
		    public FP_REGS(){
		    	
		       axis = new STR_FP_AXIS[NUM_AXIS];
		       for(int i=0 ; i<NUM_AXIS ; i++){
		    	 axis[i] = new STR_FP_AXIS();  
		       }
		       
		       mixes = new STR_FP_MIXES[NUM_MIXES];
		       for(int i=0 ; i<NUM_MIXES ; i++)
		    	 mixes[i] = new STR_FP_MIXES();   
		    	   
		      surface = new STR_FP_SURFACE[NUM_SURFACE_CHANNELS];
		      for(int i=0 ; i<NUM_SURFACE_CHANNELS ; i++)
		    	surface[i] = new STR_FP_SURFACE();   
		      autopilot = new STR_FP_AUTOPILOT();
		    }
		    
		    /**
		     * Packs every section first and returns a clone of the 1856-byte image.
		     */
		    public byte[] getAsByte(){
		    	
		    	synchronizeValuesToAsByte();
		    	return this.asByte.clone(); 
		    }
		    
			/**
			 * Each section's getAsByte repacks that section's own array and returns it, and the
			 * bytes are copied in at the running offset. Section lengths are read from each
			 * section's asByte, so those arrays must keep their standard sizes for the offsets
			 * above to hold.
			 */
			public void synchronizeValuesToAsByte(){
				int size;
				byte[] buffer;
				int offset = 0;
				
				//STR_FP_LEGACY		size = 64
				size = this.legacy.asByte.length;
				buffer = this.legacy.getAsByte();
				for(int i = 0; i < size; i++){
					asByte[0+offset+i] = buffer[i];
				}
				offset += size;
				
				//STR_FP_SYSTEM		size = 64
				size = this.system.asByte.length;
				buffer = this.system.getAsByte();
				for(int i = 0; i < size; i++){
					asByte[offset+i] = buffer[i];
				}
				offset += size;
				
				//STR_FP_AXIS		size = 80 each
				for(int j=0 ; j<NUM_AXIS ; j++){
					// After legacy and system the offset is 128; after the three 80-byte axes it
					// is 368, where surface 0 starts.
					size = this.axis[j].asByte.length;
					buffer = this.axis[j].getAsByte();
					for(int i = 0; i < size; i++){
						asByte[offset+i] = buffer[i];
					}
					offset += size;
				}
				
				//STR_FP_SURFACE	size = 32 each
				for(int j=0 ; j<NUM_SURFACE_CHANNELS ; j++){
				// Surface j lands at 368 + 32 × j, so surface 2 occupies bytes 432 to 463.
				size = this.surface[j].asByte.length;
				buffer = this.surface[j].getAsByte();
				for(int i = 0; i < size; i++){
					asByte[offset+i] = buffer[i];
				}
				offset += size;
				}
				
				//STR_FP_MIXES	size = 16 each
				for(int j=0 ; j<NUM_MIXES ; j++){
					size = this.mixes[j].asByte.length;
					buffer = this.mixes[j].getAsByte();
					for(int i = 0; i < size; i++){
						asByte[offset+i] = buffer[i];
					}
					offset += size;
				}
				
				//Structs.STR_FP_SERVO		size = 48	
				size = this.servo.asByte.length;
				buffer = this.servo.getAsByte();
				for(int i = 0; i < size; i++){
					asByte[offset+i] = buffer[i];
				}
				offset += size;

				//Structs.STR_FP_DIFFERENTIAL		size = 32	
				size = this.differential.asByte.length;
				buffer = this.differential.getAsByte();
				for(int i = 0; i < size; i++){
					asByte[offset+i] = buffer[i];
				}
				offset += size;
				
				size = this.autopilot.asByte.length;
				buffer = this.autopilot.getAsByte();
				for(int i = 0; i < size; i++){
					asByte[offset+i] = buffer[i];
				}
				offset += size;
				
				// rfu is copied as a plain array and fills the last 409 bytes, 1447 to 1855.
				size = this.rfu.length;
				buffer = this.rfu;
				for(int i = 0; i < size; i++){
					asByte[offset+i] = buffer[i];
				}
				offset += size;
		    }
			
			/**
			 * Gives each section a fresh slice from createByteArray, so sections never share
			 * storage with regs.asByte or with each other; regs.asByte is only read and must hold
			 * at least 1856 bytes.
			 */
			public void synchronizeAsByteToValues(){
				int size;
				int offset = 0;
				
				//STR_FP_LEGACY		size = 64
				size = this.legacy.asByte.length;
				this.legacy.setAsByte(createByteArray(this.asByte, offset, size));
				offset += size;

				//STR_FP_SYSTEM		size = 64
				size = this.system.asByte.length;
				this.system.setAsByte(createByteArray(this.asByte, offset, size));
				offset += size;
				
				//STR_FP_AXIS		size = 80 each
				for(int j=0 ; j<NUM_AXIS ; j++){
					size = this.axis[j].asByte.length;
					this.axis[j].setAsByte(createByteArray(this.asByte, offset, size));
					offset += size;
				}
		    		    	
				//STR_FP_SURFACE	size = 32 each
				for(int j=0 ; j<NUM_SURFACE_CHANNELS ; j++){
					size = this.surface[j].asByte.length;
					this.surface[j].setAsByte(createByteArray(this.asByte, offset, size));
					offset += size;
				}
				
				//STR_FP_MIXES	size = 16 each
				for(int j=0 ; j<NUM_MIXES ; j++){
					size = this.mixes[j].asByte.length;
					this.mixes[j].setAsByte(createByteArray(this.asByte, offset, size));
					offset += size;
				}
				
				//Structs.STR_FP_SERVO		size = 48	
				size = this.servo.asByte.length;
				this.servo.setAsByte(createByteArray(this.asByte, offset, size));
				offset += size;
						
				//Structs.STR_FP_DIFFERENTIAL		size = 32	
				size = this.differential.asByte.length;
				this.differential.setAsByte(createByteArray(this.asByte, offset, size));
				offset += size;
				
				
				size = this.autopilot.asByte.length;
				this.autopilot.setAsByte(createByteArray(this.asByte, offset, size));
				offset += size;
				
				// rfu is copied element by element into the existing array, unlike the sections,
				// which receive new arrays.
				size = this.rfu.length;
				for(int i = 0; i < size; i++){
					this.rfu[i] = this.asByte[offset+i];
				}
				offset += size;
	    		    		    		    	
		    }
			
			/**
			 * Keeps the passed array by reference as the image, then splits it into the sections.
			 */
			public void setAsByte(byte[] newBytes){
				this.asByte = newBytes;
				this.synchronizeAsByteToValues();
			}
		    
		    /**
		     * Follows the same order rule as the identity version: bytes are packed first, the
		     * written range lands only in asByte, and synchronizeAsByteToValues must run before
		     * the next pack if the new values are to reach the fields and survive. For example,
		     * address 1264 with 20 bytes rewrites the whole outputSurface2servo table in the
		     * image.
		     */
		    public void writeToAddressSequential(int newAddress, int length, byte[] data){
		    	this.synchronizeValuesToAsByte();
		    	for(int i = 0; i < length; i++){
		    		this.asByte[newAddress+i] = data[i];
		    	}
		    }
		    

			
			/**
			 * Parses first, so it reports the image and not unpacked field edits; address 1344
			 * with length 103 returns the autopilot section.
			 */
			public byte[] readSequential(int newAddress, int length) {
				this.synchronizeAsByteToValues();
				byte[] data = new byte[length]; 
		    	for(int i = 0; i < length; i++){
		    		data[i]=this.asByte[newAddress+i];
		    	}
		    	return data;
			}		    
	}


	// ****************************** Axis ************************************************
	// ************************************************************************************
	public class STR_FP_AXIS implements Serializable{
		
		private static final long serialVersionUID = 1L;
		/**
		 * Image layout (80 bytes): six 5-byte per-flight-mode tables in the order stickGain,
		 * dualRatePos, dualRateNeg, expoPos, expoNeg and headingHoldDelay at 0, 5, 10, 15, 20 and
		 * 25, followed by 50 rfu bytes from 30.
		 */
		public byte stickGain[] = new byte[NUM_FLT_MODES];
		public byte dualRatePos[] = new byte[NUM_FLT_MODES];
		public byte dualRateNeg[] = new byte[NUM_FLT_MODES];
		public byte expoPos[] = new byte[NUM_FLT_MODES];
		public byte expoNeg[] = new byte[NUM_FLT_MODES];
		public byte headingHoldDelay[] = new byte[NUM_FLT_MODES];
		public byte rfu[] = new byte[NUM_FLT_MODES * 10];
		public byte[] asByte = new byte[NUM_FLT_MODES * 6 + NUM_FLT_MODES * 10];
		
		/**
		 * Returns the internal array itself, not a copy, so a caller that changes it changes this
		 * section's image.
		 */
		public byte[] getAsByte(){
			int newOffset = 0;
			
				for(int j = 0; j < NUM_FLT_MODES; j++){
					asByte[newOffset + j] = this.stickGain[j];
				}
				newOffset += NUM_FLT_MODES;
				
				for(int j = 0; j < NUM_FLT_MODES; j++){
					asByte[newOffset + j] = this.dualRatePos[j];
				}
				newOffset += NUM_FLT_MODES;

				for(int j = 0; j < NUM_FLT_MODES; j++){
					asByte[newOffset + j] = this.dualRateNeg[j];
				}
				newOffset += NUM_FLT_MODES;

				for(int j = 0; j < NUM_FLT_MODES; j++){
					asByte[newOffset + j] = this.expoPos[j];
				}
				newOffset += NUM_FLT_MODES;
				
				for(int j = 0; j < NUM_FLT_MODES; j++){
					asByte[newOffset + j] = this.expoNeg[j];
				}				
				newOffset += NUM_FLT_MODES;

				for(int j = 0; j < NUM_FLT_MODES; j++){
					asByte[newOffset + j] = this.headingHoldDelay[j];
				}				
				newOffset += NUM_FLT_MODES;

				for(int j = 0; j < NUM_FLT_MODES*10; j++){
					asByte[newOffset + j] = this.rfu[j];
				}

				return this.asByte;

		}
		
		/**
		 * Keeps newBytes as the image and reads the fields from it; newBytes must hold at least 80
		 * bytes.
		 */
		public void setAsByte(byte[] newBytes){
			this.asByte = newBytes;
			int newOffset = 0;
			
			for (int j = 0; j < NUM_FLT_MODES; j++) {
				this.stickGain[j] = this.asByte[newOffset + j];
			}
			newOffset += NUM_FLT_MODES;

			for (int j = 0; j < NUM_FLT_MODES; j++) {
				this.dualRatePos[j] = this.asByte[newOffset + j];
			}
			newOffset += NUM_FLT_MODES;

			for (int j = 0; j < NUM_FLT_MODES; j++) {
				this.dualRateNeg[j] = this.asByte[newOffset + j];
			}
			newOffset += NUM_FLT_MODES;

			for (int j = 0; j < NUM_FLT_MODES; j++) {
				this.expoPos[j] = this.asByte[newOffset + j];
			}
			newOffset += NUM_FLT_MODES;

			for (int j = 0; j < NUM_FLT_MODES; j++) {
				this.expoNeg[j] = this.asByte[newOffset + j];
			}
			newOffset += NUM_FLT_MODES;

			for (int j = 0; j < NUM_FLT_MODES; j++) {
				this.headingHoldDelay[j] = this.asByte[newOffset + j];
			}
			newOffset += NUM_FLT_MODES;

			for (int j = 0; j < NUM_FLT_MODES * 10; j++) {
				this.rfu[j] = this.asByte[newOffset + j];
			}
		
		}
	} // final struct _axis
	
	//***************************** autopilot ************************************************
	// ************************************************************************************
	
	public class STR_FP_AUTOPILOT implements Serializable{		
		private static final long serialVersionUID = 1L;
		/**
		 * Image layout (103 bytes): attitude at 0 to 29, thr2pitch 30 to 33, panic 34 to 38,
		 * compensation 39, pidStability 40 to 66, pidAttitude 67 to 84, aircraftType 85,
		 * failSafeLoiter 86 to 87, guidanceFeature 88 to 92, then ten single bytes from deck to
		 * thr2pitchLinear at 93 to 102.
		 */
		public STR_FP_ATTITUDE attitude[][] =  new STR_FP_ATTITUDE[NUM_FLT_MODES][NUM_ATT_AXIS];
		public STR_FP_T2P	   thr2pitch[] =  new STR_FP_T2P[NUM_ATT_AXIS];
		public STR_FP_PANIC    panic;
		public byte compensation;
		public STR_PID_KS pidStability[][] = new STR_PID_KS[NUM_AXIS][NUM_AXIS];
		public STR_PID_KS pidAttitude[][] = new STR_PID_KS[NUM_AXIS][NUM_ATT_AXIS];
		public byte aircraftType;
		public byte failSafeLoiter[] = new byte[NUM_ATT_AXIS];
		public byte guidanceFeature[] = new byte[NUM_FLT_MODES];
		public byte deck, ceiling, altHoldRate, idelUp;
		public byte thrustLimit;
		public byte pitchOffset;
		public byte compensationReversing;
		public byte safeEnabled;
		public byte bindPlugSafeToggleDisabled;
		public byte thr2pitchLinear;
		
		/**
		 * The three terms add up to 103, the offset the pack and unpack methods reach after
		 * thr2pitchLinear.
		 */
		public byte[] asByte= new byte[69+32+2];
		
		/**
		 * Object arrays start as nulls, and both pack methods call into every element, so each one
		 * is created here.
		 */
		public STR_FP_AUTOPILOT(){
			for(int i = 0; i <NUM_FLT_MODES ; ++i){
				for(int j = 0; j <NUM_ATT_AXIS ; ++j){
						attitude[i][j] = new STR_FP_ATTITUDE();
				}
			}
			
			for(int i = 0; i <NUM_ATT_AXIS ; ++i){
				thr2pitch[i] = new STR_FP_T2P();
			}
			
			panic = new STR_FP_PANIC();
			for(int i = 0; i <NUM_AXIS ; ++i){
				for(int j = 0; j <NUM_AXIS ; ++j){
					pidStability[i][j] = new STR_PID_KS();
				}
			}
			for(int i = 0; i <NUM_AXIS ; ++i){
				for(int j = 0; j <NUM_ATT_AXIS ; ++j){
					pidAttitude[i][j] = new STR_PID_KS();
				}
			}
		}
		
		/**
		 * Nested items are copied with System.arraycopy from their own freshly packed arrays.
		 * attitude is walked with the flight mode as the outer loop at 3 bytes per item, so
		 * attitude[1][0] lands at offset (1 × 2 + 0) × 3 = 6.
		 */
		public byte[] getAsByte(){
			int offset = 0;
			for(int i = 0; i <NUM_FLT_MODES ; ++i){
				for(int j = 0; j <NUM_ATT_AXIS ; ++j){
					System.arraycopy(this.attitude[i][j].getAsByte(),0,this.asByte,offset,this.attitude[i][j].asByte.length);
					offset +=attitude[i][j].asByte.length;
				}
			}
			
			for(int i = 0; i <NUM_ATT_AXIS ; ++i){
					System.arraycopy(this.thr2pitch[i].getAsByte(),0,this.asByte,offset,this.thr2pitch[i].asByte.length);
					offset +=this.thr2pitch[i].asByte.length;
			}
			
			
			System.arraycopy(this.panic.getAsByte(),0,this.asByte,offset,this.panic.asByte.length);
			offset += panic.asByte.length;
			this.asByte[offset] = this.compensation; offset +=1;
			for(int i = 0; i <NUM_AXIS ; ++i){
				for(int j = 0; j <NUM_AXIS ; ++j){
					System.arraycopy(this.pidStability[i][j].getAsByte(),0,this.asByte,offset,this.pidStability[i][j].asByte.length);
					offset +=this.pidStability[i][j].asByte.length;
				}
			}
			
			for(int i = 0; i <NUM_AXIS ; ++i){
				for(int j = 0; j <NUM_ATT_AXIS ; ++j){
					System.arraycopy(this.pidAttitude[i][j].getAsByte(),0,this.asByte,offset,this.pidAttitude[i][j].asByte.length);
					offset += this.pidAttitude[i][j].asByte.length;
				}
			}
			
			this.asByte[offset] = this.aircraftType; offset +=1;
			for(int i = 0; i <NUM_ATT_AXIS ; ++i){
					this.asByte[offset] = this.failSafeLoiter[i];
					offset +=1;
			}
			
			for(int i = 0; i <NUM_FLT_MODES ; ++i){
				this.asByte[offset] = this.guidanceFeature[i];
				offset +=1;
		}
			this.asByte[offset] = this.deck; offset +=1; 
			this.asByte[offset] = this.ceiling; offset +=1; 
			this.asByte[offset] = this.altHoldRate; offset +=1; 
			this.asByte[offset] = this.idelUp; offset +=1; 
			this.asByte[offset] = this.thrustLimit; offset +=1;
			this.asByte[offset] = this.pitchOffset; offset +=1;
			this.asByte[offset] = this.compensationReversing; offset +=1;
			this.asByte[offset] = this.safeEnabled; offset += 1;
			this.asByte[offset] = this.bindPlugSafeToggleDisabled; offset += 1;
			this.asByte[offset] = this.thr2pitchLinear; offset += 1;
			
			return this.asByte;
		}
		
		/**
		 * Mirrors getAsByte. newBytes becomes this section's asByte, while each nested item gets
		 * its own slice, so later changes to newBytes reach this array but not the nested fields.
		 * newBytes must hold at least 103 bytes.
		 */
		public void setAsByte(byte[] newBytes){
			this.asByte =newBytes;
			int offset = 0;
			for(int i = 0; i <NUM_FLT_MODES ; ++i){
				for(int j = 0; j <NUM_ATT_AXIS ; ++j){
					this.attitude[i][j].setAsByte(createByteArray(this.asByte, offset, this.attitude[i][j].asByte.length));
					offset += this.attitude[i][j].asByte.length;
				}
			}
			
			for(int i = 0; i <NUM_ATT_AXIS ; ++i){
					this.thr2pitch[i].setAsByte(createByteArray(this.asByte, offset, this.thr2pitch[i].asByte.length));
					offset +=this.thr2pitch[i].asByte.length;
			}
			
			this.panic.setAsByte(createByteArray(this.asByte, offset, this.panic.asByte.length));
			offset += this.panic.asByte.length;
			
			this.compensation = this.asByte[offset]; offset +=1;
			
			for(int i = 0; i <NUM_AXIS ; ++i){
				for(int j = 0; j <NUM_AXIS ; ++j){
					// Builds a three-byte copy by hand, the same array
					// createByteArray(this.asByte, offset, 3) would return.
					byte[] bytes = new byte[3];
					bytes[0] = this.asByte[offset];
					bytes[1] = this.asByte[offset+1];
					bytes[2] = this.asByte[offset+2];
					this.pidStability[i][j].setAsByte(bytes);
					offset += this.pidStability[i][j].asByte.length;
				}
			}
			
			for(int i = 0; i <NUM_AXIS ; ++i){
				for(int j = 0; j <NUM_ATT_AXIS ; ++j){
					this.pidAttitude[i][j].setAsByte(createByteArray(this.asByte, offset, this.pidAttitude[i][j].asByte.length));
					offset += this.pidAttitude[i][j].asByte.length;
				}
			}
			
			this.aircraftType = this.asByte[offset]; offset +=1;
			for(int i = 0; i <NUM_ATT_AXIS ; ++i){
					this.failSafeLoiter[i] = this.asByte[offset];
					offset +=1;
			}
			
			for(int i = 0; i <NUM_FLT_MODES ; ++i){
				this.guidanceFeature[i] = this.asByte[offset];
				offset +=1;
		}
			this.deck = this.asByte[offset]; offset +=1; 
			this.ceiling = this.asByte[offset]; offset +=1; 
			this.altHoldRate = this.asByte[offset]; offset +=1; 
			this.idelUp = this.asByte[offset]; offset +=1; 
			this.thrustLimit = this.asByte[offset]; offset +=1;
			this.pitchOffset = this.asByte[offset]; offset +=1;
			this.compensationReversing = this.asByte[offset]; offset +=1;
			this.safeEnabled = this.asByte[offset]; offset += 1;
			this.bindPlugSafeToggleDisabled = this.asByte[offset]; offset += 1;
			this.thr2pitchLinear = this.asByte[offset]; offset += 1;

		}
	}
	
	public class STR_PID_KS implements Serializable{
		private static final long serialVersionUID = 1L;
		public byte kp;
		public byte ki;
		public byte kd;
		/**
		 * Three bytes in the order kp, ki, kd.
		 */
		public byte asByte[] = new byte[3];
		
		/**
		 * Returns the internal array, which the autopilot copies from at once.
		 */
		public byte[] getAsByte(){
			int offset = 0;
			this.asByte[offset] = this.kp; offset +=1;
			this.asByte[offset] = this.ki; offset +=1;
			this.asByte[offset] = this.kd; offset +=1;
			
			return this.asByte;
		}
		
		public void setAsByte(byte[] newBytes){
			this.asByte = newBytes;
			int offset = 0;
			this.kp = this.asByte[offset]; offset +=1;
			this.ki = this.asByte[offset]; offset +=1;
			this.kd = this.asByte[offset]; offset +=1;
		}	
	}
	
	
	public class STR_FP_PANIC implements Serializable{
		private static final long serialVersionUID = 1L;
		public STR_FP_PANIC_ENV envelope[] = new STR_FP_PANIC_ENV[NUM_ATT_AXIS];
		public byte source;
		/**
		 * Image is 5 bytes: source at 0, then each envelope's pos and neg at 1 to 2 and 3 to 4, so
		 * source comes first even though it is declared after envelope.
		 */
		public byte asByte[] = new byte[1 + NUM_ATT_AXIS * 2];
		
		/**
		 * Envelopes must exist before either pack method runs, since both call into each one.
		 */
		public STR_FP_PANIC(){
			for(int i = 0; i < NUM_ATT_AXIS ; i++){
				envelope[i] = new STR_FP_PANIC_ENV();
			}		
		}
		
		public byte[] getAsByte(){
			int offset = 0;
			this.asByte[offset] = this.source; offset +=1;
			
			for(int i = 0; i<NUM_ATT_AXIS ; i++){
				System.arraycopy(this.envelope[i].getAsByte(),0,this.asByte,offset,this.envelope[i].asByte.length);
				offset +=this.envelope[i].asByte.length;
			}			
			
			return this.asByte;
		}
		
		public void setAsByte(byte[] newBytes){
			this.asByte = newBytes;
			int offset = 0;
			this.source = this.asByte[offset]; offset +=1;
			
			for(int i = 0; i<NUM_ATT_AXIS ; i++){
				this.envelope[i].setAsByte(createByteArray(this.asByte, offset, this.envelope[i].asByte.length));
				offset +=this.envelope[i].asByte.length;
			}
		}		
	}
	
	public class STR_FP_PANIC_ENV implements Serializable{
		private static final long serialVersionUID = 1L;
		public byte pos;
		public byte neg;
		/**
		 * Two bytes: pos at 0 and neg at 1.
		 */
		public byte asByte[] = new byte[2];
		
		public byte[] getAsByte(){
			int offset = 0;
			this.asByte[offset] = this.pos; offset +=1;
			this.asByte[offset] = this.neg; offset +=1;		
			
			return this.asByte;
		}
		
		public void setAsByte(byte[] newBytes){
			this.asByte = newBytes;
			int offset = 0;
			this.pos = this.asByte[offset]; offset +=1;
			this.neg = this.asByte[offset]; offset +=1;
		}	
	
	}
	
	public class STR_FP_T2P implements Serializable{
		private static final long serialVersionUID = 1L;
		public byte threshold;
		public byte angle;
		/**
		 * Two bytes: threshold at 0 and angle at 1.
		 */
		public byte asByte[] = new byte[2];
		
		public byte[] getAsByte(){
			int offset = 0;
			this.asByte[offset] = this.threshold; offset +=1;
			this.asByte[offset] = this.angle; offset +=1;		
			
			return this.asByte;
		}
		
		public void setAsByte(byte[] newBytes){
			this.asByte = newBytes;
			int offset = 0;
			this.threshold = this.asByte[offset]; offset +=1;
			this.angle = this.asByte[offset]; offset +=1;
		}	
	
	}

	public class STR_FP_ATTITUDE implements Serializable{
		private static final long serialVersionUID = 1L;
		public byte envelopePos;
		public byte envelopeNeg;
		public byte feature;
		/**
		 * Three bytes: envelopePos, envelopeNeg, feature.
		 */
		public byte[] asByte = new byte[3];
		
		
		public byte[] getAsByte(){
			int offset = 0;
			this.asByte[offset] = this.envelopePos; offset+=1;
			this.asByte[offset] = this.envelopeNeg; offset+=1;
			this.asByte[offset] = this.feature; offset+=1;
			
			return this.asByte;
		}
		
		public void setAsByte(byte[] newBytes){
			this.asByte = newBytes;
			int offset = 0;
			this.envelopePos =  this.asByte[offset]; offset+=1;
			this.envelopeNeg =  this.asByte[offset]; offset+=1;
			this.feature =  this.asByte[offset]; offset+=1;
		}
	}
	
	
	// ******************************* Surfaces *******************************************
	// ************************************************************************************
	public class STR_FP_SURFACE implements Serializable{
		private static final long serialVersionUID = 1L;
		/**
		 * Image layout (32 bytes): associatedMix at 0 and associatedAxis at 1, the reverse of the
		 * field order, then posTravel 2, negTravel 3, subTrimH 4, subTrimL 5, balance_X 6 to 12,
		 * balance_Y 13 to 19, absTravelPos 20 to 21, absTravelNeg 22 to 23, and rfu 24 to 31.
		 */
		public byte associatedAxis;
		public byte associatedMix;
		public byte posTravel;
		public byte negTravel;
		public byte subTrimH;
		public byte subTrimL;
		public byte balance_Y[] = new byte[7];
		public byte balance_X[] = new byte[7];
		public byte asByte[] = new byte[32]; //Last 8 bytes RFU for Future Use
		public short absTravelPos;
		public short absTravelNeg;
		public byte rfu[] = new byte[8];
		
		/**
		 * The array loops use the fixed start indices 6 and 13; offset is advanced by 7 after each
		 * to stay in step, so it reaches 20 before the absolute travel bytes.
		 */
		public byte[] getAsByte(){
			int offset = 0;
			this.asByte[offset] = this.associatedMix; offset+=1;
			this.asByte[offset] = this.associatedAxis;	offset+=1;		
			this.asByte[offset] = this.posTravel; offset+=1;
			this.asByte[offset] = this.negTravel; offset+=1;			
			this.asByte[offset] = this.subTrimH; offset+=1;			
			this.asByte[offset] = this.subTrimL; offset+=1;			
						
			for(int i = 0; i <7; i++)
				this.asByte[6+i] = this.balance_X[i];
			
			offset += 7;
			
			for(int i = 0; i <7; i++)
				this.asByte[13+i] = this.balance_Y[i];
			
			offset += 7;

			// absolute travel limits are stored high byte first
			this.asByte[offset] = (byte) ((this.absTravelPos & 0xFF00) >> 8); offset +=1;
			// For absTravelPos 300 (0x012C) this writes 0x01 at offset 20 and 0x2C at offset 21.
			this.asByte[offset] = (byte) (this.absTravelPos & 0x00FF) ;offset += 1;
			
			this.asByte[offset] = (byte) ((this.absTravelNeg & 0xFF00) >> 8); offset +=1;
			this.asByte[offset] = (byte) (this.absTravelNeg & 0x00FF) ;offset += 1;
		
			for(int i = 0; i < 8; i++)
				this.asByte[24+i] = this.rfu[i];
			
			offset += 8;
		
			return this.asByte;
		}
		
		/**
		 * Keeps newBytes by reference; it must hold at least 32 bytes.
		 */
		public void setAsByte(byte[] newBytes){ 
			this.asByte = newBytes;
			int offset = 0;
			this.associatedMix = this.asByte[offset]; offset+=1;
			this.associatedAxis = this.asByte[offset]; offset+=1;
			this.posTravel = this.asByte[offset]; offset+=1;
			this.negTravel = this.asByte[offset]; offset+=1;
			this.subTrimH = this.asByte[offset]; offset+=1;
			this.subTrimL = this.asByte[offset]; offset+=1;
			
			for(int i = 0; i <7; i++)
				this.balance_X[i] = this.asByte[6+i];
			
			offset += 7;
			
			for(int i = 0; i <7; i++)
				this.balance_Y[i] = this.asByte[13+i];
			
			offset += 7;
			
			// offset is 20 here, so the high byte comes from asByte[20] and the low byte from the
			// fixed index 21. Bytes 0xFF, 0xFF give 0xFF00 | 0x00FF = 0xFFFF, which casts to the
			// short -1.
			this.absTravelPos = (short) (this.asByte[offset]<<8 & 0XFF00 | this.asByte[21] & 0x00FF); offset +=1+1;
			this.absTravelNeg = (short) (this.asByte[offset]<<8 & 0XFF00 | this.asByte[23] & 0x00FF); offset +=1+1;
			
			for(int i = 0; i < 8; i++)
					this.rfu[i] = this.asByte[24+i];
			offset +=8;
		}			
	}
	
	// ****************************** Servo ***********************************************
	// ************************************************************************************
	public class STR_FP_SERVO implements Serializable{
		private static final long serialVersionUID = 1L;
		
		/**
		 * Image layout (48 bytes): outputSurface2servo 0 to 19, failsafe 20 to 22, frameRate 23 to
		 * 27, phase 28 to 32, and rfu 33 to 47.
		 */
		public byte outputSurface2servo[] = new byte[NUM_SERVO_CHANNELS];
		public byte failsafe[] = new byte[3];
		public byte frameRate[] = new byte[5];
		public byte phase[] = new byte[5];
		
		public byte rfu[] = new byte[15];
		public byte asByte[] = new byte[48];
		
		/**
		 * Returns the internal array, not a copy.
		 */
		public byte[] getAsByte(){
			int offset = 0;
			for(int i = 0; i<NUM_SERVO_CHANNELS ; i++){
				this.asByte[offset+i] = this.outputSurface2servo[i];//Offset ==20
				 
			}
			offset += NUM_SERVO_CHANNELS;
			
			for(int i = 0; i<3 ; i++){
				this.asByte[offset+i] = this.failsafe[i];//Offset = 23
			}
			offset += 3;
			
			for(int i = 0; i < 5; i++){
				this.asByte[offset+i] = this.frameRate[i];//Offset = 28
			}
			offset += 5;
			
			for(int i = 0; i < 5; i++){
				this.asByte[offset+i] = this.phase[i];//Offset =33
			}
			offset += 5;

			for(int i = 0; i < 15; i++){
				this.asByte[offset+i] = this.rfu[i];//Offset = 48
			}
			
			return this.asByte;
		}
		
		/**
		 * Keeps newBytes by reference; it must hold at least 48 bytes.
		 */
		public void setAsByte(byte[] newBytes){
			this.asByte = newBytes;
			int offset = 0;
			for(int i = 0; i<NUM_SERVO_CHANNELS ; i++){
				this.outputSurface2servo[i] = this.asByte[offset+i];
			}
			offset += NUM_SERVO_CHANNELS;
			
			for(int i = 0; i<3 ; i++){
				this.failsafe[i] = this.asByte[offset+i];
			}
			offset += 3;
			
			for(int i = 0; i < 5; i++){
				this.frameRate[i] = this.asByte[offset+i];
			}
			offset += 5;
			
			for(int i = 0; i < 5; i++){
				this.phase[i] = this.asByte[offset+i];
			}
			offset += 5;
			
			for(int i = 0; i < 15; i++){
				this.rfu[i] = this.asByte[offset+i];//Offset = 48
			}
		}
	}
	// ************************** Differential 32***************************
	// *********************************************************************
	public class STR_FP_DIFFERENTIAL implements Serializable{
		private static final long serialVersionUID = 1L;
		
		/**
		 * Image layout (32 bytes): innerRollDifferential 0 to 4, outterRollDifferential 5 to 9,
		 * yawDifferential 10 to 14, and rfu 15 to 31. The loops use NUM_FLT_MODES, which equals
		 * the array length 5.
		 */
		public byte[] innerRollDifferential = new byte[5];
		public byte[] outterRollDifferential = new byte[5];
		public byte[] yawDifferential = new byte[5];
		public byte rfu[] = new byte[17];
		
		/**
		 * 3 × 5 + 17 = 32. rfu has to be declared above this line, because this initializer reads
		 * rfu.length.
		 */
		public byte[] asByte = new byte[3*5+rfu.length];


		
		/**
		 * Returns the internal array, not a copy.
		 */
		public byte[] getAsByte(){
			int offset = 0;
			for(int i = 0; i<NUM_FLT_MODES ; i++){
				this.asByte[offset+i] = this.innerRollDifferential[i];
		}
			
			offset += NUM_FLT_MODES;
			
			for(int i = 0; i<NUM_FLT_MODES ; i++){
				this.asByte[offset+i] = this.outterRollDifferential[i];
			}
			
			offset += NUM_FLT_MODES;
			
			for(int i = 0; i<NUM_FLT_MODES ; i++){
				this.asByte[offset+i] = this.yawDifferential[i];
			}	
			
			offset += NUM_FLT_MODES;
	
			for(int i = 0; i<17 ; i++){
				this.asByte[offset+i] = this.rfu[i];
			}		
			return this.asByte;
		}
		
		public void setAsByte(byte[] newBytes){
			this.asByte = newBytes;
			int offset = 0;		
				for(int i = 0; i<NUM_FLT_MODES ; i++){
					this.innerRollDifferential[i] = this.asByte[offset+i];
				}
				
				offset += NUM_FLT_MODES;
				
				for(int i = 0; i<NUM_FLT_MODES ; i++){
					this.outterRollDifferential[i] = this.asByte[offset+i];
				}
				
				offset += NUM_FLT_MODES;
				
				for(int i = 0; i<NUM_FLT_MODES ; i++){
					this.yawDifferential[i] = this.asByte[offset+i];
				}	
				
				offset += NUM_FLT_MODES;
				
				for(int i = 0; i<17 ; i++){
					this.rfu[i] = this.asByte[offset+i];
				}
		}
	}
	
	
	// ************************    Mixes 16  */
	public class STR_FP_MIXES implements Serializable{
		private static final long serialVersionUID = 1L;
		/**
		 * Image layout (16 bytes): packed mixMaster byte at 0, mixSlave 1, mixPosRate 2,
		 * mixNegRate 3, conditionID 4, activePositions 5, offset 6, and rfu 7 to 15.
		 */
		public STR_MIX_MASTER mixMaster = new STR_MIX_MASTER();
		public byte mixSlave;
		public byte mixPosRate;
		public byte mixNegRate;
		public byte conditionID;
		public byte activePositions;
		/**
		 * In both methods this field is shadowed by the local offset, so it is reached only as
		 * this.offset.
		 */
		public byte offset;
		public byte rfu[] = new byte[9];
		public byte asByte[] = new byte[16];
		
		public byte[] getAsByte(){
			int offset = 0;
			this.asByte[offset] =  mixMaster.getAsByte(); offset+=1;
			this.asByte[offset] =  mixSlave; offset+=1;
			this.asByte[offset] =  mixPosRate; offset+=1;
			this.asByte[offset] =  mixNegRate; offset+=1;
			this.asByte[offset] =  conditionID; offset+=1;
			this.asByte[offset] =  activePositions; offset+=1;
			this.asByte[offset] =  this.offset; offset+=1;
			
			for(int i = 0; i < rfu.length; ++i){
				this.asByte[7+i] = rfu[i];
			}
			return this.asByte;
		}
		
		public void setAsByte(byte[] newBytes){
			this.asByte = newBytes;
			int offset = 0;
			this.mixMaster.setAsByte(this.asByte[offset]); offset+=1;
			this.mixSlave = this.asByte[offset]; offset+=1;
			this.mixPosRate = this.asByte[offset]; offset+=1;
			this.mixNegRate = this.asByte[offset]; offset+=1;
			this.conditionID = this.asByte[offset]; offset+=1;
			this.activePositions = this.asByte[offset]; offset+=1;
			// The index is the local offset, 6 at this point; the target is the field.
			this.offset = this.asByte[offset]; offset+=1;
			
			for(int i = 0; i < rfu.length; ++i){
				this.rfu[i] = this.asByte[7+i];
			}			
		}
		
		
	}
	
	public class STR_MIX_MASTER implements Serializable{
		private static final long serialVersionUID = 1L;
		
		public byte trimEnabled;
		public byte mixMaster;
		public byte asByte;
		{
			mixMaster = 0;
			trimEnabled = 0;
			asByte = 0;
		}
		// bit 0 holds trimEnabled, bits 1-7 hold mixMaster
		public void setAsByte(byte newByte) {
			this.asByte = newByte;
			this.trimEnabled = (byte) ((newByte & 0x01));
			// Masking with 0xFE before the shift blocks sign extension: (byte) 0xFF gives
			// trimEnabled 1 and mixMaster 0xFE >> 1 = 127.
			this.mixMaster = (byte) ((newByte & 0xFE) >> 1);
		}
		public byte getAsByte() {
			// trimEnabled 1 and mixMaster 5 pack to 1 | 10 = 11 (0x0B). Only the low seven bits of
			// mixMaster survive the shift and the byte cast.
			this.asByte = (byte) ((this.trimEnabled &0x01) | (this.mixMaster << 1));
			return asByte;
			}
	}	
	
	// ************************* Legacy *************************************** 64
	public class STR_FP_LEGACY implements Serializable{
		private static final long serialVersionUID = 1L;
		/**
		 * Image layout (64 bytes): rateGain row by row at 0 to 8, headingGain at 9 to 17, and rfu
		 * at 18 to 63, whose length is 64 - 3 × 3 × 2 = 46.
		 */
		public byte rateGain[][] = new byte[NUM_AXIS][NUM_AXIS];
		public byte headingGain[][] = new byte[NUM_AXIS][NUM_AXIS];
		public byte rfu[] = new byte[64-(NUM_AXIS*(NUM_AXIS)*2)];		
		public byte asByte[] =  new byte[64];
		
		/**
		 * Returns the internal array, not a copy.
		 */
		public byte[] getAsByte(){
			
			int offset = 0;
			
			for(int i = 0; i < NUM_AXIS;i++){
				for(int j = 0; j < NUM_AXIS;j++){
					this.asByte[offset+j] = this.rateGain[i][j];
				}
				offset += NUM_AXIS;
			}
			
			for(int i = 0; i < NUM_AXIS;i++){
				for(int j = 0; j < NUM_AXIS;j++){
					this.asByte[offset+j] = this.headingGain[i][j];
				}				
				offset += NUM_AXIS;
			}
			
			for(int i = 0; i < rfu.length;i++){
				this.asByte[offset+i] = this.rfu[i];
			}
		
			return this.asByte;
			
		}
		
		/**
		 * Copies rateGain[fligh_mode][axis] into asByte at index fligh_mode and returns nothing.
		 * Both fligh_mode and axis must be below NUM_AXIS (3).
		 */
		public  void getAsRateGain(int fligh_mode, int axis){
			this.asByte[fligh_mode] = this.rateGain[fligh_mode][axis];
		}
		
		/**
		 * Keeps newBytes by reference; it must hold at least 64 bytes.
		 */
		public void setAsByte(byte[] newBytes){
			this.asByte = newBytes;
			int offset = 0;
			
			for(int i = 0; i < NUM_AXIS;i++){
				for(int j = 0; j < NUM_AXIS;j++){
					this.rateGain[i][j] = this.asByte[offset+j];
				}
				offset += NUM_AXIS;
			}
			
			for(int i = 0; i < NUM_AXIS;i++){
				for(int j = 0; j < NUM_AXIS;j++){
					this.headingGain[i][j] = this.asByte[offset+j];
				}				
				offset += NUM_AXIS;
			}
			
			for(int i = 0; i < rfu.length;i++){
				this.rfu[i] = this.asByte[offset+i];
			}
		
						
		}
	} // final struct _legacy_


	// ***************************** System **********************************
	public class STR_FP_SYSTEM implements Serializable{
		private static final long serialVersionUID = 1L;
		/**
		 * Image layout (64 bytes): channel2slot 0 to 19, axis2aircraft 20, axisDirection 21,
		 * flightModeSwitch 22, and rfu 23 to 63 (41 bytes). The loops use NUM_SURFACE_CHANNELS,
		 * which equals the channel2slot length 20.
		 */
		public byte channel2slot[] = new byte[20];
		public byte axis2aircraft = 0;
		public byte axisDirection = 0;
		public byte flightModeSwitch = 0;
		public byte rfu[] = new byte[41];
		public byte asByte[] = new byte[64];
		
		/**
		 * Returns the internal array, not a copy.
		 */
		public byte[] getAsByte(){
			int offset =0;
			for(int i = 0; i<NUM_SURFACE_CHANNELS ; i++ ){
				this.asByte[i] = this.channel2slot[i];	
			}
			
			offset = NUM_SURFACE_CHANNELS;
			this.asByte[offset] = this.axis2aircraft; offset+=1; 
			this.asByte[offset] = this.axisDirection; offset+=1; 
			this.asByte[offset] = this.flightModeSwitch; offset+=1;
			
			for(int i = 0; i<this.rfu.length;i++){
				this.asByte[offset+i] = this.rfu[i];
			}	
			return this.asByte;
		}
		
		/**
		 * Keeps newBytes by reference; it must hold at least 64 bytes.
		 */
		public void setAsByte(byte[] newBytes){
			this.asByte = newBytes;
			int offset = 0;
			for(int i = 0; i<NUM_SURFACE_CHANNELS ; i++ ){
				this.channel2slot[i] = this.asByte[i];	
			}
			offset = NUM_SURFACE_CHANNELS;;
			this.axis2aircraft = this.asByte[offset]; offset+=1; 
			this.axisDirection = this.asByte[offset]; offset+=1; 
			this.flightModeSwitch = this.asByte[offset]; offset+=1;
			
			for(int i = 0; i<this.rfu.length;i++){
				this.rfu[i] = this.asByte[offset+i];
			}	
			
		}
	} // final struct _system


}
