/*
 * Reads a test summary XML document into this object through JAXB and shows a small Swing window
 * whose buttons dump one section of it to standard output. Each nested static class binds only XML
 * attributes, kept as unparsed strings, while the outer fields hold the repeated or single
 * elements found under the root. main unmarshals first and then builds the panel from the filled
 * fields. The buttons therefore print whatever the document held when the window opened, and
 * nothing is reloaded later.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;
import cbsw.gui.GuiJPanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With access type NONE only annotated members take part in binding, so JAXB ignores prefs and the
 * GUI methods; the same setting on each nested class does the same for its fields.
 */
@XmlRootElement(name="test")
@XmlAccessorType(XmlAccessType.NONE)
public class PdmdbPostProcessor {

  Preferences prefs = Preferences.userNodeForPackage(PdmdbPostProcessor.class).node("JPDMDBDepp");

  @XmlAccessorType(XmlAccessType.NONE)
  public static class Index {
    @XmlAttribute String testerModule;
    @XmlAttribute  String code;
    @XmlAttribute String directory;
  }
  @XmlAccessorType(XmlAccessType.NONE)
  public static class Tcm {
    @XmlAttribute String testerModule;
    @XmlAttribute String gbtxId;
    @XmlAttribute String gbtxState;
  }
  @XmlAccessorType(XmlAccessType.NONE)
  public static class Eye {
    @XmlAttribute String id;
    @XmlAttribute String binsWithoutErrors;
  }
  @XmlAccessorType(XmlAccessType.NONE)
  public static class Adc {
    @XmlAttribute String id;
    @XmlAttribute String mean;
    @XmlAttribute String rms;
  }
  @XmlAccessorType(XmlAccessType.NONE)
  public static class Dac {
    @XmlAttribute String id;
    @XmlAttribute String mean;
    @XmlAttribute String rms;
  }
  @XmlAccessorType(XmlAccessType.NONE)
  public static class Clock {
    @XmlAttribute String id;
    @XmlAttribute String frequency;
  }
  @XmlAccessorType(XmlAccessType.NONE)
  public static class SpiClock {
    @XmlAttribute String index;
    @XmlAttribute String toggles;
    @XmlAttribute String clocks;
  }
  @XmlAccessorType(XmlAccessType.NONE)
  public static class Dtm {
    @XmlAttribute String testerModule;
    @XmlAttribute String gbtx0Id;
    @XmlAttribute String gbtx0State;
    @XmlAttribute String gbtx1Id;
    @XmlAttribute String gbtx1State;
  }
  @XmlAccessorType(XmlAccessType.NONE)
  public static class Power {
    @XmlAttribute String testerModule;
    @XmlAttribute(name="i1v5") String i1v5;
    @XmlAttribute(name="i2v5") String i2v5;
  }

  /**
   * Each index element directly under the root becomes one entry, in document order.
   */
  @XmlElement(name = "index") ArrayList<Index> indices;
  /**
   * Only a single tcm element is bound here, so makePanel wraps it in a list before printing.
   */
  @XmlElement Tcm tcm;
  @XmlElement(name="eye") ArrayList<Eye> eyes;
  @XmlElement(name="adc") ArrayList<Adc> adcs;
  @XmlElement(name="dac") ArrayList<Dac> dacs;
  /**
   * Clock entries come from clock elements nested inside one clocks wrapper, as in <clocks><clock
   * id=.../></clocks>; spiClocks below works the same way with spi and ss.
   */
  @XmlElementWrapper(name = "clocks")
  @XmlElement(name="clock") ArrayList<Clock> clocks;
  @XmlElementWrapper(name = "spi")
  @XmlElement(name="ss") ArrayList<SpiClock> spiClocks;
  @XmlElement(name = "dtm") ArrayList<Dtm> dtms;
  @XmlElement(name = "power") ArrayList<Power> powers;

