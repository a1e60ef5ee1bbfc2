package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;
import cbsw.RegisterDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One CLARO's 16-byte CSR held as a BitSet. The register layout (csrSize, descriptors, map) is
 * static and shared by every instance; only csrBits and the addressing fields differ per chip.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="claro")
class Claro
{
  ScaDepp sca;        // PDMDB SCA/DEPP interface
  
  public static int csrSize;
  
  public static ArrayList<RegisterDescriptor> descriptors;
  
  public static HashMap<String,RegisterDescriptor> map;
  
  public BitSet csrBits = new BitSet();
  public int ec;
  public int feb;
  public int claro;
  public int febEnableGpio;
  public int writeEnableGpio;
  
  // the register layout is unmarshalled through the static setters below
  static
  {
    // Runs once at class load. Only the static setters' side effects are kept. If descriptors
    // stays null, the loop below throws and the class fails to initialise.
    Cbsw.unmarshal("https://config.example/lhcb/PDMDB/xml/claro.xml", Claro.class);
    map = new HashMap<>();
    for(RegisterDescriptor r : descriptors)
    {
      // A duplicate name keeps the last descriptor.
      map.put(r.getName(), r);
    }
  }
  
  @XmlAttribute
  public void setCsrSize(int csrSize)
  {
    Claro.csrSize = csrSize;
  }
  
  @XmlElement(name="register")
  public void setDescriptors(ArrayList<RegisterDescriptor> descriptors)
  {
    Claro.descriptors = descriptors;
  }
  
  public ArrayList<RegisterDescriptor> getDescriptors()
  {
    return descriptors;
  }
    
  public Claro()  // no arg constructor needed for unmarshalling
  {
  }
  
  public void init(ScaDepp sca, int ec, int feb, int claro, int febEnableGpio, int writeEnableGpio)
  {
    this.sca = sca;
    this.ec = ec;
    this.feb = feb;
    this.claro = claro;
    this.febEnableGpio = febEnableGpio;
    this.writeEnableGpio = writeEnableGpio;
  }
  
  
  /**
   * Set the CLARO .spi configuration file from file.
   * @param file CLARO file object
   */
  public void set(File file)
  {
    byte[] bytes = new byte[csrSize];
    try
    {
      FileInputStream fis = new FileInputStream(file);
      // 16 bytes per CLARO, 128 per FEB, 256 per EC
      fis.skip((ec * 256) + (feb * 128) + (claro * 16));
      // Example: ec=1, feb=1, claro=3 skips 256+128+48 = 432 bytes. A short read leaves the
      // trailing bytes zero.
      fis.read(bytes);
      fis.close();
    }
    catch (IOException e)
    {
      System.out.println("Csr.set(File): IOException");
      System.out.println(e.getMessage());
    }
    
    // Runs even after an IOException, so a failed read gives all-zero registers.
    csrBits = BitSet.valueOf(bytes);
  }
  
    
  /**
   * Set the CLARO register field based on its name and value.
   * Also, we now allow specifying a list of registers with "*" by 0..7 e.g.,
   * ch.*.threshold.
   * @param regName name of the register field
   * @param regValue value to be assigned for the register field
   */
  public void set(String regName, String regValue)
  {
    // Only names starting "ch.*." expand. A name missing from map makes get return null, and the
    // call on it throws.
    if(regName.matches("ch\\.\\*\\..*"))
    {
      // Every "*" is replaced, giving ch.0 through ch.7.
      for(int ich=0; ich<8; ich++)
      {
        map.get(regName.replace("*", String.valueOf(ich))).set(csrBits, regValue);
      }
    }
    else
    {
      map.get(regName).set(csrBits, regValue);
    }
  }
  
  public void set(String regName, int val)
  {
    // The value reaches the descriptor as uppercase hex text; 42 becomes "2A".
    map.get(regName).set(csrBits,String.format("%X", val));
  }
  
  public void set(String regName, boolean val)
  {
    map.get(regName).set(csrBits,val);
  }
      
  
  /**
   * Gets the CLARO register fields as an array of 16 bytes.
   * @return Array of 16 bytes
   */
  public byte[] toByteArray()
  {
    // BitSet.toByteArray drops trailing zero bytes, so copyOfRange pads the result back to 16 with
    // zeros.
    return Arrays.copyOfRange(csrBits.toByteArray(), 0, 16);
  }
  
  /**
   * Print all fields of a register set
   */
  public static void decode(BitSet b)
  {
    if(b == null) return;
    for(RegisterDescriptor r : descriptors)
    {
      System.out.println(r.getName() + ": " + r.get(b));
    }
  }
  
