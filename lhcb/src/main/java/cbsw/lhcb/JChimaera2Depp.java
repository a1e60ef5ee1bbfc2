/*
 * Builds a monitor window for a device reached over a JniAdeptDepp connection, with its register
 * tables and an optional MIIM block described by an XML file that JAXB binds to an instance of
 * this class. main selects a connected device, opens the connection, then reads the XML from a
 * local file named after the device or downloads it to a local copy. It unmarshals the XML, then
 * calls init to hand the connection to every table and the MIIM block and start a one-second poll.
 * It then builds the frame from makePanel and makeMainMenu.
 */
package cbsw.lhcb;

import cbsw.gui.GuiJPanel;
import cbsw.RegisterIoTable;
import cbsw.adept.JniAdeptDepp;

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
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Chimaera2 Depp monitor and control panel.
 */
@XmlRootElement(name = "deppGui")
@XmlAccessorType(XmlAccessType.NONE)
public class JChimaera2Depp
{
	/**
	 * Created and started in init; each tick runs timerAL on the Swing event thread.
	 */
	Timer			timer;
	
	/**
	 * Bound from deppTable elements inside deppTables. init, timerAL and makePanel iterate it with
	 * no null check, so the XML must contain this wrapper.
	 */
	@XmlElementWrapper(name = "deppTables")
	@XmlElement(name = "deppTable")
	ArrayList<RegisterIoTable>	tableList;
	
	/**
	 * Optional: left null when the XML has no miim element, and every use checks for that.
	 */
	@XmlElement(name = "miim")
	MiimDepp		miim;

	/**
	 * Instance of Depp class for non-static Depp access
	 */
	JniAdeptDepp			depp;

	/**
	 * Miim section.
	 */
	
	JButton			phyLinkJB;
	JButton			phy10JB;
	JButton			phy100JB;
	JButton			phy1000JB;
	JButton			phyFullDuplexJB;
	JButton			phyHalfDuplexJB;
	

	/**
	 * main calls this after unmarshalling and before makePanel. Each tick of the timer started
	 * here reads through the connection and updates widgets that makePanel creates.
	 */
	public void init(JniAdeptDepp depp)
	{
		this.depp = depp;
		
		for (RegisterIoTable dt : tableList)
			dt.init(depp);
		
		if (miim != null)
			miim.init(depp);
		
		// Set up timer
		timer = new Timer(1000, timerAL);
		// The first poll comes one second after start rather than at once.
		timer.setInitialDelay(1000);
		// With coalescing off, ticks that back up are each delivered instead of being merged into
		// one.
		timer.setCoalesce(false);
		timer.start();
	}
	
	/**
	 * Update tables and gui
	 */
	ActionListener timerAL = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Tables are refreshed before the MIIM block. A failed MIIM read is rethrown by
			// MiimDepp as a RuntimeException, which ends that tick.
			for (RegisterIoTable dt : tableList)
			{
				dt.cache();
				dt.updateStatusTable();
			}
			
