/*
 * Keeps a block of control/status registers as a BitSet and reads or writes named fields through
 * RegisterDescriptor entries that JAXB loads from XML. unmarshall loads the block and then calls
 * init, which indexes the descriptors by name. Every named get, set and put looks up that index,
 * so init must run before any of them. The set methods change only the local bits, while put also
 * sends the field's bytes to a RegisterIo at baseAddress. set(File) replaces all the bits from a
 * file, and toByteArray and decode export them.
 */
package cbsw;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="csr")
public class Csr {

	public ArrayList<RegisterDescriptor> getDescriptors() {
		return descriptors;
	}

	/**
	 * Little-endian bit image that every get, set and put shares; it starts with no bits set, and
	 * set(File) replaces it as a whole.
	 */
	BitSet csrBits = new BitSet();

	@XmlAttribute
	int baseAddress;

	@XmlAttribute
	int csrSize;
	
	@XmlElement(name="register")
	ArrayList<RegisterDescriptor> descriptors;

	/**
	 * Name index built by init; until then it is null, and an unknown name also makes lookups
	 * throw NullPointerException.
	 */
	HashMap<String, RegisterDescriptor> map;

	public void init() {

		map = new HashMap<String, RegisterDescriptor>();
		// If two descriptors share a name, the later one wins in the map, but decode still prints
		// both.
		for (RegisterDescriptor d : descriptors) {
			map.put(d.getName(), d);
		}

	}
	
	public static Csr unmarshall(String location) {
		Csr csr = (Csr) Cbsw.unmarshal(location, Csr.class);
		csr.init();
		return csr;
	}

	public int getBaseAddress() {
		return baseAddress;
	}
	
	public BitSet getCsrBits() {
		return csrBits;
	}

	/**
	 * Reads only the local bits; the overloads below decode a caller's BitSet or bytes instead,
	 * where BitSet.valueOf puts byte 0 into bits 0 to 7.
	 */
	public String get(String register) {
		return map.get(register).get(csrBits);
	}

	public String get(String register, BitSet b) {
		return map.get(register).get(b);
	}

	public String get(String register, byte[] b) {
		return map.get(register).get(BitSet.valueOf(b));
	}

	/**
	 * Reads at most csrSize bytes in one read call; unread bytes stay zero. Any IOException,
	 * including a missing file, is thrown and csrBits is left as it was.
	 */
	public void set(File f) {
		byte[] b = new byte[csrSize];
		try {
			FileInputStream fis = new FileInputStream(f);
			fis.read(b);
			fis.close();
		} catch (IOException e) {
			throw new RuntimeException("Csr.set(File): IOException " + e.getMessage());
		}
		csrBits = BitSet.valueOf(b);
	}

	public void set(String register, Boolean b) {
		map.get(register).set(csrBits, b);
	}

	/**
	 * The int is passed as uppercase hex text, e.g. 255 becomes "FF", so it takes the same path as
	 * the String setter.
	 */
	public void set(String register, Integer value) {
		map.get(register).set(csrBits, String.format("%X", value.intValue()));
	}

	/**
	 * The register name is also the preference key; a missing key gives "0".
	 */
	public void set(String register, Preferences p) {
		map.get(register).set(csrBits, p.get(register, "0"));
	}

	public void set(String register, Preferences p, String def) {
		map.get(register).set(csrBits, p.get(register, def));
	}

	/**
	 * getInt returns def when the key is missing or its value is not an integer.
	 */
	public void set(String register, Preferences p, Integer def) {
		map.get(register).set(csrBits, String.format("%X", p.getInt(register, def)));
	}

	public void set(String register, Preferences p, Boolean def) {
		map.get(register).set(csrBits, p.getBoolean(register, def));
	}

	public void set(String register, String val) {
		map.get(register).set(csrBits, val);
	}

