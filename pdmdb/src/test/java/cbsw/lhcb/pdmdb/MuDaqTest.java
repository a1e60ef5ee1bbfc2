/*
 * Tests the MuDaq panel, its MGT tabs, the DRP panel, the status window and several sequence
 * steps. Each test clicks buttons or calls the step methods, then reads the configuration bytes at
 * DEPP address 128 or the status bytes at address 0. Reply and register bytes are preset with
 * Rig.depp.put, so every outcome, including the FAIL texts, follows from known input. A last test
 * runs the listing mains and compares their line counts with the element counts in the XML
 * description files in the working directory. Preferences changed by a test are put back with
 * restore or clear.
 */
package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The MuDaq panel, its status window, its sequence steps, and the description listings. */
class MuDaqTest {

  @Test
  void mgtSettingsAreStoredAndSendWritesTheGtGroup () throws Exception {
    JPDMDBDepp t = Rig.start();
    // Node gt.1 is cleared first, so no stored setting leaks in, and it is cleared again at the
    // end.
    Preferences p = Preferences.userNodeForPackage(MGTControl.class).node("MuDaq").node("gt.1");
    p.clear();
    // Tab index 1 holds the panel whose settings go to node gt.1, as the preference checks below
    // confirm.
    JPanel mgt1 = (JPanel) Rig.find(t.muDaqJF.getContentPane(), JTabbedPane.class, null).getComponentAt(1);
    JCheckBox txOn = Rig.find(mgt1, JCheckBox.class, "txOn");
    JTextField precursor = Rig.find(mgt1, JTextField.class, null);
    // Deselecting first and then clicking leaves txOn selected whatever its start state, and the
    // click fires the listener that stores "txon".
    SwingUtilities.invokeAndWait(() -> { txOn.setSelected(false); txOn.doClick(); precursor.setText("1f"); });
    assertTrue(p.getBoolean("txon", false));
    assertEquals("1f", p.get("precursor", null));
    // The four target bytes are zeroed, so every set bit seen afterwards was written by Send.
    Rig.depp.put(128, 20, new byte[4]);
    click(buttons(mgt1, "Send").get(0));
    // gt.1 starts at bit 160, byte 20: txon and bitslip, precursor 1f, postcursor 5, diffctrl 0.
    assertArrayEquals(new byte[] {0x42, 0x1f, 0x05, 0x00}, get(128, 20, 4));
    // txOn is turned back off and precursor reset to 5 before the node is cleared.
    SwingUtilities.invokeAndWait(() -> { txOn.doClick(); precursor.setText("5"); });
    p.clear();
  }

