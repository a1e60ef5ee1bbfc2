package cbsw.lhcb.pdmdb;

import cbsw.TapBuilder;
import cbsw.gui.GuiJPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.BitSet;
import java.util.prefs.Preferences;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Control logic for a Xilinx 7 FPGA via TAP using ScaDepp
 *
 */

@XmlAccessorType(XmlAccessType.NONE)
class XilS7Control implements ActionListener {
    Preferences prefs;

    ScaDepp sca;

    /**
     * With XmlAccessType.NONE, only these two annotated fields are mapped to XML.
     */
    @XmlAttribute(name="tapLength")
    int tapLength;

    @XmlAttribute(name="tapPosition")
    int tapPosition;

    ProgramThread pth;
    final int txPageSize = 5;
    final int txPages = 16;
    TapBuilder tap;
    JTextField statusTF;
    JCheckBox statusLoopCB;
    JTextField binTF;

    public XilS7Control() {
        // DEPP Preferences store
        prefs = Preferences.userNodeForPackage(XilS7Control.class).node("JPDMDBDepp");
    }

    /**
     * Total chain length.
     * @param tapLength
     */
    public void setTapLength(int tapLength) {
        this.tapLength = tapLength;
    }

    /**
     * TAP position (starting with 0). Used to pad numbers of bits with 1.
     * @param tapPosition
     */
    public void setTapPosition(int tapPosition) {
        this.tapPosition = tapPosition;
    }

    /**
     * The TapBuilder takes tapLength and tapPosition as they are now. Set both before calling
     * this, since later setter calls do not reach tap. Every JTAG method needs both sca and tap
     * set here.
     */
    public void init(ScaDepp sca) {
        this.sca = sca;

        // Helper TAP 
        tap = new TapBuilder(tapLength,tapPosition);
    }
    
    @Override
    public void actionPerformed(ActionEvent ev) {
        String cmd = ev.getActionCommand();
        if(cmd.equals("status")){
            StatusThread sth = new StatusThread();
            sth.start();
        }else if(cmd.equals("choose")){
            JFileChooser fc = new JFileChooser(prefs.get("bin.dir","."));
            fc.setFileFilter(new FileNameExtensionFilter("FPGA bin files (BIN)", "bin"));
            int ret= fc.showOpenDialog( null );
            // Cancel, or a selection that is not a regular file, leaves prefs and binTF unchanged.
            if(ret != JFileChooser.APPROVE_OPTION) return;
            if(!fc.getSelectedFile().isFile()) return;
            prefs.put("bin.dir", fc.getSelectedFile().getParent());
            prefs.put("bin.file-name", fc.getSelectedFile().getAbsolutePath());
            // binTF is created in makePanel, which must run before a "choose" event.
            binTF.setText(prefs.get("bin.file-name", "pdmdb.bin"));
        }else if(cmd.equals("load")){
            pth = new ProgramThread();
            pth.start();
        }
    }

