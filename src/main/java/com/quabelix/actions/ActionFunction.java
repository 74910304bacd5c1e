/*
 * The work behind an action, written as a lambda; it returns whether the action did anything.
 */
package com.quabelix.actions;

@FunctionalInterface
public interface ActionFunction {
    boolean execute();
}
