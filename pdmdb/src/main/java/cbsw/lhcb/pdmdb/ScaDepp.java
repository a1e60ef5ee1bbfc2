/*
 * Builds batches of fixed-size command frames in a transmit buffer, writes them through RegisterIo
 * at deppBaseTx, and reads replies from deppBaseRx. A caller first sizes the buffers for n frames
 * with allocateTxRxBuffers, appends frames with infoTx, then flushes the batch with putBytes; for
 * reads it then fetches reply bytes with getBytes or io.get and picks fields out with
 * getResponseBytes. Each infoTx call takes its layout from the Sca and ScaRx descriptors and
 * advances the shared id and sequence counters. GPIO output, GPIO direction and ADC current-source
 * bits are cached in BitSets and resent whole on each change. The static entry points act on the
 * most recently constructed instance.
 */
package cbsw.lhcb.pdmdb;

import cbsw.RegisterIo;
import cbsw.RegisterIoException;
import cbsw.gui.Histogram;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.swing.JTextArea;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
class ScaDepp
{
	 /**
	  * Set by every constructor call; gpioControl and getAdc(String[]) dereference it, so an
	  * instance must exist before they run.
	  */
	 static ScaDepp staticThis;
	 Preferences prefs;
	 RegisterIo io;
	 @XmlAttribute(name="deppBaseRx")  int deppBaseRx;
	 @XmlAttribute(name="deppBaseTx")  int deppBaseTx;
	 /**
	  * Three-bit frame sequence number, wrapped from 8 back to 0 after each frame; connect and
	  * reset zero it.
	  */
	 byte hdlcSeqTx = 0;
	 @XmlAttribute(name="hdlcAddress") byte scaHdlcAddress;
	 /**
	  * Transaction id placed in each frame; the increments in infoTx and sendRaw jump from 0xFE
	  * straight to 1, so they never produce 0xFF or 0.
	  */
	 @XmlAttribute(name="id") byte scaId;
	 /**
	  * Used in setup as the divisor in 20000/spiFrequency, so zero there throws
	  * ArithmeticException.
	  */
	 @XmlAttribute(name="spiFrequency") int spiFrequency;
	 /**
	  * Transmit layout: 4 header bytes (length, address), then 16 bytes per frame, then one
	  * trailing byte that must stay zero.
	  */
	 ByteBuffer scaTx;
	 /**
	  * Holds 4 reply-offset bytes per frame queued by infoTx, so a batch sized for n frames takes
	  * at most n infoTx calls.
	  */
	 ByteBuffer scaRx;
	 boolean debug = false;
	 JTextArea textArea;
	 
	 public BitSet gpioOut;
	 public BitSet gpioDirection;
	 public BitSet adcCurrentSource;
	 
	 public ScaDepp()
	 {
		 staticThis = this;
		 prefs = Preferences.userNodeForPackage(ScaDepp.class).node("SCA");
		 
		 gpioDirection = new BitSet(32);
		 gpioOut = new BitSet(32);
		 adcCurrentSource = new BitSet(32);
		 
		 // The stored int is narrowed to a byte, so only its low 8 bits are used.
		 scaHdlcAddress = (byte)prefs.getInt("sca-address",0);
		 textArea = null;	                 
	 }
	 
	 public void init(RegisterIo io)
	 {
		 this.io = io;
	 }
	 
	 public void setDebug(boolean debug)
	 {
		 this.debug = debug;
	 }
	 
	 public void setTextArea(JTextArea textArea)
	 {
		 this.textArea = textArea;
	 }
	 
	 public void allocateTxRxBuffers(int n)
	 {
		 // For n=8 this gives 133 bytes, and 133%16==5 is the length putBytes insists on; position
		 // 4 leaves room for the header.
		 scaTx = ByteBuffer.allocate(16*n+5);
		 scaTx.order(ByteOrder.LITTLE_ENDIAN);
		 scaTx.position(4);
		 scaRx = ByteBuffer.allocate(4*n);
	 }
	 
	 public void resetBuffers()
	 {
		 scaTx.clear();
		 // Repositioning after clear keeps the 4 header bytes free for putBytes.
		 scaTx.position(4);
		 scaRx.clear();
	 }
	 
