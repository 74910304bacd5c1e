/*
 * The base of a desktop application: startUpApplication creates the subclass whose main called
 * it, builds its main frame from the menu bar, the tool bar and the user interface it supplies,
 * fills it through initData and shows it. Closing the frame calls exit, which stores the
 * parameters and ends the program.
 */
package com.quabelix.ui;

import com.quabelix.io.LogManager;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public abstract class Application {
    private ApplicationModel model;
    private JFrame mainFrame;

    protected abstract JPanel createUserInterface();

    public abstract JToolBar getToolBar();

    public abstract JMenuBar getMenuBar();

    protected abstract void initData() throws Exception;

    public ApplicationModel getModel() {
        return model;
    }

    public JFrame getMainFrame() {
        return mainFrame;
    }

    /**
     * The names of the parameters that may be given on the command line; Application itself
     * knows none, and subclasses add theirs.
     */
    public String[] getParameterNames() {
        return new String[0];
    }

    public boolean exit() {
        model.storeParams();
        mainFrame.dispose();
        System.exit(0);
        return true;
    }

    /**
     * Starts the application class whose main method calls this, on the event thread.
     */
    protected static void startUpApplication(String[] args) {
        Class<?> applicationClass = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        SwingUtilities.invokeLater(() -> {
            try {
                Application application = (Application) applicationClass.getDeclaredConstructor().newInstance();
                application.model = new ApplicationModel(applicationClass, new Arguments(args, application.getParameterNames()));
                JFrame frame = new JFrame(application.model.getRscString("Application.title"));
                application.mainFrame = frame;
                frame.setJMenuBar(application.getMenuBar());
                frame.add(application.getToolBar(), BorderLayout.NORTH);
                frame.add(application.createUserInterface(), BorderLayout.CENTER);
                application.initData();
                frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        application.exit();
                    }
                });
                frame.setSize(520, 400);
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            } catch (Exception e) {
                LogManager.logError(e);
            }
        });
    }
}
