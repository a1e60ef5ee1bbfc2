/*
 * Drives the GBTX and CLARO configuration windows by clicking their buttons on the Swing event
 * thread, then checks the bytes, files and preferences the clicks leave behind. Before a click
 * that reads, a test preloads reply bytes with Rig.depp.put. After a click that writes, it reads
 * the transmitted bytes back with mem. status and i2cReplies build read-back images, and the AT
 * table places each data byte in its reply slot, so that Verify-style buttons find the serial,
 * lock and state they report. Tests that change user preferences, the GBLD checkbox or loaded
 * files put them back in finally blocks, so later tests start from the same state.
 */
package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class GbtxClaroTest {
  // Reply slot offset of data byte 0..3 for the 32-bit "2301" RX map.
  static final int[] AT = {8, 9, 6, 7};

  @Test
  void masterGbtxI2cSetSaveConfigureVerifyDecodeReset () throws Exception {
    // Each test begins from Rig.start() and reaches the panels through the returned tester.
    MuDaq m = Rig.start().muDaq;
    JFrame f = m.getMasterConfigurationJF();
    GbtxDepp g = m.gbtx;
    set(f, g, "eport.pa.*.reset", "1");
    for (int p = 0; p < 7; p++) assertTrue(g.csrBitSet.get(164 + 8 * p));
    set(f, g, "[minimal]", "0");
    assertFalse(g.csrBitSet.get(164));
    set(f, g, "xpll.frequency-trim", "5e");
    // The path is primed with Rig.answer before the click, because Save As asks for a file before
    // writing.
    File saved = new File("../target/i2c-test.gbt").getAbsoluteFile();
    Rig.answer("Open", saved.getPath());
    click(Rig.find(f, JButton.class, "Save As..."));
    // The saved file holds one two-digit hex line per register byte, 436 in all, and the trim set
    // above appears as line index 2.
    List<String> lines = Files.readAllLines(saved.toPath());
    assertEquals(436, lines.size());
    assertEquals(List.of("18", "0a", "5e", "03"), lines.subList(0, 4));
    assertEquals("bd", lines.get(60));
    // The image goes out with the watchdog off and the resets released; the watchdog comes back last.
    set(f, g, "eport.pa.*.reset", "1");
    // The 380 bytes at address 96 are filled with ff before Configure, so zeros written by
    // Configure stand out from the bytes it leaves alone.
    byte[] ff = new byte[380];
    Arrays.fill(ff, (byte) 0xff);
    Rig.depp.put(96, 0, ff);
    click(Rig.find(f, JButton.class, "Configure"));
    assertArrayEquals(new byte[] {3, 0, 2, 3, 0, 3, 0, (byte) 0xc0, 0x00}, mem(96, 0, 9));
    // The register image sits at offset 5 of the transmit buffer.
    byte[] image = mem(96, 5, 368);
    assertArrayEquals(new byte[] {0x77, 0, 0, (byte) 0xc0}, new byte[] {image[10], image[20], image[366], image[367]});
    // status fills the serial, lock and power-up state bytes of an all-zero image before it is
    // placed at offset 1.
    Rig.depp.put(96, 1, status(new byte[436])); // read-back byte k comes from tx offset k+1
    click(Rig.find(f, JButton.class, "Verify"));
    // Verify formats the serial, state name and lock byte taken from the read-back image that
    // status prepared.
    assertEquals("[0x1234] Idle xPllLock=01", g.puStateTF.getText());
    // Decode prints to stdout, so the output is collected with captured(false, ...) and searched
    // for decoded fields.
    String out = captured(false, () -> click(Rig.find(f, JButton.class, "Decode")));
    assertTrue(out.contains("fuse.serial: 1234") && out.contains("powerup-fsm-state: 18"), out);
    // Reset reports its checks on stderr, and the messages are collected the same way.
    String err = captured(true, () -> click(Rig.find(f, JButton.class, "Reset")));
    assertTrue(err.contains("I2C r/w test") && err.contains("Fuse value error 99 "), err);
    assertArrayEquals(new byte[] {2, (byte) 0x80, 2, (byte) 0xee, 0, 4, 0x40, 3}, mem(96, 0, 8));
  }

  @Test
  void masterGbtxIcChooseConfigureVerify () throws Exception {
    MuDaq m = Rig.start().muDaq;
    JFrame f = m.getMasterIcConfigurationJF();
    GbtxIcDepp g = m.gbtxIc;
    // The file-name key and the chooser directory are read up front, because Choose file
    // overwrites both; the finally block restores them, or removes them if they were absent.
    Preferences node = Preferences.userNodeForPackage(GbtxParent.class).node("GBTX");
    String key = "tcm.gbtx.ic.file-name", old = node.get(key, null), oldDir = node.get("chooser.gbtx.dir", null);
    File file = new File("../target/ic-test.gbt").getAbsoluteFile();
    // Only six register lines are written, so the trim value 5d is the third byte of the loaded
    // image.
    Files.write(file.toPath(), List.of("18", "0a", "5d", "10", "00", "7f"));
    try {
      Rig.answer("Open", file.getPath());
      // Choose file stores the path in the preference, shows it in cfgTF and loads the image into
      // csrBitSet, which the trim check confirms.
      click(Rig.find(f, JButton.class, "Choose file"));
      assertEquals(file.getPath(), node.get(key, null));
      assertEquals(file.getPath(), g.cfgTF.getText());
      assertEquals("5d", GbtxRegisterList.get("xpll.frequency-trim").get(g.csrBitSet));
      click(Rig.find(f, JButton.class, "Configure"));
      // Last write: watchdog byte 3 (0x13) and checksum; behind it the image from offset 11, byte 3 = 0x10.
      assertArrayEquals(new byte[] {9, 0, 0, 0, 0, 2, 1, 1, 0, 3, 0, 0x13, 0x10, 0x5d, 0x10, 0, 0x7f, 0}, mem(32, 0, 18));
      // The expected byte is the XOR of the listed values: 01^6e^01^18^0a^5d^10^7f works out to
      // 0x4e.
      assertEquals((byte) (1 ^ 0x6e ^ 1 ^ 0x18 ^ 0x0a ^ 0x5d ^ 0x10 ^ 0x7f), mem(32, 11 + 366, 1)[0]);
      // IC replies carry their data from rx offset 7 at address 160, so the prepared image is
      // placed there.
      Rig.depp.put(160, 7, status(new byte[436]));
      click(Rig.find(f, JButton.class, "Verify"));
      assertEquals("[0x1234] Idle xPllLock=01", g.puStateTF.getText());
      // After Verify, the transmit buffer holds the last read command rather than the Configure
      // write.
      assertArrayEquals(new byte[] {8, 0, 0, 0, 0, 3, 1, (byte) 0xb4, 1, 0, 0, (byte) 0xb4}, mem(32, 0, 12));
    } finally {
      restore(node, key, old);
      restore(node, "chooser.gbtx.dir", oldDir);
      // The file is read again, so that the GBTX state follows the restored preference and not the
      // test file.
      g.readConfigurationFile();
    }
  }

  @Test
  void dtmGbtxResetConfigureGbldVerify () throws Exception {
    PdmdbMaster pm = Rig.start().muDaq.pdmdbMaster;
    // This is the first GBTX of the first DTM. Its buttons sit in the master link window's
    // component named "dtm0.gbtx0".
    GbtxControl g = pm.dtmList.get(0).gbtxList.get(0);
    Container p = named(MuDaq.muDaq.getMasterLinkJF(), "dtm0.gbtx0");
    click(Rig.find(p, JButton.class, "Reset"));
    // BitSet.toByteArray drops trailing zero bytes, so the copy is padded to 4 bytes before
    // indexing.
    byte[] d = Arrays.copyOf(pm.sca.gpioDirection.toByteArray(), 4);
    assertFalse(pm.sca.gpioDirection.get(12));
    assertArrayEquals(new byte[] {17, 0, 0, (byte) 0x80, 0x58}, mem(64, 0, 5));
    // The GPIO direction goes out in data-byte order 2, 3, 0, 1, the same mapping that AT uses for
    // replies.
    assertArrayEquals(new byte[] {2, 4, 0x20, d[2], d[3], d[0], d[1]}, mem(64, 8, 7));
    g.set("[minimal]", "0");
    // The image is padded to 448 bytes for the same reason, and 448 is the length that i2cReplies
    // walks.
    byte[] csr = Arrays.copyOf(g.csrBitSet.toByteArray(), 448);
    click(Rig.find(p, JButton.class, "Configure"));
    // Frames are 16 bytes long and start after a 4-byte header, so byte j of frame k is tx[4 + 16
    // * k + j]; 134 frames plus one byte are read.
    byte[] tx = mem(64, 0, 16 * 134 + 5);
    assertArrayEquals(new byte[] {0x61, 8, 0, (byte) 0x80}, Arrays.copyOfRange(tx, 0, 4));
    assertArrayEquals(new byte[] {3, 1, 0x30, 0, 0x10}, Arrays.copyOfRange(tx, 8, 13));
    assertArrayEquals(new byte[] {0x5d, 3, 2, 0, 0x2d, 0x4f, 0x36, 0x68}, new byte[] {tx[75], tx[76], tx[77], tx[78], tx[91], tx[92], tx[93], tx[94]});
    assertArrayEquals(new byte[] {0, 0, 0x60, 1}, Arrays.copyOfRange(tx, 4 + 16 * 129 + 7, 4 + 16 * 129 + 11));
    assertArrayEquals(new byte[] {(byte) 0xda, 0, 1}, Arrays.copyOfRange(tx, 4 + 16 * 133 + 6, 4 + 16 * 133 + 9));
    // Offset 88 = 16 * 5 + AT[0], so 5a is data byte 0 of reply frame 5, and the GBLD read reports
    // it as "GBLD control=5a".
    Rig.depp.put(192, 88, new byte[] {0x5a});
    JCheckBox gbld = Rig.find(p, JCheckBox.class, "GBLD");
    // GBLD is switched on only for this Configure, and the finally block switches it off again so
    // that later configures skip it.
    click(gbld);
    try {
      String out = captured(false, () -> click(Rig.find(p, JButton.class, "Configure")));
      assertTrue(out.contains("GBLD control=5a"), out);
      assertArrayEquals(new byte[] {97, 0, 0, (byte) 0x80, 0x48}, mem(64, 0, 5)); // read(381): six frames
      assertArrayEquals(new byte[] {0, 0, 0x7d, 1}, mem(64, 27, 4));
    } finally { click(gbld); }
    // The expected image is laid out in reply slots, so Verify reads back exactly what Configure
    // sent.
    i2cReplies(status(csr));
    click(Rig.find(p, JButton.class, "Verify"));
    assertEquals("[0x1234] Idle xPllLock=01", g.puStateTF.getText());
  }

  @Test
  void configureDtmStepWritesSummary () throws Exception {
    PdmdbMaster pm = Rig.start().muDaq.pdmdbMaster;
    // Both GBTXs of DTM 1 read the same reply buffer, which holds g0's image.
    GbtxControl g0 = pm.dtmList.get(1).gbtxList.get(0), g1 = pm.dtmList.get(1).gbtxList.get(1);
    g0.set("[minimal]", "0");
    g1.set("[minimal]", "0");
    // g1 gets a different trim, so its read-back of g0's image fails while g0's read-back passes,
    // which matches the FAIL entry in the result.
    g1.set("xpll.frequency-trim", "11");
    i2cReplies(status(Arrays.copyOf(g0.csrBitSet.toByteArray(), 448)));
    // The entry is preset to "none". The check below shows that a failing GBTX leaves it
    // unchanged, while the passing one gets its serial.
    PdmdbModuleTester.dtmGbtxId[1][1] = "none";
    TesterSequence.prepareTests(null);
    String r;
    // endOfTests runs in finally, so TestSummary.xml is written even if configureDtm throws.
    try { r = PdmdbMaster.configureDtm(new String[] {"1"}); } finally { TesterSequence.endOfTests(null); }
    assertEquals("OK|PdmdbMaster.configureDtm|DTM1.GBTX0|OK|0x1234|Idle|01|DTM1.GBTX1|FAIL|0x1234|Idle|01", r);
    assertEquals("0x1234", PdmdbModuleTester.dtmGbtxId[1][0]);
    assertEquals("none", PdmdbModuleTester.dtmGbtxId[1][1]);
    // After the step, GPIO 14 and 15 are left with their direction bit clear.
    assertFalse(pm.sca.gpioDirection.get(14) || pm.sca.gpioDirection.get(15));
    assertTrue(Files.readString(TesterSequence.testDirectory.resolve("TestSummary.xml")).contains(
        "<dtm testerModule=\"dtm1\" gbtx0Id=\"0x1234\" gbtx0State=\"Idle\" gbtx1Id=\"0x1234\" gbtx1State=\"Idle\" />"));
  }

  @Test
  void claroSetSaveAndChooseFile () throws Exception {
    PdmdbMaster pm = Rig.start().muDaq.pdmdbMaster;
    JFrame f = MuDaq.muDaq.getMasterLinkJF();
    ClaroControl cc = pm.ecList.get(0).claro;
    // The wildcard register sets all eight channel thresholds of every CLARO on EC0.
    cc.regNameCB.setSelectedItem("ch.*.threshold");
    cc.regValueTF.setText("2a");
    click(Rig.find(named(f, "EC0"), JButton.class, "Set"));
    for (Claro c : cc.claros)
      for (int ch = 0; ch < 8; ch++) assertEquals("2a", Claro.map.get("ch." + ch + ".threshold").get(c.csrBits));
    File saved = new File("../target/claro-test.spi").getAbsoluteFile();
    Rig.answer("Open", saved.getPath());
    click(Rig.find(f, JButton.class, "Save CLARO file"));
    // Save writes the CLARO images of EC0 and then EC1, in list order, with nothing between them.
    assertArrayEquals(bytes(pm.ecList.get(0), pm.ecList.get(1)), Files.readAllBytes(saved.toPath()));
    Preferences node = Preferences.userNodeForPackage(ClaroControl.class).node("SCA");
    String old = node.get("claro.filename", null), oldDir = node.get("claro.dir", null);
    File chosen = new File("../target/claro-chosen.spi").getAbsoluteFile();
    byte[] spi = new byte[512];
    // Each 16-byte block is filled with its own index, so each CLARO image is distinct; for
    // example, bytes 432..447 are all 27.
    for (int i = 0; i < spi.length; i++) spi[i] = (byte) (i / 16);
    Files.write(chosen.toPath(), spi);
    try {
      Rig.answer("Open", chosen.getPath());
      click(Rig.find(f, JButton.class, "Choose CLARO file"));
      assertEquals(chosen.getPath(), node.get("claro.filename", null));
      assertEquals(chosen.getPath(), pm.claroTF.getText());
      // EC 1, FEB 1, CLARO 3 reads bytes 256+128+48 onward.
      assertArrayEquals(Arrays.copyOfRange(spi, 432, 448), pm.ecList.get(1).claro.claros.get(11).toByteArray());
    } finally {
      restore(node, "claro.filename", old);
      restore(node, "claro.dir", oldDir);
      // The configuration is reloaded after the preferences are restored, so the CLAROs no longer
      // hold the chosen test file.
      pm.loadClaroConfiguration();
    }
  }

  @Test
  void claroConfigureAndVerifyOnEcTab () throws Exception {
    PdmdbMaster pm = Rig.start().muDaq.pdmdbMaster;
    Container ec0 = named(MuDaq.muDaq.getMasterLinkJF(), "EC0");
    ClaroControl cc = pm.ecList.get(0).claro;
    Claro c5 = cc.claros.get(5);
    c5.set("ch.0.threshold", "15");
    c5.set("mux-address", "6");
    // The image is taken after the two edits, so the transmitted frame can be compared with CLARO
    // 5's current bytes.
    byte[] b5 = c5.toByteArray();
    click(Rig.find(ec0, JButton.class, "CLARO Configure"));
    byte[] tx = mem(64, 0, 16 * 160 + 5);
    assertArrayEquals(new byte[] {1, 0x0a, 0, (byte) 0x80}, Arrays.copyOfRange(tx, 0, 4));
    assertEquals(0x10, tx[10]);
    assertEquals(3, tx[13] & 3); // write and FEB 1 enable
    assertArrayEquals(new byte[] {0x60, 0, 0, 0x20, 0}, Arrays.copyOfRange(tx, 4 + 16 * 52 + 6, 4 + 16 * 52 + 11));
    assertArrayEquals(new byte[] {0x00, b5[2], b5[3], b5[0], b5[1]}, Arrays.copyOfRange(tx, 4 + 16 * 53 + 6, 4 + 16 * 53 + 11));
    byte[] rx = new byte[160 * 16];
    for (int n = 0; n < 16; n++) {
      byte[] b = cc.claros.get(n).toByteArray();
      // CLARO n's byte i goes to reply frame 10n + 6 + i/4 at slot AT[i % 4]; for example, n = 5
      // and i = 0 give rx[904].
      for (int i = 0; i < 16; i++) rx[16 * (10 * n + 6 + i / 4) + AT[i % 4]] = b[i];
    }
    Rig.depp.put(192, 0, rx);
    JButton verify = Rig.find(ec0, JButton.class, "CLARO Verify");
    click(verify);
    // All sixteen read-backs match, so Verify turns the button green.
    assertEquals(Color.GREEN, verify.getBackground());
    // Flipping one bit of CLARO 5's data byte 0 (rx[904]) makes Verify turn the button orange.
    rx[16 * (10 * 5 + 6) + 8] ^= 1;
    Rig.depp.put(192, 0, rx);
    click(verify);
    assertEquals(Color.ORANGE, verify.getBackground());
  }

  @Test
  void claroSpiTestLoopRunsOnEnabledEcs () throws Exception {
    PdmdbMaster pm = Rig.start().muDaq.pdmdbMaster;
    JCheckBox enable = Rig.find(named(MuDaq.muDaq.getMasterLinkJF(), "EC0"), JCheckBox.class, "Test enable");
    byte[] ec1 = bytes(pm.ecList.get(1));
    // Zero replies are preset for every frame the loop reads.
    Rig.depp.put(192, 0, new byte[160 * 16]);
    // Only EC0's test enable is switched on, so the loop should skip EC1.
    click(enable);
    assertTrue(pm.ecList.get(0).claro.testEnable);
    // With the loop box checked, the test button keeps running until the box is cleared.
    click(pm.spiTestLoopCB);
    try {
      click(pm.spiTestButton);
      // Wait for a status past the first publish, so several random values have been tried.
      waitFor(() -> pm.spiTestTF.getText().matches("Trials: [1-9]\\d+ Errors: \\d+"));
    } finally {
      // Clearing the loop box ends the run, and PdmdbMaster.loop is false afterwards.
      click(pm.spiTestLoopCB);
      click(enable);
    }
    assertFalse(PdmdbMaster.loop);
    // The button stays yellow while the loop runs, so the test waits for that to end before
    // checking that it is orange.
    waitFor(() -> !Color.yellow.equals(pm.spiTestButton.getBackground()));
    assertEquals(Color.orange, pm.spiTestButton.getBackground());
    assertArrayEquals(ec1, bytes(pm.ecList.get(1))); // EC 1 was not enabled, so it was not touched
  }

  @Test
  void powerSensorsRead () throws Exception {
    PdmdbControl db = Rig.start().muDaq.pdmdbMaster.pdmdb;
    // Through AT, data byte 0 is 0x23 and data byte 1 is 0x01, so each sensor reads 0x0123 = 291.
    Rig.depp.put(192, 32 + 6, new byte[] {0, 0, 0x23, 0x01});
    click(Rig.find(db.sensorTFs.get(0).getParent().getParent(), JButton.class, "Read"));
    for (int i = 0; i < 4; i++) assertEquals("291", db.sensorTFs.get(i).getText());
    assertArrayEquals(new byte[] {0x50, 0, 0, 3, 0}, mem(64, 26, 5)); // last mux: sensor DTM2 on ADC 3
  }

  /**
   * Lets lambdas passed to captured throw checked exceptions.
   */
  interface Step { void run () throws Exception; }

  static void set (JFrame f, GbtxParent g, String name, String value) throws Exception {
    g.regNameCB.setSelectedItem(name);
    g.regValueTF.setText(value);
    click(Rig.find(f, JButton.class, "Set"));
  }

  /**
   * invokeAndWait runs doClick on the event thread and blocks until the click handlers return.
   */
  static void click (AbstractButton b) throws Exception { SwingUtilities.invokeAndWait(b::doClick); }

  static byte[] mem (int address, int offset, int n) throws Exception {
    byte[] b = new byte[n];
    Rig.depp.get(address, offset, b);
    return b;
  }

  /** Serial 0x1234, XPLL locked, power-up state 0x18 (Idle) in a read-back image. */
  static byte[] status (byte[] image) {
    // The image is modified in place and returned. The serial is stored low byte first: 0x34 at
    // 367, 0x12 at 368.
    image[367] = 0x34; image[368] = 0x12; image[428] = 1; image[431] = 0x18;
    return image;
  }

  /** The CLARO images of the given ECs in list order, as the CLARO file holds them. */
  static byte[] bytes (EcControl... ecs) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (EcControl ec : ecs) for (Claro c : ec.claro.claros) b.write(c.toByteArray());
    return b.toByteArray();
  }

  static void restore (Preferences node, String key, String old) {
    // A key that was absent before the test is removed rather than stored.
    if (old == null) node.remove(key); else node.put(key, old);
  }

  /** Puts image byte k where GbtxControl.verify reads it: 5 frames per 16 bytes after 4 setup frames. */
  static void i2cReplies (byte[] image) throws Exception {
    byte[] rx = new byte[36 * 64];
    // For example, k = 20 goes to frame 5 + 5 + 1 = 11 at slot AT[0], which is rx[184]; the last
    // byte, k = 447, lands at rx[2295], inside the 2304-byte buffer.
    for (int k = 0; k < 448; k++) rx[16 * (5 + 5 * (k / 16) + (k % 16) / 4) + AT[k % 4]] = image[k];
    Rig.depp.put(192, 0, rx);
  }

  /**
   * The old stream is restored in finally, even if the step throws. The autoflush PrintStream
   * makes all output reach the buffer before it is read.
   */
  static String captured (boolean err, Step s) throws Exception {
    PrintStream old = err ? System.err : System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    if (err) System.setErr(new PrintStream(b, true)); else System.setOut(new PrintStream(b, true));
    try { s.run(); } finally { if (err) System.setErr(old); else System.setOut(old); }
    return b.toString();
  }

  static void waitFor (java.util.function.BooleanSupplier c) throws Exception {
    // Polls up to 100 times, 50 ms apart, for about 5 s; the final assert turns a timeout into a
    // test failure.
    for (int i = 0; i < 100 && !c.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(c.getAsBoolean());
  }

  /**
   * Depth-first search by component name. The match is cast to Container, and null is returned if
   * nothing matches.
   */
  static Container named (Container c, String name) {
    for (Component k : c.getComponents()) {
      if (name.equals(k.getName())) return (Container) k;
      if (k instanceof Container) {
        Container found = named((Container) k, name);
        if (found != null) return found;
      }
    }
    return null;
  }
}