	 public int getRxIndex(int n, int i)
	 {
		 // Returns the reply offset recorded for field i of frame n; an unused field was stored as
		 // 255 and reads back as -1.
		 return scaRx.get(i+4*n);
	 }
	 
	 public void showText(String s)
	 {
		 if (this.textArea==null)
		 {
			 System.out.println(s);
		 }
		 else
		 {
			 this.textArea.append(s+"\n");
		 }
	 }
	 
	 /**
	  * Tries io.get up to 51 times, stopping at the first success; after the last failure it only
	  * prints the error, and the caller cannot tell whether bytes was filled.
	  */
	 public void getBytes(int addr, byte[] bytes)
	 {
	     boolean finished, ok; int n;
	     RegisterIoException error = null;
	     finished=false; n=0;
	     while (!finished)
	     {
	        ok=true;
	        try
	        {
	          io.get(this.deppBaseRx,addr,bytes);	    	  
	        }
	        catch(RegisterIoException e)
	        {            
		        ok=false;
		        error=e;
	        }
	        if (ok) finished=true;
	        if (!finished)
	        {
	          n=n+1;
	          if (n > 50)
	          {
		         finished = true;
		         System.err.println("ScaDepp::getBytes(): DEPP exception. "+error.getDescription());
	          }
	        }
	     }
	 }
	 
	 public void showBuffer()
	 {
		byte[] b = scaTx.array();
		StringBuffer line = new StringBuffer();
		for (int i=4;i<b.length;++i)
		{
			line.append(String.format("%1$02x ",  b[i]));
			// Frames start at index 4+16k, so index 16k+3 is the last byte of a frame and each
			// printed line holds one frame.
			if (i%16==3)
			{
				System.err.println(line.toString());
				line.setLength(0);
			}
		}
	 }
	 
	 /**
	  * Pads the batch, writes the header and sends it, retrying io.put up to 11 times and printing
	  * the error and buffer if all fail. The header holds two little-endian shorts: the payload
	  * length (capacity minus 4, e.g. 17 for a one-frame buffer) and addr, with bit 15 set when
	  * manage is true.
	  */
	 public void putBytes(int addr, boolean manage)
	 {
	     int n,len,tlen;
	     
	     tlen=scaTx.capacity();
	     // Zero-fills from the end of the last frame, so unused frame bytes and the terminator go
	     // out as zeros.
	     for (n=scaTx.position();n<tlen;++n) scaTx.put((byte)0);
	     scaTx.position(0);
	     len=scaTx.capacity()-4;
	     scaTx.putShort((short)len);
	     if (manage) addr = addr | 0x8000;
	     scaTx.putShort((short)addr);
	     
	     byte[] b = scaTx.array();
	     
	     if (b.length%16!=5) 
	     {
	    	 System.err.println("ScaDepp::putBytes(): Wrong buffer length.");
	    	 return;
	     }
	     // Only a frame that overran into the final byte can make it non-zero.
	     if (b[b.length-1]!=0)
	     {
	    	 System.err.println("ScaDepp::putBytes(): Buffer incorrectly terminated.");
	    	 return;
	     }	     
	     
	     boolean ok,finished; finished=false; n=0;
	     RegisterIoException error = null;
	     while (!finished)
         {
            ok=true;
            try
            {
              io.put(this.deppBaseTx,scaTx);
            }
            catch(RegisterIoException e)
            {
	           ok=false;
	           error=e;
            }                  
            if (ok) 
	           finished=true;
            if (!finished) 
	        {
	            n=n+1;
	            if (n > 10) 
	            {
	               finished=true;
	               System.err.println("ScaDepp::putBytes(): DEPP exception. "+error.getDescription()+" Base="+this.deppBaseTx+" Addr="+addr+" Length="+b.length);
	               showBuffer();
	            }
	        }
         }
	  
	 }
	 
