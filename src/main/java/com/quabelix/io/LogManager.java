/*
 * Reports errors that the application handles and goes on from.
 */
package com.quabelix.io;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogManager {
    private static final Logger LOGGER = Logger.getLogger("com.quabelix");

    private LogManager() {
    }

    public static void logError(Exception e) {
        LOGGER.log(Level.SEVERE, String.valueOf(e), e);
    }
}
