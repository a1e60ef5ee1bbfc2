/*
 * Talks to a GBTX through an SMBus-style command stream written to io at txBaseAddress. put sends
 * a register write; get sends the register address, then reads. fuse uses both to send every
 * non-zero byte of the minimal configuration through register 238, checking each readback before
 * moving on.
 */
package cbsw.lhcb.pdmdb;

import cbsw.RegisterIoException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class GbtxDepp extends GbtxParent {
  @XmlAttribute(name = "smbSlaveAddress")
  int smbSlaveAddress;

  @Override
  public void put(byte[] data, int registerAddress) {
    // 7 + n bytes: length, slave address, register address, data and END marker; the length counts
    // the 2 register-address bytes plus data. IO errors are thrown.
    ByteBuffer buffer = ByteBuffer.allocate(7 + data.length);
    buffer.order(ByteOrder.LITTLE_ENDIAN);

    buffer.clear();
    // For 3 data bytes the buffer is 10 bytes and this field is 5.
    buffer.putShort((short)(2 + data.length));
    // Clearing bit 0 gives the write form of the slave address; the read form below sets it.
    buffer.put((byte)(smbSlaveAddress & 0xfe));
    buffer.putShort((short)(registerAddress & 0xffff));
    buffer.put(data);    
    buffer.putShort((short)0xc000); // END

    buffer.flip();
    try {
      io.put(txBaseAddress, buffer);
    } catch (RegisterIoException e) {
      throw new RuntimeException("GbtxDepp.put(): Exception - " + e.getMessage());
    }
  }

  @Override
  public void get(byte[] data, int registerAddress) {
    byte[] buf = new byte[data.length + 1];
    ByteBuffer buffer = ByteBuffer.allocate(8);
    buffer.order(ByteOrder.LITTLE_ENDIAN);

    buffer.clear();
    buffer.putShort((short)0x8002); // RESTART
    buffer.put((byte)(smbSlaveAddress & 0xfe));
    buffer.putShort((short)(registerAddress & 0xffff));
    // The receive count is one more than requested, and the arraycopy drops the extra leading
    // byte; asking for 3 bytes sends 0x4004.
    buffer.putShort((short)(0x4000 + buf.length)); // REC
    buffer.put((byte)(smbSlaveAddress | 1)); // for first byte only

    buffer.flip();

    try {
      io.put(txBaseAddress, buffer);
      io.get(txBaseAddress, buf);
      System.arraycopy(buf, 1, data, 0, data.length);
    } catch (RegisterIoException e) {
      throw new RuntimeException("GbtxDepp.get(): Exception - " + e.getMessage());
    }
  }

  public void fuse(Runnable ping) {
    csrBitSet.clear();
    minimal();
    // 367 bytes are copied, zero-padded past the bitset's last set byte; zero bytes are never
    // written but still advance addr.
    byte[] csr = Arrays.copyOfRange(csrBitSet.toByteArray(), 0, 366+1);
    int addr = 0;
    
    System.err.println("--- Fusing non-zero bytes ---");
    try {
      for (byte b: csr) {
        if (b != 0) {
          // Each fuse request is address LSB, address MSB and value; the readback must echo all
          // three, or fuse stops with a RuntimeException.
          put(new byte[]{(byte)(addr & 0xff), (byte)((addr>>8) & 0xff), b}, 238);
          byte[] rb = new byte[3];
          get(rb, 238);
          if (rb[0] != (byte)(addr & 0xff)) throw new RuntimeException("Fuse address LSB error");
          if (rb[1] != (byte)((addr>>8) & 0xff)) throw new RuntimeException("Fuse address MSB error");
          if (rb[2] != (byte)(b & 0xff)) throw new RuntimeException("Fuse value error");
          System.err.println(String.format("[%03d,%03x] %02X", addr, addr, b));
          // A failure in the ping callback or the 10 ms pause is ignored, so it cannot abort
          // fusing.
          try {
            ping.run();
            Thread.sleep(10);
          } catch (Exception e) {}
        }
        addr++;
      }     
    } catch (Exception e) {
      throw new RuntimeException("GbtxDepp.fuse(): " + e.getMessage());
    }
  }
}
