package cbsw;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.BitSet;

/**
 * Builds the TCK cycles of a JTAG sequence for one TAP in a chain: per cycle the TMS bit, the TDO bit
 * (driven into the chain's TDI) and the TDO mask bit (1 where the bit read back is this TAP's DR data).
 * <p>
 * Chain order: TAP 0 takes its TDI from the master's TDO, TAP tapLength-1 drives the master's TDI.
 * A bit shifted first ends furthest along, so each scan shifts, in this order: the padding for the
 * TAPs after tapPosition, this TAP's bits (the last character of the string first, i.e. LSB first),
 * then the padding for the TAPs before tapPosition. Padding is all ones: IR-length ones per TAP in an
 * IR scan (BYPASS), one bit per TAP in a DR scan (their BYPASS registers). Data read back comes out in
 * the same order, so the mask is 1 on exactly the cycles that shift this TAP's DR bits.
 * <p>
 * States: a sequence starts in Run-Test/Idle. A scan with toIdle false stops in Update-IR/DR, which,
 * like Run-Test/Idle, goes to Select-DR-Scan with TMS=1, so the next scan goes on from either.
 * dr(null, false) stops in Shift-DR. The last bit of a scan is shifted with TMS=1 (to Exit1).
 */
public class TapBuilder {

	final int tapLength;
	final int tapPosition;
	BitSet tms = new BitSet();
	BitSet tdo = new BitSet();
	BitSet tdoMask = new BitSet();
	int length;

	/**
	 * @param tapLength number of TAPs in the chain
	 * @param tapPosition 0-based position of this TAP, 0 next to the master's TDO
	 */
	public TapBuilder(int tapLength, int tapPosition) {
		this.tapLength = tapLength;
		this.tapPosition = tapPosition;
	}

	public void clear() {
		tms.clear();
		tdo.clear();
		tdoMask.clear();
		length = 0;
	}

	/**
	 * @return the number of TCK cycles built
	 */
	public int length() {
		return length;
	}

	void add(boolean tmsBit, boolean tdoBit, boolean maskBit) {
		tms.set(length, tmsBit);
		tdo.set(length, tdoBit);
		tdoMask.set(length, maskBit);
		length++;
	}

	/**
	 * Adds TMS pattern bits, first character first, with TDO 0.
	 */
	void move(String tmsBits) {
		for (char c : tmsBits.toCharArray()) add(c == '1', false, false);
	}

	/**
	 * n cycles in Run-Test/Idle.
	 */
	public void rti(int n) {
		for (int i = 0; i < n; i++) add(false, false, false);
	}

	/**
	 * n idle cycles, TMS=0 and TDO 0.
	 */
	public void clock(int n) {
		rti(n);
	}

	/**
	 * Shifts the padding and bits (MSB first in the string) from Shift-xR, ending in Exit1-xR.
	 * @param padLength bits of padding per other TAP
	 * @param mask whether this TAP's bits are marked in the TDO mask
	 */
	void shift(String bits, int padLength, boolean mask) {
		int after = (tapLength - 1 - tapPosition) * padLength;
		int before = tapPosition * padLength;
		int n = after + bits.length() + before;
		for (int i = 0; i < n; i++) {
			int j = i - after; // index from the LSB of this TAP's bits
			boolean own = j >= 0 && j < bits.length();
			add(i == n - 1, !own || bits.charAt(bits.length() - 1 - j) == '1', own && mask);
		}
	}

	/**
	 * Instruction scan: Select-DR, Select-IR, Capture-IR, Shift-IR, shift, Exit1-IR, Update-IR
	 * [, Run-Test/Idle].
	 */
	public void ir(String bits, boolean toIdle) {
		move("1100");
		shift(bits, bits.length(), false);
		move(toIdle ? "10" : "1");
	}

	/**
	 * Data scan: Select-DR, Capture-DR, Shift-DR, shift, Exit1-DR, Update-DR [, Run-Test/Idle].
	 * With bits null it stops in Shift-DR.
	 */
	public void dr(String bits, boolean toIdle) {
		move("100");
		if (bits == null) return;
		shift(bits, 1, true);
		move(toIdle ? "10" : "1");
	}

	/**
	 * Little-endian: cycle k is bit k%8 of byte k/8, zero-padded to whole 32-bit words.
	 */
	ByteBuffer toByteBuffer(BitSet b) {
		byte[] bytes = Arrays.copyOf(b.toByteArray(), (length + 31) / 32 * 4);
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	public ByteBuffer tmsToByteBuffer() {
		return toByteBuffer(tms);
	}

	public ByteBuffer tdoToByteBuffer() {
		return toByteBuffer(tdo);
	}

	public ByteBuffer tdoMaskToByteBuffer() {
		return toByteBuffer(tdoMask);
	}

	String toString(BitSet b) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < length; i++) s.append(b.get(i) ? '1' : '0');
		return s.toString();
	}

	/**
	 * Prints the three streams, cycle 0 first.
	 */
	public void show() {
		System.out.println("TMS  " + toString(tms));
		System.out.println("TDO  " + toString(tdo));
		System.out.println("MASK " + toString(tdoMask));
	}
}
