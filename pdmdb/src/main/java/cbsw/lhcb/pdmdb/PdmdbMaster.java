/*
 * Combines an XML-bound SCA interface, a control board and lists of EC and DTM controllers into
 * one object, and builds a Swing panel from their sub-panels. init hands the register I/O to the
 * SCA interface, and every controller is then initialised with that SCA object, so the XML-bound
 * fields must be filled first. CLARO settings are loaded from, or saved to, an SPI file whose path
 * is kept in preferences. A background worker writes random values to enabled CLARO groups and
 * verifies them. The static commands configureDtm and programFpga use the instance set by
 * setStaticPdmdbMaster and return "OK|..." or "FAIL|..." strings.
 */
package cbsw.lhcb.pdmdb;

import cbsw.RegisterIo;
import cbsw.gui.GuiJPanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With XmlAccessType.NONE only the four annotated fields are bound; io, scaControl and the GUI
 * fields are not.
 */
@XmlRootElement(name = "pdmdb")
@XmlAccessorType(XmlAccessType.NONE)
public class PdmdbMaster {
    RegisterIo io;
    @XmlElement(name = "sca")	ScaDepp sca;
    @XmlElement(name = "db") 	PdmdbControl pdmdb;
    @XmlElement(name = "ec")	List<EcControl> ecList;
    @XmlElement(name = "dtm")	List<DtmControl> dtmList;

    ScaControl scaControl = new ScaControl();
    /**
     * Read by the static test-sequence commands; it stays null until setStaticPdmdbMaster runs.
     */
    static PdmdbMaster pdmdbMaster;

    /**
     * sca must get io before anything else, because every later init call is given sca rather than
     * io.
     */
    public void init(RegisterIo io) {
	this.io = io;

	sca.init(io);
	scaControl.init(sca);
	ScaControl.setStaticSca(sca);
	pdmdb.init(sca);
	for (DtmControl dtm : dtmList) dtm.init(sca);
	for (EcControl ec : ecList) ec.init(sca);
    }

    public static void setStaticPdmdbMaster(PdmdbMaster p) { pdmdbMaster = p; }

    public ScaControl getScaControl() { return this.scaControl; }

    /**
     * In the GridBag layout, REMAINDER ends a row and RELATIVE marks the next-to-last cell. The
     * rows are: the SCA panel; Save, Choose and the file name; the test button, Loop, the Status
     * label and its field; the board panel; EC tabs; DTM tabs.
     */
    public GuiJPanel makePanel() {
	Preferences prefs = Preferences.userNodeForPackage(PdmdbMaster.class).node("SCA");
        GuiJPanel p = new GuiJPanel(prefs, "");
	p.setLayout(new GridBagLayout());
	GridBagConstraints gc = new GridBagConstraints();
	JButton b;

	gc.anchor =  GridBagConstraints.CENTER;
	gc.insets = new Insets(1,1,1,1);
	gc.weightx = 1;	gc.weighty = 1;
	gc.fill = GridBagConstraints.BOTH;
	gc.gridwidth = GridBagConstraints.REMAINDER;
	p.add(scaControl.makePanel(), gc);
	b = new JButton("Save CLARO file");
	b.addActionListener(e -> { saveClaroConfigurationFile(); });
	gc.gridwidth = 1;
	p.add(b, gc);
	b = new JButton("Choose CLARO file");
	b.addActionListener(e -> { chooseConfigurationFile(); });
	gc.gridwidth = GridBagConstraints.RELATIVE;
	p.add(b, gc);
	// Reads the same preference key that chooseConfigurationFile writes, showing "claro.spi" until
	// a file is chosen.
	claroTF = new JTextField(Preferences.userNodeForPackage(ClaroControl.class).node("SCA").get("claro.filename", "claro.spi"));
	claroTF.setEditable(false);
	gc.gridwidth = GridBagConstraints.REMAINDER;
	p.add(claroTF, gc);
	spiTestButton = new JButton("CLARO SPI test");
	// The button goes yellow while the worker runs, and done() recolours it. With Loop unticked,
	// doInBackground skips its loop and returns true, so the button turns green at once.
	spiTestButton.addActionListener(e -> { ((JButton)e.getSource()).setBackground(Color.yellow); new SpiTestTask().execute(); });
	gc.gridwidth = 1;
	p.add(spiTestButton, gc);
	spiTestLoopCB = new JCheckBox("Loop", false);
	// loop is static and volatile, so the worker thread sees the change; unticking it stops the
	// test after the current pass.
	spiTestLoopCB.addActionListener(e -> { loop = spiTestLoopCB.isSelected(); });
	gc.gridwidth = 1;
	p.add(spiTestLoopCB, gc);
	gc.gridwidth = GridBagConstraints.RELATIVE;
	p.add(new JLabel("Status", SwingConstants.RIGHT), gc);
	spiTestTF = new JTextField(10);
	spiTestTF.setEditable(false);
	gc.gridwidth = GridBagConstraints.REMAINDER;
	p.add(spiTestTF, gc);
	gc.gridwidth = GridBagConstraints.REMAINDER;
	p.add(pdmdb.makePanel(), gc);

	JTabbedPane tp = new JTabbedPane();
	for (EcControl ec : ecList) tp.add(ec.makePanel());
	gc.gridwidth = GridBagConstraints.REMAINDER;	p.add(tp, gc);

	tp = new JTabbedPane();
	for (DtmControl dtm : dtmList) tp.add(dtm.makePanel());
	gc.gridwidth = GridBagConstraints.REMAINDER;	p.add(tp, gc);

	return p;
    }
    
