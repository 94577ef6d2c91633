/*
 * Empty alert subclass; "Snapchat" in its simple name selects the IM layout.
 */
package com.pelsavio.tmmssuite.ext.wtp.action;

public class RealtimeAlert4Snapchat extends RealtimeAlert4Url {
}
