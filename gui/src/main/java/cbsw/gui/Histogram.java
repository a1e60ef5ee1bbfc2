package cbsw.gui;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.graphics2d.svg.SVGGraphics2D;
import org.jfree.graphics2d.svg.SVGUtils;

/**
 * One-dimensional histograms of the columns of a data file, one series per column.
 * The file's first line is the binning "bins,low,width", its second line the series names,
 * and each further line one value per series. Values outside the binning go to the edge bins.
 */
public class Histogram {

	/** Thrown by readStream at the end of the input: the normal end of reading. */
	public static class EOFException extends Exception {
		public EOFException() { super("end of histogram data"); }
	}

	private final String title;
	private int bins;
	private double low, width;
	private final Map<Comparable, List<Double>> values = new LinkedHashMap<>();
	private final Set<Comparable> shown = new HashSet<>();
	private Paint paint = Color.BLUE;

	public Histogram(String title) {
		this.title = title;
	}

	/** Reads the binning, the series names and the values; always ends with EOFException. */
	public void readStream(BufferedReader br) throws IOException, EOFException {
		String line = br.readLine();
		if (line == null) throw new EOFException();
		String[] b = line.split(",");
		bins = Integer.parseInt(b[0].trim());
		low = Double.parseDouble(b[1].trim());
		width = Double.parseDouble(b[2].trim());
		line = br.readLine();
		if (line == null) throw new EOFException();
		List<Comparable> keys = new ArrayList<>();
		for (String k: line.split(",")) {
			keys.add(k.trim());
			values.put(k.trim(), new ArrayList<>());
			shown.add(k.trim());
		}
		while ((line = br.readLine()) != null) {
			String[] v = line.split(",");
			for (int i = 0; i < v.length && i < keys.size(); i++) values.get(keys.get(i)).add(Double.parseDouble(v[i].trim()));
		}
		throw new EOFException();
	}

	/** The series names in file order. */
	public List<Comparable> keys() {
		return new ArrayList<>(values.keySet());
	}

	public void hide() {
		shown.clear();
	}

	public void show(Comparable key) {
		shown.add(key);
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	public double mean(Comparable key) {
		double sum = 0;
		for (double v: values.get(key)) sum += v;
		return sum / values.get(key).size();
	}

	/** The root mean square deviation from the mean (the population standard deviation). */
	public double rms(Comparable key) {
		double m = mean(key), sum = 0;
		for (double v: values.get(key)) sum += (v - m) * (v - m);
		return Math.sqrt(sum / values.get(key).size());
	}

	/** Writes the shown series as a histogram chart to an SVG file. */
	public void saveAsSVG(File file) throws IOException {
		HistogramDataset dataset = new HistogramDataset();
		for (Comparable key: values.keySet()) {
			if (!shown.contains(key)) continue;
			double[] v = values.get(key).stream().mapToDouble(Double::doubleValue).toArray();
			dataset.addSeries(key, v, bins, low, low + bins * width);
		}
		JFreeChart chart = ChartFactory.createHistogram(title, null, null, dataset, PlotOrientation.VERTICAL, true, false, false);
		XYBarRenderer renderer = (XYBarRenderer) chart.getXYPlot().getRenderer();
		renderer.setBarPainter(new StandardXYBarPainter());
		renderer.setShadowVisible(false);
		for (int i = 0; i < dataset.getSeriesCount(); i++) renderer.setSeriesPaint(i, paint);
		SVGGraphics2D g2 = new SVGGraphics2D(600, 400);
		chart.draw(g2, new Rectangle(0, 0, 600, 400));
		SVGUtils.writeToSVG(file, g2.getSVGElement());
	}

}
