package com.galletro.el.mapping.template;

import com.galletro.el.mapping.MappingRuleParserException;

import org.apache.velocity.app.event.ReferenceInsertionEventHandler;

/**
 * A text template engine for the templates of complex rules.
 */
public interface TemplateEngineWrapper {

    /**
     * Sets up the engine; the Velocity implementation has no runtime before this call.
     */
    void init();

    /**
     * Compiles the template text.
     * 
     * @param name
     *            the name of the template, for messages
     * @return the compiled template
     * @throws MappingRuleParserException
     *             if the text is not a valid template
     */
    Object addTemplate(String name, String source) throws MappingRuleParserException;

    /**
     * Fills the compiled template: the handler gives the value of each reference.
     * 
     * @return the filled text
     */
    Object mergeTemplate(Object template, ReferenceInsertionEventHandler handler);
}
