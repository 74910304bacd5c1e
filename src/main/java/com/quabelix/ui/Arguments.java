/*
 * The command-line arguments, each written -Name=value; only the names that the application
 * declares are taken, and any other argument is reported and ignored.
 */
package com.quabelix.ui;

import com.quabelix.io.LogManager;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class Arguments {
    private final Properties values = new Properties();

    Arguments(String[] args, String[] names) {
        List<String> known = Arrays.asList(names);
        for (String arg : args) {
            String[] parts = arg.split("=", 2);
            if (parts.length == 2 && parts[0].startsWith("-") && known.contains(parts[0].substring(1))) {
                values.setProperty(parts[0].substring(1), parts[1]);
            } else {
                LogManager.logError(new IllegalArgumentException("Unknown argument: " + arg));
            }
        }
    }

    /**
     * The value given for name, or an empty string when none was.
     */
    public String getParam(String name) {
        return values.getProperty(name, "");
    }
}
