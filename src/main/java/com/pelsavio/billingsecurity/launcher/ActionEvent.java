/*
 * Carries an action name and an optional integer value; ScanTrigger posts these on the EventBus
 * when a check finishes.
 */
package com.pelsavio.billingsecurity.launcher;

public class ActionEvent {
    private String action;
    private int value;

    public ActionEvent(String action) {
        this.action = action;
    }

    public ActionEvent(String action, int value) {
        this.action = action;
        this.value = value;
    }

    public String getAction() {
        return action;
    }
}
