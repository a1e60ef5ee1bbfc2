/*
 * Drives one GBTX through an SCA, using a GPIO line for reset and an I2C channel for register
 * access; init must run first because every other method uses the stored SCA and bus. Each SCA
 * exchange allocates buffers for an exact frame count, queues that many infoTx commands and sends
 * them with putBytes, then fetches replies with getBytes where needed. configure writes the
 * 366-byte CSR in I2C blocks, verify reads 448 bytes back and compares them, and read and write
 * handle single registers.
 */
package cbsw.lhcb.pdmdb;

import java.util.Arrays;
import java.util.BitSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
class GbtxControl extends GbtxParent {
  ScaDepp sca;
  int dtm, i2cBus;

  @XmlAttribute(name = "resetGpio")
  int resetGpio;

  @XmlAttribute(name = "i2cSlaveAddress")
  int i2cSlaveAddress;

  @XmlAttribute(name = "i2cSlaveSpeed")
  int i2cSlaveSpeed;
  
  public GbtxControl() {}
  
  @Override
  public void put(byte[] data, int address) {
    
  }
  
  @Override
  public void get(byte[] data, int address) {
    
  }
  
  public void init(ScaDepp sca, int dtm, int i2cBus) {
    this.sca = sca;
    this.dtm = dtm;
    this.i2cBus = i2cBus;
    // Both bits start cleared, so setting only the direction bit later drives the pin at the
    // cleared output level; reset and holdReset rely on this.
    sca.gpioDirection.clear(resetGpio);
    sca.gpioOut.clear(resetGpio);
    setName("dtm" + dtm + ".gbtx" + gbtx);
  }

  public int getGbtxId() {
    return gbtx;
  }
  
  @Override
  public void reset() {
    sca.allocateTxRxBuffers(1);
    sca.gpioDirection.set(resetGpio);
    sca.infoTx("GPIO_W_DIRECTION", sca.gpioDirection);
    sca.putBytes(0, true);
    try {Thread.sleep(100);} catch (InterruptedException e) {}
    sca.allocateTxRxBuffers(1);
    sca.gpioDirection.clear(resetGpio);
    sca.infoTx("GPIO_W_DIRECTION", sca.gpioDirection);
    sca.putBytes(0, true);
  }

  public void holdReset() {
    sca.allocateTxRxBuffers(1);
    sca.gpioDirection.set(resetGpio);
    sca.infoTx("GPIO_W_DIRECTION", sca.gpioDirection);
    sca.putBytes(0, true);
    try {Thread.sleep(100);} catch (InterruptedException e) {}
  }
  
  @Override
  public void configure() {
    int gbtxSize = 366;
    // copyOfRange pads with zeros, restoring the trailing bytes that BitSet.toByteArray drops when
    // the high bits are zero.
    byte[] csr = Arrays.copyOfRange(csrBitSet.toByteArray(), 0, gbtxSize);
    int j = 0;
    int csrOdd = gbtxSize % 14;

    byte[] csrBytes = new byte[4];
    // With 366 bytes, csrOdd is 2 and 26 full blocks of 5 frames follow: 2 + 0 + 130 + 2 = 134
    // frames.
    sca.allocateTxRxBuffers(2 + csrOdd/4 + 5*(gbtxSize/14) + 2);

    // The byte count sits above bit 1: csrOdd + 2 = 4 (two address bytes and two data bytes) gives
    // 16 before the speed bits are OR-ed in.
    csrBytes[0] = (byte)((csrOdd + 2) << 2);
    csrBytes[0] |= i2cSlaveSpeed;
    sca.infoTx("I2C_W_CTRL/" + i2cBus, csrBytes);
    csrBytes[0] = (byte)(j & 0xff);
    csrBytes[1] = (byte)((j >> 8) & 0xff);
    for (int i = 2; i < csrOdd + 2; i++) {
      csrBytes[i % 4] = csr[j++];
      // csrBytes doubles as the 4-byte DATn frame, with the register address in positions 0 and 1;
      // a frame goes out when index 3 fills or when the last byte lands.
      if (i % 4 == 3 || i == csrOdd + 1) {
        sca.infoTx("I2C_W_DAT" + (i/4) + "/" + i2cBus, csrBytes);
      }
    }
    sca.infoTx("I2C_M_7B_W/" + i2cBus, i2cSlaveAddress);

    // 0x40 is a byte count of 16: two address bytes plus 14 data bytes, so j moves from 2 to 366
    // in 26 blocks.
    csrBytes[0] = 0x40;
    csrBytes[0] |= i2cSlaveSpeed;
    sca.infoTx("I2C_W_CTRL/" + i2cBus, csrBytes);
    while (j < gbtxSize) {
      csrBytes[0] = (byte)(j & 0xff);
      csrBytes[1] = (byte)((j >> 8) & 0xff);
      for (int i = 2; i < 16; i++) {
        csrBytes[i % 4] = csr[j++];
        if (i % 4 == 3) {
          sca.infoTx("I2C_W_DAT" + (i/4) + "/" + i2cBus, csrBytes);
        }
      }
      sca.infoTx("I2C_M_7B_W/" + i2cBus, i2cSlaveAddress);    
    }
    sca.putBytes(0, true);
    if (gbldCB.isSelected()) programGBLD();
  }

