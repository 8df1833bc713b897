/*
 * Holds the description of one configure action: a field name, the name of a response handler, a
 * flag to force calling that handler, a success status message id and a set of group names. Three
 * constructors accept progressively fewer arguments. An omitted flag stays false and an omitted
 * status id stays 0. There are no setters, and getGroups returns the stored set itself.
 */
package com.welnovan.configurator.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ConfigureItemAction {

	private String field;
	private String responseHandler;
	private boolean forceCallResponseHandler;
	private int successStatusMsg;
	/**
	 * Starts empty so getGroups is never null, including after the no-argument constructor or a
	 * null groups array.
	 */
	private Set<String> groups = new HashSet<>();

	public ConfigureItemAction() {
		super();
	}

	public ConfigureItemAction(String field, String responseHandler, boolean forceCallResponseHandler, int successStatusMsg, String... groups) {
		super();
		this.field = field;
		this.responseHandler = responseHandler;
		this.forceCallResponseHandler = forceCallResponseHandler;
		this.successStatusMsg = successStatusMsg;
		if(groups != null) {
			// Duplicate names collapse, e.g. groups "a", "b", "a" give the set {a, b}.
			this.groups = new HashSet<String>(Arrays.asList(groups));
		}
	}

	public ConfigureItemAction(String field, String responseHandler, boolean forceCallResponseHandler, String... groups) {
		super();
		this.field = field;
		this.responseHandler = responseHandler;
		this.forceCallResponseHandler = forceCallResponseHandler;
		if(groups != null) {
			this.groups = new HashSet<String>(Arrays.asList(groups));
		}
	}

	public ConfigureItemAction(String field, String responseHandler, String... groups) {
		super();
		this.field = field;
		this.responseHandler = responseHandler;
		if(groups != null) {
			this.groups = new HashSet<String>(Arrays.asList(groups));
		}
	}

	public String getField() {
		return field;
	}

	public String getResponseHandler() {
		return responseHandler;
	}

	public boolean isForceCallResponseHandler() {
		return forceCallResponseHandler;
	}

	public Set<String> getGroups() {
		return groups;
	}

	public int getSuccessStatusMsg() {
		return successStatusMsg;
	}

}
