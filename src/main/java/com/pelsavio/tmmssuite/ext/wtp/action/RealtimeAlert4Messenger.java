/*
 * Empty alert subclass; "Messenger" in its simple name selects the IM layout.
 */
package com.pelsavio.tmmssuite.ext.wtp.action;

public class RealtimeAlert4Messenger extends RealtimeAlert4Url {
}
