/*
 * Mutable bean holding one message. The web API requests and replies exchange it, and
 * MessageAdapter shows it.
 */
package com.ralveto.web;

import java.util.Date;

/**
 * A text message between the driver and the web account. A location message carries an address
 * as its text. Pending marks a message still waiting to be sent from this device.
 */
public class Message {

	/**
	 * A boxed Long, so it can stay null until it is set; the boolean fields below default to
	 * false.
	 */
	private Long serverId;
	private String sender;
	/**
	 * MessageAdapter prints no time when this is null.
	 */
	private Date time;
	private String text;
	private boolean location;
	/**
	 * MessageAdapter appends "(sending)" to the row while this is true.
	 */
	private boolean pending;


	public Long getServerId() {

		return serverId;
	}


	public void setServerId(Long serverId) {

		this.serverId = serverId;
	}


	public String getSender() {

		return sender;
	}


	public void setSender(String sender) {

		this.sender = sender;
	}


	public Date getTime() {

		return time;
	}


	public void setTime(Date time) {

		this.time = time;
	}


	public String getText() {

		return text;
	}


	public void setText(String text) {

		this.text = text;
	}


	public boolean isLocation() {

		return location;
	}


	public void setLocation(boolean location) {

		this.location = location;
	}


	public boolean isPending() {

		return pending;
	}


	public void setPending(boolean pending) {

		this.pending = pending;
	}
}
