/*
 * Data transfer helpers for dropping files onto a component.
 */
package com.quabelix.io;

import com.quabelix.util.StringUtils;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.TransferHandler;

public final class TransferableUtils {
    private TransferableUtils() {
    }

    /**
     * Accepts a drop of files whose names end with one of exts, in any case, and hands each to
     * the consumer; several files at once only when multi is set.
     */
    public static TransferHandler createFileTransferHandler(Consumer<File> consumer, boolean multi, String[] exts) {
        return new TransferHandler() {
            @Override
            public boolean canImport(TransferSupport support) {
                return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            }

            @Override
            public boolean importData(TransferSupport support) {
                try {
                    List<File> files = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    if (!multi && files.size() > 1) {
                        return false;
                    }
                    for (File file : files) {
                        if (!StringUtils.endsWithAny(file.getName().toLowerCase(), exts)) {
                            return false;
                        }
                    }
                    files.forEach(consumer);
                    return true;
                } catch (Exception e) {
                    LogManager.logError(e);
                    return false;
                }
            }
        };
    }
}
