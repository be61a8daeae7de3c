/*
 * Carries one page of messages beside the error text inherited from ApiResponse.
 */
package com.ralveto.web;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of messages. The list is empty, never null, when the reply carries none.
 */
public class ListMessageResponse
		extends ApiResponse {

	/**
	 * Starts as an empty list, so a reply without a messages property still gives a list to
	 * iterate.
	 */
	private List<Message> messages = new ArrayList<Message>();


	public List<Message> getMessages() {

		return messages;
	}


	public void setMessages(List<Message> messages) {

		this.messages = messages;
	}
}