  @Test
  void controlButtonsWriteTheirRegisters () throws Exception {
    MuDaq m = Rig.start().muDaq;
    Container c = Rig.tester.muDaqJF.getContentPane();
    // Set writes the value to byte 3 of the configuration at address 128.
    SwingUtilities.invokeAndWait(() -> { m.regNameCB.setSelectedItem("daq.latency-compensation"); m.regValueTF.setText("3c"); });
    click(buttons(c, "Set").get(0));
    assertEquals(0x3c, get(128, 3, 1)[0]);

    byte[] ones = new byte[56];
    java.util.Arrays.fill(ones, (byte) 0xff);
    // Filling with ff means any bit Shutdown clears shows up as 0.
    Rig.depp.put(128, 0, ones);
    click(buttons(c, "Shutdown").get(0));
    byte[] b = get(128, 0, 52);
    // The whole image goes out at offset 4: enables off, every MGT off and held in reset.
    assertEquals(0x3c, b[4 + 3]);
    // Both bit 7 of byte 4 and bit 0 of byte 5 are cleared.
    assertEquals(0, (b[4] & 0x80) | (b[5] & 0x01));
    // Bytes 16 and 44 of the image both have low nibble c, which combines to 0xcc.
    assertEquals(0xcc, (b[4 + 16] & 0x0f) << 4 | (b[4 + 44] & 0x0f));

    String latency = Rig.prefs.get("daq.latency-compensation", null);
    // Init takes the latency from the preference, so a new value, 2d, is stored first and the old
    // one is restored after.
    Rig.prefs.put("daq.latency-compensation", "2d");
    click(buttons(c, "Init").get(0));
    restore("daq.latency-compensation", latency);
    b = get(128, 0, 8);
    assertEquals(0x2d, b[4 + 3]);
    // Init sets both bits checked above: 0x80 | 0x01 = 0x81.
    assertEquals(0x81, (b[4] & 0x80) | (b[5] & 0x01));

    Rig.depp.put(128, 0, new byte[] {0x07, 0});
    click(buttons(c, "Enable").get(0));
    // With byte 0 preset to 07, Enable clears bits 0..2 and sets bits 3 and 6: 0x48 under mask
    // 0x4f.
    assertEquals(0x48, get(128, 0, 1)[0] & 0x4f);
    click(buttons(c, "Disable").get(0));
    assertEquals(0x00, get(128, 0, 1)[0] & 0x48);
    Rig.depp.put(128, 0, new byte[] {0x07});
    click(buttons(c, "Reset").get(0));
    assertEquals(0, get(128, 0, 1)[0] & 0x07);

    // Each toggle writes its own bit high; the previous toggle's bit went back to low in cfg.
    List<AbstractButton> toggles = new ArrayList<>(buttons(c, "Trigger"));
    for (String s : new String[] {"SYNC", "Test pulse", "BX reset"}) toggles.add(buttons(c, s).get(0));
    for (int i = 0; i < toggles.size(); i++) {
      click(toggles.get(i));
      // Toggle i sets bit i + 1 of byte 1; for example, i = 2 gives 0x08 under mask 0x3e.
      assertEquals(0x02 << i, get(128, 1, 1)[0] & 0x3e, toggles.get(i).getText() + " " + i);
    }

    AbstractButton pulse = buttons(c, "Pulse").get(0);
    // The first two text fields beside Pulse are the count and the delay.
    List<JTextField> fields = all(pulse.getParent(), JTextField.class);
    String count = Rig.prefs.get("pulser.count", null), delay = Rig.prefs.get("pulser.delay", null);
    String[] shown = {fields.get(0).getText(), fields.get(1).getText()};
    SwingUtilities.invokeAndWait(() -> { fields.get(0).setText("1234"); fields.get(1).setText("abcd"); });
    click(pulse);
    // Count 0x1234 and delay 0xabcd are written as little-endian 32-bit words at offsets 8 and 12.
    assertArrayEquals(new byte[] {0x34, 0x12, 0, 0, (byte) 0xcd, (byte) 0xab, 0, 0}, get(128, 8, 8));
    // After Pulse, bit 5 of byte 0 is set and bit 4 is clear.
    assertEquals(0x20, get(128, 0, 1)[0] & 0x30);
    SwingUtilities.invokeAndWait(() -> { fields.get(0).setText(shown[0]); fields.get(1).setText(shown[1]); });
    restore("pulser.count", count);
    restore("pulser.delay", delay);
  }

  @Test
  void drpWritesAndReadsThroughAddressAndData () throws Exception {
    DrpPanel drp = Rig.start().muDaq.drp;
    // The grandparent of the address field holds the Write and Read buttons.
    Container p = drp.addressTF.getParent().getParent();
    SwingUtilities.invokeAndWait(() -> { drp.addressTF.setText("0x1234"); drp.valueTF.setText("0xbeef"); });
    click(buttons(p, "Write").get(0));
    assertArrayEquals(new byte[] {0x34, 0x12}, get(4, 0, 2));
    // The address goes to DEPP address 4 and the value to address 6, each as a little-endian
    // 16-bit word.
    assertArrayEquals(new byte[] {(byte) 0xef, (byte) 0xbe}, get(6, 0, 2));
    Rig.depp.put(6, 0, new byte[] {(byte) 0x9a, (byte) 0xbc});
    SwingUtilities.invokeAndWait(() -> drp.addressTF.setText("0x0042"));
    click(buttons(p, "Read").get(0));
    assertArrayEquals(new byte[] {0x42, 0}, get(4, 0, 2));
    // Read writes the address and takes the value from address 6; 9a bc is shown as upper-case
    // 0xBC9A.
    assertEquals("0xBC9A", drp.valueTF.getText());
  }

