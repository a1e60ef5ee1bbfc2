/*
 * Talks to a module-tester proxy over a TCP socket: commands go out as lines of the form
 * "seq|field|...\n", and replies are read back as fields separated by "|". The socket, receive
 * buffer, sequence counters, scanned QR codes and GBTX IDs are static and shared by the
 * test-sequence commands scan, readDacs and xml, and by PdmdbMaster.configureDtm, which fills
 * dtmGbtxId. The static initialiser opens the socket at class load from the "mtb.socket"
 * preference. The panel's command field sends its text as a single field. xml writes whatever scan
 * and configureDtm stored, so it belongs after them.
 */
package cbsw.lhcb.pdmdb;

import cbsw.gui.GuiJPanel;
import cbsw.gui.Histogram;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class PdmdbModuleTester implements ActionListener {
    
    Preferences prefs;
    static final int proxyMsgSize = 4096;
    /**
     * readResponse reuses this one buffer for every read, so a reply longer than 4096 bytes is
     * returned over several reads.
     */
    static ByteBuffer proxyMsg = ByteBuffer.allocate(proxyMsgSize);
    static SocketChannel socketChannel;
    static ReadableByteChannel ichannel;
    boolean threadStopFlag = false;
    JFrame programJF;
    JTextField cmdTF;
    static JTextArea textArea;
    JScrollPane textSP;
    
    /**
     * cmdSeq numbers each outgoing command. rxSeq is set equal to it after a flush and then bumped
     * by each command that waits for a reply.
     */
    static int cmdSeq = 0, rxSeq = 0;
    /**
     * There are three DTM positions with two GBTX IDs each; the arrays stay null until scan or
     * configureDtm fills them.
     */
    static String tcmQR, dtmQR[] = new String[3], tcmGbtxId, dtmGbtxId[][] = new String[3][2];
    
    static {
	// Little-endian order affects only multi-byte reads; readResponse copies raw bytes.
	proxyMsg.order(ByteOrder.LITTLE_ENDIAN);
	Preferences prefs = Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp");
	try {
            // The default URL has an empty host and port 7999. The URL serves only to carry host
            // and port to makeSocket.
            URL url = new URL(prefs.get("mtb.socket", "http://:7999"));
	    makeSocket(url);
        } catch (MalformedURLException e) {
           System.err.println("PdmdbModuleTester.PdmdbModuleTester() Warning: " + e.getMessage());
        }    
    }
    
    public void init(Preferences prefs) {
	this.prefs = prefs;
	System.err.println("Prefs path: " + prefs.absolutePath());
    }
    
    /**
     * Only stores the new URL, which init must have given a prefs node for; the socket itself is
     * opened by the static initialiser.
     */
    ActionListener socketUrlAL = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
		String s = JOptionPane.showInputDialog("Please enter socket URL", prefs.get("mtb.socket", "http://:7999"));
		if (s != null) prefs.put("mtb.socket", s);
	    }
	};
    
    /**
     * Only the component named "command" acts: it clears the output and sends the typed text as
     * one command field.
     */
    @Override public void actionPerformed(ActionEvent e) {
	Component c = (Component) e.getSource();
	if (c.getName().equals("command")) {
	    textArea.setText(null);
	    exec(((JTextField)c).getText());
	}
    }

    public JPanel makePanel() {
	JPanel p = new JPanel(new BorderLayout());
	cmdTF = new JTextField(60);
	cmdTF.setName("command");
	cmdTF.addActionListener(this);
	p.add(GuiJPanel.addBorder(cmdTF, "Command"), BorderLayout.NORTH);
	textArea = new JTextArea(10, 60);
	textArea.setEditable(false);
	textSP = new JScrollPane(textArea);
	p.add(textSP, BorderLayout.CENTER);
	return p;
    }

    /**
     * SO_TIMEOUT is honoured here because ichannel wraps the socket's input stream rather than
     * reading the channel directly. A timeout then surfaces as an exception, and the method
     * returns null.
     */
    public static String[] readResponse(int timeout) {
	String msg;
	try {
	    socketChannel.socket().setSoTimeout(timeout);
	    proxyMsg.clear();
	    if (ichannel.read(proxyMsg) < 0) return null;
	    proxyMsg.flip();
	    byte[] bytes = new byte[proxyMsg.limit()];
	    proxyMsg.get(bytes);
	    // The bytes are decoded with the platform default charset.
	    msg = new String(bytes);
	    TesterSequence.logMessage("<[" + LocalTime.now().toString() + "] " + msg);
	    // One read may hold part of a reply or several replies; fields are split at "|". A timeout,
	    // the end of the stream or any other failure returns null.
	    return msg.split("\\|");
	}
	catch (Exception e) {
	    System.out.println("PdmdbModuleTester.readResponse(): " + e.toString());
	    return null;
	}
    }
    /**
     * Drains replies until a 500 ms read returns nothing, then marks everything sent as answered
     * by setting rxSeq to cmdSeq.
     */
    public static void readFlush() {
	String[] a;
	for (;;) {
	    if ((a = readResponse(500)) == null) break;
	    StringBuffer sb = new StringBuffer();
	    for (String s: a) sb.append(s + " ");
	    sb.append("\n");
	    System.err.println("PdmdbModuleTester.readFlush(): " + sb);
	}
	rxSeq = cmdSeq;
    }
    /**
     * CREATE_NEW makes the write fail with FAIL if tcm.xml or dtm.xml already exists. Any value
     * not yet scanned is written as "null".
     */
    public static String xml(String[] dummy) {
	int i;
	try {
	    BufferedWriter bw = Files.newBufferedWriter(TesterSequence.testDirectory.resolve(Path.of("tcm.xml")), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
	    bw.write("<tcm qr=\"" + tcmQR + "\" gbtx=\"0x" + tcmGbtxId + "\" />");
	    bw.flush();	bw.close();
	    bw = Files.newBufferedWriter(TesterSequence.testDirectory.resolve(Path.of("dtm.xml")), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
	    for(i = 0; i < 3; ++i) bw.write("<dtm qr=\"" + dtmQR[i] + "\" gbtx0=\"" + dtmGbtxId[i][0] + "\" gbtx1=\"" + dtmGbtxId[i][1] + "\" position=\"" + i + "\" />");
	    bw.flush();	bw.close();
	}
	catch (IOException e) {
	    return "FAIL" + "|" + "PdmdbModuleTester.xml" + "|" + "IO Exception";
	}
	
	return "OK" + "|" + "PdmdbModuleTester.xml";
    }
    /**
     * The counter rises before the null check, so a null array still uses up a number. For
     * example, with cmdSeq at 4, {"READ","X"} sends "5|READ|X\n".
     */
    public static String exec(String[] a) {
	ByteBuffer buffer;
	String cmd;
	++cmdSeq;
	if (a == null) return "FAIL" + "|" + "PdmdbModuleTester.exec";
	StringBuffer sb = new StringBuffer(Integer.toString(cmdSeq));
	for (String s: a)
	    sb.append("|" + s);
	sb.append("\n");
	cmd = sb.toString();
	TesterSequence.logMessage(">[" + LocalTime.now().toString() + "] " + cmd);
	try {
	    buffer = ByteBuffer.wrap(cmd.getBytes());
	    socketChannel.write(buffer);
	}
	catch (Exception e) {
	    System.out.println("PdmdbModuleTester.exec(String[]): " + e.toString() + " for " + cmd);
	    return "FAIL" + "|" + "PdmdbModuleTester.exec";
	}
	return "OK" + "|" + "PdmdbModuleTester.exec";
    }
    /**
     * s is inserted as-is, so it may carry its own "|" separators; send failures are only printed.
     */
    public static void exec(String s) {
	ByteBuffer buffer;
	++cmdSeq;
	String cmd = cmdSeq + "|" + s + "\n";
	TesterSequence.logMessage(">[" + LocalTime.now().toString() + "] " + cmd);
	try {
	    buffer = ByteBuffer.wrap(cmd.getBytes());
	    socketChannel.write(buffer);
	}
	catch (Exception e) {
	    System.out.println("PdmdbModuleTester.exec(String): " + e.toString() + " for " + s);
	}
    }

    /**
     * Sends INDICATE with the position mask and discards two replies, each waited on for up to 3
     * s, before asking for the code. Input is upper-cased and must match the whole pattern, so
     * "4rxcamdbdt0123" is accepted; a mismatch returns "".
     */
    static String scanModule(String moduleName, String mask) {
	exec("INDICATE" + "|" + mask);
	++rxSeq;

	readResponse(3000);
	readResponse(3000);
	
	JOptionPane pane = new JOptionPane("Scan " + moduleName, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, null);
	pane.setWantsInput(true);
	pane.createDialog(null, moduleName).setVisible(true);	
	String module = ((String) pane.getInputValue()).toUpperCase();
	if (!module.matches("^4RXCAMDB[DT][TC][0-1][0-9][0-9][0-9]")) return "";
	return module;
    }

    /**
     * Scans in the order DTM0, TCM, DTM1, DTM2 with masks 1000, 0001, 0100 and 0010. Each valid
     * code is stored and indexed in the summary before the next scan, so the first invalid code
     * aborts with FAIL and earlier codes stay stored. INDICATE|0000 is sent at the end.
     */
    public static String scan(String[] dummy) {
	String dtm0, tcm, dtm1, dtm2;
	
	try {
	    dtm0 = scanModule("DTM0", "1000");
	    if (dtm0.equals(""))
		throw new RuntimeException("Invalid scanned code (" + "DTM0" + ")");
	    dtmQR[0] = dtm0;
	    TesterSequence.testSummaryXml.write(String.format("<index testerModule=\"dtm0\" code=\"%s\" directory=\"%s\" />\n", dtm0, TesterSequence.testSubdirectory));
	    tcm = scanModule("TCM", "0001");
	    if (tcm.equals(""))
		throw new RuntimeException("Invalid scanned code (" + "TCM" + ")");
	    tcmQR = tcm;
	    TesterSequence.testSummaryXml.write(String.format("<index testerModule=\"tcm\" code=\"%s\" directory=\"%s\" />\n", tcm, TesterSequence.testSubdirectory));
	    dtm1 = scanModule("DTM1", "0100");
	    if (dtm1.equals(""))
		throw new RuntimeException("Invalid scanned code (" + "DTM1" + ")");
	    dtmQR[1] = dtm1;
	    TesterSequence.testSummaryXml.write(String.format("<index testerModule=\"dtm1\" code=\"%s\" directory=\"%s\" />\n", dtm1, TesterSequence.testSubdirectory));
	    dtm2 = scanModule("DTM2", "0010");
	    if (dtm2.equals(""))
		throw new RuntimeException("Invalid scanned code (" + "DTM2" + ")");
	    dtmQR[2] = dtm2;
	    TesterSequence.testSummaryXml.write(String.format("<index testerModule=\"dtm2\" code=\"%s\" directory=\"%s\" />\n", dtm2, TesterSequence.testSubdirectory));
	    exec("INDICATE|0000");
	    ++rxSeq;
	    readResponse(3000);
	    readResponse(3000);
	} catch (IOException e) {
	    return "FAIL" + "|" + "PdmdbModuleTester.scan" + "|" + "IOException: " + e.getMessage();
	} catch (RuntimeException e) {
	    return "FAIL" + "|" + "PdmdbModuleTester.scan" + "|" + e.getMessage();
	}

	return "OK" + "|" + "PdmdbModuleTester.scan" + "|" + "tcm=" + tcm + " dtm0=" + dtm0 + " dtm1=" + dtm1 + " dtm2=" + dtm2;
    }

    /**
     * The arguments are repeats, ntrl, start, step and max; anything missing or unparsable, or
     * repeats below 1, gives FAIL "Invalid argument".
     */
    public static String readDacs(String[] a) {
	int i, j;
	int repeats, ntrl;
	double start, step, val, max;
	double[] dacs = new double[4];
	try {
	    repeats = Integer.decode(a[0]); ntrl = Integer.valueOf(a[1]); start = Double.valueOf(a[2]); step = Double.valueOf(a[3]); val = start + (ntrl * step); max = Double.valueOf(a[4]);
	} catch(NullPointerException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
		return "FAIL" + "|" + "PdmdbModuleTester.readDacs" + "|" + "Invalid argument";
	}
	if (repeats < 1) {
		return "FAIL" + "|" + "PdmdbModuleTester.readDacs" + "|" + "Invalid argument";
	}
	try (BufferedWriter bw = Files.newBufferedWriter(TesterSequence.testDirectory.resolve(Path.of("dac.dat")), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
	    // Header lines: for ntrl=10, start=0.5, step=0.1 the file starts "10,0.5,0.1", then
	    // "dac0,dac1,dac2,dac3".
	    bw.write(ntrl + "," + start + "," + step);
	    bw.newLine();
	    for (i = 0; i < 3; ++i) bw.write("dac" + Integer.toString(i) + ",");
	    bw.write("dac" + Integer.toString(3));
	    bw.newLine();
	    for (i = 0; i < repeats; ++i) {
	        exec("READ_DACS");
		++rxSeq;
		// The first reply is discarded and the second is parsed; if the second is missing, the
		// command fails with "No reply".
		readResponse(3000);
		a = readResponse(3000);
		if (a == null) { bw.close(); return "FAIL" + "|" + "PdmdbModuleTester.readDacs" + "|" + "No reply"; }
		for (String t: a) {
		    String[] b = t.split("=");
		    if (b != null && b.length == 2 && b[0].startsWith("DAC")) {
			// substring(3,4) takes only the character after "DAC", so "DAC12=..." gives index 1. A
			// DAC missing from a reply keeps its previous value in the row.
			j = Integer.parseInt(b[0].substring(3,3+1));	// DAC<digit>
			if (j < 0 || j > 3) break;
			dacs[j] = Double.valueOf(b[1]);
		    }
		}
		for (j = 0; j < 3; ++j) bw.write(Double.toString(dacs[j]) + ",");
		bw.write(Double.toString(dacs[3]));
		bw.newLine();
	    }
	    bw.flush();	bw.close();
	    // The file just written is read back into a histogram, which produces one SVG and one
	    // mean/rms summary line per key.
	    BufferedReader br = Files.newBufferedReader(TesterSequence.testDirectory.resolve(Path.of("dac.dat")));
	    Histogram h = new Histogram("");
	    try { h.readStream(br); } catch (Histogram.EOFException e) {}
	    br.close();
	    // Color(int) ignores the top byte, so this paints opaque RGB 0x33, 0x33, 0xCC.
	    h.setPaint(new Color(0x333333CC));
	    for (Comparable n: h.keys()) {
		h.hide(); h.show(n);
		h.saveAsSVG(TesterSequence.testDirectory.resolve(Path.of(n + ".svg")).toFile());
		double mean = h.mean(n), rms = h.rms(n);
		TesterSequence.testSummaryXml.write(String.format("<dac id=\"%s\" mean=\"%.2f\" rms=\"%.2f\" />\n", n, mean, rms));
	    }
	    TesterSequence.testSummaryXml.flush();
	} catch (IOException e) {
	    return "FAIL" + "|" + "PdmdbModuleTester.readDacs" + "|" + "IO exception";
	}
	return "OK" + "|" + "PdmdbModuleTester.readDacs";
    }

    public static int getCmdSeq() { return PdmdbModuleTester.cmdSeq; }

    /**
     * Returns without connecting or flushing unless the port is exactly 7999; a URL with no port
     * gives -1. After a connection error, readFlush's first read fails, readResponse returns null,
     * and the flush ends at once.
     */
    public static void makeSocket(URL url) {
	try {
	    int port = url.getPort();
	    if (port != 7999) {
		return;
	    }
	    SocketAddress addr = new InetSocketAddress(url.getHost(), port);
	    socketChannel = SocketChannel.open(addr);
	    ichannel = Channels.newChannel(socketChannel.socket().getInputStream());
	}
	catch (UnresolvedAddressException e) {
	    System.err.println("PdmdbModuleTester.makeSocket(): Socket address unresolved for " + url.getHost());
	}
	catch (IOException e) {
	    System.err.println("PdmdbModuleTester.makeSocket(): [" + url.toString() + "] " + e.getMessage());
	}
	readFlush();
    }    
}
