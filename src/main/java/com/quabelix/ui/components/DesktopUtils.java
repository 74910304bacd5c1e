/*
 * Hands files to the desktop.
 */
package com.quabelix.ui.components;

import com.quabelix.io.LogManager;

import java.awt.Desktop;
import java.io.File;

public final class DesktopUtils {
    private DesktopUtils() {
    }

    /**
     * Opens the file in the desktop's default application for its type; a desktop that can't is
     * reported.
     */
    public static void open(File file) {
        try {
            Desktop.getDesktop().open(file);
        } catch (Exception e) {
            LogManager.logError(e);
        }
    }
}