    /**
     * Creates the control panel for the Xilinx FPGA and returns it.
     * @return JFPGA's control panel.
     */
    public GuiJPanel makePanel() {
        GuiJPanel pan = new GuiJPanel(Preferences.userNodeForPackage(XilS7Control.class).node("JPDMDBDepp"), "");
        pan.setName("FPGA."+tapPosition);
        pan.setBorder(BorderFactory.createTitledBorder("FPGA TAP["+tapPosition+"]"));
        pan.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill=GridBagConstraints.VERTICAL;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(1, 1, 1, 1);
        c.weightx = 1.0;
        c.weighty= 1.0;
        c.fill=GridBagConstraints.BOTH;

        //  - DEPP
        JButton bload = new JButton("Load FPGA");
        bload.addActionListener(this);
        bload.setActionCommand("load");
        c.gridwidth=1;
        pan.add(bload,c);
        
        // ---- Browse File
        JButton bbrowse = new JButton("Choose file");
        bbrowse.addActionListener(this);
        bbrowse.setActionCommand("choose");
        c.gridwidth=1;
        pan.add(bbrowse,c);
        
        // Uses the same "bin.file-name" key that actionPerformed writes and program() reads.
        binTF = pan.makeTF("bin.file-name","pdmdb.bin",64, null, "FPGA configuration file [.bin]", false);
        binTF.setEditable(false);
        c.gridwidth=GridBagConstraints.REMAINDER;
        pan.add(binTF,c);
        

        //  - STATUS
        JButton bstatus = new JButton("Status");
        bstatus.addActionListener(this);
        bstatus.setActionCommand("status");
        c.gridwidth=1;
        pan.add(bstatus,c);
        
        statusLoopCB = new JCheckBox("Loop",false);
        c.gridwidth=1;
        pan.add(statusLoopCB,c);
        statusTF = new JTextField(10);
        statusTF.setEditable(false);
        c.gridwidth=GridBagConstraints.REMAINDER;
        pan.add(statusTF,c);
       
        // ---- JSHUTDOWN
        JButton bjshutdown = new JButton("JSHUTDOWN");
        bjshutdown.addActionListener((e)->{jshutdown();});
        c.gridwidth=1;
        pan.add(bjshutdown,c);
        
        // ---- JSTART
        c.gridwidth=1;
        JButton bjstart = new JButton("JSTART");
        bjstart.addActionListener((e)->{jstart();});
        pan.add(bjstart,c);
        // ---- TLR
        c.gridwidth=1;
        JButton btlr = new JButton("TLR");
        btlr.addActionListener((e)->{tlr();});
        pan.add(btlr,c);
        // ---- RTI
        c.gridwidth=1;
        JButton brti = new JButton("RTI");
        brti.addActionListener((e)->{rti();});
        pan.add(brti,c);

        return pan;
    }

    /**
     * Puts the stuff in TAP into Tx buffer and sends by DEPP.
     */
    public void packAndGo() {
        tap.show();
    
        // put it to Tx buffer
        ByteBuffer tdoBB=tap.tdoToByteBuffer();
        ByteBuffer tmsBB=tap.tmsToByteBuffer();
        // Uses tap.length(), not the tapLength field, so the count is the bits built for this
        // transfer. An empty TAP returns before anything is allocated or sent.
        int tapLength = tap.length();
        if(tapLength<1) return;
        
        // Need this many words to transfer the whole chain + start read from Tx FIFO
        sca.allocateTxRxBuffers((tapLength+31)/32*3 + 2);
        
        // Transfer
        sca.infoTx("JTAG_W_CTRL", 0x9000 | (tapLength&0x7f));
        for(int i=0; i<tapLength; i+=32){
            // i/8 turns the bit index into a byte offset (0, 4, 8...), so each getInt takes the
            // next 32 bits.
            sca.infoTx("JTAG_W_TDO"+i/32, tdoBB.getInt(i/8));
            sca.infoTx("JTAG_W_TMS"+i/32, tmsBB.getInt(i/8));
        }
        // Start
        sca.infoTx("JTAG_GO", 0);
        
        // Rx (mock)
        for(int i=0; i<tapLength; i+=32){
            sca.infoTx("JTAG_R_TDI"+i/32, 0);
        }

        // Queue up Tx
        sca.putBytes(0, true);
    }

