/*
 * Holds the settings of one transceiver, identified by its XML id, and writes them into the
 * gt.<id> fields of a shared register description. It then sends that register to the hardware.
 * init must be called first: it sets the preference node, the register I/O and the description,
 * then copies the stored settings in. The panel's controls use the same key names on the same
 * preference node that setStateFromPreferences reads. Its Send button reloads those values and
 * sends them. Polarity inversion comes only from the XML attributes, never from preferences.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Csr;
import cbsw.RegisterIo;
import cbsw.RegisterIoException;
import cbsw.gui.GuiJPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * <em>MGTControl</em> control a single multigigabit transceiver
 *
 *
 */
@XmlAccessorType(XmlAccessType.NONE)
public class MGTControl implements ActionListener
{
    /**
     * Set by init and used only by sendConfiguration.
     */
    RegisterIo io;
    Preferences prefs;
    /**
     * Shared register description; each setting is written into it by the field name
     * gt.<id>.<setting>.
     */
    Csr cfg;

    /**
     * With XmlAccessType.NONE only annotated members are bound, so id and the two polarity flags
     * are the only XML inputs; a missing id leaves 0.
     */
    @XmlAttribute(name="id")
    int iMGT;
    public int getId() { return(iMGT); }

    @XmlAttribute(name="txInvertPolarity")
    boolean txInvertPolarity;

    @XmlAttribute(name="rxInvertPolarity")
    boolean rxInvertPolarity;


    /**
     * makePanel make a panel of the MGT controls
     *
     * @return the panel
     */
    public GuiJPanel makePanel()
    {
        // Uses the node set by init, so init must run before the panel is made.
        GuiJPanel panel = new GuiJPanel(prefs, "");
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.weightx = 1.0; gbc.weighty = 1.0;

        // Key names and defaults here match setStateFromPreferences, for example precursor 5 and
        // bitslip enabled, so an unset key yields the same value in both.
        JCheckBox jcb = panel.makeCheckBox("rxon", "rxOn", false, true);
        gbc.gridwidth = 1;
        panel.add(jcb, gbc);
        jcb = panel.makeCheckBox("rxreset", "rxReset", false, true);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(jcb, gbc);
        jcb = panel.makeCheckBox("txon", "txOn", false, true);
        gbc.gridwidth = 1;
        panel.add(jcb, gbc);
        jcb = panel.makeCheckBox("txreset", "txReset", false, true);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(jcb, gbc);

        JTextField jtf = panel.makeTF("precursor", "5", 6, "Precursor", "Precursor", true);
        gbc.gridwidth = 1;
        panel.add(jtf.getParent(), gbc);

        jtf = panel.makeTF("postcursor", "5", 6, "Postcursor", "Postcursor", true);
        gbc.gridwidth = 1;
        panel.add(jtf.getParent(), gbc);

        jtf = panel.makeTF("diffctrl", "0", 6, "Diff ctrl", "Differential control", true);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(jtf.getParent(), gbc);

        jcb = panel.makeCheckBox("loopback", "Loopback", false, true);
        gbc.gridwidth = 1;
        panel.add(jcb, gbc);

        jcb = panel.makeCheckBox("bitslip.enable", "Bitslip enable", true, true);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(jcb, gbc);

        JButton jb = new JButton("Send");
        jb.addActionListener(this);
        jb.setActionCommand("send");
        gbc.gridwidth = 1;
        panel.add(jb, gbc);

        return(panel);
    }

    public void init(RegisterIo io, Csr regDescriptorDocument)
    {
        // Each transceiver gets its own node; for example, id 2 uses MuDaq/gt.2 under this
        // package's node.
        prefs = Preferences.userNodeForPackage(MGTControl.class).node("MuDaq").node("gt."+iMGT);
        this.io = io;
        cfg = regDescriptorDocument;

        // Only updates cfg; nothing reaches the hardware until sendConfiguration.
        setStateFromPreferences();
    }

    /**
     * Puts both directions in reset and turns them off in cfg only; sendConfiguration is still
     * needed to apply this, and the stored preferences stay unchanged.
     */
    public void setStateOff()
    {
        cfg.set("gt."+iMGT+".rxreset", true);
        cfg.set("gt."+iMGT+".txreset", true);
        cfg.set("gt."+iMGT+".rxon", false);
        cfg.set("gt."+iMGT+".txon", false);
    }

    public void setStateFromPreferences()
    {
        cfg.set("gt."+iMGT+".rxreset", prefs.getBoolean("rxreset", false));
        cfg.set("gt."+iMGT+".txreset", prefs.getBoolean("txreset", false));
        cfg.set("gt."+iMGT+".rxon", prefs.getBoolean("rxon", false));
        cfg.set("gt."+iMGT+".txon", prefs.getBoolean("txon", false));
        // Polarity is reset from the XML attributes on every call, overriding any value set
        // elsewhere.
        cfg.set("gt."+iMGT+".rxpolarity", rxInvertPolarity);
        cfg.set("gt."+iMGT+".txpolarity", txInvertPolarity);
        cfg.set("gt."+iMGT+".bitslip.enable", prefs.getBoolean("bitslip.enable", true));
        cfg.set("gt."+iMGT+".loopback", prefs.getBoolean("loopback", false));
        // Cursor and differential values are passed on as the stored strings.
        cfg.set("gt."+iMGT+".precursor", prefs.get("precursor", "5"));
        cfg.set("gt."+iMGT+".postcursor", prefs.get("postcursor", "5"));
        cfg.set("gt."+iMGT+".diffctrl", prefs.get("diffctrl", "0"));
    }

    public void sendConfiguration()
    {
        // The register offset shifted right by three gives the put index, so offset 64 gives 8;
        // four bytes of gt.<id> are then written at the description's base address.
        int offset = cfg.getRegisterDescriptor("gt."+iMGT).getOffset();
        try {
            io.put(cfg.getBaseAddress(), offset>>3, cfg.getBytes("gt."+iMGT, 4));
        } catch (RegisterIoException e) {
            // An I/O failure is rethrown unchecked, so it leaves actionPerformed on the event
            // thread rather than being handled here.
            throw new RuntimeException("MuDaq.actionPerformed() DeppException " + e.getDescription());
        }
    }

    /**
     * actionPerformed
     *
     * @param event the button event
     */
    public void actionPerformed(ActionEvent event)
    {
        String command = event.getActionCommand();

        // Only the send command is handled; any other command is ignored.
        if (command.equals("send")) {
            // Reloads first, so the values currently stored in preferences, rather than those
            // copied at init, are sent.
            setStateFromPreferences();
            sendConfiguration();
        }
    }

}
