package cbsw.lhcb;

import cbsw.RegisterDescriptor;
import cbsw.adept.JniAdeptDepp;

import java.awt.Color;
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
 * Chimaera2 Depp MIIM monitor and control class.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class MiimDepp
{
	/**
	 * Instance of Depp class for non-static Depp access.
	 */
	JniAdeptDepp	depp;
	
	/**
	 * Base address of MIIM.
	 */
	@XmlAttribute
	int				baseAddress;

	/**
	 * Size of CSR, in bytes.
	 */
	@XmlAttribute
	int				csrSize;

	/**
	 * ArrayList of register descriptors.
	 */
	@XmlElement(name = "register")
	@XmlElementWrapper(name = "registers")
	ArrayList<RegisterDescriptor>	registerDescriptors;
	
	/**
	 * HashMap of register descriptors, keyed on name.
	 */
	HashMap<String,RegisterDescriptor>	registerMap;
	
	/**
	 * CSR byte array
	 */
	byte[]				csr;

	/**
	 * CSR BitSet
	 */
	BitSet				csrBitSet;

	/**
	 * Miim display widgets
	 */
	JButton			phyLinkJB;
	JButton			phy10JB;
	JButton			phy100JB;
	JButton			phy1000JB;
	JButton			phyFullDuplexJB;
	JButton			phyHalfDuplexJB;
	JLabel			modeSelectJL;

	public void init(JniAdeptDepp depp)
	{
		this.depp = depp;
		
		// csrSize comes from the XML and defaults to 0. It must be even, because cache fills two
		// bytes per read.
		csr = new byte[csrSize];
		
		// Generate a HashMap of registers, keyed on name
		registerMap = new HashMap<String,RegisterDescriptor>();
		// A later descriptor with the same name replaces an earlier one.
		for (RegisterDescriptor rd : registerDescriptors)
			registerMap.put(rd.getName(), rd);
	}

	/**
	 * Cache status CSR.
	 */
	public void cache()
	{
		byte[] b = new byte[2];
		
		try
		{
			// One 2-byte read per step at byte offset i. For example, csrSize 6 reads offsets 0, 2
			// and 4.
			for (int i = 0; i < csrSize; i += 2)
			{
				depp.getBytes(baseAddress, i, b);
				csr[i] = b[0]; csr[i+1] = b[1];
			}
			// Bit 8n+k of the set is bit k of csr[n]. A read failure is thrown, so update() stops
			// before it changes any widget.
			csrBitSet = BitSet.valueOf(csr);
		}
		catch (JniAdeptDepp.DeppException e)
		{
			throw new RuntimeException("MiimDepp.cache(): " + e.getMessage());
		}
	}

	/**
	 * Update widgets with info from control registers.
	 */
	void update()
	{
		// Update cache
		cache();
		
		// Build mode select string
		String selectString;
		
		// A field counts as set only when its string is exactly "01".
		if (get("phy.select.auto-negotiation").equals("01"))
			selectString = "Requested mode: Auto";
		else
		{
			String duplexString;
			String speedString;
			
			if (get("phy.select.duplex").equals("01"))
				duplexString = "Requested mode: Full duplex";
			else
				duplexString = "Requested mode: Half duplex";
			
			// The msb,lsb pair gives speed: 1,0 is 1000, 0,1 is 100, 0,0 is 10, and 1,1 is
			// reserved.
			if (get("phy.select.speed.msb").equals("01"))
			{
				if (get("phy.select.speed.lsb").equals("01"))
					speedString = ", Reserved";
				else
					speedString = ", 1000Mb/s";
			}
			else
			{
				if (get("phy.select.speed.lsb").equals("01"))
					speedString = ", 100Mb/s";
				else
					speedString = ", 10Mb/s";
			}

			selectString = duplexString + speedString;
		}
		modeSelectJL.setText(selectString);
		
		// Update link-status widget
		if (get("phy.link-status").equals("01"))
			phyLinkJB.setBackground(Color.green);
		else
			phyLinkJB.setBackground(Color.lightGray);
		
		if (get("phy.duplex").equals("01"))
		{
			phyFullDuplexJB.setBackground(Color.green);
			phyHalfDuplexJB.setBackground(Color.lightGray);
		}
		else
		{
			phyFullDuplexJB.setBackground(Color.lightGray);
			phyHalfDuplexJB.setBackground(Color.green);
		}

		if (get("phy.10baset").equals("01"))
			phy10JB.setBackground(Color.green);
		else
			phy10JB.setBackground(Color.lightGray);

		if (get("phy.100basetx").equals("01"))
			phy100JB.setBackground(Color.green);
		else
			phy100JB.setBackground(Color.lightGray);

		if (get("phy.1000baset").equals("01"))
			phy1000JB.setBackground(Color.green);
		else
			phy1000JB.setBackground(Color.lightGray);
	}
	
	/**
	 * @param name			Name of register.
	 * @return				Hex string value of register.
	 */
	public String get(String name)
	{
		// An unknown name, or a call before the first successful cache, throws
		// NullPointerException.
		return registerMap.get(name).get(csrBitSet);
	}

	/**
	 * Sets a register in the Miim block.
	 * No exceptions are generated if this doesn't work.
	 * @param registerNumber				Register number.
	 * @param value							Register value.
	 */
	public void writeRegister(int registerNumber, int value)
	{
		byte[] b = new byte[2];
		
		// Low byte first; bits above 16 are dropped. For example, 0x1234 gives b[0]=0x34 and
		// b[1]=0x12. Register n sits at byte offset 2n.
		b[0] = (byte)(value & 0xFF);
		b[1] = (byte)((value >> 8) & 0xFF);
		
		try
		{
			depp.put1(baseAddress, 2 * registerNumber, b);
		}
		catch (JniAdeptDepp.DeppException e)
		{
		}
	}

	/**
	 * Gets a register in the Miim block.
	 * No exceptions are generated if this doesn't work.
	 * @param registerNumber				Register number.
	 * @return								Register value, as a hex string.
	 */
	public String readRegister(int registerNumber)
	{
		byte[] b = new byte[2];
		
		try
		{
			depp.getBytes(baseAddress, 2 * registerNumber, b);
		}
		catch (JniAdeptDepp.DeppException e)
		{
		}
		// High byte is printed first, so b[1]=0x12 and b[0]=0x34 give "1234". A failed read leaves
		// zeros, giving "0000", the same as a zero register.
		return String.format("%02X%02X", b[1], b[0]);
	}
	
	/**
	 * Build makePanel for Miim
	 */
	public JPanel makePanel()
	{
		// Main panel
		JPanel mainPanel = new JPanel();
		
		// Status widgets
		modeSelectJL = new JLabel("Requested mode: Unknown");
		mainPanel.add(modeSelectJL);
		phyLinkJB = new JButton("Link");
		// The buttons have no listeners and are disabled; they serve only as coloured indicators.
		phyLinkJB.setEnabled(false);
		mainPanel.add(phyLinkJB);

		// Duplex-status widgets
		phyFullDuplexJB = new JButton("Full Duplex");
		phyFullDuplexJB.setEnabled(false);
		mainPanel.add(phyFullDuplexJB);
		phyHalfDuplexJB = new JButton("Half Duplex");
		phyHalfDuplexJB.setEnabled(false);
		mainPanel.add(phyHalfDuplexJB);

		// Speed widgets
		phy10JB = new JButton("10Base-T");
		phy10JB.setEnabled(false);
		mainPanel.add(phy10JB);

		phy100JB = new JButton("100Base-TX");
		phy100JB.setEnabled(false);
		mainPanel.add(phy100JB);

		phy1000JB = new JButton("1000Base-T");
		phy1000JB.setEnabled(false);
		mainPanel.add(phy1000JB);

		return mainPanel;
	}
}
