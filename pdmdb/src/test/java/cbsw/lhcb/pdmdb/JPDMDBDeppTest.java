/*
 * Exercises the tester's main menu, the command-line preference setter and the fusing token. The
 * first test builds the main frame, indexes the menu items by label and clicks each one on the
 * event thread to check that its frame opens. It then drives the socket, export and import items,
 * with dialog answers primed through Rig.answer. The last test ties the outcome of
 * MuDaq.fuseMasterGbtx to the token expiry shown in fusingTF.
 */
package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.*;

import cbsw.gui.GuiJPanel;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class JPDMDBDeppTest {

  @Test
  void everyMenuItemOpensItsWindow () throws Exception {
    JPDMDBDepp t = Rig.start();
    JFrame main = GuiJPanel.makeFrame(t.makePanel(), "JPDMDBDepp");
    JMenu menu = t.makeMainMenu("Main");
    main.getJMenuBar().add(menu);
    Map<String, JMenuItem> items = new LinkedHashMap<>();
    // Only JMenuItem entries are kept, keyed by their label, so separators are skipped.
    for (Component c : menu.getMenuComponents())
      if (c instanceof JMenuItem) items.put(((JMenuItem) c).getText(), (JMenuItem) c);

    Map<String, JFrame> frames = new LinkedHashMap<>();
    frames.put("MuDaq...", t.muDaqJF);
    frames.put("MuDaq status...", t.muDaq.getStatusJF());
    frames.put("Master GBTX I2C...", t.muDaq.getMasterConfigurationJF());
    frames.put("Master GBTX IC...", t.muDaq.getMasterIcConfigurationJF());
    frames.put("Master link...", t.muDaq.getMasterLinkJF());
    frames.put("Tester commands...", t.muDaq.getTesterJF());
    frames.put("Program FPGA...", t.programJF);
    for (Map.Entry<String, JFrame> e : frames.entrySet()) {
      SwingUtilities.invokeAndWait(() -> items.get(e.getKey()).doClick());
      assertTrue(e.getValue().isVisible(), e.getKey());
      // Each frame is hidden again, so the next click proves it reopens its own window.
      e.getValue().setVisible(false);
    }

    Rig.answer("OK", "http://localhost:7999");
    SwingUtilities.invokeAndWait(() -> items.get("Set MTB socket...").doClick());
    assertEquals("http://localhost:7999", Rig.prefs.get("mtb.socket", null));

    File exported = new File("../target/prefs-export.xml").getAbsoluteFile();
    Rig.answer("Save", exported.getPath());
    SwingUtilities.invokeAndWait(() -> items.get("Export preferences...").doClick());
    assertTrue(Files.readString(exported.toPath()).contains("http://localhost:7999"));
    // The stored value is overwritten before the import, so the import visibly puts the exported
    // URL back.
    Rig.prefs.put("mtb.socket", "changed");
    Rig.answer("Open", exported.getPath());
    SwingUtilities.invokeAndWait(() -> items.get("Import preferences...").doClick());
    assertEquals("http://localhost:7999", Rig.prefs.get("mtb.socket", null));
    assertTrue(items.containsKey("Exit"));
  }

  @Test
  void setPreferenceStoresOnlyAUrl () {
    SetPreference.main(new String[] {"http://localhost:7998"});
    assertEquals("http://localhost:7998", Rig.prefs.get("mtb.socket", null));
    // An argument that is not a URL leaves the earlier value stored.
    SetPreference.main(new String[] {"not a url"});
    assertEquals("http://localhost:7998", Rig.prefs.get("mtb.socket", null));
  }

  @Test
  void fusingTokenGatesFusing () throws Exception {
    JPDMDBDepp t = Rig.start();
    t.makePanel();
    // Discarding the token sets its expiry to a past time, which fusingTF shows in LocalDateTime
    // format.
    t.discardFusingToken();
    assertTrue(java.time.LocalDateTime.parse(t.fusingTF.getText()).isBefore(java.time.LocalDateTime.now()));
    // GbtxDepp reads back from its transmit buffer, one byte after the register bytes: a5 in
    // place and the update-enable byte clear.
    Rig.depp.put(96, 1 + 435, new byte[] {(byte) 0xa5});
    // The update-enable byte sits at read-back index 366, one byte on at offset 367.
    Rig.depp.put(96, 1 + 366, new byte[] {0});
    assertEquals("FAIL|MuDaq.fuseMasterGbtx|Fusing skipped. Fusing token has expired.", MuDaq.fuseMasterGbtx(new String[] {"enable"}));
    t.extendFusingToken();
    // Extending the token moves its expiry more than eight hours ahead.
    assertTrue(java.time.LocalDateTime.parse(t.fusingTF.getText()).isAfter(java.time.LocalDateTime.now().plusHours(8)));
    // The stand-in reads the I2C command back in place of the fused byte, so fusing fails on the
    // first byte, and the efuse power is switched off again.
    assertEquals("FAIL|MuDaq.fuseMasterGbtx|Exception during fusing", MuDaq.fuseMasterGbtx(new String[] {"enable"}));
    byte[] power = new byte[1];
    Rig.depp.get(128, 1, power);
    // Bit 7 of byte 1 at address 128 must be clear after the failed fuse.
    assertEquals(0, power[0] & 0x80);
    assertEquals("OK|MuDaq.fuseMasterGbtx|Fusing skipped. Not enabled.", MuDaq.fuseMasterGbtx(new String[] {"check"}));
    // The token is discarded again, so later tests start with an expired token.
    t.discardFusingToken();
  }
}
