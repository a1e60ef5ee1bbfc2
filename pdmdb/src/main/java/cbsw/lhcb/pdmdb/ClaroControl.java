package cbsw.lhcb.pdmdb;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Holds the CLAROs of one EC (2 FEBs x 8) and the SCA GPIO pins they share. Only the pin numbers
 * are bound from XML.
 */
@XmlAccessorType(XmlAccessType.NONE)
class ClaroControl implements ActionListener
{
  Preferences prefs;
  ScaDepp sca;
  ArrayList<Claro> claros;
  
  public static final int nFebs   = 2;
  public static final int nClaros = 8;

  int     ec;             // Command Encoder address on EHS
  
  // GPIO pins
  @XmlElement
  int     writeEnable;
  @XmlElement
  int     feb1Enable;
  @XmlElement
  int     feb2Enable;
  @XmlElement
  int     npor;
  @XmlElement
  int     aldoEnable;
  @XmlElement
  int     seud;

  // UI components
  JCheckBox testEnableCB;
  public boolean testEnable = false;
  JComboBox<String> regNameCB;
  JTextField regValueTF;

  public ClaroControl()  // no arg constructor needed for unmarshalling
  {
    // Per-user node under this package; claro.filename is read from it.
    prefs = Preferences.userNodeForPackage(ClaroControl.class).node("SCA");
    claros = new ArrayList<>();
  }

  @Override
  public void actionPerformed(ActionEvent ae)
  {
    Object source = ae.getSource();
    String actionCommand = ae.getActionCommand();
    // Queues 10 transactions per CLARO into one buffer and sends them with a single putBytes.
    if(actionCommand.equals("configure"))
    {
      sca.allocateTxRxBuffers(10*claros.size());
      for(Claro c: claros)
      {
        c.prepareSpi(true);
      }
      sca.putBytes(0, true);
    }
    else if(actionCommand.equals("verify"))
    {
      JButton bt = (JButton)source;
      
      // Yellow while verifying, then green if every CLARO matches, orange otherwise.
      bt.setBackground(Color.YELLOW);

      if(verify(sca, claros))
        bt.setBackground(Color.GREEN);
      else
        bt.setBackground(Color.ORANGE);
    }
  }

  /**
   * Initializes the ClaroControl.
   * @param sca ScaDepp object to be operated on
   * @param ec Encoder counter for ECS
   */
  public void init(ScaDepp sca, int ec)
  {
    int febEnable;

    // set up sca and ec
    this.sca = sca;
    this.ec = ec;

    // read preferred SPI file
    File f = new File(prefs.get("claro.filename", "claro.spi"));

    // create Claro objects and set their configuration
    for(int feb=0; feb<nFebs; feb++)
    {
      // feb 0 uses feb1Enable and feb 1 uses feb2Enable. The list is filled feb-major, so a CLARO
      // sits at index 8*feb + claro, the same bpa that verify uses.
      febEnable = feb==0 ? feb1Enable : feb2Enable;
      for(int m=0; m<nClaros; m++)
      {
        Claro c = new Claro();

        c.init(sca, ec, feb, m, febEnable, writeEnable);
        // Every CLARO reads its own 16-byte slice of the same file. A missing file is only logged
        // and leaves that CLARO all zero.
        c.set(f);

        // Calling init again appends another 16 objects without clearing the list.
        claros.add(c);
      }
    }

    // FEB/CLARO control pins
    sca.gpioDirection.set(writeEnable);
    // writeEnable, feb1Enable, feb2Enable and aldoEnable get their direction bit set; npor and
    // seud get it cleared. All six output bits start cleared, so no FEB or write enable is set
    // until prepareSpi's copy sets them.
    sca.gpioOut.clear(writeEnable);
    
    sca.gpioDirection.set(feb1Enable);
    sca.gpioOut.clear(feb1Enable);

    sca.gpioDirection.set(feb2Enable);
    sca.gpioOut.clear(feb2Enable);
    
    sca.gpioDirection.clear(npor);
    sca.gpioOut.clear(npor);    
    
    sca.gpioDirection.set(aldoEnable);
    sca.gpioOut.clear(aldoEnable);

    sca.gpioDirection.clear(seud);
    sca.gpioOut.clear(seud);
  }

