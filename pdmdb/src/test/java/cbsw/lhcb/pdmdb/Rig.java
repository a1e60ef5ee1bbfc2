/*
 * Starts one shared tester for the whole test run and answers the modal dialogs that tests open.
 * start runs MtbServer from a reply file on a daemon thread and points the tester's data-root
 * preference at target/ModuleTestData. It then builds the tester and its panel. answer is started
 * before a dialog opens: a background thread waits for each showing JDialog in turn, fills its
 * first text field and clicks the named button.
 */
package cbsw.lhcb.pdmdb;

import cbsw.adept.JniAdeptDepp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import mtb.MtbServer;

/**
 * Starts the tester once per test run, as main does, against the device and MTB stand-ins, and
 * answers its modal dialogs.
 */
final class Rig {
  static JPDMDBDepp tester;
  static JniAdeptDepp depp = new JniAdeptDepp("test");
  static Preferences prefs = Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp");

  /**
   * Synchronized together with the null check, so tests that run in any order or in parallel build
   * the tester once; every later call gets the same instance.
   */
  static synchronized JPDMDBDepp start () throws Exception {
    if (tester == null) {
      Thread mtb = new Thread(() -> {
        try { MtbServer.main(new String[] {"mtb-replies.txt"}); } catch (Exception e) { e.printStackTrace(); }
      });
      mtb.setDaemon(true);
      mtb.start();
      // A fixed half-second pause before the tester is built; nothing checks that the server has
      // begun listening.
      Thread.sleep(500);
      prefs.put("chooser.tester.dir", new File("../target/ModuleTestData").getAbsolutePath());
      prefs.remove("fusing-expiry");
      tester = new JPDMDBDepp();
      tester.makePanel();
    }
    return tester;
  }

  /**
   * Answers the next dialogs in turn: types each text into the dialog's first text field and
   * presses the button with the given label.
   */
  static void answer (String button, String... texts) {
    Thread t = new Thread(() -> {
      for (String text : texts) {
        JDialog d = null;
        // Polls every 50 ms until a JDialog is showing; if several are showing, the last one
        // Window.getWindows lists is used.
        while (d == null) {
          for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing()) d = (JDialog) w;
          try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
        JDialog dialog = d;
        try {
          // Runs on the event thread and waits for it; if find returns null, the resulting
          // exception arrives wrapped, is caught below and ends this thread quietly.
          SwingUtilities.invokeAndWait(() -> {
            find(dialog, JTextField.class, null).setText(text);
            find(dialog, AbstractButton.class, button).doClick();
          });
          while (dialog.isShowing()) Thread.sleep(50);
        } catch (Exception e) { return; }
      }
    });
    t.setDaemon(true);
    t.start();
  }

  static <T extends Component> T find (Container c, Class<T> type, String text) {
    for (Component k : c.getComponents()) {
      // The label test casts to AbstractButton, so a non-null text only works for button types;
      // the search is depth-first and the first match wins.
      if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) return type.cast(k);
      if (k instanceof Container) {
        T found = find((Container) k, type, text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
