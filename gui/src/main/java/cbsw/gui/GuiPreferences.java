/*
 * Lets the user save the /cbsw preference subtree to a chosen file and load a saved file back.
 * Each action opens a file chooser and only prints failures to stderr.
 */
package cbsw.gui;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Menu items that export and import the user's preferences under the /cbsw node.
 */
public class GuiPreferences {

	public static void addMenuItems(JMenu menu) {
		JMenuItem item = new JMenuItem("Export preferences...");
		item.addActionListener(e -> exportPreferences());
		menu.add(item);
		item = new JMenuItem("Import preferences...");
		item.addActionListener(e -> importPreferences());
		menu.add(item);
	}

	static void exportPreferences() {
		JFileChooser fc = new JFileChooser();
		// A cancelled or failed dialog returns with nothing written.
		if (fc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return;
		try (OutputStream out = new FileOutputStream(fc.getSelectedFile())) {
			// Writes this node and all its descendants as a preferences XML document.
			Preferences.userRoot().node("cbsw").exportSubtree(out);
		} catch (Exception e) {
			System.err.println("GuiPreferences.exportPreferences(): " + e.getMessage());
		}
	}

	static void importPreferences() {
		JFileChooser fc = new JFileChooser();
		if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return;
		try (InputStream in = new FileInputStream(fc.getSelectedFile())) {
			// Nodes go to the paths stored in the file, which need not lie under /cbsw.
			Preferences.importPreferences(in);
		} catch (Exception e) {
			System.err.println("GuiPreferences.importPreferences(): " + e.getMessage());
		}
	}

}
