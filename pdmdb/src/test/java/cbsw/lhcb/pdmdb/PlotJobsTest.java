/*
 * Tests the sequence steps and panel buttons that write data files and SVG plots. Steps run
 * between TesterSequence.prepareTests and endOfTests, which write into testDirectory, including
 * TestSummary.xml. The checks then read the .dat rows, the .svg files and the summary entries. The
 * panel scan buttons finish asynchronously, so scan polls the progress field until it shows a
 * result. putEvent seeds one event, and checkFrames verifies the frame size, the value header of
 * each frame and, optionally, that event's bytes.
 */
package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The steps and buttons that write data files with SVG plots: ADC, DACs, phase and DAC scans. */
class PlotJobsTest {

  @Test
  void getAdcWritesEveryChannelItsPlotAndSummary () throws Exception {
    Rig.start();
    TesterSequence.prepareTests(null);
    Path dir = TesterSequence.testDirectory;
    // ADC_GO's reply map "2301": slot bytes 6..9 of frame 2 carry data bytes 2, 3, 0, 1.
    Rig.depp.put(192, 32 + 6, new byte[] {0x11, 0x22, 0x33, 0x44});
    // Slots 6..9 hold data bytes 2, 3, 0, 1, so the data bytes are 33 44 11 22, read little-endian
    // as 0x22114433.
    int value = 0x22114433;
    try {
      // The first row of adc.dat echoes fields two to four of the argument, and two data rows
      // follow.
      assertEquals("OK|ScaDepp.getAdc", ScaDepp.getAdc("2|1|0.0|1.0|0.1".split("\\|")));
    } finally {
      TesterSequence.endOfTests(null);
    }
    List<String> rows = Files.readAllLines(dir.resolve("adc.dat"));
    assertEquals("1,0.0,1.0", rows.get(0));
    assertTrue(rows.get(1).startsWith("adc0,adc1,") && rows.get(1).endsWith(",adc30,adc31"));
    // Every channel reads the same preset reply, so every row repeats one value 32 times.
    String row = String.join(",", Collections.nCopies(32, Integer.toString(value)));
    assertEquals(List.of(row, row), rows.subList(2, rows.size()));
    byte[] mux = new byte[1];
    Rig.depp.get(64, 4 + 16 + 9, mux); // ADC_W_MUX data byte 0 of the last reading
    assertEquals(31, mux[0]);
    String summary = Files.readString(dir.resolve("TestSummary.xml"));
    for (int c = 0; c < 32; c++) {
      assertTrue(Files.readString(dir.resolve("adc" + c + ".svg")).contains("<svg"));
      // A constant reading gives its own value as the mean, with two decimals, and an rms of 0.00.
      assertTrue(summary.contains(String.format("<adc id=\"adc%d\" mean=\"%d.00\" rms=\"0.00\" />", c, value)), "adc" + c);
    }
  }

  @Test
  void readDacsWritesTheMtbValues () throws Exception {
    Rig.start();
    PdmdbModuleTester.readFlush();
    TesterSequence.prepareTests(null);
    Path dir = TesterSequence.testDirectory;
    try {
      // A first field of 0 is rejected as an invalid argument before dac.dat is created.
      assertEquals("FAIL|PdmdbModuleTester.readDacs|Invalid argument", PdmdbModuleTester.readDacs("0|4|1.0|0.01|0".split("\\|")));
      assertFalse(Files.exists(dir.resolve("dac.dat")));
      assertEquals("OK|PdmdbModuleTester.readDacs", PdmdbModuleTester.readDacs("3|4|1.0|0.01|0".split("\\|")));
    } finally {
      TesterSequence.endOfTests(null);
    }
    List<String> rows = Files.readAllLines(dir.resolve("dac.dat"));
    assertEquals(List.of("4,1.0,0.01", "dac0,dac1,dac2,dac3"), rows.subList(0, 2));
    // The stand-in hands out its three READ_DACS replies in turn, from wherever earlier tests left it.
    assertEquals(Set.of("1.2,1.21,1.19,1.2", "1.21,1.2,1.2,1.19", "1.19,1.21,1.2,1.21"), Set.copyOf(rows.subList(2, rows.size())));
    // Two header rows plus three readings.
    assertEquals(5, rows.size());
    String summary = Files.readString(dir.resolve("TestSummary.xml"));
    // The rms divides by the count. For example, dac1 = 1.21, 1.2, 1.21 has mean 1.2067 and rms
    // 0.0047, so it rounds to 1.21 and 0.00.
    for (String s : List.of("dac0\" mean=\"1.20\" rms=\"0.01", "dac1\" mean=\"1.21\" rms=\"0.00", "dac2\" mean=\"1.20\" rms=\"0.00", "dac3\" mean=\"1.20\" rms=\"0.01"))
      assertTrue(summary.contains("<dac id=\"" + s + "\" />"), s);
    for (int d = 0; d < 4; d++) assertTrue(Files.readString(dir.resolve("dac" + d + ".svg")).contains("<svg"));
  }

