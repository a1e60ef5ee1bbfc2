/*
 * Tests that Cbsw.unmarshal reads a working-directory file in place of the URL and returns null on
 * failure, that Csr field writes reach a recording RegisterIo with the expected address, offset
 * and bytes, and that a write failure in RegisterIoTable reaches its caller.
 */
package cbsw;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CsrTest {

	/**
	 * Field f spans bits 37..42: bits 5..7 of byte 4 and bits 0..2 of byte 5. Field flag is bit 0
	 * of byte 0.
	 */
	static final String XML = "<csr baseAddress=\"5\" csrSize=\"8\">"
			+ "<register name=\"f\" offset=\"37\" length=\"6\">field</register>"
			+ "<register name=\"flag\" offset=\"0\" length=\"1\"/></csr>";

	int address, offset;
	byte[] written;

	/**
	 * Only the three-argument put records its arguments; the other calls do nothing.
	 */
	RegisterIo io = new RegisterIo() {
		public void put(int a, int o, byte[] d) { address = a; offset = o; written = d; }
		public void put(int a, ByteBuffer d) {}
		public void get(int a, int o, byte[] d) {}
		public void get(int a, byte[] d) {}
	};

	@Test
	void unmarshalPrefersTheLocalFileAndReportsFailure() throws Exception {
		File local = new File("cbsw-test.xml");
		Files.writeString(local.toPath(), XML);
		try {
			// The URL's directory does not exist, so success means the local file named after the
			// last segment was read.
			Csr csr = (Csr) Cbsw.unmarshal("file:/nonexistent/xml/cbsw-test.xml", Csr.class);
			csr.init();
			assertEquals("f", csr.getDescriptors().get(0).getName());
		} finally {
			local.delete();
		}
		// With the local file deleted, both sources fail and null is returned instead of an
		// exception.
		assertNull(Cbsw.unmarshal("file:/nonexistent/xml/cbsw-test.xml", Csr.class));
	}

	@Test
	void putWritesFourBytesAtTheFieldsByteOffset() throws Exception {
		File f = File.createTempFile("csr", ".xml");
		Files.writeString(f.toPath(), XML);
		Csr csr = Csr.unmarshall(f.toURI().toString());
		csr.put("flag", true, io);
		// Extra high digits are dropped: 7E in six bits is 3E, at bits 5..10 of byte 4.
		csr.put("f", "7E", io);
		assertEquals(5, address);
		assertEquals(4, offset);
		// 3E is 111110, so bit 37 is clear and bits 38..42 are set. That gives 0xC0 in byte 4 and
		// 0x07 in byte 5.
		assertArrayEquals(new byte[] { (byte) 0xC0, 0x07, 0, 0 }, written);
		assertEquals("3e", csr.get("f"));
		assertEquals("01", csr.get("flag"));
		// A set clears the field before filling it from the right.
		csr.set("f", "1");
		assertEquals("01", csr.get("f"));
		// The test expects -1 to fill all six bits, read back as 3f.
		csr.set("f", -1);
		assertEquals("3f", csr.get("f"));
	}

	@Test
	void tableWriteFailureReachesTheCaller() {
		RegisterIoTable table = new RegisterIoTable();
		table.init(new RegisterIo() {
			public void put(int a, int o, byte[] d) throws RegisterIoException { throw new RegisterIoException("no device"); }
			public void put(int a, ByteBuffer d) {}
			public void get(int a, int o, byte[] d) {}
			public void get(int a, byte[] d) {}
		});
		assertThrows(RegisterIoException.class, () -> table.writeArray(new byte[] { 1 }));
	}
}