	 /**
	  * CRC-16 with polynomial 0x1021 and initial value 0xFFFF, fed least significant bit first;
	  * bits above 16 pile up in crc but only bits 0 to 15 are tested or returned. It is used only
	  * for the debug lines.
	  */
	 public int crc(byte[] data)
	 {
	     int crc;
	     int crcParam = 0x1021;
	     int crcInit = 0xFFFF;
	     
	     crc=crcInit;
	    
	     for (int i=0;i<data.length;++i)
	     {
	    	 for (int j=0;j<8;++j)
	    	 {
	  	       boolean bit = ((crc & 0x8000) != 0) != ((data[i] & (1 << j)) != 0);
	  	       crc = (crc << 1);
	  	       if (bit) crc=(crc ^ crcParam) | 1;
	  	       else crc=crc & 0xFFFE;	    	   
	    	 }
	     }
	     
	     // Reverse the bit order of the low 16 bits
	     int tmp=0;
	     for (int j=0;j<16;++j)
	     {
	    	tmp = tmp<<1;
	    	if ((crc & (1<<j)) !=0) tmp = tmp | 1;
	     }
	     return (tmp & 0xFFFF);
	 }
	 
	 /**
	  * Sends one frame given as hex digit pairs (an odd trailing digit is ignored). The first byte
	  * is (pairs+1)<<3; for "0102" that is 3<<3=0x18. More than 16 pairs overruns the one-frame
	  * buffer.
	  */
	 public void sendRaw(String bytes)
	 {
		 System.out.println("raw len= "+bytes.length());
		 allocateTxRxBuffers(1);
		 scaTx.put((byte)(((bytes.length()/2+1) << 3) & 0xFF));
		 for (int i=0;i<bytes.length()/2;++i)
		 {
			 scaTx.put((byte)Integer.parseInt(bytes.substring(2*i, 2*i+2), 16));
		 }
	     this.scaId=(byte)(this.scaId+1);
	     if (this.scaId==-1) this.scaId=1;
	     this.hdlcSeqTx++;
	     if (this.hdlcSeqTx==8) this.hdlcSeqTx=0;
		 putBytes(0,false); 
	 }

     public void getResponseBytes(String tag, int n, byte[] rxBuf, byte[] data)
     {
	     ScaDescriptor sdesc;
	     sdesc = ScaRx.getDescriptor(tag);
	     
	     // Each non-'-' character is a hex digit naming the destination index (mod 4); the source
	     // is byte 6+i of reply frame n. With "10--", data[1]=rxBuf[6] and data[0]=rxBuf[7].
	     for (int i=0;i<sdesc.data.length();++i)
	     {
		    if (sdesc.data.charAt(i)!='-') data[Integer.parseInt(sdesc.data.substring(i,i+1),16)%4]=rxBuf[16*n+6+i];
	     }
     }
     
	 public void infoTx(String op, int data)
	 {
		 // Splits the int little-endian, low byte first.
		 byte[] byteData = new byte[4];
		 byteData[0] = (byte)(data&0xFF);
		 byteData[1] = (byte)((data>>8)&0xFF);
		 byteData[2] = (byte)((data>>16)&0xFF);
		 byteData[3] = (byte)((data>>24)&0xFF);
		 
		 infoTx(op,byteData);
	 }
	 
	 public void infoTx(String op, BitSet data)
	 {
		 // toByteArray is only as long as the highest set bit needs; copyOfRange pads with zeros
		 // to 4 bytes, so an empty BitSet sends four zeros.
		 infoTx(op,Arrays.copyOfRange(data.toByteArray(),0,4));
	 }
	 
