/*
 * Stand-in for the Digilent Adept DEPP device library. There is no DEPP hardware here, so the
 * device is a register space held in memory: one byte buffer per DEPP address, shared by every
 * instance. Writes land at (address, offset) and reads return what was written there; bytes that
 * were never written read as 0.
 */
package cbsw.adept;

import cbsw.RegisterIo;
import cbsw.RegisterIoException;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

public class JniAdeptDepp implements RegisterIo {

	/** The device that was opened. */
	public static JniAdeptDepp depp;

	static final HashMap<Integer, byte[]> memory = new HashMap<>();

	String connection;

	public static class DeppException extends RegisterIoException {
		public DeppException(String message) {
			super(message);
		}
	}

	public JniAdeptDepp(String connection) {
		this.connection = connection;
	}

	/**
	 * Reads the system property adept.device, "name,connection". Returns null when it is unset.
	 */
	public static String[] selectConnectedDevice() {
		String device = System.getProperty("adept.device");
		return device == null ? null : device.split(",");
	}

	public void open() throws DeppException {
		depp = this;
	}

	public void enable() throws DeppException {
	}

	public void close() {
	}

	static byte[] buffer(int address, int size) {
		byte[] b = memory.getOrDefault(address, new byte[0]);
		if (b.length < size) {
			b = Arrays.copyOf(b, size);
			memory.put(address, b);
		}
		return b;
	}

	public void put1(int address, int offset, byte[] data) throws DeppException {
		synchronized (memory) {
			System.arraycopy(data, 0, buffer(address, offset + data.length), offset, data.length);
		}
	}

	public void getBytes(int address, int offset, byte[] data) throws DeppException {
		synchronized (memory) {
			System.arraycopy(buffer(address, offset + data.length), offset, data, 0, data.length);
		}
	}

	@Override
	public void put(int address, int offset, byte[] data) throws DeppException {
		put1(address, offset, data);
	}

	/**
	 * Writes the buffer from its start up to its limit, at offset 0.
	 */
	@Override
	public void put(int address, ByteBuffer data) throws DeppException {
		put1(address, 0, Arrays.copyOf(data.array(), data.limit()));
	}

	@Override
	public void get(int address, int offset, byte[] data) throws DeppException {
		getBytes(address, offset, data);
	}

	@Override
	public void get(int address, byte[] data) throws DeppException {
		getBytes(address, 0, data);
	}

}