    JTextField claroTF;
    /**
     * Cancelling, or choosing something that is not a regular file, changes nothing; otherwise the
     * directory and path are stored before the CLARO settings are loaded.
     */
    public void chooseConfigurationFile() {
	Preferences prefs = Preferences.userNodeForPackage(ClaroControl.class).node("SCA");
	JFileChooser fc = new JFileChooser(prefs.get("claro.dir", "."));
	fc.setFileFilter(new FileNameExtensionFilter("CLARO config files (SPI)", "spi"));
	int retVal = fc.showOpenDialog(null);
	if (retVal != JFileChooser.APPROVE_OPTION) return;
	if (!fc.getSelectedFile().isFile()) return;
	prefs.put("claro.dir", fc.getSelectedFile().getParent());
	prefs.put("claro.filename", fc.getSelectedFile().getAbsolutePath());
	claroTF.setText(prefs.get("claro.filename", "claro.spi"));
	loadClaroConfiguration();
    }

    /**
     * Every CLARO of every EC is given the same file.
     */
    public void loadClaroConfiguration() {
	Preferences prefs = Preferences.userNodeForPackage(ClaroControl.class).node("SCA");
	File file = new File(prefs.get("claro.filename", "claro.spi"));
	for (EcControl ctrl: ecList)
	    for (Claro claro: ctrl.claro.claros)
		claro.set(file);
    }