	 @SuppressWarnings("unused")
	 public void infoTx(String op, byte[] data)
	 {
		 ScaDescriptor tx,rx;
		 
	     tx = Sca.getDescriptor(op);
	     rx = ScaRx.getDescriptor(op);
	    
	    
	     int ntx = tx.data.length();
		 int s = 7+ntx;
		 
		 int ofs;
		 
		 // Each frame starts on a 16 byte boundary after the 4 byte header
		 ofs = (11+scaTx.position())/16;
		 // With position 4, (11+4)/16=0 gives offset 4; after an 11-byte frame the position is 15,
		 // so (11+15)/16=1 gives offset 20.
		 ofs = 16*ofs;
		 ofs = ofs+0x4;
		 scaTx.position(ofs);
		 scaTx.put((byte)(s<<3));
		 byte b;
		 scaTx.put(scaHdlcAddress);
	     b=(byte)((hdlcSeqTx & 7)<<5);
	     b=(byte)(b | (hdlcSeqTx&7)<<1);
	     scaTx.put(b);
	     scaTx.put(scaId);
	     scaTx.put(tx.channel);
	     scaTx.put(tx.length);
	     scaTx.put(tx.code);
	     
	     int n;
	     n=tx.data.length(); if (n>4) System.err.println("ScaDepp.infoTx(): Invalid tx info descriptor length.");
	     for (int i=0;i<tx.data.length();++i)
	     {
	    	 if (tx.data.charAt(i)=='-')
	    	 {
	    		 scaTx.put((byte)0);
	    	 }
	    	 else
	    	 {
	    		 // The hex digit picks the source byte of data, taken mod 4.
	    		 int ix = Integer.parseInt(tx.data.substring(i,i+1),16);
	    		 scaTx.put(data[ix%4]);	    		 
	    	 }
	     }
	     
	     n=rx.data.length(); if (n>4) System.err.println("ScaDepp.infoTx(): Invalid rx info descriptor length.");
	     // map[k] becomes the offset inside this frame's 16-byte reply where result byte k
	     // arrives, or 255 if none does; for rx data "-0", map[0]=7.
	     byte[] map = {(byte)255,(byte)255,(byte)255,(byte)255};
	     for (int i=0;i<4;++i)
	     {
             if (i<rx.data.length() && rx.data.charAt(i)!='-') 
             {
            	 map[Integer.parseInt(rx.data.substring(i,i+1),16)%4] = (byte)(6+i);
             }
	     }
	     scaRx.put(map);
	     
	     byte[] array = new byte[s];
	     scaTx.position(ofs);
	     // Reading the frame back leaves the position at ofs+s, which the next call's rounding
	     // uses to find the following slot.
	     scaTx.get(array, 0, s);
	     
	     if (this.debug)
	     {
		     StringBuffer line = new StringBuffer();
			 for (int i=0;i<s;++i)
			 {
				line.append(String.format("%1$02x",  array[i]));
			 }
			 // The CRC covers every frame byte after the leading length byte.
			 line.append(" "+op+String.format(" [seq,ch,code,crc]=[%1$02x,%2$02x,%3$02x,%4$04x]",scaId,tx.channel,tx.code,crc(Arrays.copyOfRange(array,1,array.length)))); 
			 this.showText(line.toString());
	     }
	     
	     
	     b=scaId;
	     b++; if (b==-1) b=1;
	     scaId=b;    
	     
	     hdlcSeqTx++;
	     if (hdlcSeqTx==8) hdlcSeqTx=0;
	 }
	 
	 public void sfTx(HdlcControl ctl)
	 {
         allocateTxRxBuffers(1);
	     // A three-byte control frame: length 3 in the upper bits, the address, then the control
	     // code; putBytes sets the manage bit.
	     scaTx.put((byte)(3<<3));
	     scaTx.put(scaHdlcAddress);
	     scaTx.put(ctl.code);
	     byte[] array = new byte[3];
	     scaTx.position(4);
	     scaTx.get(array, 0, array.length);
	     
	     if (this.debug)
	     {
		     StringBuffer line = new StringBuffer();
			 for (int i=0;i<array.length;++i)
			 {
				line.append(String.format("%1$02x",  array[i]));
			 }
			 line.append(" "+ctl.name()+String.format(" [crc]=[%1$04x]",crc(Arrays.copyOfRange(array,1,array.length)))); 
			 this.showText(line.toString());
		 }
	     
	     putBytes(0, true);

	 }
	 
	 public void connect()
	 {
		 // The sequence number is zeroed before the connect frame is sent.
		 hdlcSeqTx=0;
		 
		 sfTx(HdlcControl.UF_SABM);
	 }
	 
	 public void reset()
	 {
		 scaId=1;
	     hdlcSeqTx=0;
		 
		 sfTx(HdlcControl.UF_RSET);
	 }
	 
