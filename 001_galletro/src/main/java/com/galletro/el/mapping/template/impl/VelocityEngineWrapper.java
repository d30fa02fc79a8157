/*
 * Compiles template text against one Velocity runtime and fills compiled templates through a
 * reference-insertion handler. init must run first, because addTemplate and mergeTemplate both use
 * the runtime it creates. A compiled template is passed around as an Object and mergeTemplate
 * casts it back, so the object it gets must be a Velocity Template, such as addTemplate returns.
 */
package com.galletro.el.mapping.template.impl;

import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.mapping.MappingRuleParserException;
import com.galletro.el.mapping.template.TemplateEngineWrapper;
import com.galletro.el.util.MappingConstants;

import java.io.StringReader;
import java.io.StringWriter;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.runtime.RuntimeInstance;
import org.apache.velocity.runtime.parser.ParseException;

/**
 * The Velocity 1.7 template engine. Templates are compiled from their text, and merged with an
 * empty context: every reference gets its value from the insertion handler.
 */
public class VelocityEngineWrapper implements TemplateEngineWrapper {

    private RuntimeInstance runtime;

    public void init() {
        runtime = new RuntimeInstance();
        runtime.init();
    }

    public Object addTemplate(String name, String source) throws MappingRuleParserException {
        Template template = new Template();
        template.setRuntimeServices(runtime);
        template.setName(name);
        try {
            // A parse error becomes a MappingRuleParserException that carries the template name
            // and the parser's message.
            template.setData(runtime.parse(new StringReader(source), name));
        } catch (ParseException e) {
            throw new MappingRuleParserException(MessageFormatter.formatMessage(null, "MAP0542",
                    new Object[] { name, e.getMessage() }, MappingConstants.MAP_MESSAGES));
        }
        template.initDocument();
        return template;
    }

    public Object mergeTemplate(Object template, ReferenceInsertionEventHandler handler) {
        VelocityContext context = new VelocityContext();
        EventCartridge cartridge = new EventCartridge();
        // A new context and cartridge for each merge keep the handlers of separate merges apart.
        cartridge.addEventHandler(handler);
        cartridge.attachToContext(context);
        StringWriter writer = new StringWriter();
        ((Template) template).merge(context, writer);
        // Returns the whole filled text as a String.
        return writer.toString();
    }
}