  @Test
  void statusTablesRefreshAndDecode () throws Exception {
    MuDaq m = Rig.start().muDaq;
    byte[] st = new byte[16];
    // Byte i is 0x11 * i, so every byte differs; byte 0 is then set to the header value 05.
    for (int i = 0; i < 16; i++) st[i] = (byte) (0x11 * i);
    st[0] = 0x05;
    Rig.depp.put(0, 0, st);
    MuDaq.cfg.set("tfc-d", "a");
    SwingUtilities.invokeAndWait(m::updateTables);
    // The status row shows the bytes as hex with the highest offset first, so byte 0 (05) comes
    // last.
    assertEquals("ffeeddccbbaa99887766554433221105", m.tableList.get(0).getStatusTable().getValueAt(0, 1));
    StringBuilder cfgRow = new StringBuilder();
    // insert(0) prepends each byte, which builds the same highest-first order from the
    // configuration bytes.
    for (byte x : get(128, 0, 16)) cfgRow.insert(0, String.format("%02x", x));
    assertEquals(cfgRow.toString(), m.tableList.get(1).getStatusTable().getValueAt(0, 1));

    List<AbstractButton> decode = buttons(m.getStatusJF().getContentPane(), "Decode");
    String s = out(() -> click(decode.get(0)));
    assertTrue(s.contains("gbt.0.mgt.rx.header: 05"), s);
    String c = out(() -> click(decode.get(1)));
    assertTrue(c.contains("tfc-d: 0a") && c.contains("gt.7.diffctrl: "), c);
  }

  @Test
  void configureWritesTheImageAndPulsesTheResets () throws Exception {
    MuDaq m = Rig.start().muDaq;
    // The low three bits of byte 0 are preset, so Configure's reset pulse shows as cleared bits.
    Rig.depp.put(128, 0, new byte[] {0x07, 0, 0, 0, 0, 0});
    assertEquals("OK|MuDaq.configure", MuDaq.configure(null));
    byte[] b = get(128, 0, 52);
    assertEquals(0, b[0] & 0x07);
    assertEquals(0x81, (b[4] & 0x80) | (b[5] & 0x01));
    // The table cache holds exactly the bytes that Configure wrote.
    assertArrayEquals(b, m.tableList.get(1).getCache());
  }

  @Test
  void setMgtOnOffAndResetWriteTheGtBits () throws Exception {
    Rig.start();
    Rig.depp.put(128, 28, new byte[] {(byte) 0xf0});
    assertEquals("OK|MuDaq.setMgtOnOff", MuDaq.setMgtOnOff(new String[] {"3", "1", "0"}));
    assertEquals(0x02, get(128, 28, 1)[0] & 0x03);
    assertEquals("OK|MuDaq.setMgtReset", MuDaq.setMgtReset(new String[] {"3", "0", "1"}));
    // After both calls, the low nibble of byte 28 is 0110, while the f0 preset occupies the upper
    // nibble.
    assertEquals(0x06, get(128, 28, 1)[0] & 0x0f);
  }

  @Test
  void configureMasterLinkChecksA5FsmAndHeader () throws Exception {
    Rig.start();
    TesterSequence.prepareTests(null);
    try {
      // IC replies carry data from rx offset 7; I2C reads back from the tx buffer one byte on.
      Rig.depp.put(160, 7 + 435, new byte[] {0});
      assertEquals("FAIL|MuDaq.configureMasterLink|a5!=00", MuDaq.configureMasterLink(new String[] {"ic"}));
      // With a5 in place, a state byte of 10 at index 431 is reported as NOT_IDLE.
      Rig.depp.put(96, 1 + 431, new byte[] {0x10});
      Rig.depp.put(96, 1 + 435, new byte[] {(byte) 0xa5});
      assertEquals("FAIL|MuDaq.configureMasterLink|NOT_IDLE|FSM=10", MuDaq.configureMasterLink(new String[] {"i2c"}));
      Rig.depp.put(96, 1 + 431, new byte[] {0x18});
      // A status byte 0 other than 05 is reported as HEADER_INVALID; with 05 the step succeeds.
      Rig.depp.put(0, 0, new byte[] {0});
      assertEquals("FAIL|MuDaq.configureMasterLink|HEADER_INVALID", MuDaq.configureMasterLink(new String[] {"i2c"}));
      Rig.depp.put(0, 0, new byte[] {0x05});
      String r = MuDaq.configureMasterLink(new String[] {"i2c"});
      assertTrue(r.startsWith("OK|MuDaq.configureMasterLink|TCM.GBTX|0x"), r);
    } finally {
      TesterSequence.endOfTests(null);
    }
    // The summary is read after endOfTests and records the state 18 from the last run.
    String summary = Files.readString(TesterSequence.testDirectory.resolve("TestSummary.xml"));
    assertTrue(summary.contains("gbtxState=\"18\""), summary);
  }