	 public HashMap<String,ScaCommandDescriptor> getMap(String group)
	 {
		 return Sca.getGroup(group);
	 }
	 
	 public void setup()
	 {
		allocateTxRxBuffers(8);
		
		infoTx("GPIO_W_DATAOUT",this.gpioOut);
		infoTx("GPIO_W_DIRECTION",this.gpioDirection);
		infoTx("SPI_W_CTRL",0);
		// With spiFrequency=1000 the divider is 20000/1000-1=19.
		infoTx("SPI_W_FREQ",(20000/this.spiFrequency - 1)&0xFFFF);
		infoTx("SPI_W_SS",0);
		infoTx("I2C_W_CTRL/0",0);
		infoTx("I2C_W_CTRL/1",0);
		infoTx("I2C_W_CTRL/2",0);
		
		putBytes(0, true);
	 }
	 
	 /**
	  * Writes three control registers and queues reads of them, waits 100 ms, then reads 48 reply
	  * bytes at receive address 48. Each readback is checked at byte 7 of its 16-byte slot against
	  * the written value, with byte 4 required to be 0. A failed read leaves the array zeroed, so
	  * the 0x3E check returns false.
	  */
	 public boolean enableInterfaces()
	 {
		boolean ok;
		allocateTxRxBuffers(6);
		infoTx("NC_W_CRB",0x3E);
		infoTx("NC_W_CRC",0);
		infoTx("NC_W_CRD",0x38);
		infoTx("NC_R_CRB",0);
		infoTx("NC_R_CRC",0);
		infoTx("NC_R_CRD",0);  
		putBytes(0, true);
		   	     	    	  
	    try {
	        Thread.sleep(100);
	    } catch (InterruptedException ex) {}
	    
	    byte[] array = new byte[48];
	    
	    try
	    {
	      io.get(this.deppBaseRx,48,array);	    	  
	    }
	    catch(RegisterIoException e)
	    {
	      System.err.println("ScaDepp::enableInterfaces(): RegisterIoException "+e.getDescription());
	    }
	    
	    ok=true;
	    
	    if (array[7]!=(byte)0x3E || array[4]!=0) ok=false;
	    if (array[23]!=0 || array[20]!=0) ok=false;
	    if (array[39]!=(byte)0x38 || array[36]!=0) ok=false;
	    
	    return ok;
	 }
	 
     /**
      * Returns bytes 6, 9 and 8 of the first reply frame as one hex string; a failed read throws
      * RuntimeException.
      */
     public String readId()
     {
         allocateTxRxBuffers(1);
         infoTx("NC_R_ID",0);
	     putBytes(0, true);
	    
	     try {
	          Thread.sleep(100);
	     } catch (InterruptedException ex) {}
	     
	     byte[] array = new byte[16];
	     
	     try
	     {
	       io.get(this.deppBaseRx,0,array);	    	  
	     }
	     catch(RegisterIoException e)
	     {
	       throw new RuntimeException("ScaDepp.readId(): RegisterIoException "+e.getDescription());
	     }
	    
	     
	     return String.format("0x%02x%02x%02x", array[6], array[9], array[8]);
     }
     
     public void setDac(int channel, byte value)
     {
    	 allocateTxRxBuffers(1);
    	 // The byte widens to int with sign extension, so 0x80 becomes 0xFFFFFF80 before the
    	 // descriptor selects which bytes to send.
    	 infoTx("DAC_W_"+channel,value);
		 putBytes(0, true);
     }
     
     public void setGpio(int bit, int value)
     {
    	 // Any value other than 1 clears the bit.
    	 if (value==1)
    		 gpioOut.set(bit);
    	 else
    		 gpioOut.clear(bit);
    	 
    	 allocateTxRxBuffers(1);
    	 infoTx("GPIO_W_DATAOUT",gpioOut);
		 
		 putBytes(0, true);
     }
          
     public void setGpioDirection(int bit, int value)
     {
    	 if (value==1)
    		 gpioDirection.set(bit);
    	 else
    		 gpioDirection.clear(bit);
    	 
    	 allocateTxRxBuffers(1);
    	 infoTx("GPIO_W_DIRECTION",gpioDirection);
		 
		 putBytes(0, true);
     }
     
