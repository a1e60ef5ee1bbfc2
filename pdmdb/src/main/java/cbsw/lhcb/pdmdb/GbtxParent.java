/*
 * Holds one GBTX's configuration image as a bit set, edits it field by field through register
 * descriptors, and moves bytes to and from the chip through the abstract get and put that
 * subclasses provide. csrBitSet is the working image: it is loaded from the file named in
 * preferences when setName runs, changed in memory by set and the preset methods, and sent to the
 * device only by load, configure or the named put. rdBitSet holds the last image read back by
 * readConfiguration and feeds showStatus, Decode and verify, so a read must come first. makePanel
 * builds the Swing controls that call these methods and needs name set beforehand.
 */
package cbsw.lhcb.pdmdb;

import cbsw.RegisterIo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.BitSet;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
abstract class GbtxParent {

	@XmlAttribute(name="txBaseAddress")
	int txBaseAddress;

	@XmlAttribute(name="rxBaseAddress")
	int rxBaseAddress;

	@XmlAttribute(name="id")
	int gbtx;
	RegisterIo io;
	Preferences prefs = Preferences.userNodeForPackage(GbtxParent.class).node("GBTX");
	String 						name;
	/**
	 * Working image whose bit indices match descriptor offsets; edited by set, written by load,
	 * and replaced whole by readConfigurationFile.
	 */
	BitSet 						csrBitSet;
	/**
	 * Image read back from the device by readConfiguration; null until the first read, so
	 * showStatus needs a read before it.
	 */
	BitSet						rdBitSet;
	JTextField 					puStateTF;
	JTextField 					cfgTF;
	/**
	 * Raw bytes of the last read, kept beside rdBitSet so verify can compare byte by byte.
	 */
	byte[] 						gbtxReadBuf;

	JCheckBox gbldCB;
	JComboBox<String> regNameCB;
	JTextField regValueTF;	

	public GbtxParent() {

	}

	
	public void init(RegisterIo io) {
		this.io=io;
		
	}
	
	public void setPreferencesRoot(Preferences prefs) {
		this.prefs=prefs;
	}
		
	/**
	 * Setting the name also reloads csrBitSet, because the file path is stored under the
	 * preference key name+".file-name".
	 */
	public void setName(String name) {
		this.name=name;
		readConfigurationFile();
	}
	
	public BitSet getCsrBitSet() {
		return rdBitSet;
	}
	

