package cbsw.gui;

import java.awt.event.ActionEvent;
import java.text.Format;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A panel whose fields keep their values in preferences, under prefix+key.
 */
public class GuiJPanel extends JPanel {

	Preferences prefs;
	String prefix;

	public GuiJPanel(Preferences prefs, String prefix) {
		this.prefs = prefs;
		this.prefix = prefix;
	}

	/**
	 * Builds a frame around the panel, with an empty menu bar for the caller's menus.
	 */
	public static JFrame makeFrame(JComponent panel, String title) {
		JFrame frame = new JFrame(title);
		frame.setJMenuBar(new JMenuBar());
		frame.getContentPane().add(panel);
		return frame;
	}

	public static JComponent addBorder(JComponent component, String title) {
		JPanel p = new JPanel();
		p.setBorder(BorderFactory.createTitledBorder(title));
		p.add(component);
		return p;
	}

	public JTextField makeTF(String key, String def, int columns, String title, String tooltip, boolean store) {
		return makeTF(null, key, def, columns, title, tooltip, store);
	}

	/**
	 * The field starts from the stored value, or def. With a title it is wrapped in a titled
	 * panel, its parent. With store set, every edit is saved.
	 */
	public JTextField makeTF(Format format, String key, String def, int columns, String title, String tooltip, boolean store) {
		JTextField tf = format == null ? new JTextField() : new JFormattedTextField(format);
		tf.setColumns(columns);
		tf.setText(prefs.get(prefix + key, def));
		tf.setToolTipText(tooltip);
		if (store) {
			tf.getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) { prefs.put(prefix + key, tf.getText()); }
				public void removeUpdate(DocumentEvent e) { prefs.put(prefix + key, tf.getText()); }
				public void changedUpdate(DocumentEvent e) { prefs.put(prefix + key, tf.getText()); }
			});
		}
		if (title != null)
			addBorder(tf, title);
		return tf;
	}

	public JCheckBox makeCheckBox(String key, String label, boolean def, boolean store) {
		JCheckBox cb = new JCheckBox(label, prefs.getBoolean(prefix + key, def));
		if (store)
			cb.addActionListener((ActionEvent e) -> prefs.putBoolean(prefix + key, cb.isSelected()));
		return cb;
	}

}
