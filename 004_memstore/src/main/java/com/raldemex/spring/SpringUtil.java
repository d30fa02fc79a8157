package com.raldemex.spring;

import com.raldemex.exceptions.InvalidConfigurationException;
import com.raldemex.util.ExceptionUtil;

/**
 * Spring helpers.
 */
public final class SpringUtil {
	private SpringUtil() {}

	/**
	 * Turns an exception from loading or using a Spring configuration into a configuration error
	 * naming what was configured and the cause, for the caller to throw.
	 */
	public static InvalidConfigurationException transformSpringException(String what, Exception e) {
		// With what "Distributed MemoryStore", for example, this gives "Distributed MemoryStore
		// configuration error: <cause message>", and e is kept as the cause.
		return new InvalidConfigurationException(what + " configuration error: " + ExceptionUtil.getMessageFromException(e), e);
	}
}