	/**
	 * A component whose gridwidth is REMAINDER ends its row, giving four rows: Save, Choose and
	 * the file name; Set, register and value; Reset, Configure, GBLD, Decode and Verify; then the
	 * status field.
	 */
	public JPanel makePanel() {
		
		JPanel p= new JPanel();
		p.setName(name);
		p.setBorder(BorderFactory.createTitledBorder(name));
		p.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.VERTICAL;
		gc.anchor = GridBagConstraints.CENTER;
		gc.insets=new Insets(1, 1, 1,1);
		gc.weightx = 1.0;
		gc.weighty = 1.0;
		gc.fill = GridBagConstraints.BOTH;
		
		JButton saveB = new JButton("Save As...");
		// Saves csrBitSet as it is in memory, including edits not yet sent to the device.
		saveB.addActionListener(e -> GbtxRegisterList.write(csrBitSet) );
		gc.gridwidth = 1;
		p.add(saveB, gc);
		
		JButton chooserB = new JButton("Choose file");
		chooserB.addActionListener(e -> chooseConfigurationFile() );
		gc.gridwidth = 1;
		p.add(chooserB, gc);
		
		Preferences prefs = Preferences.userNodeForPackage(GbtxParent.class).node("GBTX");

		// Uses the same key and default as readConfigurationFile, so the field names the file the
		// image was loaded from.
		cfgTF = new JTextField(prefs.get(name+".file-name", "gbtx.gbt"));
		cfgTF.setEditable(false);
		gc.gridwidth = GridBagConstraints.REMAINDER;
		p.add(cfgTF, gc);
		
		JButton setB = new JButton("Set");
		setB.addActionListener(e -> set() );
		gc.gridwidth = 1;
		p.add(setB, gc);
		
		// Entries with "*" are expanded by set to groups 0 to 6, and bracketed entries run preset
		// methods instead of writing a value.
		regNameCB = new JComboBox<String>();
		regNameCB.setEditable(true);
		regNameCB.addItem("eport.pa.*.config");
		regNameCB.addItem("eport.pa.*.reset");
		regNameCB.addItem("eport.pa.*.0.phase");
		regNameCB.addItem("eport.pa.*.4.phase");
		regNameCB.addItem("ps.0.coarse-delay");
		regNameCB.addItem("ps.0.fine-delay");
		regNameCB.addItem("xpll.frequency-trim");
		regNameCB.addItem("efuse.update.enable");
		regNameCB.addItem("efuse.address");
		regNameCB.addItem("efuse.data");
		regNameCB.addItem("[bypassXpll]");
		regNameCB.addItem("[enableXpll]");
		regNameCB.addItem("[minimal]");
		regNameCB.addItem("[setGbld]");
		regNameCB.addItem("[ecEport]");
		regNameCB.addItem("[clear]");
		gc.gridwidth = 1;
		p.add(regNameCB, gc);
		// The value is read as hex digits by the descriptor, for example "1F".
		regValueTF = new JTextField("0");
		gc.gridwidth = GridBagConstraints.REMAINDER;
		p.add(regValueTF, gc);
		
		JButton resetB = new JButton("Reset");
		resetB.addActionListener(e -> reset() );
		gc.gridwidth = 1;
		p.add(resetB, gc);
	
		
		JButton configureB = new JButton("Configure");
		configureB.addActionListener(e -> configure() );
		gc.gridwidth = 1;
		p.add(configureB, gc);
		
		gbldCB=new JCheckBox("GBLD", false);
		gc.gridwidth = 1;
		p.add(gbldCB, gc);


		JButton decodeB = new JButton("Decode");
		decodeB.addActionListener(e -> Gbtx.decode(rdBitSet) );
		gc.gridwidth = 1;
		p.add(decodeB, gc);	
		
		JButton verifyB = new JButton("Verify");
		verifyB.addActionListener(e -> verify() );
		gc.gridwidth = GridBagConstraints.REMAINDER;
		p.add(verifyB, gc);
		
		puStateTF = new JTextField(10);
		puStateTF.setEditable(false);
		gc.gridwidth = GridBagConstraints.REMAINDER;
		p.add(puStateTF, gc);
		
		return p;
	}	

	abstract public void get(byte[] data, int gbtxAddr);
	
	abstract public void put(byte[] data, int gbtxAddr);

	/**
	 * Updates the field in csrBitSet, then sends the byte-aligned bytes that cover it. For offset
	 * 13 and length 4, getBytes spans bits 8 to 23, two bytes, sent at byte address 13/8 = 1.
	 */
	public void put(String name, String hexBytes) {
		GbtxRegisterDescriptor rd = Gbtx.map.get(name);
		rd.set(csrBitSet, hexBytes);
		put(rd.getBytes(csrBitSet), rd.getOffset()/8);
	}
	
	public void set() {
		set((String) regNameCB.getSelectedItem(), regValueTF.getText());
	}

	/**
	 * Only csrBitSet changes here; nothing reaches the device until Configure or load.
	 */
	public void set(String name, String hexBytes) {
		if (name.equals("[bypassXpll]"))
			bypassXpll();
		else if (name.equals("[enableXpll]"))
			enableXpll();
		else if (name.equals("[minimal]"))
			minimal();
		else if (name.equals("[setGbld]"))
			setGbld();
		else if (name.equals("[ecEport]"))
			ecEport();
		else if (name.equals("[clear]"))
			csrBitSet.clear();
		else if (name.matches("eport\\.pa\\.\\*\\..*")) {
			// For example "eport.pa.*.reset" writes the same value to eport.pa.0.reset through
			// eport.pa.6.reset; the ec group is not included.
			for (int i = 0; i<7; i++) 
				GbtxRegisterList.get(name.replace("*", String.valueOf(i))).set(csrBitSet, hexBytes);
		}
		else
			GbtxRegisterList.get(name).set(csrBitSet, hexBytes);
	}
	
