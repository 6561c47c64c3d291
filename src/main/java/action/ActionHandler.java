/*
 * A single callback with no arguments, for code that reacts when an action happens.
 */
package action;

public interface ActionHandler {
    void onAction();
}
