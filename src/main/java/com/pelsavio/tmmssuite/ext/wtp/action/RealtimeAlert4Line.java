/*
 * Empty alert subclass; "Line" in its simple name selects the IM layout.
 */
package com.pelsavio.tmmssuite.ext.wtp.action;

public class RealtimeAlert4Line extends RealtimeAlert4Url {
}
