/*
 * Listeners written as lambdas for the events that the application reacts to.
 */
package com.quabelix.ui;

import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JList;

public final class EventUtils {
    private EventUtils() {
    }

    public static void onDoubleClick(JList list, Consumer<MouseEvent> listener) {
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    listener.accept(e);
                }
            }
        });
    }

    /**
     * Called when an item becomes the selected one.
     */
    public static void onSelect(JComboBox combo, Consumer<ItemEvent> listener) {
        combo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                listener.accept(e);
            }
        });
    }
}