     public void setAdcCurrentSource(int channel, int value)
     {
    	 if (value==1)
    		 adcCurrentSource.set(channel);
    	 else
    		 adcCurrentSource.clear(channel);
    	 
    	 allocateTxRxBuffers(1);
    	 infoTx("ADC_W_CURR",adcCurrentSource);
		 
		 putBytes(0, true);
     }
     
     /**
      * Queues six frames on the chosen bus and reads one 16-byte reply at receive address 0x50.
      * The returned byte is extracted with the I2C_R_DAT0/0 layout.
      */
     public byte readI2c(int busId, int addr7, int wData)
     {          
    
    	 allocateTxRxBuffers(6);
    	 infoTx("I2C_W_CTRL/"+busId,10);
    	 infoTx("I2C_W_DAT0/"+busId,wData);
    	 infoTx("I2C_M_7B_W/"+busId,addr7);
    	 infoTx("I2C_W_CTRL/"+busId,6);
    	 infoTx("I2C_M_7B_R/"+busId,addr7);
    	 infoTx("I2C_R_DAT3/"+busId,0);
		 putBytes(0, true);
		  
	     byte[] arrayRx = new byte[16];
		 byte[] arrayB = new byte[4];
	    
	     getBytes(0x50,arrayRx);
	     this.getResponseBytes("I2C_R_DAT0/0",0,arrayRx,arrayB);
		 
	    return arrayB[0];
     }
     
     public void writeI2c(int busId, int addr7, int wData, int waddr16)
     {
    
    	 allocateTxRxBuffers(3);
    	 infoTx("I2C_W_CTRL/"+busId,14);
    	 // The low byte of waddr16 goes to bits 16-23 above wData.
    	 infoTx("I2C_W_DAT0/"+busId,(waddr16&0xFF)<<16|wData);
    	 infoTx("I2C_M_7B_W/"+busId,addr7);
		 putBytes(0, true);
		  
	     return;
     }
     
     /**
      * Arguments come in triples (bit, "out" or anything else for input, "1" or anything else for
      * 0); an incomplete final triple is ignored and Integer.decode accepts 0x-prefixed bits.
      * After writing direction and output it reads the input register at receive address 32 and
      * appends one |0 or |1 per triple.
      */
     public static String gpioControl(String[] args)
     {
         for (int i=0;i<args.length/3;++i)
         {
        	int bit = Integer.decode(args[3*i]);
        	if (args[3*i+1].equalsIgnoreCase("out"))
        	    staticThis.gpioDirection.set(bit);
        	else
        		staticThis.gpioDirection.clear(bit);
        	if (args[3*i+2].equals("1")) 
        		staticThis.gpioOut.set(bit);
        	else
        		staticThis.gpioOut.clear(bit);        	
         }
         
    	 staticThis.allocateTxRxBuffers(3);
    	 staticThis.infoTx("GPIO_W_DIRECTION",staticThis.gpioDirection);
    	 staticThis.infoTx("GPIO_W_DATAOUT",staticThis.gpioOut);
    	 staticThis.infoTx("GPIO_R_DATAIN",0);	    		 
		 staticThis.putBytes(0, true);
		  
	     byte[] arrayRx = new byte[16];
		 byte[] arrayB = new byte[4];
	    
	     staticThis.getBytes(32,arrayRx);
	     staticThis.getResponseBytes("GPIO_R_DATAIN",0,arrayRx,arrayB);
	     
	     BitSet gpioIn = BitSet.valueOf(arrayB); 	  	    
    
	     StringBuffer b = new StringBuffer("OK|ScaDepp.gpioControl");
	     
         for (int i=0;i<args.length/3;++i)
         {
        	int bit = Integer.decode(args[3*i]);
        	if (gpioIn.get(bit)) 
        	    b.append("|1");
        	else
        		b.append("|0");
         }

		  
	     return b.toString();
     }
     
