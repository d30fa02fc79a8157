package com.galletro.el.mapping.model.impl;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.MappingException;
import com.galletro.el.mapping.MappingRuleParserException;
import com.galletro.el.mapping.RuleHandler;
import com.galletro.el.mapping.RuleHandlerNotFoundException;
import com.galletro.el.mapping.RuleHandlerResolver;
import com.galletro.el.mapping.impl.DefaultRuleHandlerResolver;
import com.galletro.el.mapping.model.MappingRule;
import com.galletro.el.mapping.model.RuleModelBuilder;
import com.galletro.el.util.MappingConstants;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 *
 * This class is the implementation of {@link RuleModelBuilder} which
 * builds the rule model from DOM elements using the rule handler
 * resolved for each element's QName
 *
 */
public class XMLBasedRuleModelBuilder  implements RuleModelBuilder {

    private static final Logger LOG = Logger.getLogger(XMLBasedRuleModelBuilder.class);

    /* (non-Javadoc)
     * @see com.galletro.el.mapping.model.RuleModelBuilder#build(java.lang.Object)
     */
    public MappingRule build(final Object rule) throws MappingException {
    	return build(rule, null);
    }
    /* (non-Javadoc)
     * @see com.galletro.el.mapping.model.RuleModelBuilder#build(java.lang.Object, com.galletro.el.mapping.MappingContext)
     */
    public MappingRule build(final Object rule, final MappingContext mappingContext) throws MappingException {
    	
        // Only DOM elements are accepted, so any other object is rejected with a parser exception.
        if (!(rule instanceof Element)) {
            // throw an exception
            throw new MappingRuleParserException(MessageFormatter.formatMessage(null,
                                                                     "MAP0226",
                                                                     new Object[]{rule, Element.class}, MappingConstants.MAP_MESSAGES));
        }  
        final Element ruleElem = (Element)rule;
        // Handlers are looked up by namespace and local name. Elements built without namespace
        // awareness have a null local name, so their node name is looked up instead.
        final QName qName = new QName(ruleElem.getNamespaceURI(),
                ruleElem.getLocalName() != null ? ruleElem.getLocalName() : ruleElem.getNodeName());
        
        final RuleHandlerResolver resolver = getRuleHandlerResolver();
        
        final RuleHandler handler = resolver.resolve(qName);
        
        if (handler == null) {
            throw new RuleHandlerNotFoundException(MessageFormatter.formatMessage(null, "MAP0224", new Object[] { qName }, MappingConstants.MAP_MESSAGES));            
        }
        
        if (LOG.debugEnabled()) {
        	LOG.debug(MessageFormatter.formatMessage(null, "MAP0206", new Object[] {qName, rule}, MappingConstants.MAP_MESSAGES));
        }

        // The builder passes itself on so handlers can build nested rule elements through the same
        // resolver.
        return handler.createModel(ruleElem, mappingContext, this);
        
    }
    private RuleHandlerResolver getRuleHandlerResolver() {
    	// A single shared resolver instance is used for every build.
    	return DefaultRuleHandlerResolver.getInstance();
    }

}
