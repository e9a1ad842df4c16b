/*
 * Declares a single callback, perform(), which takes no arguments and returns nothing.
 */
package com.selletor.utils.action;

public interface Action {
    void perform();
}
