/*
 * Computes a 32-bit CRC over a byte array read as little-endian 32-bit words, using a bit-by-bit
 * shift register rather than a lookup table. CRC_CalcBlockCRC packs the bytes into words and fills
 * a CrcModel with fixed parameters. It then resets the register through initModel, feeds every
 * byte of every word to updateByte, and lets finalCrc apply output reflection and the final xor.
 * The model's reg field is the only running state, so initModel must run before the first
 * updateByte and finalCrc only after the last.
 */
package org.brinodex.programmer.ref;

public class CheckSum
{ 
	
	/**
	 * Holds the CRC parameters together with reg, the running remainder; width must be at least 8
	 * because updateByte shifts each byte up by width minus 8.
	 */
	private class CrcModel {
		int width = 0;
		long poly = 0;
		long init = 0;
		boolean refIn = false;
		boolean refOut = false;
		long xorOut = 0;
		long reg = 0;

		
	}

	private void updateByte(CrcModel Model,int c)
	{
		long uch = c;
		long topbit = bit(Model.width - 1);

		if (Model.refIn)
			uch = reflect(uch, 8);
    	
		// Lines the byte up with the top 8 bits of the register; for width 32 a byte 0xAB becomes
		// 0xAB000000 before the xor.
		Model.reg ^= (uch << (Model.width - 8));

		for (int i=0; i<8; i++)
		{
			// One step of bitwise polynomial division: if the bit about to leave the register is
			// set, the polynomial is xored in after the shift.
			if ((Model.reg & topbit)>0)
			{
				Model.reg = (Model.reg << 1) ^ Model.poly;
			}
			else
			{
				Model.reg = Model.reg << 1;
			}    
			Model.reg = Model.reg & widthMask(Model);
			}     
	}
  private long bit(int value)
  {
	  return 1L << value;
  }
  
  private long widthMask(CrcModel Model)
  {
	  long value;
	  // Java reduces a long shift distance modulo 64, so 1L << 64 would give 1; building the mask
	  // in two steps avoids that. For width 32: (1<<31)-1 = 0x7FFFFFFF, shifted gives 0xFFFFFFFE,
	  // and the or gives 0xFFFFFFFF.
	  value = ((1L << (Model.width - 1)) - 1L) << 1 ;
	  return ( value | 0x01L);
   }

  /**
   * Reverses the order of the low b bits of v and leaves higher bits alone; reflect(0b0011, 4)
   * gives 0b1100.
   */
  private long reflect(long v, int b) 
  {
	  long t = v;
      for (int i = 0; i < b; i++) 
      {
    	  if ((1 & t) > 0)
          {
        	  v |= bit(b-1-i);
          }
          else
          {
    	  v &= ~bit(b-1-i);
          }
          t >>= 1;
      }
	  return v;
  }

  private void initModel(CrcModel Model)
  {
	  Model.reg = Model.init;
  }

  long finalCrc(CrcModel Model)
  {
	  // With refOut false and xorOut 0, as CRC_CalcBlockCRC sets them, this returns reg unchanged.
	  return (Model.refOut) ? (Model.xorOut ^ reflect(Model.reg, Model.width)) : (Model.xorOut ^ Model.reg);
  }
public long CRC_CalcBlockCRC( byte asByte[], int words)
  {
	 
	  	int[] wordBuffer;
	  	wordBuffer = new int[words];
	  	// Packs each group of four bytes little-endian, so bytes 01 02 03 04 become word
	  	// 0x04030201; the masks strip the sign extension Java applies to negative bytes. asByte
	  	// must hold at least words*4 bytes.
	  	for(int i=0; i<(words*4); i+=4)
	{
	    wordBuffer[i/4]  = asByte[i+3]<<24 & 0xFF000000;
	    wordBuffer[i/4] |= asByte[i+2]<<16 & 0x00FF0000;
	    wordBuffer[i/4] |= asByte[i+1]<<8  & 0x0000FF00;   
	    wordBuffer[i/4] |= asByte[i+0]     & 0x000000FF;
	}  
  
	  CrcModel crc_model = new CrcModel();
	  crc_model.width = 32;
      crc_model.poly = 0x04C11DB7;
      crc_model.init = 0x1700170;
      crc_model.refIn = false;
      crc_model.refOut = false;
      crc_model.xorOut = 0;
	  
      char byte_to_do;
      int word_to_do, bufferIndex;

      bufferIndex = 0;

      // Initialize the CRC model.
      initModel(crc_model);

      // CRC core calculating routine.
      // Calculate CRC for each byte
      for(; words>0; words--) 
      {
          // Do one word
          word_to_do = wordBuffer[bufferIndex++];
          for (int i = 0; i < 4; i++) 
          {
              if(crc_model.refIn)
              {
                  // Calculate one byte.
                  byte_to_do = (char)(word_to_do & 0xFF);
                  word_to_do >>= 8;
              }
              else
              {
                  // With refIn false the top byte goes first and the word shifts left, so word
                  // 0x04030201 feeds 04, 03, 02, 01: within each group the bytes reach the CRC in
                  // reverse array order.
                  byte_to_do = (char) ((((word_to_do) & 0xFF000000) >> 24) & 0xFF);
                  word_to_do <<= 8;
              }
              updateByte(crc_model,byte_to_do);
          }
      }

      // Return the final calculated CRC model value.
      return finalCrc(crc_model);
  }


}