  /**
   * Make JPanel with buttons for operation of ClaroControl.
   * @return A JPanel with all buttons
   */
  public JPanel makePanel()
  {
    JPanel p = new JPanel();
    JButton bt;
    
    p.setLayout(new GridBagLayout());
    
    GridBagConstraints cons = new GridBagConstraints();
    cons.fill = GridBagConstraints.VERTICAL;
    cons.anchor = GridBagConstraints.CENTER;
    cons.insets = new Insets(1,1,1,1);    
    cons.weightx = 1;
    cons.weighty = 1;
    cons.fill = GridBagConstraints.BOTH;

    // push button to configure CLAROs
    bt = new JButton("CLARO Configure");
    bt.addActionListener(this);
    bt.setActionCommand("configure");
    cons.gridwidth = 1;
    p.add(bt,cons);
    
    // push button to verify CLAROs
    bt = new JButton("CLARO Verify");
    bt.addActionListener(this);
    bt.setActionCommand("verify");
    cons.gridwidth = 1;
    p.add(bt,cons);

    // Test enable checkbox.
    testEnableCB = new JCheckBox("Test enable", testEnable);
    testEnableCB.addActionListener(e -> { testEnable = testEnableCB.isSelected(); });
    cons.gridwidth = GridBagConstraints.REMAINDER;
    p.add(testEnableCB, cons);
    
    // Allow user to specify names
    regNameCB = new JComboBox<>();
    regNameCB.setEditable(true);
    regNameCB.addItem("ch.*.threshold");
    regNameCB.addItem("ch.*.attenuation");
    regNameCB.addItem("ch.*.threshold-offset");
    regNameCB.addItem("ch.*.enable");
    regNameCB.addItem("ch.*.hysteresis-enable");
    regNameCB.addItem("ch.*.testpulse-disable");
    regNameCB.addItem("testpulse-enable");
    regNameCB.addItem("aux-testpulse");
    regNameCB.addItem("internal-correction");
    regNameCB.addItem("seu-count-reset");
    regNameCB.addItem("seu-generate-enable");
    regNameCB.addItem("mux-address");
    cons.gridwidth = 1;
    p.add(regNameCB, cons);

    // Text field to enter the register value from the user.
    regValueTF = new JTextField("0");
    cons.gridwidth = 1;
    p.add(regValueTF, cons);

    // Set button
    bt = new JButton("Set");
    bt.addActionListener(e -> { set(); });
    cons.gridwidth = GridBagConstraints.REMAINDER;
    p.add(bt, cons);

    return p;
  }

  /**
   * Set the register in all Claro objects.
   */
  public void set()
  {
    for(Claro c : claros)
    {
      // Applies the same name and text to every CLARO. An unknown name throws on the first CLARO.
      c.set((String)regNameCB.getSelectedItem(), regValueTF.getText());
    }
  }

  /**
   * Perform a CLARO SPI Test by sending the TEST_SPI command to 
   * MicroTCA (MTB and EHM) and then querying status.
   * It simply calls processor methods.
   * @param a Script arguments (none)
   * @return "OK" if successful; "FAIL" otherwise
   */
  public static String spiTest(String[] a)
  {
    // The arguments are not used; this always works on EC 0.
    ArrayList<Claro> cList = MuDaq.muDaq.pdmdbMaster.ecList.get(0).claro.claros;
    ScaDepp aScaDepp = PdmdbMaster.pdmdbMaster.sca;
    
    // try to do the SPI test by sending the TEST_SPI command
    PdmdbModuleTester.exec("TEST_SPI|11111111");
    // Advanced before the reply is read, as Command.go does for responses marked
    // incrementSequenceNumber.
    PdmdbModuleTester.rxSeq++;
    // allow some time for the operation to complete
    PdmdbModuleTester.readResponse(3000);
    try
    {
      Thread.sleep(1000);
    }
    catch(InterruptedException e) {}
    
    int index;
    // send the SPI_TEST query words
    aScaDepp.allocateTxRxBuffers(10*cList.size());
    for(Claro c: cList)
    {
      c.prepareSpi(false);
    }
    aScaDepp.putBytes(0, true);
    
    // Only a reply of more than two tokens is written to the summary. Shorter replies still return
    // OK.
    String[] tokens = PdmdbModuleTester.readResponse(15000);
    if(tokens.length>2)
    {
      try
      {
        TesterSequence.testSummaryXml.write("<spi>\n");
        TesterSequence.testSummaryXml.flush();
        for(String token:tokens)
        { 
          if(token.startsWith("SS"))
          {
            // Tokens are split on ':', ',' or '='. "SS3:x=12,y=40" gives index 3, toggles 12,
            // clocks 40. Only one index digit is read.
            index=Integer.parseInt(token.substring(2,3));
            String fields[]=token.split("[:,=]");
            TesterSequence.testSummaryXml.write("  <ss index=\""+index+"\" toggles=\""+fields[2]+"\" clocks=\""+fields[4]+"\" />\n");
          }
        }
        TesterSequence.testSummaryXml.write("</spi>\n");
        TesterSequence.testSummaryXml.flush();
      }
      catch(IOException e)
      {
        return("FAIL|ClaroControl.spiTest|IO exception");
      }
    }
    
    return("OK|ClaroControl.spiTest");
  }

