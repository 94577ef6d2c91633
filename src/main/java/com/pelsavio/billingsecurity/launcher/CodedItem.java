/*
 * Pairs an integer code with a text; TYPE_ONE and TYPE_TWO are shared code values.
 */
package com.pelsavio.billingsecurity.launcher;

public class CodedItem {

	static public int TYPE_ONE = 1;
	static public int TYPE_TWO = 2;

	
	private String text;
	private int code;

	public CodedItem(int code, String text){
		this.text = text;
		this.code = code;
	}

	public int getCode(){
		return code;
	}

}
