/*
 * Drives the tester's command sequencing against the running MtbServer. Single Commands built by a
 * helper check reply opcodes, sequence numbers and failure words. The shipped sequence is run end
 * to end, and its TestSummary.xml is unmarshalled and printed. The sequence panel's buttons, its
 * Play/Pause/Resume worker and the data-root chooser are clicked through Swing. All tests share
 * Rig's tester and PdmdbModuleTester's static sequence counter and channels, so most tests flush
 * before sending, and the socket test restores the channels it swaps. prepareTests and endOfTests
 * bracket the steps that write into the test directory.
 */
package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

class TesterSequenceTest {

  /**
   * Responses come as opcode/increment pairs, each with a 3000 ms timeout; ("ACK", true, "PING",
   * false) gives two expected replies. With no pairs, responseList keeps Command's default, and an
   * odd count throws on the missing Boolean.
   */
  static Command command (String targetClass, String method, String data, boolean stopOnFail, Object... responses) {
    Command c = new Command();
    c.label = method + ":" + data;
    c.targetClass = targetClass; c.targetMethod = method; c.data = data; c.stopOnFail = stopOnFail;
    if (responses.length > 0) c.responseList = new ArrayList<>();
    for (int i = 0; i < responses.length; i += 2) {
      TesterResponse r = new TesterResponse();
      r.opcode = (String) responses[i]; r.incrementSequenceNumber = (Boolean) responses[i + 1]; r.timeout = 3000;
      c.responseList.add(r);
    }
    return c;
  }

  /**
   * readFlush is called after every expected failure, before the next command is sent, so the
   * shared reply stream starts over.
   */
  static String fails (Command c) {
    Exception e = assertThrows(Exception.class, c::go);
    PdmdbModuleTester.readFlush();
    return e.getMessage();
  }

