/*
 * Stand-in for the Digilent Adept JTAG programmer. Its panel picks a file, and Program reports
 * that no JTAG device is attached, since there is no hardware here.
 */
package cbsw.adept;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class XilinxDjtg {

	JniAdeptDepp device;

	public XilinxDjtg(int chainLength, int position) {
	}

	public void setConnectedDevice(JniAdeptDepp device) {
		this.device = device;
	}

	public JPanel makePanel() {
		JPanel p = new JPanel();
		JTextField fileTF = new JTextField(30);
		fileTF.setEditable(false);
		JButton choose = new JButton("Choose file");
		choose.addActionListener(e -> {
			JFileChooser fc = new JFileChooser();
			if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
				fileTF.setText(fc.getSelectedFile().getAbsolutePath());
		});
		JButton program = new JButton("Program");
		JTextField statusTF = new JTextField(20);
		statusTF.setEditable(false);
		program.addActionListener(e -> statusTF.setText("No JTAG device attached"));
		p.add(choose);
		p.add(fileTF);
		p.add(program);
		p.add(statusTF);
		return p;
	}

}
