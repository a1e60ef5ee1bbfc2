package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.BitSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class XilS7ControlTest {

  static final int TX = 64, RX = 192;

  static XilS7Control fpga () throws Exception {
    return Rig.start().muDaq.pdmdbMaster.dtmList.get(0).xilS7;
  }

  static byte[] tx (int n) throws Exception {
    byte[] b = new byte[n];
    Rig.depp.get(TX, 0, b);
    return b;
  }

  static void assertBytes (byte[] actual, int from, int... expected) {
    for (int i = 0; i < expected.length; i++) assertEquals((byte) expected[i], actual[from + i], "byte " + (from + i));
  }

  /**
   * Puts the bits a lone TAP shifts out into the JTAG_R_TDI replies of frames first..first+words-1:
   * value bit i at TCK cycle 14+i, every other cycle 1 (masked out). Reply data byte k sits at slot
   * offset 6 + the position of k in "2301".
   */
  static void reply (int first, int words, long value, int bits) throws Exception {
    BitSet cycles = new BitSet();
    cycles.set(0, 32 * words);
    for (int i = 0; i < bits; i++) cycles.set(14 + i, (value >>> i & 1) == 1);
    byte[] d = Arrays.copyOf(cycles.toByteArray(), 4 * words);
    byte[] slots = new byte[16 * words];
    for (int k = 0; k < 4 * words; k++) slots[16 * (k / 4) + 6 + "2301".indexOf('0' + k % 4)] = d[k];
    Rig.depp.put(RX, 16 * first, slots);
  }

  static void click (Container panel, String label) throws Exception {
    JButton b = Rig.find(panel, JButton.class, label);
    SwingUtilities.invokeAndWait(b::doClick);
  }

  @Test
  void statusDecodesIdcodeDnaAndXadc () throws Exception {
    XilS7Control x = fpga();
    // 48 cycles (IDCODE, XADC): replies in frames 6, 7. 80 cycles (DNA): frames 8..10.
    reply(6, 2, 0x13639A31, 32);
    reply(8, 3, 0x0123456789ABCDEFL, 64);
    assertEquals(0x13639A31, x.idcode());

    SwingUtilities.invokeAndWait(() -> x.statusTF.setText(""));
    click(x.statusTF.getParent(), "Status");
    for (int i = 0; i < 100 && x.statusTF.getText().isEmpty(); i++) Thread.sleep(50);
    // Every XADC read gets the same reply, whose low 16 bits give code 0x9A3.
    assertEquals(String.format("DNA: 0123456789abcdef, IDCODE: 13639a31, Temp[C]=%3.1f, VCCint[V]=%4.2f, VCCaux[V]=%4.2f",
        0x9A3 * 503.975 / 4096 - 273.15, 0x9A3 * 3. / 4096, 0x9A3 * 3. / 4096), x.statusTF.getText());
  }

  @Test
  void panelButtonsSendJtagFrames () throws Exception {
    Container panel = fpga().statusTF.getParent();
    // JSHUTDOWN: IR 001101 to idle and 16 clocks, 28 cycles. CTRL 0x9000|28, TMS0 bits 0,1,9,10,
    // TDO0 the IR bits LSB first from cycle 4.
    click(panel, "JSHUTDOWN");
    byte[] b = tx(85);
    assertBytes(b, 0, 0x51, 0, 0, 0x80);
    assertBytes(b, 4 + 6, 0x80, 0, 0, 0x1C, 0x90);
    assertBytes(b, 20 + 6, 0x00, 0, 0, 0xD0, 0x00);
    assertBytes(b, 36 + 6, 0x40, 0, 0, 0x03, 0x06);
    assertBytes(b, 68 + 6, 0x01);
    // JSTART ends with CTRL, TMS0..3 zero and GO.
    click(panel, "JSTART");
    b = tx(101);
    assertBytes(b, 0, 0x61, 0, 0, 0x80);
    assertBytes(b, 4 + 6, 0x80, 0, 0, 0x00, 0x90);
    assertBytes(b, 68 + 6, 0x70, 0, 0, 0, 0);
    assertBytes(b, 84 + 6, 0xA2);
    // TLR: TMS all ones for 32 cycles; RTI: the same with bit 31 low.
    click(panel, "TLR");
    b = tx(53);
    assertBytes(b, 0, 0x31, 0, 0, 0x80);
    assertBytes(b, 4 + 6, 0x80, 0, 0, 0x20, 0x90);
    assertBytes(b, 20 + 6, 0x40, 0xFF, 0xFF, 0xFF, 0xFF);
    assertBytes(b, 36 + 6, 0xA2);
    click(panel, "RTI");
    assertBytes(tx(31), 20 + 6, 0x40, 0xFF, 0x7F, 0xFF, 0xFF);
  }

  @Test
  void programFpgaSendsTheFileWords () throws Exception {
    fpga();
    Preferences prefs = Preferences.userNodeForPackage(XilS7Control.class).node("JPDMDBDepp");
    String old = prefs.get("bin.file-name", null);
    File bin = new File("../target/xil-s7-test.bin").getAbsoluteFile();
    byte[] data = new byte[64];
    for (int i = 0; i < data.length; i++) data[i] = (byte) (i + 1);
    Files.write(bin.toPath(), data);
    Rig.depp.put(TX, 0, new byte[16 * 81 + 5]);
    prefs.put("bin.file-name", bin.getPath());
    try {
      assertEquals("OK|PdmdbMaster.programFpga", PdmdbMaster.programFpga(new String[] {"0"}));
    } finally {
      if (old == null) prefs.remove("bin.file-name"); else prefs.put("bin.file-name", old);
    }
    // The data page: per 16 bytes TDO3..TDO0 (words 0..3, big-endian in the file) and GO, then
    // GO for the end of file. Slots 0..6 are overwritten by the later JSTART and TLR batches.
    byte[] b = tx(16 * 21 + 4);
    assertBytes(b, 4 + 16 * 20 + 6, 0xA2);
    for (int k = 7; k < 20; k++) {
      int slot = 4 + 16 * k;
      if (k % 5 == 4) { assertBytes(b, slot + 6, 0xA2); continue; }
      int w = 4 * (k / 5) + k % 5;
      assertBytes(b, slot, 11 << 3);
      assertBytes(b, slot + 4, 0x13, 4, (3 - k % 5) << 4, data[4 * w + 1], data[4 * w], data[4 * w + 3], data[4 * w + 2]);
    }
  }

  @Test
  void statusWaitsForTheLoadInProgress () throws Exception {
    XilS7Control x = fpga();
    reply(6, 2, 0x13639A31, 32);
    reply(8, 3, 0x0123456789ABCDEFL, 64);
    Preferences prefs = Preferences.userNodeForPackage(XilS7Control.class).node("JPDMDBDepp");
    String old = prefs.get("bin.file-name", null);
    File bin = new File("../target/xil-s7-large.bin").getAbsoluteFile();
    Files.write(bin.toPath(), new byte[1 << 20]);
    prefs.put("bin.file-name", bin.getPath());
    // Status pressed again and again while the load runs.
    AtomicReference<RuntimeException> failed = new AtomicReference<>();
    Thread status = new Thread(() -> {
      try { while (true) { x.showStatus(); Thread.sleep(1); } }
      catch (InterruptedException e) { } catch (RuntimeException e) { failed.set(e); }
    });
    status.start();
    try {
      assertEquals("OK|PdmdbMaster.programFpga", PdmdbMaster.programFpga(new String[] {"0"}));
    } finally {
      status.interrupt();
      status.join();
      if (old == null) prefs.remove("bin.file-name"); else prefs.put("bin.file-name", old);
    }
    assertNull(failed.get());
    assertTrue(x.statusTF.getText().startsWith("DNA: 0123456789abcdef, IDCODE: 13639a31,"), x.statusTF.getText());
  }
}