  static void waitFor (BooleanSupplier condition) throws InterruptedException {
    // Polls up to 100 times at 50 ms, about five seconds, then asserts, so a stuck worker fails
    // the test instead of hanging it.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  @Test
  void commandGoChecksTheMtbReplies () throws Exception {
    Rig.start();
    PdmdbModuleTester.readFlush();
    // The reply is expected to carry one more than the current command counter; if getCmdSeq is
    // 41, rxSeq must be 42 after go.
    int seq = PdmdbModuleTester.getCmdSeq() + 1;
    command("PdmdbModuleTester", "exec", "PING", true, "ACK", true, "PING", false).go();
    assertEquals(seq, PdmdbModuleTester.rxSeq);
    // The server answers PING, so expecting PONG as the second reply fails with both opcodes in
    // the message.
    assertTrue(fails(command("PdmdbModuleTester", "exec", "PING", true, "ACK", true, "PONG", false)).contains("Unexpected response PING!=PONG"));
    // Marking the ACK as not advancing the sequence makes its number disagree with what go
    // expects.
    assertTrue(fails(command("PdmdbModuleTester", "exec", "PING", true, "ACK", false)).contains("Out-of-sequence"));
    // The stand-in echoes the command name, in the ACK reply as its last token and in the second
    // reply as its opcode, so these commands carry the two error words.
    assertTrue(fails(command("PdmdbModuleTester", "exec", "ACK_ERROR", true, "ACK", true, "ACK_ERROR", false)).contains("ACK_ERROR received"));
    assertTrue(fails(command("PdmdbModuleTester", "exec", "TEST_STATUS=ERROR", true, "ACK", true)).contains("TEST_STATUS=ERROR for"));

    TesterSequence.prepareTests(null);
    try {
      // Shell steps need prepareTests; output FAIL fails only when stopOnFail is true, while
      // output BAD fails even with stopOnFail false.
      assertTrue(fails(command("Command", "shell", "echo|-n|FAIL", true)).contains("FAIL"));
      command("Command", "shell", "echo|-n|FAIL", false).go();
      assertTrue(fails(command("Command", "shell", "echo|-n|BAD", false)).contains("BAD"));
    } finally {
      TesterSequence.endOfTests(null);
    }
  }

  @Test
  void shippedSequenceWritesASummaryThePostProcessorReads () throws Exception {
    TesterSequence sequence = Rig.start().testerSequence;
    PdmdbModuleTester.readFlush();
    // Counters of gbt 2, egroups 0 and 1, which are the first elinks of DTM 0, GBTX 0
    Rig.depp.put(0, 32, new byte[] {0x05, 0x08, 0x10, 0x0a});
    // Runs every shipped command in list order except the one labelled Scan modules.
    for (Command c : sequence.commandList)
      if (!c.label.equals("Scan modules")) c.go();
    Path dir = TesterSequence.testDirectory;
    for (String f : new String[] {"CommandResponse.txt", "TestSummary.xml", "tcm.xml", "dtm.xml"})
      assertTrue(Files.exists(dir.resolve(f)), f);

    PdmdbPostProcessor summary = (PdmdbPostProcessor) JAXBContext.newInstance(PdmdbPostProcessor.class)
        .createUnmarshaller().unmarshal(dir.resolve("TestSummary.xml").toFile());
    assertEquals(4, summary.powers.size());
    assertEquals(12, summary.clocks.size());
    assertEquals(8, summary.spiClocks.size());
    assertEquals("7", summary.spiClocks.get(7).index);
    assertEquals("32", summary.spiClocks.get(7).toggles);
    assertEquals("32", summary.spiClocks.get(7).clocks);
    assertEquals(4, summary.dacs.size());
    assertEquals(32, summary.adcs.size());
    assertEquals(3, summary.dtms.size());
    assertNotNull(summary.tcm);
    // The flips list starts with the four counter bytes put at offset 32, written in decimal:
    // 0x05, 0x08, 0x10, 0x0a give 5,8,16,10.
    assertTrue(Files.readString(dir.resolve("TestSummary.xml")).contains("<gbtx dtm=\"0\" gbtx=\"0\" flips=\"5,8,16,10,"));

    JPanel panel = summary.makePanel();
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Autoflush capture of the panel's printing; the finally restores System.out even if a button
    // is missing.
    System.setOut(new PrintStream(bytes, true));
    try {
      for (String b : new String[] {"ID", "TCM", "DTM", "Power", "Clocks", "ADC", "DAC", "SPI", "Links"})
        Rig.find(panel, JButton.class, b).doClick();
    } finally {
      System.setOut(out);
    }
    String printed = bytes.toString();
    assertTrue(printed.contains("testerModule: dtm0 i1v5: 0.52 i2v5: 0.31"), printed);
    assertTrue(printed.contains("id: tcm_clk0 frequency: 40.079"), printed);
    assertTrue(printed.contains("index: 7 toggles: 32 clocks: 32"), printed);
    for (String line : new String[] {"id: dac0 mean: 1.20", "id: adc31 mean:", "testerModule: tcm gbtxId: 0000", "testerModule: dtm2 gbtx0Id: 0x0000"})
      assertTrue(printed.contains(line), line);
  }

  @Test
  void summariesNeedEnoughDataAndKeepTheirLines () throws Exception {
    Rig.start();
    // Six entries are too few for powerSummary and seven pass below; for clockSummary, eighteen
    // fail and nineteen pass.
    assertTrue(assertThrows(RuntimeException.class, () -> TesterSequence.powerSummary(new String[6])).getMessage().contains("Insufficient data"));
    assertTrue(assertThrows(RuntimeException.class, () -> TesterSequence.clockSummary(new String[18])).getMessage().contains("Insufficient data"));
    TesterSequence.prepareTests(null);
    Path dir = TesterSequence.testDirectory;
    // Only the DTM0 and TCM readings appear in the expected tail, lowercased as power elements.
    assertEquals("OK|TesterSequence.powerSummary", TesterSequence.powerSummary(new String[] {"1", "READ_POWER",
        "DTM0: I1V5=0.5, I2V5=0.3", "TCM: I1V5=0.4, I2V5=0.2", "DTM3: I1V5=9, I2V5=9", "DTM1: I1V5=0.5", "TEST_STATUS=OK"}));
    // Nineteen entries with "X" filler; of the six clock readings, only TCM_CLK5, DTM2_FPGA_CLK
    // and DTM1_GBTX1_CLK_OUT show up inside the clocks element.
    String[] clocks = new String[19];
    java.util.Arrays.fill(clocks, "X");
    clocks[0] = "TCM_CLK5=40.1"; clocks[1] = "DTM2_FPGA_CLK=40.2"; clocks[2] = "DTM1_GBTX1_CLK_OUT=40.3";
    clocks[3] = "DTM1_GBTX0_CLK_OUT=40.4"; clocks[4] = "TCM_REF_CLK=40.5"; clocks[5] = "TCM_CLK6=40.6";
    assertEquals("OK|TesterSequence.clockSummary", TesterSequence.clockSummary(clocks));
    TesterSequence.endOfTests(null);
    String xml = Files.readString(dir.resolve("TestSummary.xml"));
    assertTrue(xml.endsWith("<power testerModule=\"dtm0\" i1v5=\"0.5\" i2v5=\"0.3\" />\n"
        + "<power testerModule=\"tcm\" i1v5=\"0.4\" i2v5=\"0.2\" />\n"
        + "<clocks>\n<clock id=\"tcm_clk5\" frequency=\"40.1\" />\n<clock id=\"dtm2_fpga_clk\" frequency=\"40.2\" />\n"
        + "<clock id=\"dtm1_gbtx1_clk_out\" frequency=\"40.3\" />\n</clocks>\n</test>\n"), xml);
  }

  @Test
  void sequencePanelButtons () throws Exception {
    JPDMDBDepp t = Rig.start();
    JPanel panel = t.testerSequence.makePanel();
    TesterSequence.prepareTests(null);
    PdmdbModuleTester.readFlush();
    try {
      int seq = PdmdbModuleTester.getCmdSeq() + 1;
      JButton power = Rig.find(panel, JButton.class, "Power");
      power.doClick();
      assertEquals(Color.GREEN, power.getBackground());
      Command powerCommand = t.testerSequence.commandList.stream().filter(c -> c.label.equals("Power")).findFirst().get();
      // The status field logs each step with the command's sequence number; with seq 42 it reads
      // "42>|42>ACK|42>READ_POWER".
      assertEquals(seq + ">|" + seq + ">ACK|" + seq + ">READ_POWER", powerCommand.statusTF.getText());
      // Each command's status field is placed in the same container as its button.
      assertSame(power.getParent(), powerCommand.statusTF.getParent());
      JButton xml = Rig.find(panel, JButton.class, "Module XML");
      xml.doClick();
      xml.doClick();
      // After the second click the button is yellow, and the text area holds the RuntimeException
      // thrown from PdmdbModuleTester.xml.
      assertEquals(Color.YELLOW, xml.getBackground());
      assertTrue(TesterSequence.textArea.getText().contains("TesterSequence: Command.go(): java.lang.RuntimeException: FAIL|PdmdbModuleTester.xml"));

      // The main window's Command field and the Tester commands window send lines; Flush RX pipe
      // reads their replies into the text area.
      t.testerSequence.cmdTF.setText("PING");
      // postActionEvent fires the field's action listeners at once, sending PING without any
      // button.
      t.testerSequence.cmdTF.postActionEvent();
      PdmdbModuleTester tester = t.muDaq.getTester();
      assertEquals("command", tester.cmdTF.getName());
      // Sending from the tester's own field must clear its text area; the "stale" text shows that
      // it did.
      PdmdbModuleTester.textArea.setText("stale");
      tester.cmdTF.setText("HELLO");
      tester.cmdTF.postActionEvent();
      assertEquals("", PdmdbModuleTester.textArea.getText());
      Rig.find(panel, JButton.class, "Flush RX pipe").doClick();
      String text = TesterSequence.textArea.getText();
      assertTrue(text.contains("|PING|TEST_STATUS=OK") && text.contains("|HELLO|TEST_STATUS=OK"), text);
      // Once flushed, the last reply read carries the last sequence number sent, so no reply is
      // pending.
      assertEquals(PdmdbModuleTester.getCmdSeq(), PdmdbModuleTester.rxSeq);

      // Change of the data root
      String root = Rig.prefs.get("chooser.tester.dir", null);
      String chosen = new File("../target").getCanonicalPath();
      // The answering thread has to start first, because invokeAndWait blocks until the chooser's
      // modal dialog closes; it types the path and presses Open.
      Rig.answer("Open", chosen);
      SwingUtilities.invokeAndWait(() -> Rig.find(panel, JButton.class, "Change").doClick());
      assertEquals(chosen, Rig.prefs.get("chooser.tester.dir", null));
      assertEquals(chosen, TesterSequence.rootDirectoryTF.getText());
      // Puts back the data root that Rig set, for the tests that follow.
      Rig.prefs.put("chooser.tester.dir", root);

      // First step, Step and Record on a short sequence of cheap steps
      TesterSequence tiny = new TesterSequence();
      tiny.commandList = new ArrayList<>(List.of(command("Command", "shell", "echo|-n|OK", true),
                                                 command("Command", "shell", "echo|-n|OK", true)));
      JPanel p = tiny.makePanel();
      JButton first = tiny.commandList.get(0).button, second = tiny.commandList.get(1).button;
      // First step runs only the first command; Step then runs the next one.
      Rig.find(p, JButton.class, "First step").doClick();
      assertEquals(Color.GREEN, first.getBackground());
      assertNotEquals(Color.GREEN, second.getBackground());
      Rig.find(p, JButton.class, "Step").doClick();
      assertEquals(Color.GREEN, second.getBackground());
      JButton record = Rig.find(p, JButton.class, "Record");
      // Record toggles red on and back to light grey (220, 220, 220) off.
      record.doClick();
      assertEquals(Color.RED, record.getBackground());
      record.doClick();
      assertEquals(new Color(220, 220, 220), record.getBackground());

      // Pause lets the running command finish; Resume goes on with the next one.
      TesterSequence three = new TesterSequence();
      // A Vector because commands run on the worker thread while this thread reads the list.
      List<String> ran = new Vector<>();
      JButton[] pause = new JButton[1];
      three.commandList = new ArrayList<>();
      for (String n : new String[] {"a", "b", "c"})
        three.commandList.add(new Command() { @Override public void go () { ran.add(n); if (n.equals("b")) pause[0].doClick(); } });
      p = three.makePanel();
      pause[0] = Rig.find(p, JButton.class, "Pause");
      Rig.find(p, JButton.class, "Play").doClick();
      // Command b presses Pause while it runs, so a and b finish, c never starts, and the worker
      // task ends.
      waitFor(() -> ran.size() == 2 && three.task.isDone());
      Rig.find(p, JButton.class, "Resume").doClick();
      // Resume runs c and wraps around to a, then b pauses again, giving five entries; the sleep
      // checks that nothing more runs.
      waitFor(() -> ran.size() == 5);
      Thread.sleep(300);
      assertEquals(List.of("a", "b", "c", "a", "b"), ran);

      // Play while a worker runs starts no second worker on the same commands.
      ran.clear();
      // The latch holds the first command on the worker while Play is pressed a second time.
      CountDownLatch hold = new CountDownLatch(1);
      TesterSequence two = new TesterSequence();
      two.commandList = new ArrayList<>(List.of(new Command() { @Override public void go () throws Exception { ran.add("a"); hold.await(); } },
                                                new Command() { @Override public void go () { ran.add("b"); pause[0].doClick(); } }));
      p = two.makePanel();
      pause[0] = Rig.find(p, JButton.class, "Pause");
      JButton play = Rig.find(p, JButton.class, "Play");
      play.doClick();
      waitFor(() -> ran.size() == 1);
      play.doClick();
      hold.countDown();
      waitFor(() -> ran.contains("b"));
      Thread.sleep(300);
      // A second worker would have added another a; only a then b shows that one worker ran the
      // list.
      assertEquals(List.of("a", "b"), ran);
    } finally {
      TesterSequence.endOfTests(null);
    }
  }

  @Test
  void readsEndWhenTheMtbIsSilentOrGone () throws Exception {
    Rig.start();
    // The real channels are kept so the finally can put them back for the other tests.
    SocketChannel channel = PdmdbModuleTester.socketChannel;
    ReadableByteChannel in = PdmdbModuleTester.ichannel;
    TesterSequence.prepareTests(null);
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // Connects to a loopback server on a free port with a backlog of one; the accepted socket
      // acts as an MTB that never writes.
      PdmdbModuleTester.socketChannel = SocketChannel.open(server.getLocalSocketAddress());
      PdmdbModuleTester.ichannel = Channels.newChannel(PdmdbModuleTester.socketChannel.socket().getInputStream());
      Socket mtb = server.accept();
      // The MTB sends no reply to READ_DACS within the three seconds.
      assertEquals("FAIL|PdmdbModuleTester.readDacs|No reply", PdmdbModuleTester.readDacs(new String[] {"1", "0", "0", "1", "1"}));
      // The MTB closes the connection, so the read meets the end of the stream.
      mtb.close();
      // Once the peer has closed, the read reaches end of stream and gives null within the 500 ms.
      assertNull(PdmdbModuleTester.readResponse(500));
    } finally {
      // The test channel is closed before the saved ones are restored.
      PdmdbModuleTester.socketChannel.close();
      PdmdbModuleTester.socketChannel = channel;
      PdmdbModuleTester.ichannel = in;
      TesterSequence.endOfTests(null);
    }
  }

