/*
 * Starts a Swing application that opens the connected device over the depp interface. From that
 * connection it builds a MuDaq controller, an FPGA programmer and a tester sequence, each with its
 * own frame. The constructor must run before makePanel and makeMainMenu, because both use the
 * frames, objects and preference node it creates. That one preference node holds the MuDaq
 * description location, the fusing-token expiry and the MTB socket URL. main sets look-and-feel
 * defaults, builds the main panel, appends the Main menu and shows the window.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;
import cbsw.adept.JniAdeptDepp;
import cbsw.adept.XilinxDjtg;
import cbsw.gui.GuiJPanel;
import cbsw.gui.GuiPreferences;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.LocalDateTime;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * <em>JPDMDBDepp</em>
 *
 * <H3>Description</H3> Java application that configures the PDMDB via the depp parallel protocol
 * of the first connected device.
 *
 */

public class JPDMDBDepp
{
    /** JNI layer */
    JniAdeptDepp jniAdeptDepp;

    /**
     * Created once in the constructor; the menu items reach its frames through its getters each
     * time they are clicked.
     */
    MuDaq muDaq;
    JFrame programJF;
    JFrame muDaqJF;

    /**
     * Read from a fixed XML location; only its panel is used, as the second row of the main panel.
     */
    TesterSequence testerSequence;
    JFrame testerJF;

    /**
     * Node JPDMDBDepp under this package's user node; values stored here persist between runs.
     */
    Preferences prefs;
    /**
     * Read-only; its text changes only through Extend and Discard, which re-read it from prefs.
     */
    JTextField fusingTF;

    /**
     *
     * JPDMDBDepp --- default constructor
     *
     */

    public JPDMDBDepp()
    {
        prefs = Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp");

        // Sort out the names of any connected boards
        String[] deviceNames = JniAdeptDepp.selectConnectedDevice();
        // The device name is taken from index 1, so a null result or fewer than two entries means
        // there is nothing to connect to, and the program exits with status 0.
        if (deviceNames==null || deviceNames.length<2) {
            System.out.println("No connected device found. Exiting...");
            System.exit(0);
        }
        System.out.println("Connecting to "+deviceNames[1]);

        // Instantiate the connected device
        jniAdeptDepp = new JniAdeptDepp(deviceNames[1]);
        // A failure to open or enable is only printed; construction goes on, and the later objects
        // receive this same connection object.
        try {jniAdeptDepp.open();JniAdeptDepp.depp.enable();} catch (JniAdeptDepp.DeppException e) {
            System.err.println("JPDMDBDepp.JPDMDBDepp(): Depp exception. "+e.getDescription());
        }

        // The MuDaq description location comes from preference unmarshal.xml, falling back to a
        // fixed default when that key is unset.
        muDaq = (MuDaq)Cbsw.unmarshal(prefs.get("unmarshal.xml","https://data.lab.example/lhcb/muDAQ/xml/mudaq.xml"),
                MuDaq.class);

        // Ensure there is a static reference to MuDaq
        MuDaq.setStaticMuDaq(muDaq);
        // Registered statically first, then initialised with the shared connection and
        // preferences, and only then asked for its panel.
        muDaq.init(jniAdeptDepp, prefs);
        muDaqJF = GuiJPanel.makeFrame(muDaq.makePanel(), "muDaq");
        // Frames are packed here but made visible only from the Main menu.
        muDaqJF.pack();

        testerSequence = (TesterSequence) Cbsw.unmarshal(
                "https://data.lab.example/lhcb/PDMDB/xml/testerSequence.xml",
                TesterSequence.class);

        // The programmer is handed the same connection object, so FPGA programming and MuDaq
        // register access go through one device.
        XilinxDjtg xilinxProgrammer = new XilinxDjtg(1,0);
        xilinxProgrammer.setConnectedDevice(jniAdeptDepp);
        programJF = GuiJPanel.makeFrame(xilinxProgrammer.makePanel(), "Xilinx programmer");
        programJF.pack();
    }

    public JPanel makePanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(2, 2, 2, 2);

        // Overrides the VERTICAL fill set above, so both child panels stretch in both directions
        // and share spare width.
        gbc.weightx = 1.0; gbc.fill = GridBagConstraints.BOTH;

        JPanel tokenPanel = new JPanel();
        tokenPanel.setBorder(BorderFactory.createTitledBorder("Fusing token"));
        // Shows the stored expiry, or a fixed past time when nothing has been stored yet.
        fusingTF =  new JTextField(prefs.get("fusing-expiry","2000-01-01T12:00:00"));
        fusingTF.setEditable(false);
        tokenPanel.add(fusingTF);
        JButton extendButton = new JButton("Extend");
        extendButton.addActionListener( event -> extendFusingToken() );
        tokenPanel.add(extendButton);
        JButton discardButton = new JButton("Discard");
        discardButton.addActionListener( event -> discardFusingToken() );
        tokenPanel.add(discardButton);
        // REMAINDER ends the row, so the token panel and the tester panel each take a full row of
        // their own.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(tokenPanel, gbc);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(testerSequence.makePanel(), gbc);

