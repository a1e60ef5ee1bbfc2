/*
 * Reads a device-specific XML description into a JChimaera2Depp through JAXB, connects its
 * register tables and optional MIIM section to an opened DEPP link, and shows them in a Swing
 * frame that refreshes once a second. main waits one second and selects the native look and feel.
 * It then picks a connected device, opens and enables it, and uses the local XML file or downloads
 * one. The timer's refresh writes to the MIIM panel's widgets, so makePanel must run after init
 * and before the first tick, which comes one second later.
 */
package cbsw.lhcb.chimaera2;

import cbsw.RegisterIoTable;
import cbsw.adept.JniAdeptDepp;
import cbsw.gui.GuiJPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.helpers.DefaultValidationEventHandler;

/**
 * With accessor type NONE, only the annotated fields tableList and miim are filled from the XML;
 * the other fields are set at runtime.
 */
@XmlRootElement( name="deppGui")
@XmlAccessorType( XmlAccessType.NONE)
public class JChimaera2Depp {
    Timer timer;
    @XmlElementWrapper( name="deppTables")
    @XmlElement( name="deppTable")
    ArrayList<RegisterIoTable> tableList;
    @XmlElement( name="miim")
    MiimDepp miim;
    JniAdeptDepp depp;
    
    JButton phyLinkJB;
    JButton phy10JB;
    JButton phy100JB;
    JButton phy1000JB;
    JButton phyFullDuplexJB;
    JButton phyHalfDuplexJB;

    /**
     * Each tick re-reads every table's registers into its cache and redraws its status, then
     * refreshes the MIIM view, which re-reads its own registers.
     */
    ActionListener timerAL = new ActionListener() {
	@Override
	public void actionPerformed(ActionEvent e) {
	    for (RegisterIoTable table : tableList) {
		table.cache();
		table.updateStatusTable();
	    }
	    if (miim != null)
		miim.update();
	}
    };
/*
 *  Close DEPP connection and exit.
 */
    ActionListener exitAL = new ActionListener() {
	@Override
	public void actionPerformed(ActionEvent e ) {
	    depp.close();
	    System.exit( 0);
	}
    };
    
/**
 * Sets the depp variable and initialises the tables and the MIIM interface with it.
 * Starts the timer for updating the display.
 * @param depp 
 */
    public void init( JniAdeptDepp depp) {
	this.depp = depp;
	for( RegisterIoTable table : tableList)
	    table.init( depp);
	if( miim != null)
	    miim.init( depp);
	// Period and initial delay are both 1000 ms; with coalescing off, late ticks are each
	// delivered rather than merged into one.
	timer = new Timer( 1000, timerAL);
	timer.setInitialDelay( 1000);
	timer.setCoalesce( false);
	timer.start();
    }
    
    public JMenu makeMainMenu( String name) {
	JMenu m = new JMenu( name);
	JMenuItem menuItem = null;
	
	menuItem = new JMenuItem( "Exit");
	menuItem.addActionListener( exitAL);
	m.add( menuItem);
	
	return m;
    }
    
    public JPanel makePanel( String name) {
	JPanel p = new JPanel();
	p.setLayout( new BorderLayout());
	// Tables sit at the top, and the MIIM panel is added at the bottom only when the XML contains
	// a miim element.
	p.add( RegisterIoTable.makePanel( tableList), BorderLayout.NORTH);
	if( miim != null)
	    p.add( miim.makePanel(), BorderLayout.SOUTH);
	
	return p;
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
	JniAdeptDepp depp = null;

	// Wait a second before connecting.
	try{
	    Thread.sleep( 1000);
	}
	catch( InterruptedException e) {
	    System.err.println( "Warning: " + e.getMessage());
	}
	
	/*
	 * Check the name of the native look and feel and try to select it.
	 */
	String nativeLF = UIManager.getSystemLookAndFeelClassName();
	try {
	    UIManager.setLookAndFeel(nativeLF);
	} 
	catch (UnsupportedLookAndFeelException e) {
	    System.err.println( "Warning: UnsupportedLookAndFeel: " + nativeLF);
	}
	catch (Exception e) {
	    System.err.println( "Error loading " + nativeLF + ": " + e);
	}
	// Entry 0 names the device and is used for the XML file names; entry 1 is the connection name
	// given to JniAdeptDepp.
	String[] connectedDevice = JniAdeptDepp.selectConnectedDevice();
	/*
	 * Check that a device has been found and start the Depp manager.
	 */
	if( connectedDevice == null || connectedDevice.length<2) {
	    System.out.println( "No connected device found. Exiting...");
	    System.exit( 0);
	}
	else {
	    System.out.println( "Connecting to " + connectedDevice[1]);
	    depp = new JniAdeptDepp( connectedDevice[1]);
	    try{
		depp.open();
		JniAdeptDepp.depp.enable();
	    }
	    catch( JniAdeptDepp.DeppException g) {
		System.err.println( "JChimaera2Depp.main(): Depp exception. " + g.getDescription());
	    }
	}
	
    // Construct the hierarchy of RegisterIoTables from the xml.
	Preferences topPreferences = Preferences.userNodeForPackage( cbsw.lhcb.chimaera2.JChimaera2Depp.class).node( "JChimaera2Depp");
	JChimaera2Depp jDepp = null;
	URL url = null;
	File marshallFile = null;
	// For device "abc" the local file is chimaera2-abc.xml and a download is saved as
	// www-chimaera2-abc.xml.
	String deviceName = "chimaera2-" + connectedDevice[0];
	// If the device specific xml is not readable in the working directory then fetch it online.
	marshallFile = new File( deviceName + ".xml");
	if (!marshallFile.canRead()) {
	    try {
		url = new URL( topPreferences.get( "unmarshall.xml", 
			"https://devices.example/xml/" + connectedDevice[0] + ".xml"));
		System.err.println( "Unmarshal (URL): " + url.toString());
		try (InputStream in = url.openStream()) {
		    Files.copy(in, Paths.get("www-" + deviceName + ".xml"),
			StandardCopyOption.REPLACE_EXISTING );
		}
	    } catch (IOException e) {
		System.err.println( "Warning: " + e.getMessage());
	    }
	    // The downloaded copy is chosen even if the download failed, in which case reading it
	    // fails in the unmarshal step below.
	    marshallFile = new File( "www-" + deviceName + ".xml");
	}
	try {
	    Unmarshaller unmarshaller = JAXBContext.newInstance( JChimaera2Depp.class).createUnmarshaller();  
	    // Use the default validation event handler.
	    unmarshaller.setEventHandler( new DefaultValidationEventHandler());
	    System.err.println( "Unmarshal (local): " + marshallFile.getAbsolutePath());
	    jDepp = (JChimaera2Depp) unmarshaller.unmarshal( marshallFile);
	    jDepp.init( depp);
	    
	    JFrame f = GuiJPanel.makeFrame( jDepp.makePanel( connectedDevice[0]), "JChimaera2Depp");	// Pass the name of the connected device to the panel.
	    f.getJMenuBar().add( jDepp.makeMainMenu("Main"));
	    // Closing the window exits directly, without the depp.close() that the Exit menu item
	    // performs.
	    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    f.pack();
	    f.setVisible(true);
	} catch (JAXBException ex) {
	    ex.printStackTrace();
	}
    }
}
