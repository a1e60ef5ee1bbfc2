package cbsw.lhcb.pdmdb;

import cbsw.Csr;
import cbsw.RegisterIo;
import cbsw.RegisterIoException;
import cbsw.gui.GuiJPanel;
import cbsw.gui.Histogram2D;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.jfree.data.xy.DefaultXYZDataset;

public class ScanControl {
	
	/**
	Class to control and perform scans using the SCA and GBTx ePorts
	interacts with the MuDaq GBTx interface to make sure it is setup correctly and with the right clocks
	*/

	enum ScanMode 
	{PHASE_SCAN, DAC_SCAN};
	
	static ScanControl staticThis;
	RegisterIo io;
	Preferences prefs = Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp");
	JTextField progressTF;

	//*******************************************************
	public ScanControl() {
		// The static scan entry points use the most recently constructed instance.
		staticThis=this;
	}
		
	//*******************************************************
	public void init(RegisterIo io) {
		this.io = io;
	}

	public GuiJPanel makePanel() {
		GuiJPanel panel = new GuiJPanel(prefs,"scan.");
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2,2,2,2);
		c.weightx=1.0;
		c.weighty=1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		c.gridwidth = 1;

		panel.add(panel.makeTF(new DecimalFormat("#"), "step", "2", 10, "Increment", "Increment size [1,63] ([1,255])", true).getParent(), c);
		panel.add(panel.makeTF(new DecimalFormat("#"), "begin", "0", 10, "Begin value", "Start value [0,63] ([0,255])", true).getParent(), c);
		panel.add(panel.makeTF(new DecimalFormat("#"), "end", "63", 10, "End value", "End value [0,63] ([0,255])", true).getParent(), c);
		c.gridwidth = GridBagConstraints.REMAINDER; // end row
		panel.add(panel.makeTF("fileName", "scan.%d.%d.dat", 20, "Output filename", "Data file name", true).getParent(), c);

		JButton jbPhaseScan =  new JButton("Scan phase");
		jbPhaseScan.addActionListener(e-> { new ScanTask(ScanMode.PHASE_SCAN).execute(); } );
		c.gridwidth = 1;
		panel.add(jbPhaseScan, c);

		//------------------------------------------------------------------
		// DAC SCAN TEST: Scan through the 8-bit DAC values
		
		JButton jbDacScan =  new JButton("Scan DAC");
		jbDacScan.addActionListener(e-> { new ScanTask(ScanMode.DAC_SCAN).execute(); } );
		c.gridwidth = 1;
		panel.add(jbDacScan, c);

		progressTF = new JTextField(16);
		progressTF.setEditable(false);
		c.gridwidth = GridBagConstraints.REMAINDER; // end row
		panel.add(progressTF, c);

