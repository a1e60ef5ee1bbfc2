/*
 * Runs a list of Command objects bound from XML, from a Swing panel, either one at a time, all in
 * the calling thread, or in a repeating background loop, and writes each run's results under a
 * dated test directory. makePanel must run after commandList is filled, because it builds one
 * button per command, and it also sets the static textArea that logMessage and every error handler
 * append to. The static methods share the output writers: prepareTests opens them, bitflipSummary,
 * clockSummary and powerSummary append XML fragments, and endOfTests closes the root element and
 * both files, so calls must come in that order. Play, First step and Step share one iterator with
 * the background worker, which is what lets a paused loop resume at its next command.
 */
package cbsw.lhcb.pdmdb;

import cbsw.gui.GuiJPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="testerSequence")
@XmlAccessorType(XmlAccessType.NONE)
public class TesterSequence {
    // -----------------------------------------------------------------------------------------------------------
    /* Global Tester panel
     *
     */
       
    Preferences prefs;
    /**
     * With XmlAccessType.NONE this is the only bound field; each command element becomes one
     * Command. It must be filled before makePanel, prepare, step or go iterate it.
     */
    @XmlElement(name="command")
    ArrayList<Command> commandList;
    SocketChannel channel;
    /**
     * Cursor shared by step and the TestTask loop; prepare replaces it with a fresh iterator at
     * the first command.
     */
    Iterator <Command> it;
    /**
     * Written on the event thread by pause and resume and read by the worker thread, hence
     * volatile. The worker checks it only between commands, so a running command always finishes
     * before the loop stops.
     */
    volatile boolean suspend = false;
    TestTask task;
    JTextField cmdTF;
    static JTextArea textArea;
    JScrollPane textSP;
    JButton recordingButton;
    boolean recording = false;
    /**
     * Static output state for the current run: prepareTests sets the directories and writers, and
     * endOfTests closes the writers and resets them to null.
     */
    static JTextField rootDirectoryTF;
    static String testSubdirectory;
    static Path testDirectory;        
    static BufferedWriter commandResponseFile;
    static BufferedWriter testSummaryXml;
    static Path eyeScanDataDirectory;
    
    public TesterSequence() {
        // The same node and key are read directly in prepareTests, so a directory chosen here
        // reaches static callers that never see this instance.
        prefs = Preferences.userNodeForPackage(TesterSequence.class).node("JPDMDBDepp");    
    }
    
    public JPanel makePanel() {
        // Top level JPanel
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(1,1,1,1);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        
        JPanel subPanel;
        JButton button;
        
        // Panel for root of data storage
        subPanel = new JPanel();
        subPanel.setBorder( BorderFactory.createTitledBorder( "Test data root" ) );
        // Shows the stored data root, or the relative path ModuleTestData when none has been
        // chosen; the field is only changed through chooseDataDirectory.
        rootDirectoryTF = new JTextField(prefs.get("chooser.tester.dir", "ModuleTestData"));
        rootDirectoryTF.setEditable(false);
        subPanel.add(rootDirectoryTF);
        button = new JButton("Change");
        button.addActionListener( e -> chooseDataDirectory() );
        subPanel.add(button);       
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add( subPanel, gbc );
      
        // A panel of single command buttons and associated text boxes
        subPanel = new JPanel();
        subPanel.setLayout( new GridLayout(0, 2) );
        // Each command gets a row of a button that runs it and a read-only status field that is
        // handed to the command, together with the button, for it to update.
        for (Command command : commandList) {
            button = new JButton(command.label);
            button.addActionListener( e -> {try {
                command.go();
            } catch (Exception ex) {
                // The receive side is flushed through PdmdbModuleTester.readFlush before the error
                // is shown, as in step and go.
                PdmdbModuleTester.readFlush();
                textArea.append("TesterSequence: " + ex.getMessage() + "\n");
            }} );
            subPanel.add(button);
            JTextField textField = new JTextField(60);
            textField.setEditable(false);
            textField.setFont( new Font("Monospaced", Font.PLAIN, 12) );
            subPanel.add(textField);
            command.setStatusTextField(textField);
            command.setButton(button);
        }
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add( subPanel, gbc );
        
        // Command interface: command line entry and display
        cmdTF = new JTextField(80);
        // Pressing Enter sends the raw text of the field to PdmdbModuleTester.exec; the field is
        // not cleared afterwards.
        cmdTF.addActionListener( e -> PdmdbModuleTester.exec( cmdTF.getText() ) );
        cmdTF.setFont( new Font("Monospaced", Font.PLAIN, 12) );
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add( GuiJPanel.addBorder( cmdTF, "Command" ), gbc);
        
        textArea = new JTextArea(10, 10);
        textArea.setEditable(false);
        textArea.setFont( new Font("Monospaced", Font.PLAIN, 12) );            
        textSP = new JScrollPane(textArea);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(textSP, gbc);        
        
        // Play, Pause, Resume, Record, First step, Step, Flush RX pipe
        subPanel = new JPanel();
        button = new JButton("Play");
        // Clears the statuses and rewinds before starting the background loop on a new worker; while
        // a worker runs, Play only lets it go on.
        button.addActionListener( e -> {if (task == null || task.isDone()) prepare(); resume();} );
        subPanel.add(button);
        button = new JButton("Pause");
        button.addActionListener( e -> pause() );
        subPanel.add(button);
        button = new JButton("Resume");
        button.addActionListener( e -> resume() );
        subPanel.add(button);
        recordingButton = new JButton("Record");
        recordingButton.addActionListener( e -> recording() );
        subPanel.add(recordingButton);     
        button = new JButton("First step");
        // Clears all statuses and rewinds, then runs only the first command; Step then moves on
        // through the list.
        button.addActionListener( e -> {prepare(); step();} );
        subPanel.add(button);     
        button = new JButton("Step");
        button.addActionListener( e -> step() );
        subPanel.add(button);
        button = new JButton("Flush RX pipe");
        button.addActionListener( e -> PdmdbModuleTester.readFlush() );
        subPanel.add(button);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add( subPanel, gbc );
        
       return panel;
    }
    
