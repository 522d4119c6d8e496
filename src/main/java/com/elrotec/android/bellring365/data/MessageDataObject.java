/*
 * Carries a JavaScript callback name, and optionally bell arguments, from the bridge to the
 * Activity handler inside Message.obj. The general permission request fills only jsName, while the
 * free bell request also sets bellId and arg1.
 */
package com.elrotec.android.bellring365.data;

public class MessageDataObject {

	private String bellId;
	private String jsName;
	private String arg1;

	public MessageDataObject() {
	}

	public String getJsName(){ return jsName; }

	public void setJsName( String jsName ) { this.jsName = jsName; }

	public String getBellId() {
		return bellId;
	}

	public void setBellId(String bellId) {
		this.bellId = bellId;
	}

	public String getArg1(){ return arg1; }

	public void setArg1( String arg1 ) { this.arg1 = arg1; }
}
