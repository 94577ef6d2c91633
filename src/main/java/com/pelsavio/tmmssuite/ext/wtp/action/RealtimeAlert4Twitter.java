/*
 * Empty alert subclass; "Twitter" in its simple name selects the IM layout.
 */
package com.pelsavio.tmmssuite.ext.wtp.action;

public class RealtimeAlert4Twitter extends RealtimeAlert4Url {
}