  @Test
  void listingsPrintWhatWasLoaded () throws Exception {
    String nl = System.lineSeparator();
    String gbtx = out(() -> Gbtx.main(null));
    // The output has two header lines, 436 and State0A, and then one line per register element.
    assertTrue(gbtx.startsWith("436" + nl + "State0A" + nl + "xpll.enable" + nl), gbtx);
    assertEquals(2 + count("gbtx.xml", "<register "), gbtx.split(nl).length);
    String claro = out(() -> Claro.main(null));
    assertTrue(claro.startsWith("16" + nl + "ch.0.threshold" + nl), claro);
    // The CLARO listing has one header line, 16, before its register names.
    assertEquals(1 + count("claro.xml", "<register "), claro.split(nl).length);
    String sca = out(() -> Sca.main(null));
    assertTrue(sca.startsWith("NC_W_CRB" + nl), sca);
    assertEquals(count("SCATXCommands.xml", "<SCACommand "), sca.split(nl).length);
    assertEquals(count("SCARXCommands.xml", "<SCACommand "), out(() -> ScaRx.main(null)).split(nl).length);

    // Csr.main reads tbtrigger.xml from the working directory, so the file is written here and
    // deleted in finally.
    Path f = Path.of("tbtrigger.xml");
    Files.writeString(f, "<csr baseAddress=\"0\" csrSize=\"1\"><register name=\"trigger.enable\" offset=\"0\" length=\"1\">On</register>"
        + "<register name=\"trigger.mode\" offset=\"1\" length=\"2\">Mode</register></csr>");
    try {
      assertEquals("trigger.enable" + nl + "trigger.mode" + nl, out(() -> cbsw.Csr.main(null)));
    } finally {
      Files.delete(f);
    }
  }

  interface Step { void run () throws Exception; }

  static String out (Step s) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    System.setOut(new PrintStream(b, true));
    try { s.run(); } finally { System.setOut(old); }
    return b.toString();
  }

  static int count (String file, String tag) throws Exception {
    // With limit -1, split keeps trailing empty strings, so the piece count minus one equals the
    // number of tags even when a tag ends the file.
    return Files.readString(Path.of(file)).split(tag, -1).length - 1;
  }

  static byte[] get (int address, int offset, int n) throws Exception {
    byte[] b = new byte[n];
    Rig.depp.get(address, offset, b);
    return b;
  }

  static void click (AbstractButton b) throws Exception {
    SwingUtilities.invokeAndWait(b::doClick);
  }

  static void restore (String key, String value) {
    if (value == null) Rig.prefs.remove(key); else Rig.prefs.put(key, value);
  }

  static List<AbstractButton> buttons (Container c, String text) {
    List<AbstractButton> l = new ArrayList<>();
    for (AbstractButton b : all(c, AbstractButton.class)) if (text.equals(b.getText())) l.add(b);
    return l;
  }

  /**
   * Depth-first collection that includes nested components, in the order they appear.
   */
  static <T extends Component> List<T> all (Container c, Class<T> type) {
    List<T> l = new ArrayList<>();
    for (Component k : c.getComponents()) {
      if (type.isInstance(k)) l.add(type.cast(k));
      if (k instanceof Container) l.addAll(all((Container) k, type));
    }
    return l;
  }
}