    /**
     * Each CLARO's bytes are written back to back, in ecList order and then claros order. Write
     * errors are only printed.
     */
    public void saveClaroConfigurationFile() {
	JFileChooser fc = new JFileChooser();	// Create a file chooser
	fc.setFileFilter(new FileNameExtensionFilter("CLARO configuration (SPI)", "spi"));
	if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
	    try (FileOutputStream fos = new FileOutputStream(fc.getSelectedFile())) {
		for (EcControl ctrl: ecList)
		    for (Claro claro: ctrl.claro.claros)
			fos.write(claro.toByteArray());
	    } catch (IOException e) {
		System.err.println(e.getMessage());
	    }
	}
    }
    
    JButton spiTestButton;
    JCheckBox spiTestLoopCB;
    JTextField spiTestTF;
    public static volatile boolean loop = false;
    class SpiTestTask extends SwingWorker<Boolean, String> {
	public SpiTestTask() { super(); }
        @Override protected Boolean doInBackground() {
	    boolean result = true;
	    int testValue;
	    int trials = 0, errors = 0;
	    while (loop) {
		// round(256 * random()) gives 0 to 256, and the 0xff mask turns 256 into 0, so testValue
		// is 0 to 255. One value is shared by all groups in a pass.
		testValue = (int) (0xff & Math.round(256 * Math.random()));
		for (EcControl c: ecList) {
		    if (!c.claro.testEnable) continue;
		    ArrayList<Claro> claros = c.claro.claros;
		    for (Claro claro: claros)
			claro.setRandom(testValue);
		    // Allocates 10 bytes per CLARO, so a group of 8 CLAROs gets 80.
		    sca.allocateTxRxBuffers(10 * claros.size());
		    for (Claro claro: claros)
			claro.prepareSpi(true);
		    sca.putBytes(0, true);
		    // A failed check counts one error and is retried once; only a failed retry makes the
		    // result false.
		    if (!ClaroControl.verify(sca, claros)) {
			++errors;
			System.err.println("PdmdbMaster.doInBackground(): verification failed for trial " + trials + " retrying...");
			if (ClaroControl.verify(sca, claros)) System.err.println("PdmdbMaster.doInBackground(): retry OK");
			else {
			    result = false;
			    System.err.println("PdmdbMaster.doInBackground(): retry failed");
			}
		    }
		    // trials counts groups, not loop passes, so a status line is published at trials 0,
		    // 10, 20 and so on.
		    if (trials % 10 == 0) {
			publish(String.format("Trials: %d Errors: %d", trials, errors));
		    }
		    ++trials;
		}
	    }
	    return result;
	}
	@Override protected void done() {
	    try {
		// If get() throws, the button turns orange and the text field shows the exception.
		if (get()) spiTestButton.setBackground(Color.green);
		else spiTestButton.setBackground(Color.orange);
	    } catch (Exception e) { spiTestButton.setBackground(Color.orange); spiTestTF.setText(e.getMessage()); }
	}
        /**
         * Messages arrive in batches, so the field ends up showing the last one.
         */
        @Override protected void process(List<String> messages) {
	    for (String m: messages) spiTestTF.setText(m);
	}
    }

/////////////////////////////////////////////////////////////////////////////////////
//
// Test sequence commands below
//
/////////////////////////////////////////////////////////////////////////////////////

    public static String configureDtm(String[] args) {
	// args[0] is read with Integer.decode, so "0x2" works, and it indexes dtmList. Each GBTX
	// verify reply is split at "|"; an ID is stored only when the first field is "OK". The summary
	// line reads fields 1 and 2 from both replies, and only an IOException from the write is
	// turned into FAIL.
	String dn0, dn1, sa0[], sa1[];
	int dtm = Integer.decode(args[0]);
	String result;
	DtmControl dtmCtrl = pdmdbMaster.dtmList.get(dtm);

	dtmCtrl.holdAllReset();
	dtmCtrl.gbtxList.get(0).reset();
	dtmCtrl.gbtxList.get(0).configure();
	dtmCtrl.gbtxList.get(1).reset();
	dtmCtrl.gbtxList.get(1).configure();

	// An interrupt during the one-second wait is ignored.
	try { Thread.sleep(1000); }
	catch(InterruptedException e) {}

	dn0 = dtmCtrl.gbtxList.get(0).verify();
	result = "DTM" + dtm + ".GBTX0|" + dn0;
	sa0 = dn0.split("\\|");
	if (sa0.length > 1 && sa0[0].equals("OK")) {
	    PdmdbModuleTester.dtmGbtxId[dtm][0] = sa0[1];
	}
	dn1 = dtmCtrl.gbtxList.get(1).verify();
	result += "|" + "DTM" + dtm + ".GBTX1|" + dn1;
	sa1 = dn1.split("\\|");
	if (sa1.length > 1 && sa1[0].equals("OK")) {
	    PdmdbModuleTester.dtmGbtxId[dtm][1] = sa1[1];
	}
	
	try {
	    TesterSequence.testSummaryXml.write(String.format("<dtm testerModule=\"dtm%d\" gbtx0Id=\"%s\" gbtx0State=\"%s\" gbtx1Id=\"%s\" gbtx1State=\"%s\" />\n",
		dtm, sa0[1], sa0[2], sa1[1], sa1[2]));
	    result = "OK" + "|" + "PdmdbMaster.configureDtm" + "|" + result;
	} catch (IOException e) {
	    return "FAIL" + "|" + "PdmdbMaster.configureDtm";
	}

	return result;
    }

    /**
     * Returns OK without checking the outcome of program().
     */
    public static String programFpga(String[] args) {
	int dtm = Integer.decode(args[0]);

	pdmdbMaster.dtmList.get(dtm).xilS7.program();
	
	return "OK" + "|" + "PdmdbMaster.programFpga";
    }

}
