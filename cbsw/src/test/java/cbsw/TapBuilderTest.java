package cbsw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class TapBuilderTest {

	/**
	 * Reads a stream the way the SCA transfer does: one getInt per 32 cycles, cycle k is bit k%32.
	 */
	static String bits(ByteBuffer bb) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < bb.capacity(); i += 4) {
			int w = bb.getInt(i);
			for (int b = 0; b < 32; b++) s.append((w >>> b) & 1);
		}
		return s.toString();
	}

	/**
	 * Expected streams are given cycle 0 first; the buffers must be zero-padded to whole words.
	 */
	static void assertStreams(TapBuilder tap, String tms, String tdo, String mask) {
		assertEquals(tms.length(), tap.length());
		String pad = "0".repeat((tms.length() + 31) / 32 * 32 - tms.length());
		assertEquals(tms + pad, bits(tap.tmsToByteBuffer()));
		assertEquals(tdo + pad, bits(tap.tdoToByteBuffer()));
		assertEquals(mask + pad, bits(tap.tdoMaskToByteBuffer()));
	}

	@Test
	void loneTapIrThenDrToIdle() {
		TapBuilder tap = new TapBuilder(1, 0);
		tap.clear();
		tap.rti(0);
		tap.ir("001001", false); // Sel-DR Sel-IR Cap-IR Shift-IR, 6 bits LSB first, Update-IR
		tap.dr("0001", true);    // Sel-DR Cap-DR Shift-DR, 4 bits LSB first, Update-DR, Idle
		assertStreams(tap,
				"1100" + "000001" + "1" + "100" + "0001" + "10",
				"0000" + "100100" + "0" + "000" + "1000" + "00",
				"0000" + "000000" + "0" + "000" + "1111" + "00");

		tap.clear();
		tap.ir("000101", false);
		tap.dr(null, false); // stays in Shift-DR for the raw stream
		tap.clock(2);
		assertStreams(tap,
				"1100" + "000001" + "1" + "100" + "00",
				"0000" + "101000" + "0" + "000" + "00",
				"0000" + "000000" + "0" + "000" + "00");
	}

	@Test
	void paddedChainMiddleTap() {
		// TAPs 3 and 2 are shifted first, then TAP 1 (this one), then TAP 0.
		TapBuilder tap = new TapBuilder(4, 1);
		tap.clear();
		tap.rti(0);
		tap.ir("001001", true);
		tap.dr("0001", false);
		assertStreams(tap,
				"1100" + "000000000000" + "000000" + "000001" + "10" + "100" + "00" + "0000" + "1" + "1",
				"0000" + "111111111111" + "100100" + "111111" + "00" + "000" + "11" + "1000" + "1" + "0",
				"0000" + "000000000000" + "000000" + "000000" + "00" + "000" + "00" + "1111" + "0" + "0");
	}
}