    /**
     * Get bits from the DEPP's Rx queue put them into an array of bytes
     * and return it. 
     * They should go like "LSB to MSB", then "start bit" (0x1) is first Rxed.
     * @return Array of bytes
     */
    public byte[] unpackData(){
        int tapLength = tap.length();
        if(tapLength<1) return null;

        // Need this many words to transfer the whole chain + start read from Tx FIFO

        int buflen = (tapLength+31)/32*3 + 2;
        byte [] rxdata =new byte [buflen*4];
        // Each Rx entry takes 16 bytes in rxbytes, and at most 4 of them are kept. A negative
        // index from getRxIndex means that byte is skipped.
        byte [] rxbytes =new byte [buflen*16];

        sca.getBytes(0, rxbytes);   
    
        // Unpack
        int rxi=0;
        for(int i=0; i<buflen; i++){
            for(int ii=0; ii<4; ii++){
                int j=sca.getRxIndex(i, ii);
                if(j<0) continue;
                rxdata[rxi++]=rxbytes[i*16+j];
            }   
        }

        // filter out data that we haven't TDO-ed
        BitSet tdoMask = BitSet.valueOf(tap.tdoMaskToByteBuffer());
        
        BitSet rxBits = BitSet.valueOf(rxdata);
        rxBits.and(tdoMask);
        
        // align to the first TDO-ed bit
        IntStream bits = rxBits.stream();
        BitSet alignedBits = new BitSet();
        // Shifts every kept bit down so the first TDO-masked bit lands at bit 0. If that first bit
        // is 5, bit 5 becomes bit 0.
        int n=tdoMask.nextSetBit(0);
        bits.forEach((int bit)->{
            alignedBits.set(bit-n);
        });
        
        // toByteArray drops trailing zero bytes, so the array can be shorter than the shifted
        // chain. Callers using Arrays.copyOfRange get zero-padding up to the requested length.
        return alignedBits.toByteArray();
    }

    /**
     * Reads out one of the Xilinx XADC chans
     * @param n Defines which reads back. 0 - temperature. 1-Vccint, 2-Vccaux
     * @return XADC data
     */
    public short xadc(int n){
        tap.clear();
        tap.rti(0);
        tap.ir("110111", false); // write DRPAR
        // 10-bit address, zero-padded on the left
        String xadcAddress=Integer.toString(((n&0x3ff)|0x400),2).substring(1,11);
        tap.dr("000001" + xadcAddress + "0000000000000000",true); // Run test
        packAndGo();
        packAndGo();
        
        // Output is 16-bit word with lower 4 bits left uninitialized
        byte [] f=Arrays.copyOfRange(unpackData(), 0, 2);
        ByteBuffer bb = ByteBuffer.wrap(f);
        bb.order(ByteOrder.LITTLE_ENDIAN); // LSB to MSB!
        // Keeps bits 4..15 as a 12-bit code. For a raw word of 0x9A30 this returns 0x9A3 = 2467.
        return (short)((bb.getShort(0) >>> 4) & 0xfff);
    }

    /**
     * Reads out Xilinx xadc temperature
     * @return FPGA temperature in C (float/double)
     * See UG480.
     */
    public double xadcTemperature(){
        // Scales a 12-bit code. For code 2467 this gives 2467*503.975/4096 - 273.15, about 30.4 C.
        return xadc(0)*503.975/(1<<12) - 273.15;
    }

    /**
     * Reads out Xilinx XADC supply voltage
     * @param n Defines which reads back. 1-Vccint, 2-Vccaux, 3-Vbram
     * @return VCC or Vbram in V
     * See UG480.
     */
    public double xadcVoltage(int n){
        // For code 1365 this gives 1365*3/4096, about 1.00 V.
        return xadc(n)*3./(1<<12);
    }

    /**
     * Reads Xilinx IC code.
     * See UG470.
     * @return IDCODE as 32-bit integer
     */
    public int idcode(){
        tap.clear();
        tap.rti(0);
        tap.ir("001001",false);
        tap.dr("00000000000000000000000000000000",true);
        packAndGo();
        
        // Output is 32-bit IDCODE 
        byte [] f=Arrays.copyOfRange(unpackData(), 0, 4);
        ByteBuffer bb = ByteBuffer.wrap(f);
        bb.order(ByteOrder.LITTLE_ENDIAN); // LSB to MSB!

        return bb.getInt();
    }

