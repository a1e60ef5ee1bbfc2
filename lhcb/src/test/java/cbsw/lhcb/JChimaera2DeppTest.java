/*
 * Runs one update tick by hand against a test connection. Checks that a register table and the
 * MIIM indicators show the bytes written beforehand.
 */
package cbsw.lhcb;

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
		// Bytes 5 and 6 at address 1 appear in the second table high byte first, as the string
		// ending 0605.
		depp.put(1, 0, new byte[] { 5, 6 });
		// Direct MIIM access: BMCR asks for auto-negotiation, BMSR has no link, and register 31
		// says half duplex 100Base-TX.
		depp.put(16, 0, new byte[] { 0, 0x10, 0, 0 });
		depp.put(16, 62, new byte[] { 0x20, 0 });
		JChimaera2Depp jDepp = (JChimaera2Depp) JAXBContext.newInstance(JChimaera2Depp.class).createUnmarshaller()
				.unmarshal(new File("../chimaera2/xml/chimaera2-board.xml"));
		jDepp.init(depp);
		jDepp.makePanel("chimaera2-board");
		// Stopping the timer leaves only the manual tick below, so the checks never race a timer
		// tick.
		jDepp.timer.stop();
		jDepp.timerAL.actionPerformed(null);

		assertEquals("0000000000000605", jDepp.tableList.get(1).getStatusTable().getValueAt(0, 1));
		MiimDepp miim = jDepp.miim;
		assertEquals("Requested mode: Auto", miim.modeSelectJL.getText());
		assertEquals(Color.lightGray, miim.phyLinkJB.getBackground());
		assertEquals(Color.green, miim.phyHalfDuplexJB.getBackground());
		assertEquals(Color.green, miim.phy100JB.getBackground());
		assertEquals(Color.lightGray, miim.phy1000JB.getBackground());
	}

}
