package cbsw.lhcb.chimaera2;

import cbsw.RegisterDescriptor;
import cbsw.RegisterIo;
import cbsw.RegisterIoException;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * Class to encapsulate the registers to control and access the MIIM interface.
 */
@XmlAccessorType( XmlAccessType.NONE)
public class MiimDepp {
    RegisterIo io;
    /**
     * Register window: the address low byte is at baseAddress and the high byte at baseAddress+1,
     * with 16-bit data from baseAddress+2.
     */
    @XmlAttribute
    int baseAddress;
    @XmlAttribute
    int csrSize;
    @XmlElement( name="register")
    @XmlElementWrapper( name="registers")
    ArrayList<RegisterDescriptor> registerDescriptors;	// for unmarshalling
    HashMap<String, RegisterDescriptor> registerMap;	// for fast lookup
    /**
     * Holds two bytes per MIIM register, low byte first. csrSize should be even, or the last byte
     * stays zero.
     */
    byte[] csr;		// local (cached) copy
    BitSet csrBitSet;
    
    JButton phyLinkJB;
    JButton phy10JB;
    JButton phy100JB;
    JButton phy1000JB;
    JButton phyFullDuplexJB;
    JButton phyHalfDuplexJB;
    JLabel modeSelectJL;

    /**
     * Must run before cache or get. If a register name repeats, only the last descriptor is kept.
     */
    public void init( RegisterIo io) {
	this.io = io;
	csr = new byte[ csrSize];
	registerMap = new HashMap<>();
	for( RegisterDescriptor t : registerDescriptors)
	    registerMap.put( t.getName(), t);
    }

    /**
     * Reads in the current values of the MIIM control registers and stores locally.
     */
    public void cache() {
	byte[] csrSlice = new byte[2];
	for( int i=0; i<(csrSize/2); ++i) {
	    putMiimAddress( i);
	    csrSlice = getMiimData();
	    csr[ 2*i] = csrSlice[0];
	    csr[ 2*i+1] = csrSlice[1];
	}
	// BitSet.valueOf is little-endian, so bit b of register i is at index 16*i+b. For example, bit
	// 2 of register 1 is index 18.
	csrBitSet = BitSet.valueOf( csr);
    }
    
    /*
     * Updates the appearance of the panel.
     */
    void update() {
	String s;
	// Reads the PHY afresh on every call, so each timer tick costs csrSize/2 address writes and
	// data reads.
	cache();
	if( get( "phy.select.auto-negotiation").equals( "01"))
	    s = "Requested mode: Auto";
	else {
	    if( get( "phy.select.duplex").equals( "01"))
		s = "Requested mode: Full duplex";
	    else
		s = "Requested mode: Half duplex";
	    // Speed bits msb,lsb map as follows: 00 is 10Mb/s, 01 is 100Mb/s, 10 is 1000Mb/s and 11 is
	    // reserved.
	    if( get( "phy.select.speed.msb").equals( "01"))
		if( get( "phy.select.speed.lsb").equals( "01"))
		    s = s + ", Reserved";
		else
		    s = s + ", 1000Mb/s";
	    else
		if( get( "phy.select.speed.lsb").equals( "01"))
		    s = s + ", 100Mb/s";
		else
		    s = s + ", 10Mb/s";
	}
	modeSelectJL.setText( s);
	if( get( "phy.link-status").equals( "01"))
	    phyLinkJB.setBackground( Color.green);
	else
	    phyLinkJB.setBackground( Color.lightGray);
	if( get( "phy.duplex").equals( "01")) {
	    phyFullDuplexJB.setBackground( Color.green);
	    phyHalfDuplexJB.setBackground( Color.lightGray);
	}
	else {
	    phyFullDuplexJB.setBackground( Color.lightGray);
	    phyHalfDuplexJB.setBackground( Color.green);
	}
	if( get( "phy.10baset").equals( "01"))
	    phy10JB.setBackground( Color.green);
	else
	    phy10JB.setBackground( Color.lightGray);
	if( get( "phy.100basetx").equals( "01"))
	    phy100JB.setBackground( Color.green);
	else
	    phy100JB.setBackground( Color.lightGray);
	if( get( "phy.1000baset").equals( "01"))
	    phy1000JB.setBackground( Color.green);
	else
	    phy1000JB.setBackground( Color.lightGray);
    }

    /** 
     * Retrieves a MIIM register value from the local cache.
     * @param key The MIIM register name.
     * @return A String containing the value of the MIIM register.
     */
    public String get( String key) {
	// The key must name a descriptor and cache must have run, or this throws NullPointerException.
	return registerMap.get( key).get( csrBitSet);
    }