    /**
     * Reads Xilinx DNA.
     * See UG470 and XAPP3017.
     * @return DNA as HEX string
     */
    public String dna(){
        // Constant 0, so only the 7-Series branch below runs.
        final int FamilyCd=0; // selection between 7-Series (0) and Ultrascale
        
        tap.clear();
        tap.rti(0);
        if(FamilyCd!=0){
            tap.ir("010000",true);  // USER1
            tap.ir("010111",false); // FUSE_DNA
            tap.dr("000000000000000000000000000000000000000000000000000000000",true);
            tap.ir("010110",true);  // USER0
        }else{
            tap.ir("110010",false);  // USER3
            tap.dr("0000000000000000000000000000000000000000000000000000000000000000",true);
        }
        packAndGo();
        
        // Returns null for an empty TAP, reported below as "?". Since trailing zero bytes are
        // dropped, the hex string can have fewer than 16 digits.
        final byte[] f=unpackData();
        if(f==null) return "?";
        
        StringBuffer s = new StringBuffer();
        // Bytes are printed last to first, so the most significant byte comes first.
        for(int i = f.length-1; i>=0; i--){
            s.append(String.format("%1$02x", f[i]));
        }
        return s.toString();
    }

    /**
     * Sends short JTAG JSTART package that initiates
     * JTAG configuration.
     * See UG470.
     */
    public void jstart(){
        tap.clear();
        tap.rti(0);
        tap.ir("001100", true); // 001100

        packAndGo();

        // Push, pack&GO for 16 times
        for(int i=0; i<16; i++){
            // CTRL, four TMS words and GO make the six entries.
            sca.allocateTxRxBuffers(6); // preamble
            sca.infoTx("JTAG_W_CTRL", 0x9000);
            sca.infoTx("JTAG_W_TMS0", 0);
            sca.infoTx("JTAG_W_TMS1", 0);
            sca.infoTx("JTAG_W_TMS2", 0);
            sca.infoTx("JTAG_W_TMS3", 0);
            
            sca.infoTx("JTAG_GO", 0);
            
            // Queue up Tx
            sca.putBytes(0, true);
        }
        
        System.out.println("jstart(): Done.");
    }

    /**
     * Sends short JTAG JTLR package that goes to TLR,
     * i.e. waits 5 TCK times with TMS=TRUE.
     * See UG470.
     */
    public void tlr(){
        // CTRL, TMS0 and GO make the three entries.
        sca.allocateTxRxBuffers(3); // preamble
        // Same CTRL form as packAndGo, with 32 in the low bits where packAndGo puts the chain
        // length.
        sca.infoTx("JTAG_W_CTRL", 0x9000 | 32);
        sca.infoTx("JTAG_W_TMS0", -1); // all ones
        
        sca.infoTx("JTAG_GO", 0);
        
        // Queue up Tx
        sca.putBytes(0, true);
        
        System.out.println("tlr(): Done.");
    }

    /**
     * Sends short JTAG JRTI package that goes from TLR to RTI
     * i.e. waits 1 TCK time with TMS=FALSE.
     * See UG470.
     */
    public void rti(){
        sca.allocateTxRxBuffers(3); // preamble
        sca.infoTx("JTAG_W_CTRL", 0x9000 | 32);
        // Only bit 31 is 0; all other TMS bits are 1.
        sca.infoTx("JTAG_W_TMS0", 0x7fffffff); // 1 TCK time with TMS=FALSE.
        
        sca.infoTx("JTAG_GO", 0);
        
        // Queue up Tx
        sca.putBytes(0, true);
        
        System.out.println("rti(): Done.");
    }

    /**
     * Sends short JTAG go-to-jtag-shutdown package 
     * and cycles 16 dummy TCK clocks
     * See UG470.
     * TODO: Use ClockCount == JTAGDone
     */
    public void jshutdown(){
        tap.clear();
        tap.rti(0);
        tap.ir("001101", true);

        tap.clock(16); // use ClockCount == JTAGDone instead

        // pack&GO
        packAndGo(); // put it to Tx queue

        System.out.println("jshutdown(): Done.");
    }
    
