/*
 * Builds the Swing control and status GUI for a DAQ board and provides static text commands that
 * drive the board through two register maps. The maps are a configuration map (cfg) and a status
 * map (status), both loaded when the class loads. JAXB fills the tables, MGT controls, master link
 * and GBTX objects; init then connects them all to one register I/O handle, builds their frames
 * and starts a one-second refresh of every register table. The static command methods act on the
 * instance stored by setStaticMuDaq and report their outcome as "OK|..." or "FAIL|..." strings.
 * They therefore need setStaticMuDaq and init to have run first.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Csr;
import cbsw.RegisterIo;
import cbsw.RegisterIoTable;
import cbsw.adept.JniAdeptDepp;
import cbsw.gui.GuiJPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With XmlAccessType.NONE, JAXB binds only the fields annotated with XmlElement or
 * XmlElementWrapper. Every other field stays null or default until makePanel or init assigns it.
 */
@XmlRootElement(name="mudaq")
@XmlAccessorType(XmlAccessType.NONE)
public class MuDaq
{
    /**
     * Preferences node given to init; it supplies the pulser, latency and MGT values that
     * setStateFromPreferences copies into cfg.
     */
    Preferences prefs;
    Preferences typePrefs;
    /**
     * Swing timer created in init that calls updateTables once per second on the event dispatch
     * thread.
     */
    Timer timer;
    JniAdeptDepp depp;
    /**
     * Same object as depp, seen through its RegisterIo interface; every cfg.put and table access
     * in this class goes through it.
     */
    RegisterIo io;
    /**
     * Editable combo box holding the register name that ControlPanel.set writes; any name can be
     * typed, not only the two preset items.
     */
    JComboBox<String> regNameCB;
    JTextField regValueTF;

    /**
     * Register tables bound from the deppTables wrapper. Index 0 is the block decoded into status
     * and index 1 the block decoded by cfg, so their order in the XML matters.
     */
    @XmlElementWrapper(name="deppTables")
    @XmlElement(name="deppTable")
    ArrayList<RegisterIoTable> tableList;

    @XmlElement(name="mgt")
    ArrayList<MGTControl> mgts;

    @XmlElement(name="pdmdb")
    PdmdbMaster pdmdbMaster;

    /**
     * Frames built once in init and only shown or hidden later, through the menu items and
     * getters.
     */
    JFrame masterConfigurationJF;
    JFrame masterIcConfigurationJF;
    JFrame masterLinkJF;

    PdmdbModuleTester tester;
    JFrame testerJF;

    JMenuBar menuBar;
    GuiJPanel jP;

    @XmlElement(name="gbtx")
    GbtxDepp gbtx;

    @XmlElement(name="gbtxIc")
    GbtxIcDepp gbtxIc;

    @XmlElement(name="drp")
    DrpPanel drp;

    /**
     * Instance used by every static command method; it stays null until setStaticMuDaq is called,
     * and a command run before that throws NullPointerException.
     */
    static MuDaq muDaq;

    ScanControl scanControl = new ScanControl();

    /**
     * Must run before the ControlPanel it creates builds its pulser fields, because those fields
     * come from jP.makeTF.
     */
    public GuiJPanel makePanel()
    {
        jP = new GuiJPanel(prefs, "");
        jP.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(1,1,1,1);
        c.weightx=1;
        c.weighty=1;
        JTabbedPane tabbedPane = new JTabbedPane();
        GuiJPanel pMgt = null;
        // One tab per MGT; JTabbedPane.add(Component) takes the tab title from the component name,
        // so each tab reads "MGT." followed by the MGT id.
        for(MGTControl mgt : mgts)
        {
            pMgt = mgt.makePanel();
            pMgt.setName("MGT."+mgt.getId());
            tabbedPane.add(pMgt);
        }
        c.gridwidth=2; jP.add(tabbedPane, c);

        c.gridwidth=2; jP.add((new ControlPanel()).makePanel(), c);

        return jP;
    }

    JFrame statusFrame;

