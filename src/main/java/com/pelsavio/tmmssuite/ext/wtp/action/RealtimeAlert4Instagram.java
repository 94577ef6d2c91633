/*
 * Empty alert subclass; "Instagram" in its simple name selects the IM layout.
 */
package com.pelsavio.tmmssuite.ext.wtp.action;

public class RealtimeAlert4Instagram extends RealtimeAlert4Url {
}
