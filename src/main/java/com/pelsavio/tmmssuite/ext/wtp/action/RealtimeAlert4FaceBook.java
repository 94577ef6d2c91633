/*
 * Empty alert subclass; "FaceBook" in its simple name selects the IM layout.
 */
package com.pelsavio.tmmssuite.ext.wtp.action;

public class RealtimeAlert4FaceBook extends RealtimeAlert4Url {
}