		return panel;
	}


	/**
	 * Uses staticThis.io, so a ScanControl must already have been constructed and had init()
	 * called. The name pattern below must match the one makeDacScanPlots opens.
	 */
	public static String doDacScan(String[] 	args) {

		Path testPath;
		try {
			testPath = Files.createDirectories(TesterSequence.testDirectory.resolve(Path.of("DacScanData")));
		} catch (IOException e) {
			return "FAIL|ScanControl.doDacScan|IOException "+e.getMessage();
		}

		List<GbtxControl> gbtxList = new ArrayList<>();
		for (DtmControl dtmC : PdmdbMaster.pdmdbMaster.dtmList) gbtxList.addAll(dtmC.gbtxList);
	
		try {
			// Test setup to send TFC commands to the DTMs from the mUdaq 
			// TODO: should check for already correct parameters....,.
			MuDaq.cfg.put("tfc-d","0", staticThis.io);
			MuDaq.cfg.put("tfctog-enable", "8", staticThis.io);
		
			String fileName = testPath.toString() +"/dacScan.%d.%d.dat";
			// Scans 0 to 63 in steps of 1, which fills exactly the 64 rows that makeDacScanPlots
			// allocates.
			if (!staticThis.scan(ScanMode.DAC_SCAN, 0, 63, 1, gbtxList, fileName))
				return "FAIL|ScanControl.doDacScan";

		} catch (RegisterIoException e) {
			return "FAIL|ScanControl.doDacScan|RegisterIoException "+e.getDescription();
		}
		if (!makeDacScanPlots(testPath)) return "FAIL|ScanControl.doDacScan|Plot";
		return "OK|ScanControl.doDacScan";
	}

	static public boolean makeDacScanPlots(Path testPath) {
		boolean ok = true;
		for (int i=0; i<6; i++) { // XXX magic...
			int dtm=i/2;
			int gbtx=i%2;
			FileInputStream fis;
			try {
				fis = new FileInputStream(testPath.resolve(Path.of("dacScan."+dtm+"."+gbtx+".dat")).toFile());
			} catch (FileNotFoundException e) { continue; }
			// Sized for DAC values 0 to 63 only. A frame whose value is 64 or more indexes past
			// the end of these arrays.
			double[][] data = new double[3][64*112]; //64 DAC values; 112 bits per value
			byte[] frame = new byte[7172]; // XXX should read 4096 bytes only for new format data
			ByteBuffer bb = ByteBuffer.wrap(frame);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			try (fis) {
				while ( fis.read(frame)!= -1 ) { // for each DAC value in the file...
					int[] perBitCount= new int[14*8];
					bb.position(0);
					int dacValue = bb.getInt(); // get DAC value
					
					// The 7168 event bytes form 128 blocks of 56 bytes, which is four 14-byte
					// events each. Only the second event of each block is counted, so a bit count
					// ranges from 0 to 128. That matches the paint scale below.
					for (int e=0;e<128;++e) { // for each of the 128 56-byte blocks
						bb.position(4+56*e+14);// skip value and first 14 bytes of the block: read 112 bits
						for (int b=0;b<14; ++b) {
							byte bValue= bb.get();
							for (int b2=0;b2<8; ++b2) {
								if ((bValue & ((byte)(1<<b2)))!=0) perBitCount[b*8+b2]++;
							}
						}
					}
					
					for (int b=0; b<14; ++b)
						for (int b2=0; b2<8; ++b2) {
                                    data[0][dacValue*14*8+b*8+b2]=dacValue;
							data[1][dacValue*14*8+b*8+b2]=b*8+b2;
							data[2][dacValue*14*8+b*8+b2]=perBitCount[b*8+b2];
                        }
                    }
				Histogram2D hist2D = new Histogram2D("");
				hist2D.setPaintScale(0,128, 128); // z range
				DefaultXYZDataset dataset = hist2D.getDataset();
				String name="gbtx"+i;
				dataset.addSeries(name, data);
				hist2D.saveAsSVG(testPath.resolve(Path.of(name+".svg")).toFile());
			} catch (IOException e1) { ok = false; }
			
		}
		return ok;
	}



	//******************************************************************
	public static String doPhaseScan(String[] args) {

		Path testPath;
		try {
			testPath = Files.createDirectories(TesterSequence.testDirectory.resolve(Path.of("PhaseScanData")));
		} catch (IOException e) {
			return "FAIL|ScanControl.doPhaseScan|IOException "+e.getMessage();
		}

		List<GbtxControl> gbtxList = new ArrayList<>();
		for (DtmControl dtmC : PdmdbMaster.pdmdbMaster.dtmList) gbtxList.addAll(dtmC.gbtxList);
	
		try {
			MuDaq.cfg.put("tfctog-enable", "0", staticThis.io);
			// Test setup to send TFC commands to the DTMs from the mUdaq 
			MuDaq.cfg.put("tfc-d","A", staticThis.io);
		
			String fileName = testPath.toString() +"/phaseScan.%d.%d.dat";
			if (!staticThis.scan(ScanMode.PHASE_SCAN, 0, 14, 1, gbtxList, fileName))
				return "FAIL|ScanControl.doPhaseScan";

		} catch (RegisterIoException e) {
			return "FAIL|ScanControl.doPhaseScan|RegisterIoException "+e.getDescription();
		}
		if (!makePhaseScanPlots(testPath)) return "FAIL|ScanControl.doPhaseScan|Plot";
		return "OK|ScanControl.doPhaseScan";
	}

	static public boolean makePhaseScanPlots(Path testPath) {
		boolean ok = true;
		for (int i=0; i<6; i++) { // XXX magic...
			int dtm=i/2;
			int gbtx=i%2;
			FileInputStream fis;
			try {
				fis = new FileInputStream(testPath.resolve(Path.of("phaseScan."+dtm+"."+gbtx+".dat")).toFile());
			} catch (FileNotFoundException e) { continue; }
			// Holds 15 phase values (0 to 14, as scanned by doPhaseScan and ScanTask) times 14
			// bytes per event. Any other phase value overruns or leaves rows empty.
			double[][] data = new double[3][15*14]; //15: XXX phase values; 14:channels; 
			byte[] frame = new byte[7172]; // XXX should read 4096 bytes only for new format data
			byte[] prevBbValue = new byte[14];
			ByteBuffer bb = ByteBuffer.wrap(frame);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			try (fis) {
				while ( fis.read(frame)!= -1 ) {
					int[] perBitCount= new int[14];
					bb.position(0);
					int phaseValue = bb.getInt(); // get phase value
					
					// The reads continue from position 4 through all 7168 event bytes. A byte
					// counts a change whenever it differs from the previous event, so counts range
					// from 0 to 511.
					for (int e=0;e<512;++e) { // for each of the 512 events
                        for (int b = 0; b < 14; ++b) { // count changes of each byte between events
							byte bbValue = bb.get();
							// prevBbValue carries over from the previous frame. The e>0 test keeps
							// a frame's first event from being compared with the last frame's
							// data.
							if (e>0 && (prevBbValue[b] ^ bbValue)!=0) perBitCount[b]++;
							prevBbValue[b]=bbValue;
						}
					}
					
					for (int b=0; b<14; ++b)
						{
							data[0][phaseValue*14+b]=phaseValue;
						data[1][phaseValue*14+b]=b;
						data[2][phaseValue*14+b]=perBitCount[b];
                        }
				}
				Histogram2D hist2D = new Histogram2D("");
				hist2D.setPaintScale(0,256, 16); // z range
				DefaultXYZDataset dataset = hist2D.getDataset();
				String name="gbtx"+i;
				dataset.addSeries(name, data);
				hist2D.saveAsSVG(testPath.resolve(Path.of(name+".svg")).toFile());
			} catch (IOException e1) { ok = false; }
			
		}
		return ok;
	}

	//******************************************************************
	// background scan of phase or DAC values on the MuDAQ ePort interface; false when it failed
	public boolean scan(ScanMode scanMode, int begin, int end, int step, List<GbtxControl> gbtxList, String fn) {
		Csr cfg = MuDaq.cfg;
		HashMap<String, FileOutputStream> fileMap = new HashMap<>();
		try {
			for (GbtxControl gbtxC : gbtxList) {
				// fn must hold two %d fields, which are filled with dtm and gbtx. A GBTx that
				// shares both numbers with another reuses the same map entry.
				fileMap.put("dtm"+gbtxC.dtm+".gbtx"+gbtxC.gbtx, new FileOutputStream(String.format(fn, gbtxC.dtm, gbtxC.gbtx)));
			}

			// Each frame is a 4-byte little-endian scan value followed by 512 events of 14 bytes
			// (6 content and 8 pad bytes), so 4 + 512*14 = 7172 bytes. Both plot readers assume
			// this same size.
			byte[] frame = new byte[7172]; // XXX should read 4096 bytes only for new format data
			ByteBuffer bb = ByteBuffer.wrap(frame);
			bb.order(ByteOrder.LITTLE_ENDIAN);

			// TODO: Setup pulser with corresponding number of events before each scan value
			cfg.put("pulser.count", prefs, "80", staticThis.io);
			cfg.put("pulser.delay", prefs, "1000", staticThis.io);
			cfg.put("pulser.reset", "1", staticThis.io);
			cfg.put("pulser.reset", "0", staticThis.io);
		
			// Each configure() writes the staged values. Without the first one, the reset would be
			// set and cleared before ever reaching the device.
			for (GbtxControl gbtxC : gbtxList) {
				for (int eport=0; eport<7; ++eport) //reset ePort
					gbtxC.set("eport.pa."+eport+".reset", "1");
				gbtxC.configure(); // apply ePort reset
				for (int eport=0; eport<7; ++eport)
					gbtxC.set("eport.pa."+eport+".reset", "0");
				gbtxC.configure(); // release ePort reset
			}
		
			// Going by distance from begin lets the scan run in either direction when step has the
			// sign of end-begin. For example, 0 to 14 with step 1 covers 15 values. A step of zero
			// never ends the loop.
			for (int value=begin; Math.abs(value-begin)<=Math.abs(end-begin); value+=step) {
				
				switch (scanMode) {
					case DAC_SCAN: 	for (int i=0; i<4; ++i)
										ScaControl.staticSca.setDac(i,(byte) value);
									break;

					case PHASE_SCAN:// Configure GBTxs
									for (GbtxControl gbtxC : gbtxList) {
										for (int eport=0; eport<7; ++eport) {
											// The GBTx takes phases as hex strings, so a value of
											// 14 is written as "E".
											gbtxC.set("eport.pa."+eport+".0.phase", String.format("%X", value));
											gbtxC.set("eport.pa."+eport+".4.phase", String.format("%X", value));
										}
										gbtxC.configure(); // apply scanned phases
									}
									break;
				}

                // reset GbtBuf to make sure data acquired is valid.
                cfg.put("daq.gbtbuf-reset", true, staticThis.io);
				cfg.set("daq.gbtbuf-reset", false); // release
				cfg.put("counter-reset", true, staticThis.io);
				cfg.put("counter-reset", false, staticThis.io);

				// sends command to test ePorts of multiple GBTx devices in DTMs
				cfg.put("pulser-go", true, staticThis.io);
				cfg.set("pulser-go", false);
				
				Thread.sleep(10); // TODO make this a parameter

				byte[] gbtContentBuf=new byte[4096];	// Read 4096 bytes for new format data: Magic number.
				byte[] gbtPadBuf=new byte[4096];
				
				//***********************************************************
				// TODO Read data only if GBTBUF is not busy
				for (GbtxControl gbtxC : gbtxList) {
					// Gives each GBTx its own buffer slot, as long as gbtx is 0 or 1. The plot
					// loops recover dtm and gbtx as i/2 and i%2, so their six files cover three
					// DTMs with two GBTx each.
					int addr= (2*gbtxC.dtm+gbtxC.gbtx);

					io.get(8+addr+2,0,gbtContentBuf);

					io.get((8+8*16)+addr+2,0,gbtPadBuf);

					// Store in file Value + Event-data
					bb.clear();
					bb.putInt(value);
					for (int i=0; i<512; ++i) {
						for (int b=0; b<6; ++b) {
							bb.put(gbtContentBuf[8*i + b]);
						}
						for (int b=0; b<8; ++b) {
							bb.put(gbtPadBuf[8*i + b]);
						}	
					}
					bb.flip();
					fileMap.get("dtm"+gbtxC.dtm+".gbtx"+gbtxC.gbtx).write(frame);
				}
						
			} // for value

			for (GbtxControl gbtxC : gbtxList)
				fileMap.get("dtm"+gbtxC.dtm+".gbtx"+gbtxC.gbtx).close();

			// reset scanned ePorts to default phase
			if (scanMode.equals(ScanMode.PHASE_SCAN)) {
				for (GbtxControl gbtxC : gbtxList) {
					for (int eport=0; eport<7; ++eport) {
						// Phase 5 is what every scanned ePort is restored to after the scan.
						gbtxC.set("eport.pa."+eport+".0.phase", "5");
						gbtxC.set("eport.pa."+eport+".4.phase", "5");
					}
					gbtxC.configure(); // apply default phases
				}
			}
			return true;
		} catch (RegisterIoException e) { 
			System.out.println("ScanControl.scan() DeppException "+e.getDescription());
		} catch (IOException  e1) {
			System.out.println("ScanControl.scan() IOException "+e1.getMessage());
		} catch (InterruptedException  e1) {
			Thread.currentThread().interrupt();
		} finally {
			for (FileOutputStream fos : fileMap.values())
				try { fos.close(); } catch (IOException e2) { }
		}
		return false;
	}

	//*******************************************************
	class ScanTask extends SwingWorker<Boolean, String> {

		ScanMode scanMode;
		
		public ScanTask(ScanMode scanMode) {
			this.scanMode=scanMode;
		}
		@Override
		protected Boolean doInBackground() {
			List<GbtxControl> gbtxList = new ArrayList<>();
			for (DtmControl dtmC : PdmdbMaster.pdmdbMaster.dtmList) gbtxList.addAll(dtmC.gbtxList);
			

			try {
				int step, begin, end;
				String fn;
		
				switch (scanMode) {
				
					case DAC_SCAN: 	step=prefs.getInt("scan.step", 2);
									begin=prefs.getInt("scan.begin", 0);
									end=prefs.getInt("scan.end", 63);
									// The prefix keeps DAC and phase output from overwriting each
									// other when both use the same panel file name.
									fn="dac-"+prefs.get("scan.fileName", "scan.%d.%d.dat");
									
									// Test setup to send TFC commands to the DTMs from the mUdaq 
									// TODO: should check for already correct parameters....,.
									MuDaq.cfg.put("tfc-d","0", staticThis.io);
									MuDaq.cfg.put("tfctog-enable", "1", staticThis.io);
									break;
					// The phase scan ignores the panel's step, begin and end and always covers 0
					// to 14, to match the 15 rows in makePhaseScanPlots.
					case PHASE_SCAN:step=1;
									begin=0;
									end=14;
									fn="phase-"+prefs.get("scan.fileName", "scan.%d.%d.dat");
									MuDaq.cfg.put("tfc-d","A", staticThis.io);
									MuDaq.cfg.put("tfctog-enable", "0", staticThis.io);
									break;
					default:		step=prefs.getInt("scan.step", 2);
									begin=prefs.getInt("scan.begin", 0);
									end=prefs.getInt("scan.end", 63);
									fn=prefs.get("scan.fileName", "scan.%d.%d.dat");
									break;
				}
				return scan(scanMode, begin, end,step, gbtxList, fn);
				
			} catch (RegisterIoException e) { 
				// doInBackground() can't throw checked exceptions, so a failure returns false.
				return false;
			}

		}

		@Override
		protected void done() {
			try {
				progressTF.setText(get() ? "Scan complete" : "Scan failed");
			} catch (Exception e) {}
		}

		@Override
		protected void process(List<String> chunks) { // invoked on GUI thread
			for (String message : chunks) {
				progressTF.setText(message);
			}
		}

	}

}
