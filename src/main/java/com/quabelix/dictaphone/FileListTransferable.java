/*
 * Wraps a File as Java's standard file-list flavor so it can be handed to Swing data transfer.
 */
package com.quabelix.dictaphone;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Transfer the list of files
 */
public final class FileListTransferable implements Transferable {

	private DataFlavor[] flavors = { DataFlavor.javaFileListFlavor };
	/**
	 * This list itself is returned as the transfer data.
	 */
	private List files = new LinkedList();

	@Override
	public final DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	@Override
	public final boolean isDataFlavorSupported(DataFlavor flavor) {
		// Only the file-list flavor is accepted.
		return flavors[0].equals(flavor);
	}

	@Override
	public final Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		return files;
	}

	/**
	 * Instances made here hold exactly one file.
	 */
	public static Transferable createTransferable(File file) {
		FileListTransferable ft = new FileListTransferable();
		ft.files.add(file);
		return ft;
	}
}