    public void chooseDataDirectory() {
        // Opens at the stored directory so repeated changes start where the last one left off.
        JFileChooser jfc = new JFileChooser( prefs.get( "chooser.tester.dir", "ModuleTestData" ) );
        jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int returnVal = jfc.showOpenDialog(null);
        if (returnVal != JFileChooser.APPROVE_OPTION) return;

        File dIn = jfc.getSelectedFile();

        if (!dIn.isDirectory()) return;
        // Only the stored preference changes; a run already prepared keeps writing to its old
        // directory until prepareTests is called again.
        prefs.put( "chooser.tester.dir", jfc.getSelectedFile().getAbsolutePath() );
        rootDirectoryTF.setText( prefs.get("chooser.tester.dir","ModuleTestData"));        
        
    }
    
    /**
     * Every message goes to the screen; while a run is open it is also appended to
     * CommandResponse.txt and flushed at once, so the file stays current if the program stops. A
     * write failure becomes a RuntimeException. makePanel must have run first, since textArea is
     * set there.
     */
    public static void logMessage( String m ) {
        textArea.append( m );
        if (commandResponseFile==null) return;
        try {
            commandResponseFile.write( m );
            commandResponseFile.flush();
        } catch (IOException ex) {
            throw new RuntimeException("TesterSequence.logMessage|IOException: "+ex.getMessage());
        }
    }
    