	public void setGbld() {
		
		GbtxRegisterList.get("gbld.slave-address").set(csrBitSet, "7E");	
		GbtxRegisterList.get("gbld.control").set(csrBitSet, "87");	
		
		GbtxRegisterList.get("gbld.pre-emphasis.width").set(csrBitSet, "2");	
		
		GbtxRegisterList.get("gbld.modulation-current").set(csrBitSet, "20");
		GbtxRegisterList.get("gbld.bias-current").set(csrBitSet, "20");		
		GbtxRegisterList.get("gbld.pre-emphasis.rising-height").set(csrBitSet, "8");
		GbtxRegisterList.get("gbld.pre-emphasis.falling-height").set(csrBitSet, "8");	
		
		GbtxRegisterList.get("gbld.pre-emphasis.mask").set(csrBitSet, "3");
		GbtxRegisterList.get("gbld.modulation-current.mask").set(csrBitSet, "3F");
		GbtxRegisterList.get("gbld.bias-current.mask").set(csrBitSet, "FF");
		
		GbtxRegisterList.get("gbld.pre-driver.bias").set(csrBitSet, "4");
	}
	
	public void enableXpll() {
		GbtxRegisterList.get("xpll.enable").set(csrBitSet, true);
		GbtxRegisterList.get("xpll.phase-detector.enable").set(csrBitSet, true);
		GbtxRegisterList.get("xpll.auto-restart.enable").set(csrBitSet, false);
		GbtxRegisterList.get("xpll.control-override").set(csrBitSet, true);
		GbtxRegisterList.get("xpll.gm-select").set(csrBitSet, "A");
		GbtxRegisterList.get("xpll.cp").set(csrBitSet, "B");
		GbtxRegisterList.get("cm.refclk.select").set(csrBitSet, "1");
	}
	
	/**
	 * Unlike enableXpll, this turns the xPLL and its phase detector off, sets frequency trim 5D
	 * and cp 0; both leave auto-restart off and control override on.
	 */
	public void bypassXpll() {
		GbtxRegisterList.get("xpll.enable").set(csrBitSet, false);
		GbtxRegisterList.get("xpll.phase-detector.enable").set(csrBitSet, false);
		GbtxRegisterList.get("xpll.auto-restart.enable").set(csrBitSet, false);
		GbtxRegisterList.get("xpll.control-override").set(csrBitSet, true);
		GbtxRegisterList.get("xpll.frequency-trim").set(csrBitSet, "5D");
		GbtxRegisterList.get("xpll.gm-select").set(csrBitSet, "A");
		GbtxRegisterList.get("xpll.cp").set(csrBitSet, "0");
		GbtxRegisterList.get("cm.refclk.select").set(csrBitSet, "1");
	}
	
	/**
	 * Starts from a cleared image, so every field not named here ends up zero; ecEport is applied
	 * last.
	 */
	public void minimal() {
		csrBitSet.clear();

		
		GbtxRegisterList.get("watchdog.enable").set(csrBitSet, true);
		GbtxRegisterList.get("watchdog.startup-timeout-enable").set(csrBitSet, true);
		GbtxRegisterList.get("xpll.control-override").set(csrBitSet, true);
		GbtxRegisterList.get("xpll.frequency-trim").set(csrBitSet, "5D");
		GbtxRegisterList.get("xpll.gm-select").set(csrBitSet, "A");
		GbtxRegisterList.get("cm.refclk.select").set(csrBitSet, "1");
		
		GbtxRegisterList.get("serialiser.lock-time").set(csrBitSet, "6");
		GbtxRegisterList.get("serialiser.unlock-time").set(csrBitSet, "3");
		GbtxRegisterList.get("serialiser.current").set(csrBitSet, "8");
		GbtxRegisterList.get("serialiser.resistor").set(csrBitSet, "2");
		GbtxRegisterList.get("tx.select-positive-edge").set(csrBitSet, "1");
		
		GbtxRegisterList.get("deserialiser.resistor").set(csrBitSet, "d");
		GbtxRegisterList.get("rx.valid-headers").set(csrBitSet, "f");
		GbtxRegisterList.get("rx.max-invalid-headers").set(csrBitSet, "4");
		GbtxRegisterList.get("rx.min-valid-headers").set(csrBitSet, "8");
		GbtxRegisterList.get("rx.select-i1").set(csrBitSet, "2");
		GbtxRegisterList.get("rx.frequency-detector").set(csrBitSet, "2");
		GbtxRegisterList.get("rx.phase-detector").set(csrBitSet, "4");
		
		GbtxRegisterList.get("rx.switch.0").set(csrBitSet, "1");
		GbtxRegisterList.get("rx.switch.1").set(csrBitSet, "1");
		GbtxRegisterList.get("rx.switch.2").set(csrBitSet, "1");
		
		GbtxRegisterList.get("tx.switch.0").set(csrBitSet, "1");
		GbtxRegisterList.get("tx.switch.1").set(csrBitSet, "1");
		GbtxRegisterList.get("tx.switch.2").set(csrBitSet, "1");
		
		GbtxRegisterList.get("efuse.update.enable").set(csrBitSet, "1");
		
		ecEport();
		

	}

