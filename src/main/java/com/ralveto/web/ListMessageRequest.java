/*
 * Adds a page number to the inherited login fields; the page stays 0 when it is never set.
 */
package com.ralveto.web;

/**
 * Asks for one page of the account's messages. Page 0 is the newest.
 */
public class ListMessageRequest
		extends LoginRequest {

	private int page;


	public int getPage() {

		return page;
	}


	public void setPage(int page) {

		this.page = page;
	}
}
