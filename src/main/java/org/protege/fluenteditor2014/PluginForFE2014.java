package org.protege.fluenteditor2014;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import org.protege.editor.owl.ui.action.ProtegeOWLAction;

/**
 * One menu item (Export or Import) of one Protege window; both items of a window share its
 * window ID.
 */
public class PluginForFE2014 extends ProtegeOWLAction {

  protected Protege_To_FE feProcess = null;

  @Override
  public void initialise() throws Exception {
    // Each menu item gets its own Protege_To_FE.
    feProcess = new Protege_To_FE(this);

    //read the port once; it is registered beside the path toward FE.
    if (ClassForFE2014.PORT_PROTEGE_SERVER == -1) {
      // The port is static and shared by all windows. A failed read leaves -1, so the next
      // initialise tries again. trim drops any whitespace around the number.
      try {
        ClassForFE2014.PORT_PROTEGE_SERVER = Integer.parseInt(WinRegistry.readString(Protege_To_FE.regNum, Protege_To_FE.FE_Path, "Port").trim());
      } catch (Exception e) {
        //absent or not a number: the port stays unknown.
      }
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      feProcess.startProcess(e.getActionCommand());
    } catch (Exception ex) {
      // Errors reach the user only as this dialog; nothing is rethrown.
      JOptionPane.showMessageDialog(null, ex.getMessage(), "Error Occured", JOptionPane.ERROR_MESSAGE);
    }
  }

  @Override
  public void dispose() throws Exception {
    feProcess.dispose();
  }

  /**
   * Every window has its own editor kit, which both of its menu items are given.
   */
  public String getWindowID() {
    // Both items of a window share one kit and so get the same ID. For example, a hash of 255
    // gives "ff".
    return Integer.toHexString(System.identityHashCode(getOWLEditorKit()));
  }
}
