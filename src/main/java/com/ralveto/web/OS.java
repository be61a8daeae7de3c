/*
 * A one-constant enum, so AND is the only value setOs can take apart from null.
 */
package com.ralveto.web;

/**
 * The device platform sent at registration.
 */
public enum OS {

	AND
}