    /**
     * Writes the MIIM address into the Chimaera MIIM interface at the base address. 
     * @param address	MIIM indirect address for access to indirectly addressed MIIM register.
     */
    public void putMiimAddress( int address) {
	ByteBuffer bb = ByteBuffer.wrap( new byte[1]);
	bb.order( ByteOrder.LITTLE_ENDIAN);
	// Example: address 5 gives 0x000A, written as 0x0A to baseAddress and then 0x00 to
	// baseAddress+1. Bit 15 of the address is lost.
	int a = (address << 1) & 0xffff;	// Register address shifted into a 16 bit address word.
	
	try{
	    bb.clear();
	    bb.put( (byte) (a & 255));
	    // flip leaves exactly the one byte remaining for io.put.
	    bb.flip();
	    io.put( baseAddress, bb);
	    bb.clear();
	    bb.put( (byte) ((a >> 8) & 255));
	    bb.flip();
	    io.put( baseAddress+1, bb);
	}
	catch( RegisterIoException e) {
	    System.err.println( "MiimDepp.putMiimAddress(): RegisterIo exception:" + e.getMessage());
	}
    }

    /**
     * Writes the 16 bit value of an indirectly addressed MIIM register into the Chimaera MIIM data interface at the base address + 2.
     * @param data	The 16 bit data register destined for indirect addressing.
     */
    public void putMiimData( int data) {
	ByteBuffer bb = ByteBuffer.wrap( new byte[2]);
	bb.order( ByteOrder.LITTLE_ENDIAN);
	
	try{
	    bb.clear();
	    // Little-endian, so 0x1234 goes out as 0x34 then 0x12. Higher bits are dropped.
	    bb.putShort( (short) (data & 0xffff));	// Convert to 16 bit value.
	    bb.flip();
	    io.put( baseAddress+2, bb);
	}
	catch( RegisterIoException e) {
	    System.err.println( "MiimDepp.putMiimData(): RegisterIo exception:" + e.getMessage());
	}
    }

    /**
     * Reads the 16 bit value of an indirectly addressed MIIM register.
     * @return The 16 bit value of the MIIM register.
     */
    public byte[] getMiimData() {
	byte[] data = new byte[2];
	
	try{
	    // Failures are thrown, so update() never shows a failed read as the link status.
	    io.get( baseAddress+2, data);
	}
	catch( RegisterIoException e) {
	    throw new RuntimeException( "MiimDepp.getMiimData(): RegisterIo exception:" + e.getMessage());
	}
	return data;
    }

    /**
     * Writes a 16 bit value into the indirectly addressed MIIM register.
     * @param address	The address of the indirectly addressed MIIM register.
     * @param data	16 bit value for the MIIM indirectly addressed register.
     */
    public void writeRegister( int address, int data) {
	putMiimAddress( address);
	putMiimData( data);
    }
    
    /**
     * Reads 16 bit value of an indirectly addressed MIIM register.
     * @param address	The address of the indirectly addressed MIIM register.
     * @return The value of the indirectly addressed MIIM register as a string of 4 ascii characters.
     */
    public String readRegister( int address) {
	byte[] result;
	
	putMiimAddress( address);
	result = getMiimData();
	// High byte first, so bytes {0x34, 0x12} give "1234". %X prints a negative byte as its
	// unsigned value.
	return String.format( "%02X%02X", result[1], result[0]);
    }
    
    public JPanel makePanel() {
	JPanel p = new JPanel();
	modeSelectJL = new JLabel( "Requested mode: Unknown");
	p.add( modeSelectJL);
	phyLinkJB = new JButton( "Link");
	// The buttons are disabled and serve only as indicators coloured by update, which needs them
	// made first.
	phyLinkJB.setEnabled( false);
	p.add( phyLinkJB);
	phyFullDuplexJB = new JButton( "Full Duplex");
	phyFullDuplexJB.setEnabled( false);
	p.add( phyFullDuplexJB);
	phyHalfDuplexJB = new JButton( "Half Duplex");
	phyHalfDuplexJB.setEnabled( false);
	p.add( phyHalfDuplexJB);
	phy10JB = new JButton( "10Base-T");
	phy10JB.setEnabled( false);
	p.add( phy10JB);
	phy100JB = new JButton( "100Base-TX");
	phy100JB.setEnabled( false);
	p.add( phy100JB);
	phy1000JB = new JButton( "1000Base-T");
	phy1000JB.setEnabled( false);
	p.add( phy1000JB);

	return p;
    }
    
}