  @Override
  public String verify() {
    int gbtxSize = 366;
    byte[] csr = Arrays.copyOfRange(csrBitSet.toByteArray(), 0, gbtxSize);

    // 4 setup frames plus 28 reads of 5 frames each; 28 reads of 16 bytes cover the 448 bytes held
    // in csrOut.
    sca.allocateTxRxBuffers(1 + 1 + 1 + 1 + 140);
    // A 2-byte write of address 0 points the reads that follow at the start of the CSR.
    sca.infoTx("I2C_W_CTRL/" + i2cBus, 8 | i2cSlaveSpeed);
    sca.infoTx("I2C_W_DAT0/" + i2cBus, 0);
    sca.infoTx("I2C_M_7B_W/" + i2cBus, i2cSlaveAddress);
    sca.infoTx("I2C_W_CTRL/" + i2cBus, 0x40 | i2cSlaveSpeed);
    // 5 infos per 16 bytes raw data
    int gbtxRoom = 436;
    for (int i = 0; i < gbtxRoom; ) {
      sca.infoTx("I2C_M_7B_R/" + i2cBus, i2cSlaveAddress);
      for (int j = 0; j < 4; j++) {
        sca.infoTx("I2C_R_DAT" + (3-j) + "/" + i2cBus, 0);
        i += 4;
      }
    }
    sca.putBytes(0, true);

    byte[] csrOut = new byte[448];
    byte[] rx = new byte[36*64];
    boolean error = true;
    sca.getBytes(0, rx);
    // Frame 4 is the first read command; each pass skips one read-command frame and takes four
    // data frames, DAT3 first, so 28 passes end at frame 143. A negative getRxIndex leaves that
    // byte out.
    for (int i = 4, k = 0; i < rx.length/16; ) {
      i++;
      for (int j = 0; j < 4; j++) {
        for (int b = 0; b < 4; b++, k++) {
          int idx = sca.getRxIndex(i, b);
          if (idx >= 0) {
            csrOut[k] = rx[i*16 + idx];
            // Bytes past the 366-byte CSR go into rdBitSet but are not compared.
            if (k > 365) continue;
            if (csrOut[k] != csr[k]) {
              error = false;
              System.out.println(String.format("[%1$03d] %2$02x != %3$02x", k, csrOut[k], csr[k]));
            }
          }
        }
        i++;
      }
    }

    rdBitSet = BitSet.valueOf(csrOut);
    return (error ? "OK" : "FAIL") + "|" + showStatus();
  }
  
  public byte read(int address) {
    sca.allocateTxRxBuffers(6);
    sca.infoTx("I2C_W_CTRL/" + i2cBus, 8 | i2cSlaveSpeed);
    sca.infoTx("I2C_W_DAT0/" + i2cBus, address);
    sca.infoTx("I2C_M_7B_W/" + i2cBus, i2cSlaveAddress);
    sca.infoTx("I2C_W_CTRL/" + i2cBus, 4 | i2cSlaveSpeed);
    sca.infoTx("I2C_M_7B_R/" + i2cBus, i2cSlaveAddress);
    sca.infoTx("I2C_R_DAT3/" + i2cBus, 0);
    sca.putBytes(0, true);

    byte[] info = new byte[16];
    byte[] data = new byte[4];
    // Offset 80 is the sixth 16-byte frame, the reply to the R_DAT3 request.
    sca.getBytes(80, info);
    sca.getResponseBytes("I2C_R_DAT0/0", 0, info, data);
    
    return data[0];
  }
  
  public void write(int address, byte data) {
    sca.allocateTxRxBuffers(3);
    // 0xc is a byte count of 3: address low, address high, data.
    sca.infoTx("I2C_W_CTRL/" + i2cBus, 0xc | i2cSlaveSpeed);
    byte[] info = new byte[4];
    info[0] = (byte)(address & 0xff);
    info[1] = (byte)((address >> 8) & 0xff);
    info[2] = data;
    sca.infoTx("I2C_W_DAT0/" + i2cBus, info);
    sca.infoTx("I2C_M_7B_W/" + i2cBus, i2cSlaveAddress);
    sca.putBytes(0, true);
  }
  
  public void programGBLD() {
    write(388, (byte)0x00);
    try {Thread.sleep(500);} catch (InterruptedException e) {}
    readGBLD(381);
  }
  
  public void readGBLD(int control) {
    write(389, (byte)0x00);
    try {Thread.sleep(500);} catch (InterruptedException e) {}
    byte data = read(control);
    System.out.println(String.format("GBLD control=%1$02x", data));
  }
}
