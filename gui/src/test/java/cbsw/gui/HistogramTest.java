/*
 * Tests that Histogram parses columns, computes mean and rms, and saves only the shown series.
 * Also tests that Histogram2D writes a block chart with its title and its top colour step.
 */
package cbsw.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HistogramTest {

	@TempDir Path dir;

	@Test
	void readsColumnsAndSavesOnlyShownSeries() throws Exception {
		Histogram h = new Histogram("");
		// Four bins from 0, width 1. alpha gets 1, 3, 1, 3: mean 2, each deviation 1, so rms 1.
		// beta is all 2, so rms 0.
		BufferedReader br = new BufferedReader(new StringReader("4,0.0,1.0\nalpha,beta\n1,2\n3,2\n1,2\n3,2\n"));
		assertThrows(Histogram.EOFException.class, () -> h.readStream(br));
		assertEquals(List.of("alpha", "beta"), h.keys());
		assertEquals(2.0, h.mean("alpha"), 1e-12);
		assertEquals(1.0, h.rms("alpha"), 1e-12);
		assertEquals(0.0, h.rms("beta"), 1e-12);
		h.hide();
		h.show("beta");
		File f = dir.resolve("beta.svg").toFile();
		h.saveAsSVG(f);
		String svg = Files.readString(f.toPath());
		// The chart legend writes each shown series name as text, and after hide no text may
		// mention alpha.
		assertTrue(svg.contains(">beta<"));
		assertFalse(svg.contains("alpha"));
	}

	@Test
	void histogram2DWritesBlockChart() throws Exception {
		Histogram2D h = new Histogram2D("scan");
		// Step i starts at z = i with hue 0.67*(127-i)/127, so the step at 127 has hue 0.
		h.setPaintScale(0, 128, 128);
		h.getDataset().addSeries("gbtx0", new double[][] {{0, 0, 1, 1}, {0, 1, 0, 1}, {0, 40, 80, 128}});
		File f = dir.resolve("gbtx0.svg").toFile();
		h.saveAsSVG(f);
		String svg = Files.readString(f.toPath());
		assertTrue(svg.contains("<svg") && svg.contains(">scan<"));
		assertTrue(svg.contains("rgb(255,0,0)"));	// z at the upper bound takes the last (red) step
	}

}