	/**
	 * Sets only the ec e-port fields and ec mode, leaving the rest of the image as it is.
	 */
	public void ecEport( ) {
		GbtxRegisterList.get("eport.pa.ec.config").set(csrBitSet, "d");
		GbtxRegisterList.get("eport.pa.ec.enable").set(csrBitSet, "1");
		GbtxRegisterList.get("eport.pa.ec.termination").set(csrBitSet, "1");
		GbtxRegisterList.get("eport.pa.coarse-lock").set(csrBitSet, "1");
		GbtxRegisterList.get("eport.ec.mode").set(csrBitSet, "1");
	}
		
	public void chooseConfigurationFile() {
		Preferences prefs = Preferences.userNodeForPackage(GbtxParent.class).node("GBTX");
		JFileChooser fc = new JFileChooser(prefs.get("chooser.gbtx.dir", "."));
		FileNameExtensionFilter filter = new FileNameExtensionFilter("GBTX config files (GBT)", "gbt");
		fc.setFileFilter(filter);	
		
		// Cancelling, or picking something that is not a regular file, leaves preferences and the
		// image unchanged.
		if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)	return;
 
		if (!fc.getSelectedFile().isFile()) return;			

		prefs.put("chooser.gbtx.dir", fc.getSelectedFile().getParent());
			
