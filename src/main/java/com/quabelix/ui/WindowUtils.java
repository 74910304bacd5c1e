/*
 * Dialogs built around a panel of the application's.
 */
package com.quabelix.ui;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public final class WindowUtils {
    private WindowUtils() {
    }

    /**
     * Shows the panel in a modal dialog titled by the resource <panel name>.title.
     */
    public static void showDialog(ApplicationModel model, JPanel panel) {
        JOptionPane.showMessageDialog(null, panel, model.getRscString(panel.getName() + ".title"),
                JOptionPane.PLAIN_MESSAGE);
    }
}