  @Test
  void scanStepsWriteEachGbtxAndPlotIt () throws Exception {
    Rig.start();
    TesterSequence.prepareTests(null);
    Path dir = TesterSequence.testDirectory;
    putEvent();
    try {
      assertEquals("OK|ScanControl.doPhaseScan", ScanControl.doPhaseScan(null));
      assertEquals("OK|ScanControl.doDacScan", ScanControl.doDacScan(null));
    } finally {
      TesterSequence.endOfTests(null);
    }
    // The last DAC_W_3 frame: channel, length, code, then the value 63 at data byte 0.
    byte[] dac = new byte[5];
    Rig.depp.get(64, 8, dac);
    assertArrayEquals(new byte[] {0x15, 1, 0x40, 0, 63}, dac);
    // There are six GBTXs, named dtm.gbtx from 0.0 to 2.1. Phase scans cover 0..14 and DAC scans
    // 0..63, both in steps of 1. Only 0.0 carries the seeded event.
    for (int i = 0; i < 6; i++) {
      String name = (i / 2) + "." + (i % 2) + ".dat";
      checkFrames(dir.resolve("PhaseScanData/phaseScan." + name), 0, 14, 1, i == 0);
      checkFrames(dir.resolve("DacScanData/dacScan." + name), 0, 63, 1, i == 0);
      assertTrue(Files.readString(dir.resolve("PhaseScanData/gbtx" + i + ".svg")).contains("<svg"));
      assertTrue(Files.readString(dir.resolve("DacScanData/gbtx" + i + ".svg")).contains("<svg"));
    }
  }

  @Test
  void panelScanButtonsWriteTheNamedFiles () throws Exception {
    Rig.start();
    ScanControl sc = MuDaq.muDaq.scanControl;
    String old = sc.prefs.get("scan.fileName", null);
    // ScanTask prefixes the name with "phase-" or "dac-", so only a plain name works; the files land
    // in the working directory.
    sc.prefs.put("scan.fileName", "plotjobs.%d.%d.dat");
    putEvent();
    // The panel DAC scan takes its range from the preferences, with these defaults.
    int begin = sc.prefs.getInt("scan.begin", 0), end = sc.prefs.getInt("scan.end", 63), step = sc.prefs.getInt("scan.step", 2);
    try {
      for (String b : List.of("Scan phase", "Scan DAC"))
        assertEquals("Scan complete", scan(sc, Rig.tester.muDaqJF.getContentPane(), b), b);
      for (int i = 0; i < 6; i++) {
        checkFrames(Path.of("phase-plotjobs." + (i / 2) + "." + (i % 2) + ".dat"), 0, 14, 1, i == 0);
        checkFrames(Path.of("dac-plotjobs." + (i / 2) + "." + (i % 2) + ".dat"), begin, end, step, i == 0);
      }
    } finally {
      if (old == null) sc.prefs.remove("scan.fileName"); else sc.prefs.put("scan.fileName", old);
      // The scan files land in the working directory, so they are deleted here.
      for (File f : new File(".").listFiles((d, n) -> n.matches("(phase|dac)-plotjobs\\.\\d\\.\\d\\.dat"))) f.delete();
    }
  }