		prefs.put(name+".file-name", fc.getSelectedFile().getAbsolutePath());
		cfgTF.setText(prefs.get(name+".file-name", "gbtx.gbt"));
		// Rereading replaces csrBitSet, so edits made with Set and not saved are lost.
		readConfigurationFile();
	}
	
	public void readConfigurationFile() {
		Preferences prefs = Preferences.userNodeForPackage(GbtxParent.class).node("GBTX");
		System.err.println("GbtxParent.readConfigurationFile(): "+prefs.get(name+".file-name", "gbtx.gbt"));
		// A file that cannot be opened yields an empty BitSet, which reads as an all-zero image.
		csrBitSet=GbtxRegisterList.read(prefs.get(name+".file-name", "gbtx.gbt"));
	}

	public String showStatus() {				
		String stateS;
		// The descriptor returns the field as a hex string, parsed here in base 16; a state beyond
		// the fsmStates list falls back to "Unknown".
		int state=Integer.parseInt(GbtxRegisterList.get("powerup-fsm-state").get(rdBitSet), 16);
		try {
			stateS=Gbtx.fsmStates.get(state);
		} catch(IndexOutOfBoundsException e) {
			stateS = "Unknown";
			System.err.println("GbtxParent.showStatus: Unknown state "+state);
		}
		String serial=GbtxRegisterList.get("fuse.serial").get(rdBitSet);
		String xPllLock=GbtxRegisterList.get("xpll.locked").get(rdBitSet);
		puStateTF.setText(String.format("[0x%s] %s xPllLock=%s", serial, stateS, xPllLock));

		return "0x"+serial+"|"+stateS+"|"+xPllLock;
	}


	void load() {
		// toByteArray drops trailing zero bytes and copyOfRange pads them back with zeros, so
		// exactly 366 bytes go to address 0.
		put(Arrays.copyOfRange(csrBitSet.toByteArray(), 0, 366), 0);
	}

	/**
	 * Asserts the reset bit of every e-port group and the ec group, writes the whole image, then
	 * clears those bits and writes it again, so each reset is pulsed once.
	 */
	public void configure() {
		System.out.println("GbtxParent.configure(): Writing master GBTX configuration");
		
		// put also writes these bits into csrBitSet, so both full loads below carry the watchdog
		// disabled.
		put("watchdog.enable", "0");
		put("watchdog.startup-timeout-enable", "0");
		
		for (int p=0; p<7; p++) {
			GbtxRegisterList.get("eport.pa."+p+".reset").set(csrBitSet, "1");
		}
		GbtxRegisterList.get("eport.pa.ec.reset").set(csrBitSet, "1");
		load();
		
		for (int p=0; p<7; p++) {
			GbtxRegisterList.get("eport.pa."+p+".reset").set(csrBitSet, "0");
		}
		GbtxRegisterList.get("eport.pa.ec.reset").set(csrBitSet, "0");
		load();
		
		// Afterwards csrBitSet holds the watchdog enabled and all e-port resets cleared, matching
		// the device.
		put("watchdog.enable", "1");
		put("watchdog.startup-timeout-enable", "1");
		
	}
	
	/**
	 * BitSet.valueOf puts bit i of byte k at index 8k+i, the same layout as csrBitSet, so
	 * descriptor offsets apply to both images.
	 */
	public void readConfiguration() {
		// create the read buffer
		gbtxReadBuf = new byte[436];
		// read configuration to read buffer
		get(gbtxReadBuf,0);
		// copy read buffer to BitSet for decoding
		rdBitSet = BitSet.valueOf(gbtxReadBuf);
	}
	
	public void reset() {
		//Writes test bytes to the fuse register.
		//Reads back value and compare
		//Used to verify the I2C (dis-)connection
	    
		System.err.println("I2C r/w test");
		
		// The byte counter stops at 99, below the byte maximum of 127, so it never wraps.
		for (byte i=0; i<100; i++) {
		    
			byte[] wrBuf = new byte[3];
			wrBuf[0]=i;
			wrBuf[1]=i;
			wrBuf[2]=i;
		    
			// Each pass writes three bytes and reads them back at the same address; mismatches are
			// only printed and the loop continues.
			put(wrBuf, 0xEE);
		    
			byte[] rdBuf = new byte[3];
			get(rdBuf,0xEE);
		    
			if (rdBuf[0] != i) System.err.println("Fuse address LSB error "+i+" "+rdBuf[0]);
			if (rdBuf[1] != i) System.err.println("Fuse address MSB error "+i+" "+rdBuf[1]);
			if (rdBuf[2] != i) System.err.println("Fuse value error "+i+" "+rdBuf[2]);
		    
		}		
		 
	}
				
	public String verify() {
		try {
			readConfiguration(); // read GBTX to byte buffer and copy it to BitSet
			showStatus(); 
			
			// The expected image is padded to 366 bytes and the read buffer is 436, so every index
			// used below stays in range.
			byte[] expectedVal=Arrays.copyOfRange(csrBitSet.toByteArray(),0,366);
		    	
			int i=0;
			for (byte b : expectedVal) {
				if (b!=gbtxReadBuf[i]) { 
					System.err.println(String.format("[%03d] %02X!=%02X", i, gbtxReadBuf[i], b)); 
				}
				i++;
			}
		    
		    // Dumps every non-zero byte read over the same range, giving its index in decimal and
		    // hex.
		    i=0;
			System.err.println("--- Non-zero bytes ---");
		    for (byte b : expectedVal) {			    	
		    	if (gbtxReadBuf[i]!=0) { 
		    		System.err.println(String.format("[%03d,%03x] %02X", i, i, gbtxReadBuf[i])); 
		    	}
		    	i++;
		    }
		    System.err.println("----------------------");		    
			
    		// Mismatches go only to standard error; the result is "OK" whenever no exception
    		// occurs.
    		return "OK";
    	} catch (Exception e) {
    		// Any failure, including one from showStatus, is rethrown unchecked with this prefix.
    		throw new RuntimeException("GbtxParent.verify(): "+e.getMessage());
    	}
    
	}
	


}