  public JPanel makePanel () {
    JPanel testPanel = new JPanel();
    testPanel.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    // fill is overwritten below with BOTH, which is the value in effect, so the button row
    // stretches both ways.
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.CENTER;
    c.insets = new Insets(2,2,2,2);
    c.weightx = 1;
    c.fill = GridBagConstraints.BOTH;
    JPanel buttonPanel = new JPanel();
    // Zero rows with ten columns lets the grid add rows as needed; the nine buttons fill one row
    // with one cell left empty.
    buttonPanel.setLayout(new GridLayout(0, 10));
    buttonPanel.add(makeButton("ID", e -> print(indices)));
    // List.of rejects null, so a missing tcm element is passed on as null, which print skips.
    buttonPanel.add(makeButton("TCM", e -> print(tcm == null ? null : List.of(tcm))));
    buttonPanel.add(makeButton("DTM", e -> print(dtms)));
    buttonPanel.add(makeButton("Power", e -> print(powers)));
    buttonPanel.add(makeButton("Clocks", e -> print(clocks)));
    buttonPanel.add(makeButton("ADC", e -> print(adcs)));
    buttonPanel.add(makeButton("DAC", e -> print(dacs)));
    buttonPanel.add(makeButton("SPI", e -> print(spiClocks)));
    buttonPanel.add(makeButton("Links", e -> print(eyes)));
    // REMAINDER ends the row with the button panel, the only component added to testPanel.
    c.gridwidth = GridBagConstraints.REMAINDER;
    testPanel.add(buttonPanel, c);
    return testPanel;
  }

  JButton makeButton (String name, ActionListener action) {
    JButton button = new JButton(name);
    button.addActionListener(action);
    return button;
  }

  /**
   * Prints one line per element of a section, each attribute as "name: value", the way Decode
   * prints registers. A null list prints nothing.
   */
  static void print (List<?> list) {
    if (list == null) return;
    for (Object o : list) {
      StringBuilder line = new StringBuilder();
      // Every declared field of the element's class is printed, in the order reflection returns
      // them, which Java does not specify; an attribute absent from the XML shows as null, for
      // example "id: 3 mean: null rms: null".
      for (Field f : o.getClass().getDeclaredFields()) {
        try {
          line.append(f.getName() + ": " + f.get(o) + " ");
        } catch (IllegalAccessException e) {}
      }
      // trim drops the space left after the last field.
      System.out.println(line.toString().trim());
    }
  }

  public JMenu makeMainMenu (String name) {
    JMenu menu = new JMenu(name);
    JMenuItem menuItem = new JMenuItem("Exit");
    // Exit ends the whole JVM, not just this frame.
    menuItem.addActionListener((ActionEvent e) -> {
      System.exit(0);
    });
    menu.add(menuItem);
    return menu;
  }

  public static void main (String[] args) {
    // slow down start up
    try {
      // Waits one second before any Swing setup; an interrupt only prints a warning, and start-up
      // continues.
      Thread.sleep(1000);
    } catch (InterruptedException e) {
      System.err.println("Warning: " + e.getMessage());
    }
    // Set look and feel
    String lnf = UIManager.getCrossPlatformLookAndFeelClassName ();
    try {
      // A failure to set the look and feel is only reported, and the current one stays in use.
      UIManager.setLookAndFeel (lnf);
    } catch (UnsupportedLookAndFeelException exc) {
      System.err.println ("Warning: UnsupportedLookAndFeel: " + lnf);
    } catch (Exception exc) {
      System.err.println ("Error loading " + lnf + ": " + exc);
    }
    // These defaults are put before any component is created, so the components made afterwards
    // pick them up.
    UIManager.put ("Button.background",    new Color (220, 220, 220));
    UIManager.put ("TextField.background", new Color (240, 240, 240));
    UIManager.put ("TextArea.background",  new Color (240, 240, 240));
    UIManager.put ("Table.background",     new Color (240, 240, 240));
    // OK, we start here
    PdmdbPostProcessor postProcessor = (PdmdbPostProcessor)
            Cbsw.unmarshal("https://testdata.example/lhcb/PDMDB/xml/TestSummary.xml", PdmdbPostProcessor.class);
    // Needs at least one index element in the document; with none this line throws and the window
    // never opens.
    System.err.println(postProcessor.indices.get(0).code);
    JFrame frame = GuiJPanel.makeFrame(postProcessor.makePanel(), "PdmdbPostProcessor");
    // Relies on the frame from GuiJPanel.makeFrame already having a menu bar, to which the Main
    // menu is appended.
    frame.getJMenuBar().add(postProcessor.makeMainMenu("Main"));
    frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    frame.pack();
    frame.setVisible(true);
  }

}