  /**
   * Configures all CLAROs on a given EC.
   * @param args EC ID
   * @return "OK" if all CLAROs successfully configured; "FAIL" otherwise.
   */
  public static String configure(String[] args)
  {
    // Integer.decode accepts decimal, 0x hex or leading-0 octal, so "1" and "0x1" both select EC
    // 1.
    int ec = Integer.decode(args[0]);
    
    ArrayList<Claro> cList = MuDaq.muDaq.pdmdbMaster.ecList.get(ec).claro.claros;
    ScaDepp aScaDepp = PdmdbMaster.pdmdbMaster.sca;
    
    // At most 16 CLAROs (2 FEBs x 8) per EC.
    if(cList.size()>16)
      return("FAIL|ClaroControl.configure|Wrong list size");

    // send configuration words
    aScaDepp.allocateTxRxBuffers(10*cList.size());
    for(Claro c: cList)
    {
      c.prepareSpi(true);
    }
    aScaDepp.putBytes(0, true);

    // Returns OK even on a mismatch; the verify result follows "Verify:" as true or false.
    return("OK|ClaroControl.configure|Verify:"+verify(aScaDepp,cList));
  }
    
  public void deselectAllCLARO()
  {
    // Two transactions: rewrite the outputs from sca.gpioOut as they stand, then clear slave
    // select.
    sca.allocateTxRxBuffers(2);
    sca.infoTx("GPIO_W_DATAOUT", sca.gpioOut);
    sca.infoTx("SPI_W_SS", 0);
    sca.putBytes(0, true);
  }
  
  /**
   * Verifies all CLAROs in the given list.
   * @param aScaDepp ScaDepp object to be operated on
   * @param cList List of instantiated Claro objects
   */
  public static boolean verify(ScaDepp aScaDepp, ArrayList<Claro> cList)
  {
    boolean result = true;

    try
    {
      // Short pauses before queuing the reads and before fetching results. An interrupt is only
      // logged.
      Thread.sleep(10);
    }
    catch(InterruptedException e)
    {
      System.err.println("ClaroControl.verify(): sleep interrupted");
    }
    
    // Read configuration words
    aScaDepp.allocateTxRxBuffers(10 * cList.size());
    for(Claro c: cList) c.prepareSpi(false);
    aScaDepp.putBytes(0, true);

    try
    {
      Thread.sleep(10);
    }
    catch(InterruptedException e)
    {
      System.err.println("ClaroControl.verify(): sleep interrupted");
    }

    // read SPI
    byte[] res = new byte[160 * cList.size()];    // 16 bytes per transaction x 10 transactions per CLARO
    aScaDepp.getBytes(0, res);
    
    // The CLARO readback is in the 4 MISO reads (transactions 6..9 of each CLARO),
    // 4 bytes each (16 bytes total).
    for(Claro c: cList)
    {
      // bpa (0..15) must equal this CLARO's position in the queued order, so cList must hold all
      // CLAROs in init order. A shorter or reordered list reads the wrong slot or runs past res.
      int bpa = 8 * c.feb + c.claro;
      int j;

      j = 10*bpa + 6;
      byte[] claroReadback = new byte[16];

      c.toByteArray();
    
      for(int i=0; i<16; i++)
      {
        // Example: bpa 9, i 5 gives transaction 6+1+90 = 97 and byte k=1 of that MISO word. Each
        // transaction occupies 16 bytes of res, offset by getRxIndex.
        j = 6 + (i/4) + (10*bpa);
        int k = i % 4;
        int l = aScaDepp.getRxIndex(j, k);
        // A negative index leaves that readback byte zero.
        if(l>=0)
          claroReadback[i % 16] = res[(j*16) + l];
      }

      if(!c.verify(claroReadback))
      {
        System.err.println(
            String.format("ClaroControl.verify() [EC,FEB,CLARO]=[%d,%d,%d] Verification mismatch",
                          c.ec, c.feb, c.claro));
        result = false;
      }
    }

    return result;
  }
}
