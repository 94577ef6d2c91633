/*
 * Empty alert subclass; its name matches no IM keyword, so it shows the website layout.
 */
package com.pelsavio.tmmssuite.ext.wtp.action;

public class RealtimeAlert4Gmail extends RealtimeAlert4Url {
}