  @Test
  void panelDefaultFileNameKeepsEachGbtxApart () throws Exception {
    Rig.start();
    ScanControl sc = MuDaq.muDaq.scanControl;
    String old = sc.prefs.get("scan.fileName", null);
    // makePanel gives the scan control a new progress field, so the original is saved and put back
    // in finally.
    JTextField progress = sc.progressTF;
    sc.prefs.remove("scan.fileName");
    putEvent();
    try {
      Container panel = sc.makePanel();
      // The user enters the file name the panel shows.
      JTextField name = (JTextField) ((Container) panel.getComponent(3)).getComponent(0);
      SwingUtilities.invokeAndWait(() -> name.setText(name.getText()));
      assertEquals("Scan complete", scan(sc, panel, "Scan phase"));
      for (int i = 0; i < 6; i++) checkFrames(Path.of("phase-scan." + (i / 2) + "." + (i % 2) + ".dat"), 0, 14, 1, i == 0);
    } finally {
      sc.progressTF = progress;
      if (old == null) sc.prefs.remove("scan.fileName"); else sc.prefs.put("scan.fileName", old);
      for (File f : new File(".").listFiles((d, n) -> n.matches("phase-scan.*\\.dat"))) f.delete();
    }
  }

  @Test
  void panelScanReportsAFileThatCannotBeWritten () throws Exception {
    Rig.start();
    ScanControl sc = MuDaq.muDaq.scanControl;
    String old = sc.prefs.get("scan.fileName", null);
    // The directory "missing" does not exist, so the scan cannot open its file.
    sc.prefs.put("scan.fileName", "missing/scan.%d.%d.dat");
    try {
      assertEquals("Scan failed", scan(sc, Rig.tester.muDaqJF.getContentPane(), "Scan phase"));
    } finally {
      if (old == null) sc.prefs.remove("scan.fileName"); else sc.prefs.put("scan.fileName", old);
    }
  }

  /** Presses a scan button and returns what the progress field shows when the scan ends. */
  static String scan (ScanControl sc, Container panel, String button) throws Exception {
    JTextField progress = sc.progressTF;
    // The field is cleared first, so an empty text means the scan is still running. The loop then
    // polls up to 300 times, 100 ms apart.
    SwingUtilities.invokeAndWait(() -> { progress.setText(""); Rig.find(panel, JButton.class, button).doClick(); });
    for (int i = 0; i < 300 && progress.getText().isEmpty(); i++) Thread.sleep(100);
    return progress.getText();
  }

  /** Event 0 of DTM 0 GBTX 0: 6 content bytes at DEPP address 10, 8 pad bytes at address 138. */
  static void putEvent () throws Exception {
    Rig.depp.put(10, 0, new byte[] {1, 2, 3, 4, 5, 6});
    Rig.depp.put(138, 0, new byte[] {7, 8, 9, 10, 11, 12, 13, 14});
  }

  /** One 7172-byte frame per value: the value, then 512 events of 6 content and 8 pad bytes. */
  static void checkFrames (Path file, int begin, int end, int step, boolean event) throws Exception {
    ByteBuffer bb = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
    // For example, 0..14 in steps of 1 gives 15 frames, and 15 * 7172 = 107580 bytes.
    assertEquals(7172 * ((end - begin) / step + 1), bb.capacity(), file.toString());
    // Each frame begins with its scan value as a little-endian int.
    for (int v = begin, k = 0; v <= end; v += step, k++) assertEquals(v, bb.getInt(7172 * k), file.toString());
    if (event)
      for (int b = 0; b < 14; b++) assertEquals(b + 1, bb.get(4 + b), file.toString());
  }
}