  @Test
  void scanReadsFourBarcodes () throws Exception {
    Rig.start();
    PdmdbModuleTester.readFlush();
    TesterSequence.prepareTests(null);
    Path dir = TesterSequence.testDirectory;
    try {
      // Four dialogs are answered in order: dtm0, tcm, dtm1 and dtm2; the lowercase code comes
      // back uppercased in the reply.
      Rig.answer("OK", "4RXCAMDBDT0001", "4RXCAMDBTC0002", "4rxcamdbdt0103", "4RXCAMDBDT1999");
      assertEquals("OK|PdmdbModuleTester.scan|tcm=4RXCAMDBTC0002 dtm0=4RXCAMDBDT0001 dtm1=4RXCAMDBDT0103 dtm2=4RXCAMDBDT1999",
          PdmdbModuleTester.scan(null));
      PdmdbModuleTester.xml(null);
      assertTrue(Files.readString(dir.resolve("tcm.xml")).startsWith("<tcm qr=\"4RXCAMDBTC0002\""));
      assertTrue(Files.readString(dir.resolve("dtm.xml")).contains("<dtm qr=\"4RXCAMDBDT1999\""));
      // Only two answers are queued, and scan returns FAIL once it rejects the second code as the
      // TCM.
      Rig.answer("OK", "4RXCAMDBDT0001", "4RXCAMDBTC2000");
      assertEquals("FAIL|PdmdbModuleTester.scan|Invalid scanned code (TCM)", PdmdbModuleTester.scan(null));
    } finally {
      TesterSequence.endOfTests(null);
    }
    // endOfTests writes an index entry for each module, naming the test directory by its last path
    // element.
    assertTrue(Files.readString(dir.resolve("TestSummary.xml")).contains(
        "<index testerModule=\"dtm2\" code=\"4RXCAMDBDT1999\" directory=\"" + dir.getFileName() + "\" />"));
  }
}