  /**
   * Prepare SPI (spi_mux) interface to write/read a register.
   * Instead of doing write/read, it prepares the SCA to generate the SPI command, 
   * and these are executed as part of a transaction list.
   * @param writeNotRead If true, do a write; else a read.
   */
  public void prepareSpi(boolean writeNotRead)
  {
    // Works on a copy, so sca.gpioOut itself is not changed here.
    BitSet gpioOutTmp = (BitSet)sca.gpioOut.clone();
      
    //Enable WRITE and FEB, if required
    if(writeNotRead)
    {
      gpioOutTmp.set(writeEnableGpio); 
    }
    else
    {
      gpioOutTmp.clear(writeEnableGpio);
    }
      
    // enable FEB
    gpioOutTmp.set(febEnableGpio);
    // Both paths make exactly 10 infoTx calls, matching the 10 per CLARO that callers allocate. In
    // a read, the four MISO reads are calls 6..9 counting from 0, which ClaroControl.verify
    // indexes.
    sca.infoTx("GPIO_W_DATAOUT", gpioOutTmp);

    byte[] csrToBeWritten = Arrays.copyOfRange(csrBits.toByteArray(), 0, 16);
    sca.infoTx("SPI_W_CTRL", 0x1000 | 0x0000);
    // Selects only this chip; claro 3 gives 1<<3 = 0x08.
    sca.infoTx("SPI_W_SS", 1<<claro);
    int beg=0;
    if(writeNotRead)
    {
      // Bytes 0..3, 4..7, 8..11 and 12..15 go to MOSI0..MOSI3 in that order.
      sca.infoTx("SPI_W_MOSI0", Arrays.copyOfRange(csrToBeWritten, beg, beg+4)); beg+=4;
      sca.infoTx("SPI_W_MOSI1", Arrays.copyOfRange(csrToBeWritten, beg, beg+4)); beg+=4;
      sca.infoTx("SPI_W_MOSI2", Arrays.copyOfRange(csrToBeWritten, beg, beg+4)); beg+=4;
      sca.infoTx("SPI_W_MOSI3", Arrays.copyOfRange(csrToBeWritten, beg, beg+4)); beg+=4;
    }

    sca.infoTx("SPI_GO", 0);
    sca.infoTx("SPI_W_SS", 0);
      
    // disable FEB
    gpioOutTmp.clear(febEnableGpio);
    sca.infoTx("GPIO_W_DATAOUT", gpioOutTmp);
    
   // Read: we need read MISO from this
    if(!writeNotRead)
    {
      // The same 4-byte array is passed to all four reads. The readback is later fetched by
      // transaction position.
      byte[] b = new byte[4];
      
      sca.infoTx("SPI_R_MISO0", b); 
      sca.infoTx("SPI_R_MISO1", b); 
      sca.infoTx("SPI_R_MISO2", b); 
      sca.infoTx("SPI_R_MISO3", b); 
    }

    //Reset WRITE, if it was set
    gpioOutTmp.clear(writeEnableGpio);
  }

  
  /**
   * Perform SPI (spi_mux) interface to write/read a register.
   * @param writeNotRead If true, do a write; else a read.
   */
  public void doSpi(boolean writeNotRead)
  {
    // Sized for the 10 transactions prepareSpi queues for one CLARO.
    sca.allocateTxRxBuffers(10);
    prepareSpi(writeNotRead);
    sca.putBytes(0, true);
  }
  

  /**
   * Verify that the BitSet of the CLARO class matches the argument.
   * @param claroArray First 104 bits of this array will be used in comparison; rest ignored.
   * @return true if it matches; false otherwise.
   */
  public boolean verify(byte[] claroArray)
  {
    BitSet readBits = BitSet.valueOf(claroArray);
    // create a mask for only effective 104 bits
    BitSet mask = new BitSet();
    // 104 bits = 13 bytes. Readback bits from 104 upward are ignored, but csrBits is not masked,
    // so any set bit there in csrBits makes the comparison fail.
    mask.set(0, 104);
    readBits.and(mask);
    boolean v = readBits.equals(csrBits);
    if(!v)
    {
      System.err.println("csrBits="+csrBits);
      // readBits is overwritten, so its set bits now mark the mismatching positions.
      readBits.xor(csrBits);
      System.err.println("Differences: " + readBits);
    }
    return(v);
  }
  
  /**
   * Set a random but consistent set of register values.
   * @param seed Random seed
   */
  public void setRandom(int seed)
  {
    int chSeed;
    for(int ich=0; ich<8; ich++)
    {
      // chSeed equals seed for every channel, so all 8 channels get identical values. Bit 0 feeds
      // both threshold and enable. Example seed 0xC5: threshold 5, enable 1, attenuation 3,
      // hysteresis 0, offset 1, testpulse-disable 0; mux-address 5, testpulse-enable 1,
      // seu-count-reset 1.
      chSeed = seed;
      set("ch."+ich+".threshold", (chSeed & 0x3f) );
      set("ch."+ich+".enable",    (chSeed & 0x1) );
      set("ch."+ich+".attenuation",    ((chSeed >> 6) & 0x3) );
      set("ch."+ich+".hysteresis-enable",   ((chSeed >> 1) & 0x1) );
      set("ch."+ich+".threshold-offset", ((chSeed >> 2) & 0x1) );
      set("ch."+ich+".testpulse-disable",   ((chSeed >> 3) & 0x1) );
    }
    set("mux-address",                (seed & 0x7) );  
    set("seu-generate-enable",        ((seed >> 3) & 0x1) );
    set("internal-correction",        ((seed >> 4) & 0x1) );
    set("aux-testpulse",              ((seed >> 5) & 0x1) );
    set("testpulse-enable",           ((seed >> 6) & 0x1) );
    set("seu-count-reset",            ((seed >> 7) & 0x1) );
  }

  /**
   * Test method.
   * @param args Script arguments.
   */
  public static void main(String[] args)
  {
    System.out.println(csrSize);

    for(RegisterDescriptor r : descriptors)
    {
      System.out.println(r.getName());
    }
  }

}
