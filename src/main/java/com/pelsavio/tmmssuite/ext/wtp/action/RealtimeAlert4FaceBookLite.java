/*
 * Empty alert subclass; its name contains "FaceBook", so it gets the IM layout.
 */
package com.pelsavio.tmmssuite.ext.wtp.action;

public class RealtimeAlert4FaceBookLite extends RealtimeAlert4Url {
}