  /**
   * Puts data and JTAG commands into Tx queue and sends it by DEPP.
   */
    public synchronized void program(){
        // The path comes from prefs, not from binTF, so a file chosen in an earlier session is
        // used.
        File file = new File(prefs.get("bin.file-name", "pdmdb.bin"));
        InputStream in = null;
        try {
            in = Files.newInputStream(file.toPath());
        } catch (IOException e) {
        }
        if(in==null){
            System.out.println("program(): Cannot open "+file);
            return;
        }
        long ts=System.nanoTime();
        
        jshutdown();
        tap.clear();
        tap.ir("000101", false);
        tap.dr(null, false);
    
        // pack&GO
        packAndGo(); // put it to Tx queue

        // Commit
        sca.allocateTxRxBuffers(5); // preamble
        sca.infoTx("JTAG_W_TMS0", 0); // TODO: debug writeTMS spot startup
        sca.infoTx("JTAG_W_TMS1", 0);
        sca.infoTx("JTAG_W_TMS2", 0);
        sca.infoTx("JTAG_W_TMS3", 0);
        sca.infoTx("JTAG_W_CTRL", 0x9800);
        sca.putBytes(0, true);

        // Stream from FILE to TDO
        int page=0;
        // Sixteen pages (txPages) of five entries each (four TDO plus GO) fill 80 entries before
        // the flush below.
        sca.allocateTxRxBuffers(81); // new page
        byte[] load = new byte[16];
        ByteBuffer bb = ByteBuffer.wrap(load);
    
        int nn=0;
        try {
            while(true){
                int n = in.read(load);
                for(int i=0; i<load.length/4; i++){
                    // Word i goes to slot 3-i, so the first four bytes of each 16-byte chunk go to
                    // TDO3.
                    int ii=(3-i)%4; // byte #s upside down
                    // ByteBuffer defaults to big-endian, so file words are read MSB first, unlike
                    // the little-endian readback in xadc and idcode. Only whole words of a short
                    // read are sent.
                    if(i<n/4) sca.infoTx("JTAG_W_TDO"+ii, bb.getInt(i*4));
                }
                sca.infoTx("JTAG_GO", 0);
                page++;
                
                if((page%txPages)==0){
                    sca.putBytes(0, true); // new page, it'll resetBuffers.
                    sca.resetBuffers();
                    // 8000 pages of 16 bytes each means one progress line per 128000 bytes read.
                    if((page%8000)==0) System.out.println("page="+page);
                }
    
                // Any read shorter than 16 bytes ends the stream, including -1 at end of file.
                if(n!=16) break; // EOF is < 16
            }
        } catch(IOException e) {}
        if((page%txPages)!=0) sca.putBytes(0, true); // last, partial page
        // UPDATE  
        sca.allocateTxRxBuffers(2);
        sca.infoTx("JTAG_W_TMS0", 2+4); // UPDATE, TLR, away from IRPause
        sca.infoTx("JTAG_GO", 0);

        // Queue up Tx
        sca.putBytes(0, true);
        
        jstart();
        tlr();
        
        long dt=System.nanoTime() - ts;
        try {
            in.close();
        } catch(IOException e) {}

        System.out.println("program(): Done. Elapsed time="+dt+"ns");
    }

    public class ProgramThread extends Thread {
        @Override
        public void run(){
            program();
        }
    }
    /**
     * Runs idcode, three XADC reads and dna one after another. Each of them clears and reuses the
     * same tap.
     */
    public synchronized void showStatus(){
        int idcodev=idcode();
        double tempv=xadcTemperature();
        double vccintv=xadcVoltage(1);
        double vccauxv=xadcVoltage(2);
        String dnav=dna();
        statusTF.setText(String.format("DNA: %s, IDCODE: %08x, Temp[C]=%3.1f, VCCint[V]=%4.2f, VCCaux[V]=%4.2f",
                dnav, idcodev, tempv, vccintv, vccauxv));
                
    }
    public class StatusThread extends Thread {
        @Override
        public void run(){
            if(!statusLoopCB.isSelected()){
                showStatus();
                return;
            }
            try{
                // The checkbox is re-read after each pass, so clearing it stops the loop after the
                // current 500 ms wait.
                do{
                    showStatus();
                    Thread.sleep(500);
                }while(statusLoopCB.isSelected());
            }catch (InterruptedException e){}
        }
     }    
}
