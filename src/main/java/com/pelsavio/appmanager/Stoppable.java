/*
 * Declares a single stop() operation for components whose work can be halted.
 */
package com.pelsavio.appmanager;

public interface Stoppable {
    void stop();
}
