package cbsw.lhcb.pdmdb;

import java.util.Arrays;
import java.util.BitSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * One named field of the register image. Offsets and length are in bits. A triplicated field keeps
 * three copies at offsetA, offsetB and offsetC, all written with the same value.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class GbtxRegisterDescriptor {
	@XmlValue
	String description;
	
	@XmlAttribute
	String name;
	
	@XmlAttribute
	int offsetA;  // 1st copy
	
	@XmlAttribute
	int offsetB;  // 2nd copy
	
	@XmlAttribute 
	int offsetC;  //3rd copy
	
	@XmlAttribute
	int length;
	
	@XmlAttribute
	boolean triplicated;

	public String getDescription() { return description; }
	
	public String getName() { 
		return name; 
	}
	
	public int getOffset() { 
		return offsetA;
	}
	
	public int getLength() { 
		return length; 
	}


	// Returns the byte-aligned range of bits covering the first copy as a byte array.
	// This byte array can be posted to the register map.
	public byte[] getBytes(BitSet b) {

		// Widens the field to whole bytes. E.g. offsetA=13, length=6: bits 13..18 become bits
		// 8..23, two bytes. copyOfRange pads because toByteArray drops trailing zero bytes.
		int startIdx = offsetA;
		int stopIdx = offsetA+length-1;
		startIdx &= ~7;
		stopIdx &= ~7;
		stopIdx += 8;
		
		return Arrays.copyOfRange(b.get(startIdx, stopIdx).toByteArray(), 0, (stopIdx-startIdx)/8);
		
	}
	
	/**
	 * Returns the first copy as hex, most significant byte first, two digits per byte. E.g. a
	 * 12-bit field holding 0xABC gives "0abc".
	 */
	public String get(BitSet b) {
		byte[] bs= Arrays.copyOfRange(b.get(offsetA, offsetA+length).toByteArray(), 0, (length+7)/8);
		String s=new String(); // Returned string
		for (byte a : bs) {
			s = String.format("%1$02x", a) + s ;
		}

		return s;
		
	}

	/**
	 * Only acts on 1-bit fields; a field of any other length is left unchanged.
	 */
	public void set(BitSet b, boolean v) {
		if (length != 1)
			return;

		if (v) {
			b.set(offsetA);
			if (triplicated) {
				b.set(offsetB);
				b.set(offsetC);
			}
		} else {
			b.clear(offsetA);
			if (triplicated) {
				b.clear(offsetB);
				b.clear(offsetC);
			}
		}
	    
	}
	
    // Writes the value of the hex string to the specified bits in the BitSet
	public void set(BitSet b, String s) {
		int aa=offsetA;	//Address of bit
		int ab = offsetB;
		int ac = offsetC;
		int end = offsetA+length;	//Address one past the last bit in the field
		
		// Clearing first matters: the digits only write the bits they cover, so a short string
		// would otherwise leave old high bits set.
		b.clear(offsetA, offsetA+length);
		if (triplicated) {
			b.clear(ab, ab+length);
			b.clear(ac, ac+length);
		}
		
		
		
		// Digits are consumed from the right, 4 bits each, until the field is full, and extra high
		// digits are dropped. E.g. length 6 with "7E" stores 0x3E. A non-hex character throws
		// NumberFormatException.
		for (int i=0, j=s.length()-1; j>=0 && aa<end; j--, i++) {
			int n=Integer.parseInt(s.substring(j,j+1),16);

			for (int q=0; q<4 && aa<end; q++, aa++) {
				if (((n>>q)&1)==1) {
					b.set(offsetA+4*i+q);
					if (triplicated) {
						b.set(ab+4*i+q);
						b.set(ac+4*i+q);
					}
				}
				else {
					b.clear(offsetA+4*i+q);
					if (triplicated) {
						b.clear(ab+4*i+q);
						b.clear(ac+4*i+q);
					}
				}
			}
		}		
	}
		

}