        return panel;
    }

    /** Extend the fusing token */
    public void extendFusingToken() {
        // Fusing token is valid for nine hours from now, or until discarded.
        prefs.put("fusing-expiry", LocalDateTime.now().plusHours(9).toString());
        // The stored value is ISO-8601 text; for example, a call at 08:00 stores 17:00 of the same
        // day.
        fusingTF.setText(prefs.get("fusing-expiry","2000-01-01T12:00:00"));
    }

    public void discardFusingToken() {
        // Discarding stores a time one hour in the past, so the token reads as already expired
        // while the key itself stays present.
        prefs.put("fusing-expiry", LocalDateTime.now().minusHours(1).toString());
        fusingTF.setText(prefs.get("fusing-expiry","2000-01-01T12:00:00"));
    }

    /**
     * Mtb socket url
     */
    ActionListener socketUrlAL = new ActionListener()
    {
        public void actionPerformed(ActionEvent ae)
        {
            // The dialog returns null on Cancel, so only a confirmed reply, even an empty one,
            // overwrites mtb.socket.
            String reply = JOptionPane.showInputDialog(
                    "Please enter socket URL",
                    prefs.get("mtb.socket", "http://:7999"));
            if (reply!=null) prefs.put("mtb.socket", reply);
        }
    };

    /**
     * <em>makeMainMenu</em> Make the <em>Main</em> menu and add its submenus
     *
     *
     * @return JMenu
     */

    public JMenu makeMainMenu(String menuLabel)
    {
        JMenu jmOuter = new JMenu(menuLabel);

        GuiPreferences.addMenuItems(jmOuter);

        jmOuter.addSeparator();

        // Mu DAQ
        JMenuItem jMenuItem = new JMenuItem("MuDaq...");
        jMenuItem.addActionListener( event -> muDaqJF.setVisible(true) );
        jmOuter.add(jMenuItem);

        // Mu DAQ Status
        jMenuItem = new JMenuItem("MuDaq status...");
        // Each getter is called at click time, so the frame shown is whatever muDaq returns at
        // that moment.
        jMenuItem.addActionListener( event -> muDaq.getStatusJF().setVisible(true) );
        jmOuter.add(jMenuItem);

        // Master GBTX
        jMenuItem = new JMenuItem("Master GBTX I2C...");
        jMenuItem.addActionListener( event -> muDaq.getMasterConfigurationJF().setVisible(true) );
        jmOuter.add(jMenuItem);

        jMenuItem = new JMenuItem("Master GBTX IC...");
        jMenuItem.addActionListener( event -> muDaq.getMasterIcConfigurationJF().setVisible(true) );
        jmOuter.add(jMenuItem);

        jMenuItem = new JMenuItem("Master link...");
        jMenuItem.addActionListener( event -> muDaq.getMasterLinkJF().setVisible(true) );
        jmOuter.add(jMenuItem);

        jMenuItem = new JMenuItem("Tester commands...");
        jMenuItem.addActionListener( event -> muDaq.getTesterJF().setVisible(true) );
        jmOuter.add(jMenuItem);

        jmOuter.addSeparator();

        // Xilinx DJTG
        jMenuItem = new JMenuItem("Program FPGA...");
        jMenuItem.addActionListener( event -> programJF.setVisible(true) );
        jmOuter.add(jMenuItem);

        jmOuter.addSeparator();

        // MTB sockets
        jMenuItem = new JMenuItem("Set MTB socket...");
        jMenuItem.addActionListener(socketUrlAL);
        jmOuter.add(jMenuItem);

        jmOuter.addSeparator();

        // Exit
        jMenuItem = new JMenuItem("Exit");
        // Ends the whole JVM, as closing the main window also does.
        jMenuItem.addActionListener( event -> System.exit(0) );
        jmOuter.add(jMenuItem);

        return(jmOuter);
    }

    /**
     * <em>main</em> Main program
     */
    public static void main(String[] args)
    {
        try {
            // Waits one second before building anything; an interruption only prints a warning,
            // and start-up continues.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            System.err.println("Warning: "+e.getMessage());
        }

        String uiClassName = UIManager.getCrossPlatformLookAndFeelClassName();

        try {
            // If the cross-platform look and feel can't be set, a warning is printed and Swing
            // keeps its current one.
            UIManager.setLookAndFeel(uiClassName);
        } catch (UnsupportedLookAndFeelException ex) {
            System.err.println("Warning: UnsupportedLookAndFeel: "+uiClassName);
        } catch (Exception e) {
            System.err.println("Error loading "+uiClassName+": "+e);
        }
        // These colour defaults must be set before any component is created below, or those
        // components will not use them.
        Color color = new Color(220,220,220);
        UIManager.put("Button.background", color);
        color = new Color(240,240,240);
        UIManager.put("TextField.background", color);
        UIManager.put("TextArea.background", color);
        UIManager.put("Table.background", color);

        // Construction connects to the device and can end the program before any window appears.
        JPDMDBDepp jpdmdb = new JPDMDBDepp();
        JFrame gjf = GuiJPanel.makeFrame(jpdmdb.makePanel(), "JPDMDBDepp");
        // The Main menu is appended to the menu bar of the frame that makeFrame returns.
        gjf.getJMenuBar().add(jpdmdb.makeMainMenu("Main"));
        gjf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        gjf.pack();
        gjf.setVisible(true);
    }
}