    /**
     * Order matters: the tables get io before the status frame is built, and cfg is handed to each
     * MGT. The timer starts last, so the first refresh, one second later, finds every table
     * initialised.
     */
    public void init(JniAdeptDepp depp, Preferences prefs)
    {
        this.depp = depp;
        this.io = depp;
        this.prefs = prefs;
        // Each table must receive io here before cache() or updateStatusTable() is called on it.
        for(RegisterIoTable table : tableList)
            table.init(io);
        statusFrame = GuiJPanel.makeFrame((new StatusPanel()).makePanel(), "Status");
        statusFrame.pack();
        pdmdbMaster.init(io);
        // Also publishes the master as a static instance so that code holding no reference to this
        // object can reach it.
        PdmdbMaster.setStaticPdmdbMaster(pdmdbMaster);

        for(MGTControl mgt : mgts)
            mgt.init(io,cfg);

        gbtx.setName("tcm.gbtx");
        gbtx.setPreferencesRoot(Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp"));
        masterConfigurationJF = GuiJPanel.makeFrame(gbtx.makePanel(), "TCM GBTX I2C");
        masterConfigurationJF.pack();
        gbtx.init(io);

        gbtxIc.setName("tcm.gbtx.ic");
        gbtxIc.setPreferencesRoot(Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp"));
        masterIcConfigurationJF = GuiJPanel.makeFrame(gbtxIc.makePanel(), "TCM GBTX IC");
        masterIcConfigurationJF.pack();
        gbtxIc.init(io);

        drp.init(depp);

        scanControl.init(io);

        masterLinkJF = GuiJPanel.makeFrame(pdmdbMaster.makePanel(), "Master Link");
        masterLinkJF.pack();

        tester = new PdmdbModuleTester();
        tester.init(prefs);
        testerJF = GuiJPanel.makeFrame(tester.makePanel(), "Tester commands");
        testerJF.pack();

        // Events that pile up while a refresh is slow are not merged, because coalescing is off;
        // each one triggers a full updateTables pass.
        timer = new Timer(1000, evt -> updateTables());
        timer.setInitialDelay(1000);
        timer.setCoalesce(false);
        timer.start();
    }

    public static void setStaticMuDaq(MuDaq m)
    {
        muDaq = m;
    }

    /**
     * Both register maps are parsed when the class loads. Their XML locations come from the
     * "csr-xml" and "status-xml" preferences, with a built-in default, so a parse failure shows up
     * at class initialisation.
     */
    static Csr cfg = Csr.unmarshall(Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp").get("csr-xml", "https://config.example/lhcb/muDAQ/xml/mudaq-csr-config.xml"));
    static Csr status = Csr.unmarshall(Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp").get("status-xml", "https://config.example/lhcb/muDAQ/xml/mudaq-csr-status.xml"));

    /**
     * Applies the preference state to cfg, writes the whole cfg block to the board starting at its
     * base address, and pulses the resets. After a 100 ms pause it re-reads table 1, the
     * configuration readback. The args parameter is ignored.
     */
    public static String configure(String[] args)
    {
        muDaq.setMgtStateFromPreferences();
        muDaq.setStateConfigure();
        // The whole cfg image goes out as one block at offset 0 of the base address; a failure
        // here returns FAIL before any reset is pulsed.
        try { muDaq.io.put(cfg.getBaseAddress(), 0, cfg.toByteArray(4)); }
        catch (Exception ex) { System.err.println("Mudaq.configure() Exception " + ex.getMessage()); return "FAIL|MuDaq.configure"; }
        if (reset(null).startsWith("FAIL")) return "FAIL|MuDaq.configure";
        try { Thread.sleep(100); }
        catch (InterruptedException e) {}
        muDaq.tableList.get(1).cache();
        muDaq.tableList.get(1).getCache();
        return "OK|MuDaq.configure";
    }

    /**
     * Drives each reset bit high and then low, in the order DAQ, counters, GBT. The first write
     * that throws ends the sequence and returns FAIL, so any later resets are skipped. args is
     * ignored and may be null.
     */
    public static String reset(String[] args)
    {
        try
        {
            cfg.put("daq-reset", true, muDaq.io);
            cfg.put("daq-reset", false, muDaq.io);
            cfg.put("counter-reset", true, muDaq.io);
            cfg.put("counter-reset", false, muDaq.io);
            cfg.put("gbt.reset-all", true, muDaq.io);
            cfg.put("gbt.reset-all", false, muDaq.io);
        }
        catch (Exception ex) { System.err.println("MuDaq.reset() Exception " + ex.getMessage()); return "FAIL|MuDaq.reset"; }

        return "OK|MuDaq.reset";
    }

    /**
     * args[0] equal to "i2c" selects the I2C GBTX path and any other value selects the IC path. A
     * null or empty args throws inside the try and is returned as FAIL|...|Exception.
     */
    public static String configureMasterLink(String[] args)
    {
        try
        {
            String a5, fsm;
            BitSet bitSet;

            if (args[0].equals("i2c"))
            {
                muDaq.gbtx.readConfigurationFile();
                muDaq.gbtx.configure();
                muDaq.gbtx.verify();
                bitSet = muDaq.gbtx.getCsrBitSet();
            }

            else
            {
                muDaq.gbtxIc.readConfigurationFile();
                muDaq.gbtxIc.configure();
                // Only the IC path waits 500 ms between configure and verify.
                try { Thread.sleep(500); } catch (InterruptedException ex) {}
                muDaq.gbtxIc.verify();
                bitSet = muDaq.gbtxIc.getCsrBitSet();
            }

            a5 = GbtxRegisterList.get("a5").get(bitSet);
            fsm = GbtxRegisterList.get("powerup-fsm-state").get(bitSet);
            PdmdbModuleTester.tcmGbtxId = GbtxRegisterList.get("fuse.serial").get(bitSet);
            // The summary line is written before the checks below, so failed runs are recorded
            // with their GBTX id and FSM state as well.
            TesterSequence.testSummaryXml.write(String.format("<tcm testerModule=\"tcm\" gbtxId=\"%s\" gbtxState=\"%s\" " + "/>\n", PdmdbModuleTester.tcmGbtxId, fsm));
            // The register values are compared as strings, so the check needs the exact text "a5"
            // and then the exact text "18" for the power-up FSM state.
            if (!a5.equals("a5"))
                return "FAIL|MuDaq.configureMasterLink|a5!="+a5;
            if (!fsm.equals("18"))
                return "FAIL|MuDaq.configureMasterLink|NOT_IDLE|FSM="+fsm;

            try { Thread.sleep(500); } catch (InterruptedException ex) {}

            // Re-reads table 0 after another 500 ms pause and pulls the RX header field for GBT 0
            // straight from the fresh byte buffer; any value other than "05" fails the command.
            muDaq.tableList.get(0).cache();
            byte[] buf = muDaq.tableList.get(0).getCache();
            String headerStatus = status.get("gbt.0.mgt.rx.header", buf);
            if (!headerStatus.equals("05"))
                return "FAIL|MuDaq.configureMasterLink|HEADER_INVALID";
            return "OK|MuDaq.configureMasterLink|TCM.GBTX|0x"+PdmdbModuleTester.tcmGbtxId;
        }
        catch (Exception ex) { System.err.println("MuDaq.configureMasterLink: Exception: " + ex.getMessage()); return "FAIL|MuDaq.configureMasterLink|Exception"; }
    }

    /**
     * args holds MGT index, TX flag and RX flag, each parsed with Integer.decode, so "0x" prefixes
     * are accepted and only the value 1 means on. For example {"2","1","0"} sets gt.2.txon true
     * and gt.2.rxon false, then sends MGT 2's configuration. A bad number throws
     * NumberFormatException to the caller, since there is no try block.
     */
    public static String setMgtOnOff(String[] args)
    {
        int m;
        boolean txOn, rxOn;
        m = Integer.decode(args[0]);
        txOn = Integer.decode(args[1]) == 1;
        rxOn = Integer.decode(args[2]) == 1;
        cfg.set("gt."+m+".rxon", rxOn);
        cfg.set("gt."+m+".txon", txOn);
        // Assumes list position m in mgts holds the MGT whose cfg prefix is "gt.m".
        muDaq.mgts.get(Integer.decode(args[0])).sendConfiguration();
        return "OK|MuDaq.setMgtOnOff";
    }

    /**
     * Same argument layout and parsing as setMgtOnOff, but sets the rxreset and txreset bits of
     * MGT m before sending its configuration.
     */
    public static String setMgtReset(String[] args)
    {
        int m;
        boolean txReset, rxReset;
        m = Integer.decode(args[0]);
        txReset = Integer.decode(args[1]) == 1;
        rxReset = Integer.decode(args[2]) == 1;
        cfg.set("gt."+m+".rxreset", rxReset);
        cfg.set("gt."+m+".txreset", txReset);
        muDaq.mgts.get(Integer.decode(args[0])).sendConfiguration();
        return "OK|MuDaq.setMgtReset";
    }

    public JFrame getStatusJF() { return statusFrame; }
    public JFrame getMasterConfigurationJF() { return masterConfigurationJF; }
    public JFrame getMasterIcConfigurationJF() { return masterIcConfigurationJF; }
    public JFrame getMasterLinkJF() { return masterLinkJF; }
    public JFrame getTesterJF() { return testerJF; }
    public PdmdbModuleTester getTester() { return tester; }
    public PdmdbMaster getPdmdbMaster() { return pdmdbMaster; }

    /**
     * Each item only shows a frame built in init, so the menu should be used only after init has
     * run.
     */
    public JMenu makeMasterLinkMenu(String name)
    {
        JMenuItem item;

        JMenu menu = new JMenu(name);

        item = new JMenuItem("Master I2C...");
        item.addActionListener(evt->masterConfigurationJF.setVisible(true));
        menu.add(item);

        item = new JMenuItem("Master IC...");
        item.addActionListener(evt->masterIcConfigurationJF.setVisible(true));
        menu.add(item);

        return menu;
    }

    /**
     * Buttons given a name with setName are all handled by actionPerformed, which picks the action
     * from that name. The other buttons use their own lambdas.
     */
    public class ControlPanel implements ActionListener
    {
        public JPanel makePanel()
        {
            JPanel p = new JPanel();
            p.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.VERTICAL;
            c.anchor = GridBagConstraints.CENTER;
            c.insets = new Insets(2,2,2,2);
            c.weightx=1;
            c.weighty=1;
            c.fill = GridBagConstraints.BOTH;

            JPanel pCfg = new JPanel();
            pCfg.setBorder(BorderFactory.createTitledBorder("Configuration"));

            regNameCB = new JComboBox<>();
            regNameCB.setEditable(true);
            regNameCB.addItem("daq.latency-compensation");
            regNameCB.addItem("tfctog-enable");
            c.gridwidth = 1; pCfg.add(regNameCB, c);

            regValueTF = new JTextField(8);
            c.gridwidth = 1; pCfg.add(regValueTF, c);

            JButton button = new JButton("Set");
            // Writes the value typed in regValueTF to the register named in regNameCB.
            button.addActionListener(evt -> set());
            c.gridwidth = GridBagConstraints.REMAINDER; pCfg.add(button, c);

            c.gridwidth=GridBagConstraints.REMAINDER; p.add(pCfg, c);

            JButton b = new JButton("Shutdown");
            b.setName("shutdown");
            b.addActionListener(this);
            c.gridwidth = 1; p.add(b, c);

            b = new JButton("Init");
            b.setName("init");
            b.addActionListener(this);
            c.gridwidth = 1; p.add(b, c);

            b = new JButton("Enable");
            b.setName("enable");
            b.addActionListener(this);
            c.gridwidth = 1; p.add(b, c);
            b = new JButton("Disable");
            b.setName("disable");
            b.addActionListener(this);
            c.gridwidth = GridBagConstraints.REMAINDER; p.add(b, c);

            button = new JButton("Reset");
            // The String result is dropped, so a failed reset from this button shows only as the
            // message printed to System.err.
            button.addActionListener(evt -> MuDaq.reset(null));
            c.gridwidth=1; p.add(button, c);

            button = new JButton("Efuse");
            button.addActionListener(evt -> fuseGbtx());
            c.gridwidth=1; p.add(button, c);

            button = new JButton("Trigger");
            button.addActionListener(evt -> toggle("trigger-tog"));
            c.gridwidth=GridBagConstraints.REMAINDER; p.add(button, c);

            JPanel pulserPanel = new JPanel();
            pulserPanel.setBorder(BorderFactory.createTitledBorder("Pulser"));
            pulserPanel.add(new JLabel("Count"));
            // The "pulser.count" and "pulser.delay" keys used here are the same keys the Pulse
            // action later passes to cfg.put with prefs.
            JTextField countTF = jP.makeTF("pulser.count", "100", 10, "Pulser count", "Pulser count", true);
            countTF.setFont(new Font("Monospaced", Font.PLAIN, 11));
            pulserPanel.add(countTF);
            pulserPanel.add(new JLabel("Delay"));
            JTextField delayTF = jP.makeTF("pulser.delay", "10000", 10, "Pulser delay", "Pulser delay", true);
            delayTF.setFont(new Font("Monospaced", Font.PLAIN, 11));
            pulserPanel.add(delayTF);
            b = new JButton("Pulse");
            b.setName("pulse");
            b.addActionListener(this);
            pulserPanel.add(b);
            c.gridwidth = GridBagConstraints.REMAINDER;
            p.add(pulserPanel, c);

            c.gridwidth = GridBagConstraints.REMAINDER;
            p.add(scanControl.makePanel(), c);

            JPanel pTFC = new JPanel();
            pTFC.setBorder(BorderFactory.createTitledBorder("TFC"));
            button = new JButton("Trigger");
            button.addActionListener(evt -> toggle("tfc-trigger"));
            pTFC.add(button);
            button = new JButton("SYNC");
            button.addActionListener(evt -> toggle("tfc-sync"));
            pTFC.add(button);
            button = new JButton("Test pulse");
            button.addActionListener(evt -> toggle("tfc-tp"));
            pTFC.add(button);
            button = new JButton("BX reset");
            button.addActionListener(evt -> toggle("tfc-bxreset"));
            pTFC.add(button);
            c.gridwidth = GridBagConstraints.REMAINDER;
            p.add(pTFC, c);

            JPanel pDRP = new JPanel();
            pDRP.setBorder(BorderFactory.createTitledBorder("DRP"));
            pDRP.add(drp.makePanel());
            c.gridwidth = GridBagConstraints.REMAINDER;
            p.add(pDRP, c);

            return p;
        }

        public void set()
        {
            try
            {
                String name = (String)regNameCB.getSelectedItem();
                // The text is passed unparsed, so how it is read as a number is left to Csr.
                cfg.put(name, regValueTF.getText(), io); // update cfg and write to csr
            }
            catch (Exception ex) { throw new RuntimeException("MuDaq.set() Exception " + ex.getMessage());}
        }

        public void actionPerformed(ActionEvent evt)
        {
            JButton b = (JButton) evt.getSource();
            String action = b.getName();
            try
            {
                if (action.equals("enable"))
                {
                    // Enabling also pulses daq.gbtbuf-reset. The release to false goes through
                    // set, which gets no io handle, unlike the put calls that write through io.
                    cfg.put("ttc.enable", true, io);
                    cfg.put("daq.gbtbuf-reset", true, io);
                    cfg.set("daq.gbtbuf-reset", false);
                }
                else if (action.equals("disable"))
                {
                    cfg.put("ttc.enable", false, io);
                }
                else if (action.equals("init"))
                {
                    // Init and Shutdown change only the in-memory cfg state and then push the
                    // whole cfg block, so every register is rewritten, not just the ones changed.
                    setStateConfigure();
                    io.put(cfg.getBaseAddress(), 0, cfg.toByteArray(4));
                }
                else if (action.equals("shutdown"))
                {
                    setStateShutdown();
                    io.put(cfg.getBaseAddress(), 0, cfg.toByteArray(4));
                }
                else if (action.equals("pulse"))
                {
                    // Count and delay are taken from prefs, falling back to "80" and "1000" when
                    // no value is stored. The pulser is then reset and started.
                    cfg.put("pulser.count", prefs, "80", io);
                    cfg.put("pulser.delay", prefs, "1000", io);
                    cfg.put("pulser.reset", true, io);
                    cfg.put("pulser.reset", false, io);
                    cfg.put("pulser-go", true, io);
                    cfg.set("pulser-go", false);
                }
            }
            catch (Exception ex) { throw new RuntimeException("MuDaq.actionPerformed() Exception " + ex.getMessage());}
        }
    }

    /**
     * Builds the status window from all register tables and ties each table's decode step to the
     * matching register map.
     */
    public class StatusPanel implements ActionListener
    {
        JPanel statusPanel;

        public JPanel makePanel()
        {
            statusPanel = new JPanel();
            statusPanel.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.VERTICAL;
            c.anchor = GridBagConstraints.CENTER;
            c.insets = new Insets(2,2,2,2);
            c.weightx=1;
            c.weighty=1;
            c.fill = GridBagConstraints.BOTH;

            c.gridwidth = GridBagConstraints.REMAINDER;
            statusPanel.add(RegisterIoTable.makePanel(tableList), c);

            tableList.get(0).addDecodeAction((evt) -> {
                // Clearing and OR-ing replaces the contents of status's own BitSet in place with
                // the bytes of table 0's cache, so holders of that BitSet see the new data before
                // decode runs.
                status.getCsrBits().clear();
                status.getCsrBits().or(BitSet.valueOf(tableList.get(0).getCache()));
                status.decode(); });
            tableList.get(1).addDecodeAction((evt) -> { cfg.decode(); });

            return statusPanel;
        }

        /**
         * Re-reads only table 0, the status block.
         */
        public void actionPerformed(ActionEvent evt)
        {
            tableList.get(0).cache();
        }

        /**
         * Walks the component tree recursively. For each text field named "ch.N.fifo-occ", with N
         * from 0 to 7, it shows the unsigned byte at 128 + 16*N + 11. For N = 2 that is 128 + 32 +
         * 11 = 171, and a byte of 0xF0 shows as "240".
         */
        private void updateFields(Container container, byte[] buf)
        {
            if (container == null)
            {
                System.err.println("StatusPanel.updateFields(): Null container. Aborting...");
                return;
            }
            for(Component c : container.getComponents())
            {
                if (c == null)
                    System.err.println("StatusPanel.updateFields(): Null component. Aborting...");
                else
                {
                    if (c instanceof JCheckBox)
                    {
                        if (c.getName() == null)
                            System.err.println("StatusPanel.updateFields(): CheckBox component name is null");
                    }
                    else if (c instanceof JTextField)
                    {
                        if (c.getName() == null)
                            System.err.println("StatusPanel.updateFields(): TextField component name is null");
                        else if (((JTextField) c).getText() == null)
                            System.err.println("TextField text is null");
                        else if (c.getName().matches("ch\\.[0-7]\\.fifo-occ"))
                        {
                            // channel number taken from the "ch.N.fifo-occ" name
                            int ch = Integer.parseInt(c.getName().substring(3,4));
                            // Masking with 0xff turns a negative Java byte into 0..255; buf must
                            // be at least 128 + 16*7 + 12 = 252 bytes long for channel 7.
                            int nh = buf[128 + 16*ch + 11] & 0xff;
                            ((JTextField)c).setText(Integer.toString(nh));
                        }

                    }
                    else if (c instanceof Container)
                    {
                        updateFields((Container)c, buf);
                    }
                }
            }
        }
    }

    /**
     * Called by the timer. For each table it reads fresh data from the board with cache() and then
     * refreshes that table's display from it.
     */
    public void updateTables()
    {
        for(RegisterIoTable table : tableList)
        {
          table.cache();
          table.updateStatusTable();
        }
    }

    public void setStateFromPreferences()
    {
        System.out.println("MuDaq.setStateFromPreferences(): Setting state from prefs path " + prefs.absolutePath());
        // Syncing first lets values stored by another process become visible. A
        // BackingStoreException is only printed, and the values already held in memory are used.
        try { prefs.sync(); }
        catch (BackingStoreException ex) { ex.printStackTrace(); }
        // The third argument is the default used when the preference key has no stored value.
        cfg.set("daq.latency-compensation", prefs, "1b");
        cfg.set("tfctog-enable", prefs, "f");

        for(MGTControl mgt : mgts)
            mgt.setStateFromPreferences();

        cfg.set("pulser.count", prefs);
        cfg.set("pulser.delay", prefs);
        cfg.set("gt.txpattern", prefs, "AA");
    }

    /**
     * Sets state only; the callers write cfg to the board afterwards.
     */
    void setStateConfigure()
    {
        setStateFromPreferences();
    	cfg.set("tfc.enable", true);
        cfg.set("dcms.enable", true);
    }

    /**
     * Clears the enables and puts every MGT in its off state, only in memory; the Shutdown button
     * then writes the block.
     */
    void setStateShutdown()
    {
    	cfg.set("tfc.enable", false);
        cfg.set("dcms.enable", false);

        for(MGTControl mgt : mgts)
            mgt.setStateOff();
    }

    void setMgtStateFromPreferences()
    {
        for(MGTControl mgt : mgts)
            mgt.setStateFromPreferences();
    }

    /**
     * Hands the efuse-program pulse to gbtx.fuse as a callback instead of toggling it directly,
     * unlike fuseMasterGbtx, which also switches efuse power around the call.
     */
    public void fuseGbtx()
    {
        Runnable r = () -> this.toggle("gbtx.efuse-program");
        gbtx.fuse(r);
    }

    /**
     * Pulses a cfg bit: put writes true through io, then set records false without an io handle.
     * Any failure is rethrown unchecked.
     */
    public void toggle(String name)
    {
        try
        {
            cfg.put(name, true, io);
            cfg.set(name, false);
        }
        catch (Exception ex) { throw new RuntimeException("GbtxDepp.write(): " + ex.getMessage()); }
    }

    /**
     * The steps run in this order: verify the GBTX, check the a5 register, check the buffer
     * length, then read byte 366 of the read buffer. That byte must be 0 or 7; a value of 7
     * returns OK unless args[0] is "force". Fusing goes ahead only for "enable" or "force", and
     * only while the "fusing-expiry" preference lies in the future.
     */
    public static String fuseMasterGbtx(String[] args)
    {
        try
        {
            muDaq.gbtx.verify();
            BitSet bitSet = muDaq.gbtx.getCsrBitSet();
            String a5 = GbtxRegisterList.get("a5").get(bitSet);
            if (!a5.equals("a5"))
                return "FAIL|MuDaq.fuseMasterGbtx|a5!=" + a5;
            // Byte 366 is read below, so the buffer needs at least 367 entries.
            if (muDaq.gbtx.gbtxReadBuf.length < 367)
                return "FAIL|MuDaq.fuseMasterGbtx|Wrong register buffer length";
            int enable = muDaq.gbtx.gbtxReadBuf[366];
            if ((enable == 7) && !(args[0].equals("force")))
                return "OK|MuDaq.fuseMasterGbtx|efuse.update.enable=" + enable;
            if ((enable != 0) && (enable != 7))
                return "FAIL|MuDaq.fuseMasterGbtx|efuse.update.enable=" + enable;
            Runnable r = () -> muDaq.toggle("gbtx.efuse-program");
            LocalDateTime expiryDate = LocalDateTime.parse(Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp").get("fusing-expiry", "2000-01-01T12:00:00"));
            // When no expiry is stored the default timestamp lies in the past, so hoursLeft is
            // negative and an "enable" or "force" request returns FAIL.
            long hoursLeft = LocalDateTime.now().until(expiryDate, ChronoUnit.HOURS);
            if ((args[0].equals("enable") || args[0].equals("force")))
            {
                if (hoursLeft <= 0)
                    return "FAIL|MuDaq.fuseMasterGbtx|Fusing skipped. Fusing token has expired.";
                // The finally block always switches efuse power back to "0", including when fuse
                // throws, and the exception is then reported as FAIL by the outer catch.
                cfg.put("gbtx.efuse-power-enable", "1", muDaq.io);
                try { muDaq.gbtx.fuse(r); }
                finally { cfg.put("gbtx.efuse-power-enable", "0", muDaq.io); }
                return "OK|MuDaq.fuseMasterGbtx|Fusing done.";
            }
            return "OK|MuDaq.fuseMasterGbtx|Fusing skipped. Not enabled.";
        }
        catch (Exception ex) { System.err.println("MuDaq.fuseMasterGbtx(): " + ex.getMessage()); return "FAIL|MuDaq.fuseMasterGbtx|Exception during fusing"; }
    }

}
