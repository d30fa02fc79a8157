/*
 * Returns the data object it is given unchanged, ignoring the resources and the mapping context;
 * its only other effect is a debug message when debug logging is on.
 */
package com.galletro.el.mapping;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.util.MappingConstants;

/**
 * Identity Mapping
 *
 */
public class NoMappingAction implements MappingAction {

	private static final Logger LOG = Logger.getLogger(
		    		NoMappingAction.class);
	
	@Override
	public Object doAction(Object data,String [] resources,MappingContext mctx){
		if (LOG.debugEnabled() ){
			LOG.debug(MessageFormatter.formatMessage(null, "MAP0026", null, MappingConstants.MAP_MESSAGES));
		}
		return data;
	}
}