	/**
	 * Returns offset leading zero bytes followed by the bits; BitSet.toByteArray drops trailing
	 * zero bytes, so with csrSize 8 and bits only in byte 2, three bytes are copied and the rest
	 * stay zero; bits beyond csrSize bytes would overrun the array.
	 */
	public byte[] toByteArray(int offset) {
		byte[] b = new byte[offset + csrSize];
		System.arraycopy(csrBits.toByteArray(), 0, b, offset, csrBits.toByteArray().length);
		return b;
	}

	public RegisterDescriptor getRegisterDescriptor(String reg) {
		return map.get(reg);
	}

	public byte[] getBytes(String reg, int length) {
		return map.get(reg).getBytes(csrBits, length);
	}

	/**
	 * Prints each descriptor in XML order with its value taken from the local bits.
	 */
	public void decode() {
		if (csrBits == null) return;
		for (RegisterDescriptor d : descriptors) {
			System.out.println(d.getName() + ": " + d.get(csrBits));
		}
	}

	/**
	 * Updates the local bits first and then sends this field's bytes to io; off >> 3 divides the
	 * offset by 8, e.g. 13 gives 1. If io fails, the local bits keep the new value.
	 */
	public void put(String name, String value, RegisterIo io) throws RegisterIoException {
		RegisterDescriptor rd = map.get(name);
		rd.set(csrBits, value);
		int off = rd.getOffset();
		try {
			io.put(baseAddress, off >> 3, rd.getBytes(csrBits, 4));
		} catch (RegisterIoException e) {
			throw e;
		}
	}

	/**
	 * Same write path as the String overload, with a boolean value.
	 */
	public void put(String name, Boolean value, RegisterIo io) throws RegisterIoException {
		RegisterDescriptor rd = map.get(name);
		rd.set(csrBits, value);
		int off = rd.getOffset();
		try {
			io.put(baseAddress, off >> 3, rd.getBytes(csrBits, 4));
		} catch (RegisterIoException e) {
			throw e;
		}
	}
	
	public void put(String name, Integer value, RegisterIo io) throws RegisterIoException {
		RegisterDescriptor rd = map.get(name);
		rd.set(csrBits, String.format("%X", value.intValue()));
		int off = rd.getOffset();
		try {
			io.put(baseAddress, off >> 3, rd.getBytes(csrBits, 4));
		} catch (RegisterIoException e) {
			throw e;
		}
	}
	
	/**
	 * Same as the String overload, with the value read from preferences under the register name.
	 */
	public void put(String name, Preferences p, String def, RegisterIo io) throws RegisterIoException {
		RegisterDescriptor rd = map.get(name);
		rd.set(csrBits, p.get(name,def));
		int off = rd.getOffset();
		try {
			io.put(baseAddress, off >> 3, rd.getBytes(csrBits, 4));
		} catch (RegisterIoException e) {
			throw e;
		}
	}
	
	public void put(String name, Preferences p, Boolean def, RegisterIo io) throws RegisterIoException {
		RegisterDescriptor rd = map.get(name);
		rd.set(csrBits, p.getBoolean(name,def));
		int off = rd.getOffset();
		try {
			io.put(baseAddress, off >> 3, rd.getBytes(csrBits, 4));
		} catch (RegisterIoException e) {
			throw e;
		}
	}
	
	public void put(String name, Preferences p, Integer def, RegisterIo io) throws RegisterIoException {
		RegisterDescriptor rd = map.get(name);
		rd.set(csrBits, String.format("%X", p.getInt(name,def)));
		int off = rd.getOffset();
		try {
			io.put(baseAddress, off >> 3, rd.getBytes(csrBits, 4));
		} catch (RegisterIoException e) {
			throw e;
		}
	}

	/**
	 * Loads a register file through Cbsw.unmarshal, indexes it and prints each register name.
	 */
	public static void main(String[] args) {

		// TESTING CODE TO TEST THE CSR

		Csr csr = (Csr) Cbsw.unmarshal("https://registers.example/xml/tbtrigger.xml", Csr.class);
		csr.init();

		for (RegisterDescriptor r : csr.getDescriptors()) {
			System.out.println(r.getName());
		}

	}

}
