/*
 * Shares the simple name of the Spring class it extends, so an import must name the
 * com.ralveto.web one to get the lenient mapper.
 */
package com.ralveto.web;

import org.codehaus.jackson.map.DeserializationConfig;

/**
 * Spring's Jackson converter, made to skip JSON properties the target class does not know
 * instead of failing.
 */
public class MappingJacksonHttpMessageConverter
		extends org.springframework.http.converter.json.MappingJacksonHttpMessageConverter {

	public MappingJacksonHttpMessageConverter() {

		// Set once, in the constructor, on the mapper that getObjectMapper returns, so every read
		// through this converter ignores unknown fields.
		getObjectMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
}
