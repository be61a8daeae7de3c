/*
 * Adds a single Message to the inherited login fields, so one request carries both.
 */
package com.ralveto.web;

/**
 * Carries one message, either to send or to mark as received.
 */
public class MessageRequest
		extends LoginRequest {

	private Message message;


	public Message getMessage() {

		return message;
	}


	public void setMessage(Message message) {

		this.message = message;
	}
}
