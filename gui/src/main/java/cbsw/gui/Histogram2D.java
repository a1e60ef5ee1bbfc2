package cbsw.gui;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.PaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.graphics2d.svg.SVGGraphics2D;
import org.jfree.graphics2d.svg.SVGUtils;

/**
 * A heat map of (x, y, z) points, one unit-sized block per point coloured by z.
 */
public class Histogram2D {

	private final String title;
	private final DefaultXYZDataset dataset = new DefaultXYZDataset();
	private PaintScale paintScale = new LookupPaintScale();

	public Histogram2D(String title) {
		this.title = title;
	}

	public DefaultXYZDataset getDataset() {
		return dataset;
	}

	/** z from lower to upper in steps colours, from blue to red; z outside the range is white. */
	public void setPaintScale(double lower, double upper, int steps) {
		LookupPaintScale scale = new LookupPaintScale(lower, upper, Color.WHITE);
		for (int i = 0; i < steps; i++) scale.add(lower + i * (upper - lower) / steps, Color.getHSBColor(0.67f * (steps - 1 - i) / Math.max(1, steps - 1), 1f, 1f));
		paintScale = scale;
	}

	/** Writes the dataset as a block chart with its paint scale to an SVG file. */
	public void saveAsSVG(File file) throws IOException {
		XYBlockRenderer renderer = new XYBlockRenderer();
		renderer.setPaintScale(paintScale);
		XYPlot plot = new XYPlot(dataset, new NumberAxis(), new NumberAxis(), renderer);
		JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
		PaintScaleLegend legend = new PaintScaleLegend(paintScale, new NumberAxis());
		legend.setPosition(RectangleEdge.RIGHT);
		legend.setMargin(new RectangleInsets(10, 10, 10, 10));
		chart.addSubtitle(legend);
		SVGGraphics2D g2 = new SVGGraphics2D(600, 400);
		chart.draw(g2, new Rectangle(0, 0, 600, 400));
		SVGUtils.writeToSVG(file, g2.getSVGElement());
	}

}
