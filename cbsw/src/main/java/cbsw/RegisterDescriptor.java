package cbsw;

import java.util.Arrays;
import java.util.BitSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * One named field of a register image, bound from a register element. Offset and length are in
 * bits; bit n of the image is bit n%8 of byte n/8.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class RegisterDescriptor {
	@XmlValue
	String description;

	@XmlAttribute
	String name;

	@XmlAttribute
	int offset;

	@XmlAttribute
	int length;

	public String getName() {
		return name;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * Returns n bytes of the image starting at byte offset/8.
	 */
	public byte[] getBytes(BitSet b, int n) {
		int start = offset & ~7;
		return Arrays.copyOfRange(b.get(start, start + 8 * n).toByteArray(), 0, n);
	}

	/**
	 * Returns the field as hex, most significant byte first, two digits per byte.
	 */
	public String get(BitSet b) {
		byte[] bs = Arrays.copyOfRange(b.get(offset, offset + length).toByteArray(), 0, (length + 7) / 8);
		String s = "";
		for (byte a : bs) {
			s = String.format("%1$02x", a) + s;
		}
		return s;
	}

	public void set(BitSet b, boolean v) {
		b.set(offset, v);
	}

	/**
	 * Clears the field, then fills it from the right with the hex digits; extra high digits are
	 * dropped.
	 */
	public void set(BitSet b, String s) {
		b.clear(offset, offset + length);
		int bit = 0;
		for (int j = s.length() - 1; j >= 0 && bit < length; j--) {
			int n = Integer.parseInt(s.substring(j, j + 1), 16);
			for (int q = 0; q < 4 && bit < length; q++, bit++) {
				b.set(offset + bit, ((n >> q) & 1) == 1);
			}
		}
	}

}
