/*
 * Collects plain messages and errors in one ordered list and renders them as text joined by break
 * tags. Adding an error also sets hasErrors, which nothing here resets.
 */
package com.fensaza.plugin.DivaExporter;

import java.util.ArrayList;
import java.util.List;

public class DivaExporterErrorHandler {

	private List<String> messageList;
	public Boolean hasErrors = false;

	public DivaExporterErrorHandler() {
		messageList = new ArrayList<String>();
	}
	
	/* EVENT HANDLERS ***********************************************************************/
	private void doOnErrorAdded() {
		hasErrors = true;
	}

	/* FUNCTIONAL METHODS ***********************************************************************/
	public void addMessage(String s) {
		messageList.add(s);
	}
	
	public void addError(String s) {
		messageList.add(s);
		doOnErrorAdded();
	}
	
	public String getDisplayText() {
		String result = "";
		
		for (String curMessage : messageList) {
			// Each message is followed by a break tag, so "a" then "b" gives "a<br/>b<br/>". An
			// empty list gives an empty string.
			result += curMessage + "<br/>";
		}
		
		return result;
	}	
}
