/*
 * An action whose text, tooltip and icon come from the resources under Action.<name>, and which
 * registers itself in the model's action context under its name.
 */
package com.quabelix.actions;

import com.quabelix.ui.ApplicationModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class QuickAction extends AbstractAction {
    private final ActionFunction function;

    public QuickAction(ApplicationModel model, String name, ActionFunction function) {
        super(model.getRscString("Action." + name + ".text"), model.getRscIcon("Action." + name + ".icon", 16));
        putValue(SHORT_DESCRIPTION, model.getRscString("Action." + name + ".shortDescription"));
        putValue(ACTION_COMMAND_KEY, name);
        this.function = function;
        model.getActionContext().register(name, this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        function.execute();
    }
}
