/*
 * Builds IC frames for GBTX register access: an 11-byte little-endian header, optional data and an
 * XOR checksum, written to io at txBaseAddress. get then waits and copies the reply from
 * rxBaseAddress.
 */
package cbsw.lhcb.pdmdb;

import cbsw.RegisterIoException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.NONE)
public class GbtxIcDepp extends GbtxParent {

	@Override
	public void put(byte[] data, int registerAddress) {
		ByteBuffer buffer = ByteBuffer.allocate(12 + data.length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.putShort((short)9);  // Transaction ID
		buffer.putShort((short)0);  // Not used
		buffer.put((byte)0);        // BE: 0=No byte errors 
		buffer.put((byte)2);        // Op: 2=write
		buffer.put((byte)1);        // Header size, dwords
		buffer.putShort((short)data.length);
		buffer.putShort((short)(registerAddress & 0xffff));
		buffer.put(data);
		byte chksum = 0;
		// The checksum XORs from byte 6, the operation code, through the last data byte, leaving
		// out the transaction ID, the unused field and the BE byte.
		for (int i = 6; i < buffer.position(); i++) chksum ^= buffer.get(i);
		buffer.put(chksum);

		try {
			io.put(txBaseAddress, buffer);
		} catch (RegisterIoException e) {
			throw new RuntimeException("GbtxIcDepp::put() IO exception " + e.getMessage());
		}
	}

	@Override
	public void get(byte[] data, int registerAddress) {
		try {
			ByteBuffer buffer = ByteBuffer.allocate(12);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			buffer.putShort((short)8);  // Transaction ID
			buffer.putShort((short)0);  // Not used
			buffer.put((byte)0);        // BE: 0=No byte errors 
			buffer.put((byte)3);        // Op: 3=read
			buffer.put((byte)1);        // Header size, dwords
			buffer.putShort((short)data.length);
			buffer.putShort((short)(registerAddress & 0xffff));
			byte chksum = 0;
			for (int i = 6; i < buffer.position(); i++) chksum ^= buffer.get(i);
			buffer.put(chksum);

			io.put(txBaseAddress, buffer);
			// A fixed 200 ms wait gives the reply time to arrive before the receive buffer is
			// read.
			Thread.sleep(200);
			byte[] rx = new byte[512];
			io.get(rxBaseAddress, 0, rx);
			// Reply data starts 7 bytes into the receive buffer; data.length sets both the
			// requested count and how much is copied.
			System.arraycopy(rx, 7, data, 0, data.length);
		} catch (Exception e) {
			throw new RuntimeException("GbtxIcDepp.get(): " + e.getMessage());
		}
	}
}
