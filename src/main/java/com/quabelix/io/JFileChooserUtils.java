/*
 * File dialogs that show only the files with the given extensions.
 */
package com.quabelix.io;

import com.quabelix.ui.ApplicationModel;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class JFileChooserUtils {
    private JFileChooserUtils() {
    }

    /**
     * Shows an open or save dialog, allowing several files when multi is set; returns the chooser
     * once the user approves, or null.
     */
    public static JFileChooser showFileChooser(ApplicationModel model, boolean open, boolean multi, String[] exts,
            String description, Component parent) {
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(multi);
        chooser.setFileFilter(new FileNameExtensionFilter(description, exts));
        int answer = open ? chooser.showOpenDialog(parent) : chooser.showSaveDialog(parent);
        return answer == JFileChooser.APPROVE_OPTION ? chooser : null;
    }

    /**
     * The file the user chose to save to, or null.
     */
    public static File showSaveDialog(ApplicationModel model, String[] exts, String description, Component parent) {
        JFileChooser chooser = showFileChooser(model, false, false, exts, description, parent);
        return chooser == null ? null : chooser.getSelectedFile();
    }
}
