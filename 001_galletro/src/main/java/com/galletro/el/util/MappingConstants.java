package com.galletro.el.util;

/**
 * Constants of the mapping engine.
 */
public class MappingConstants {

	/**
	 * Base name of the resource bundle holding the messages of the mapping engine.
	 */
	public static final String MAP_MESSAGES = "com.galletro.el.util.MappingMessages";
}
