package com.pelsavio.tmmssuite.antispam.contact;

/** A name and number to put into a block or approved list. */
public class ContactInfo {
	public String name;
	public String number;
}
