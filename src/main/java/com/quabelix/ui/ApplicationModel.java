/*
 * What an application knows beside its windows: its resources, its parameters, which persist
 * between runs in a properties file in the user's home, the command-line arguments, which take
 * precedence over the stored parameters for this run, and its actions.
 */
package com.quabelix.ui;

import com.quabelix.actions.ActionContext;
import com.quabelix.io.LogManager;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ApplicationModel {
    private final Class<?> applicationClass;
    private final ResourceBundle resources;
    private final File paramsFile;
    private final Properties params = new Properties();
    private final Arguments arguments;
    private final ActionContext actionContext = new ActionContext(this);

    /**
     * The resources are the bundle resources/<class name> beside the application class, and the
     * parameters are kept in .<class name>.properties in the user's home.
     */
    ApplicationModel(Class<?> applicationClass, Arguments arguments) {
        this.applicationClass = applicationClass;
        this.arguments = arguments;
        resources = ResourceBundle.getBundle(applicationClass.getPackageName() + ".resources."
                + applicationClass.getSimpleName());
        paramsFile = new File(System.getProperty("user.home"), "." + applicationClass.getSimpleName() + ".properties");
        if (paramsFile.exists()) {
            try (InputStream in = new FileInputStream(paramsFile)) {
                params.load(in);
            } catch (IOException e) {
                LogManager.logError(e);
            }
        }
    }

    void storeParams() {
        try (OutputStream out = new FileOutputStream(paramsFile)) {
            params.store(out, null);
        } catch (IOException e) {
            LogManager.logError(e);
        }
    }

    public String getRscString(String key) {
        return resources.getString(key);
    }

    /**
     * The image file named by the key, read from the resources folder beside the application
     * class and scaled to size pixels square.
     */
    public Icon getRscIcon(String key, int size) {
        ImageIcon icon = new ImageIcon(applicationClass.getResource("resources/" + getRscString(key)));
        return new ImageIcon(icon.getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH));
    }

    /**
     * The argument of that name when one was given, else the stored parameter; an absent one
     * reads as an empty string.
     */
    public String getParam(String name) {
        String argument = arguments.getParam(name);
        return argument.isEmpty() ? params.getProperty(name, "") : argument;
    }

    public boolean getBoolParam(String name) {
        return Boolean.parseBoolean(getParam(name));
    }

    public void setParam(String name, String value) {
        params.setProperty(name, value);
    }

    public Arguments getArguments() {
        return arguments;
    }

    public ActionContext getActionContext() {
        return actionContext;
    }
}
