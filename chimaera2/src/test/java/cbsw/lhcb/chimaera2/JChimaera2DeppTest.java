package cbsw.lhcb.chimaera2;

import static org.junit.jupiter.api.Assertions.*;

import cbsw.adept.JniAdeptDepp;

import java.awt.Color;
import java.io.File;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

class JChimaera2DeppTest {

	@Test
	void tickShowsTableBytesAndMiimStatus() throws Exception {
		JniAdeptDepp depp = new JniAdeptDepp("test");
		depp.open();
		depp.put(0, 0, new byte[] { 1, 2, 3, 4 });
		// The stand-in has no PHY behind the MIIM window, so every register reads this word:
		// full duplex and 1000 Mb/s requested, link up, full duplex 1000Base-T.
		depp.put(18, 0, new byte[] { 0x4C, 0x01 });
		JChimaera2Depp jDepp = (JChimaera2Depp) JAXBContext.newInstance(JChimaera2Depp.class).createUnmarshaller()
				.unmarshal(new File("xml/chimaera2-board.xml"));
		jDepp.init(depp);
		jDepp.makePanel("board");
		jDepp.timer.stop();
		jDepp.timerAL.actionPerformed(null);

		assertEquals("0000000004030201", jDepp.tableList.get(0).getStatusTable().getValueAt(0, 1));
		MiimDepp miim = jDepp.miim;
		assertEquals("Requested mode: Full duplex, 1000Mb/s", miim.modeSelectJL.getText());
		assertEquals(Color.green, miim.phyLinkJB.getBackground());
		assertEquals(Color.green, miim.phyFullDuplexJB.getBackground());
		assertEquals(Color.lightGray, miim.phyHalfDuplexJB.getBackground());
		assertEquals(Color.lightGray, miim.phy100JB.getBackground());
		assertEquals(Color.green, miim.phy1000JB.getBackground());
		// The last register read was 31, whose address word 62 went to the address byte.
		byte[] a = new byte[1];
		depp.get(16, a);
		assertEquals(62, a[0]);
	}

}