			if (miim != null)
				miim.update();
		}
	};
	
	/**
	 * Exit
	 */
	ActionListener exitAL = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
            // The connection is closed before the JVM exits.
            depp.close();
			System.exit(0);
		}
	};

	/**
	 * Build Main menu
	 */
	public JMenu makeMainMenu(String title)
	{
		JMenu menu = new JMenu(title);
	    JMenuItem menuItem = new JMenuItem("Exit");
	    menuItem.addActionListener(exitAL);
	    menu.add(menuItem);
		return menu;
		
	}
	
	/**
	 * Build makePanel
	 */
	public JPanel makePanel(String title)
	{
		// Main panel
		JPanel mainPanel = new JPanel();
		// Register tables go north and the MIIM panel, if any, goes south.
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(RegisterIoTable.makePanel(tableList), BorderLayout.NORTH);
		if (miim != null)
			mainPanel.add(miim.makePanel(), BorderLayout.SOUTH);

		return mainPanel;
	}
	
	/**
	 * @param args			Ignored
	 */
	public static void main(String[] args)
	{
		try
		{
			// Startup waits one second; an interrupt is only logged and startup continues.
			Thread.sleep(1000);
		}
		catch (InterruptedException e1)
		{
			System.err.println("Warning: " + e1.getMessage());
		}
		
		// Set user interface look and feel
		String laf = UIManager.getSystemLookAndFeelClassName();
		try
		{
			UIManager.setLookAndFeel(laf);
		}
		catch (UnsupportedLookAndFeelException e)
		{
			System.err.println("Warning: UnsupportedLookAndFeel: " + laf);
		}
		catch (Exception e)
		{
			System.err.println("Error loading " + laf + ":" + " " + e);
		}
		
		// Select a device
		String[]	deviceDetails;
        
		// Element 0 names the XML file and element 1 names the connection; fewer than two elements
		// ends the program.
		deviceDetails = JniAdeptDepp.selectConnectedDevice();

		// Check for exit conditions
        if (deviceDetails == null || deviceDetails.length < 2)
        {
            System.out.println("No connected device found. Exiting...");
            System.exit(0);
        }

        // Open a connection to the selected adept service
        System.out.println("Connecting to " + deviceDetails[1]);
        JniAdeptDepp deppConn = new JniAdeptDepp(deviceDetails[1]);

		try
		{
			// A failure here is only logged, and startup carries on with the unopened connection.
			deppConn.open();
			JniAdeptDepp.depp.enable();
		}
		catch (JniAdeptDepp.DeppException e1)
		{
			System.err.println("JChimaera2Depp.main(): Depp exception. " + e1.getDescription());
		}
		
		// Open XML file and populate classes from it
		Preferences prefs = Preferences.userNodeForPackage(JChimaera2Depp.class).node("JChimaera2Depp");
        // For a device named "X", this looks for "X.xml" in the working directory.
        File xmlFile = new File(deviceDetails[0]+".xml");
        
		if (!xmlFile.canRead())
		{
			try (InputStream in = new URL(prefs.get("unmarshall.xml", "https://xml.example/lhcb/Chimaera2/xml/" + deviceDetails[0]+".xml")).openStream())
			{
				Files.copy(
					in,
					Paths.get(deviceDetails[0]+"-www.xml"), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e)
			{
				System.err.println("Warning: " + e.getMessage());
			}
			
			// The code switches to the downloaded copy even when the download failed, so it may
			// read an older copy or a missing file.
			xmlFile = new File(deviceDetails[0]+"-www.xml");
		}
				
		try
        {
        	JChimaera2Depp jChimaera2Depp;
        	            
	        Unmarshaller unmarshaller = JAXBContext.newInstance( JChimaera2Depp.class ).createUnmarshaller();
	        // The default handler ends unmarshalling at the first error instead of skipping bad
	        // content.
	        unmarshaller.setEventHandler(new DefaultValidationEventHandler());

	        // Parse without resolving external entities or DTDs
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        XMLReader xmlReader = spf.newSAXParser().getXMLReader();
	        SAXSource source = new SAXSource(xmlReader, new InputSource(xmlFile.toURI().toString()));
	        // The cast holds because the context is built for this class, whose root element is
	        // deppGui.
	        jChimaera2Depp = (JChimaera2Depp) unmarshaller.unmarshal(source);

	        // Initialise tables and start the update timer
            jChimaera2Depp.init(deppConn);

            JFrame jFrame;
            
            // Create the frame and add components
            jFrame = GuiJPanel.makeFrame(jChimaera2Depp.makePanel(deviceDetails[0]), "JChimaera2Depp");
            jFrame.getJMenuBar().add(jChimaera2Depp.makeMainMenu("Main"));
            // Closing the window exits without calling depp.close, unlike the Exit menu item.
            jFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE );
            jFrame.pack();
            jFrame.setVisible(true);
        }
        catch (JAXBException e)
        {
        	// A bad or unreadable XML file is reported here; no window is shown and no timer is
        	// started.
        	e.printStackTrace();
        }
		catch (ParserConfigurationException | SAXException e)
		{
			e.printStackTrace();
		}
	}
}