        /**
         * The message argument is not used. The data root comes from preferences rather than from
         * rootDirectoryTF, so this works without a panel. Pattern letter A is the millisecond of
         * the day, so a run started at 01:00:00.000 gets the date digits followed by -3600000.
         * CREATE_NEW makes the writers fail if the files already exist, so a second call within
         * the same millisecond throws. The summary file is left with its test root element open
         * for the summary methods to fill.
         */
        public static String prepareTests( String[] message ) {
        String dataRoot = Preferences.userNodeForPackage(TesterSequence.class).node("JPDMDBDepp").get( "chooser.tester.dir", "ModuleTestData" );
        try {
            testSubdirectory = "TestData-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-A"));
            testDirectory = Files.createDirectories( Path.of(dataRoot+File.separator+testSubdirectory) );
            System.err.println("Test output directory is " + testDirectory.toString() );
            commandResponseFile = Files.newBufferedWriter( testDirectory.resolve( Path.of("CommandResponse.txt") ), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE );
            testSummaryXml = Files.newBufferedWriter( testDirectory.resolve( Path.of("TestSummary.xml") ), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE );
            testSummaryXml.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
            testSummaryXml.write("<test xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
            eyeScanDataDirectory = Files.createDirectories( testDirectory.resolve( Path.of("EyeScanData") ) );                    
            return "OK|TesterSequence.prepareTests";
        } catch (IOException ex) {
			throw new RuntimeException("TesterSequence.prepareTests|IOException: "+ex.getMessage());
        }
    }
    
    /**
     * Needs a prior prepareTests, since both writers are used without a null check. Resetting
     * commandResponseFile to null makes logMessage write to the screen only until the next run.
     */
    public static String endOfTests( String[] message ) {
        try {
            commandResponseFile.close();
            commandResponseFile = null;
            testSummaryXml.write("</test>\n");
            testSummaryXml.close();
            testSummaryXml = null;
            return "OK|TesterSequence.endOfTests";
        } catch (IOException ex) {
			throw new RuntimeException("TesterSequence.endOfTests|IOException: "+ex.getMessage());
        }
    }
    
    /**
     * Refreshes the cache of the first MuDaq table, gathers the GBTX controls of every DTM, and
     * writes one gbtx element per control holding 14 comma-separated counts, one for each elink.
     */
    public static String bitflipSummary( String[] message ) {
        try {
            MuDaq.muDaq.tableList.get(0).cache();
            byte[] cache = MuDaq.muDaq.tableList.get(0).getCache();

            List <GbtxControl> gbtxList = new ArrayList<>();
            for (DtmControl dtmControl : PdmdbMaster.pdmdbMaster.dtmList) gbtxList.addAll( dtmControl.gbtxList );

            testSummaryXml.write( "<bitflips>\n" );
            for (GbtxControl gc : gbtxList ) {
                testSummaryXml.write( String.format("<gbtx dtm=\"%d\" gbtx=\"%d\" flips=\"", gc.dtm, gc.gbtx) );
                for (int elink=0; elink<14; elink++) {
                    // Maps dtm and gbtx to a MuDaq link number: dtm 0, gbtx 1 gives 2*(1+0)+1 = 3,
                    // and elink 5 then reads the status entry gbt.3.egroup.2.elink.1.bitflips, two
                    // elinks per egroup.
                    int gbtNum = 2*(1+gc.dtm)+gc.gbtx;
                    String muDaqStatusId = "gbt." + gbtNum + ".egroup." + elink/2 + ".elink." + elink%2 + ".bitflips";
                    String flipsString = MuDaq.status.get( muDaqStatusId, cache );
                    try {
                        // Csr.get gives the count as hex text without a prefix; any value that
                        // cannot be parsed is written as "ovfl".
                        Integer flips = Integer.valueOf( flipsString, 16 );
                        testSummaryXml.write( flips.toString() );
                    } catch (NumberFormatException ex) {
                        testSummaryXml.write( "ovfl" );
                    }
                    // Only the last elink (13) has no trailing comma, so the attribute holds
                    // exactly 14 entries.
                    if (elink < 13) testSummaryXml.write( "," );
                }
                testSummaryXml.write( "\" />\n" );
            }
            testSummaryXml.write( "</bitflips>\n" );
            return "OK|TesterSequence.bitflipSummary";
        } catch (IOException ex) {
			throw new RuntimeException("TesterSequence.bitflipSummary|IOException: "+ex.getMessage());
        }
    }
    
    public static String clockSummary( String[] message ) {
        try {
            // Rejects responses of fewer than 19 lines before anything is written, so no unclosed
            // clocks element is left behind.
            if (message.length < 19) throw new RuntimeException("TesterSequence.clockSummary|Insufficient data in response");
            // Get the relevant lines and feed them through to the test xml summary file
            testSummaryXml.write( String.format("<clocks>\n") );
            for ( String m : message ) {
                // Splits on colon, comma or equals: a line TCM_CLK3=40.0 gives tokens TCM_CLK3 and
                // 40.0 and is written as clock id tcm_clk3 with frequency 40.0. Lines that match
                // none of the three name patterns are skipped.
                String[] line = m.split("[:,=]");
                if (line.length < 2) continue ;
                if (line[0].matches("TCM_CLK[012345]")) testSummaryXml.write( String.format("<clock id=\"%s\" frequency=\"%s\" />\n", line[0].toLowerCase(), line[1]) );
                else if (line[0].matches("DTM[012]_FPGA_CLK")) testSummaryXml.write( String.format("<clock id=\"%s\" frequency=\"%s\" />\n", line[0].toLowerCase(), line[1]) );
                else if (line[0].matches("DTM[012]_GBTX1_CLK_OUT")) testSummaryXml.write( String.format("<clock id=\"%s\" frequency=\"%s\" />\n", line[0].toLowerCase(), line[1]) );
            }
            testSummaryXml.write( String.format("</clocks>\n") );
            return "OK|TesterSequence.clockSummary";
        } catch (IOException ex) {
			throw new RuntimeException("TesterSequence.clockSummary|IOException: "+ex.getMessage());
        }
    }
    
    public static String powerSummary( String[] message ) {
        try {
            // Unlike the other summaries, the power elements are written straight under the test
            // root with no wrapping element.
            if (message.length < 7) throw new RuntimeException("TesterSequence.powerSummary|Insufficient data in response");
            for ( String m : message ) {
                // A line DTM1:I1V5=0.5,I2V5=0.7 splits into DTM1, I1V5, 0.5, I2V5, 0.7, so tokens
                // 2 and 4 become i1v5 0.5 and i2v5 0.7. Lines with fewer than five tokens are
                // skipped.
                String[] line = m.split("[:,=]");
                if (line.length < 5) continue;
                if (line[0].matches("DTM[012]")) testSummaryXml.write( String.format("<power testerModule=\"%s\" i1v5=\"%s\" i2v5=\"%s\" />\n", line[0].toLowerCase(), line[2], line[4]) );
                else if (line[0].equals("TCM")) testSummaryXml.write( String.format("<power testerModule=\"%s\" i1v5=\"%s\" i2v5=\"%s\" />\n", line[0].toLowerCase(), line[2], line[4]) );
            }           
            return "OK|TesterSequence.powerSummary";
        } catch (IOException ex) {
			throw new RuntimeException("TesterSequence.powerSummary|IOException: "+ex.getMessage());
        }
    }
    
    
    /**
     * Clears every command's status and rewinds the shared iterator, giving a fresh run from the
     * first command.
     */
    private void prepare() {
        for (Command command : commandList) command.clearStatus();
        it = commandList.iterator();
    }
    
    private void pause() {
        this.suspend = true;
    }

    /**
     * Clears the pause flag and starts a new worker only when none is running; the new worker
     * carries on from wherever the shared iterator stands.
     */
    private void resume() {
        this.suspend = false;
        if (task == null || task.isDone()) (task = new TestTask()).execute();
    }

    private void recording() {
        recording = !recording;
        if (recording) recordingButton.setBackground(Color.RED);
        else recordingButton.setBackground( new Color(220, 220, 220) );
    }
    
    /**
     * Creates the iterator lazily on the first Step. Once the end is reached Step does nothing
     * until First step or Play rewinds it.
     */
    private void step() {
        if (it==null){
            it = commandList.iterator();}
        try {
            if (it.hasNext()) {
                it.next().go();
            }
        } catch (Exception ex) {
            PdmdbModuleTester.readFlush();
            textArea.append("TesterSequence.step(): "+ex.getMessage()+"\n"); 
        }        
    }
    
    /**
     * Runs every command in the calling thread; the first exception stops the remaining commands
     * and is reported in the text area.
     */
    public void go() {
        for (Command command : commandList) command.clearStatus();
        try {
            for (Command command : commandList) {
                command.go();
            }
        } catch (Exception ex) {
            PdmdbModuleTester.readFlush();
            textArea.append("TesterSequence.go(): "+ex.getMessage()+"\n"); 
        }        
    }
    
    public void launch() {
        // Does not rewind or clear statuses, so the worker begins at the current position of the
        // shared iterator.
        if (task == null || task.isDone()) (task = new TestTask()).execute();
    }

    class TestTask extends SwingWorker<Boolean, Integer> {
        @Override  
        protected Boolean doInBackground() {
            boolean result = true;
            try {
                while ( true ) {
                    if (suspend) break;
                    for (Command command : commandList) command.clearStatus();
                    textArea.setText("");
                    while ( it.hasNext() ) {
                        it.next().go();
                        if (suspend) break;
                    }
                    // Rewinds the iterator only when the list was run to its end, so that a paused
                    // run goes on with its next command.
                    if (!it.hasNext()) it = commandList.iterator();
                }
            } catch (Exception ex) {
                textArea.append("TesterSequence.TestTask.doInBackground(): "+ex.getMessage()+"\n");
            }
            return result;
        }
        @Override
        protected void process(List<Integer> chunks) {
        }       
        @Override
        protected void done() {
           // Runs on the EDT 
        }
    }
}
