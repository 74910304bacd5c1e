/*
 * Holds the application's actions by name and builds the tool bar and menus from those names.
 */
package com.quabelix.actions;

import com.quabelix.ui.ApplicationModel;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JToolBar;

public class ActionContext {
    private final ApplicationModel model;
    private final Map<String, Action> actions = new HashMap<>();

    public ActionContext(ApplicationModel model) {
        this.model = model;
    }

    void register(String name, Action action) {
        actions.put(name, action);
    }

    /**
     * The action registered under name, created from function when there is none yet.
     */
    public Action getAction(String name, ActionFunction function) {
        Action action = actions.get(name);
        return action != null ? action : new QuickAction(model, name, function);
    }

    public Action getAction(String name) {
        return actions.get(name);
    }

    public void registerActions(Map<String, ActionFunction> functions) {
        functions.forEach(this::getAction);
    }

    /**
     * A String names an action, "<->" is glue that pushes the rest to the right, and any other
     * object is a component added as it is.
     */
    public JToolBar createToolBar(Object[] items) {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        for (Object item : items) {
            if ("<->".equals(item)) {
                toolBar.add(Box.createHorizontalGlue());
            } else if (item instanceof String) {
                toolBar.add(actions.get(item)).setHideActionText(false);
            } else {
                toolBar.add((JComponent) item);
            }
        }
        return toolBar;
    }

    public JMenu createFileMenu(String[] names) {
        return createMenu("file", names);
    }

    public JMenu createHelpMenu(String[] names) {
        return createMenu("help", names);
    }

    /**
     * The menu's text is Menu.<key>.text; an empty name is a separator.
     */
    private JMenu createMenu(String key, String[] names) {
        JMenu menu = new JMenu(model.getRscString("Menu." + key + ".text"));
        for (String name : names) {
            if (name.isEmpty()) {
                menu.addSeparator();
            } else {
                menu.add(actions.get(name));
            }
        }
        return menu;
    }
}