     public int getAdc(int mux)
     {
    	 allocateTxRxBuffers(3);
		 infoTx("ADC_W_CURR",adcCurrentSource);
		 infoTx("ADC_W_MUX",mux);
		 // ADC_GO is given a one-byte array.
		 infoTx("ADC_GO",new byte[]{(byte)1});	    		 
		 putBytes(0, true);
		  
		 byte[] arrayRx = new byte[16];
		 byte[] arrayB = new byte[4];
	    
	     getBytes(32,arrayRx);
		 getResponseBytes("ADC_GO",0,arrayRx,arrayB);   
		 
		 ByteBuffer buf = ByteBuffer.wrap(arrayB);
		 buf.order(ByteOrder.LITTLE_ENDIAN);
		 
		 // The four extracted bytes are read as a little-endian int.
		 return buf.getInt(0);
     }
     
     /**
      * Parses the count, current source, start and step; the fifth argument is only checked to
      * parse. It then writes adc.dat as CSV with a settings line, a header adc0..adc31 and n rows
      * of 32 readings. CREATE_NEW makes an existing file an IOException, reported as FAIL.
      */
     public static String getAdc(String[] args)
     {
    	 int n;
    	 int current_source;
    	 double current_start;
    	 double current_step;
    	 try
    	 {
    	     n                = Integer.decode(args[0]);
    	     current_source   = Integer.valueOf(args[1]);
    	     current_start    = Double.valueOf(args[2]);
    	     current_step     = Double.valueOf(args[3]);
    	     final double threshold_tolerance = Double.valueOf(args[4]);
    	 }
         catch(NullPointerException | NumberFormatException | ArrayIndexOutOfBoundsException e0)
         {
            return "FAIL|ScaDepp.getAdc|Invalid argument";         
         }
    	     
    	 if (n<1) return "FAIL|ScaDepp.getAdc|Invalid argument";
    	     
    	 try
    	 {
    	     BufferedWriter bw=Files.newBufferedWriter(TesterSequence.testDirectory.resolve(Path.of("adc.dat")),StandardOpenOption.CREATE_NEW,StandardOpenOption.WRITE);
    	     bw.write(current_source + "," + current_start + "," + current_step);
    	     bw.newLine();
    	     
    	     for (int channel=0;channel<31;++channel)
    	     {
    	    	 bw.write("adc"+Integer.toString(channel)+",");
    	     }
    	     bw.write("adc"+Integer.toString(31));
    	     bw.newLine();

    	     for (int i=0;i<n;++i)
    	     {
        	     for (int channel=0;channel<31;++channel)
        	     {
        	    	 bw.write(Integer.toString(staticThis.getAdc(channel))+",");
        	     }
        	     bw.write(Integer.toString(staticThis.getAdc(31)));
        	     bw.newLine();
    	     }
    	     bw.flush();
    	     bw.close();
    	     
    	     BufferedReader br = Files.newBufferedReader(TesterSequence.testDirectory.resolve(Path.of("adc.dat")));
             Histogram histogram = new Histogram("");
  	         try
  	         {
  	           // readStream signals the end of input with Histogram.EOFException, which is
  	           // ignored.
  	           histogram.readStream(br);
  	         }
              catch(Histogram.EOFException e)
  	         {
  	            
              }
  	         br.close();
  	         
  	         histogram.setPaint(new Color(0x3333CC));
  	         
  	         for (Comparable key: histogram.keys())
  	         {
  	  	        // Hiding every series before showing one puts a single channel in each SVG.
  	  	        histogram.hide();
  		        histogram.show(key);
	            histogram.saveAsSVG(TesterSequence.testDirectory.resolve(Path.of(key+".svg")).toFile());
  		  
  	            double m,rms;
  	            m=histogram.mean(key);
  	            rms=histogram.rms(key);
                TesterSequence.testSummaryXml.write(String.format("<adc id=\"%s\" mean=\"%.2f\" rms=\"%.2f\" />\n", key, m, rms));
  	         }
  	         TesterSequence.testSummaryXml.flush();
    	     return "OK|ScaDepp.getAdc";
    	 }
         catch(IOException e1)
         {
        	 return "FAIL|ScaDepp.getAdc|IO exception";
         }
     }
}
