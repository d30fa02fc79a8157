package com.galletro.el.mapping.handlers;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.mapping.MappingAction;
import com.galletro.el.mapping.MappingActionFactory;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.MappingRuleExecutionException;
import com.galletro.el.mapping.MappingRuleExecutor;
import com.galletro.el.mapping.MappingRuleParserException;
import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.RuleHandler;
import com.galletro.el.mapping.model.ComplexRule;
import com.galletro.el.mapping.model.ExecutableRule;
import com.galletro.el.mapping.model.MappingRule;
import com.galletro.el.mapping.model.MappingRuleUtils;
import com.galletro.el.mapping.model.RuleModelBuilder;
import com.galletro.el.mapping.model.SimpleRule;
import com.galletro.el.mapping.model.impl.DefaultSimpleRule;
import com.galletro.el.mapping.model.impl.RuleInfoImpl;
import com.galletro.el.util.MappingConstants;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * A basic implementation of the {@link RuleHandler} interface that deals with
 * the &lt;rule&gt; element of a Mapping Rules XML file.
 * 
 */
public class SimpleRuleHandler implements RuleHandler {

    /**
     * Shared by every instance; each level check below guards message formatting so nothing is
     * built when that level is off.
     */
    private final static Logger LOG = Logger.getLogger(SimpleRuleHandler.class);

    public static final String localName = "rule";

    /**
     * Canonical rule name. Models built here are always stamped with this name, even when parsed
     * from the legacy namespace.
     */
    public static final QName QNAME = new QName("http://www.raldemex.com/schema/mapping/1.0",
            localName);

    /**
     * Legacy namespace that is still accepted both when parsing and when executing, so older
     * mapping files keep working.
     */
    public static final QName QNAME_OLD = new QName("http://www.galletro.com/caf/mapping1.0", localName);

    public SimpleRuleHandler() {
        super();
    }

    /**
     * Builds the model with no mapping context. The resulting rule carries a null context into
     * DefaultSimpleRule.
     */
    public MappingRule createModel(Object object, RuleModelBuilder builder)
            throws MappingRuleParserException {
        return createModel(object, null, builder);
    }

    /**
     * Creates a mapping rule from XML provided as an {@link Element} object.
     * If the value of the object parameter is not an element, a
     * {@link MappingRuleParserException} is thrown.
     * <p>
     * During parsing of the XML, the <b>source</b> and <b>target</b> values
     * are mandatory, whereas the <b>collection</b>, <b>action</b>,
     * <b>resource</b>, <b>type</b> and <b>id</b> values are optional. The
     * <b>collection</b> value requires 'true' to take effect. If <b>type</b>
     * is missing, a warning message is logged but parsing continues anyway.
     * 
     * @param objectToParse
     *            a node from XML to parse as a <code>&lt;rule&gt;</code> element
     * 
     * @return the mapping rule
     * @throws MappingRuleParserException
     *             if the object is not an element, if its QName is not
     *             supported, or if the source or target is missing
     */
    public MappingRule createModel(Object objectToParse,
            MappingContext mappingContext, RuleModelBuilder builder)
            throws MappingRuleParserException {

        // Only DOM elements carry the attributes and child elements read below. Any other node
        // type, or null, fails here before any cast.
        if (!(objectToParse instanceof Element)) {
            String message = MessageFormatter.formatMessage(null, "MAP0226",
                    new Object[] { objectToParse, Element.class },
                    MappingConstants.MAP_MESSAGES);
            throw new MappingRuleParserException(message);
        }

        Element ruleElem = (Element) objectToParse;

        // first get all attributes from the rule element as name/value pairs:
        NamedNodeMap nodeMap = ruleElem.getAttributes(); 
        // => this is to allow for adding of the collection/source/target/action/resource/type/id attributes as subelems though
        Map<String, String> attributeMap = new HashMap<String, String>(); // this should contain user-defined attributes
        // Copies every raw attribute, including ones this handler does not know, so they stay
        // available through the rule's attribute map and rule info.
        if (nodeMap != null) {
            int length = nodeMap.getLength();
            for (int i = 0; i < length; i++) {
                Attr attr = (Attr) nodeMap.item(i);
                // Keys are qualified attribute names as written, so a prefixed attribute keeps its
                // prefix.
                attributeMap.put(attr.getName(), attr.getValue());
            }
        }

        // continue with checking QName & processing....
        QName ruleQname = new QName(ruleElem.getNamespaceURI(), ruleElem.getLocalName()); 
        
        // check if the rule's QName matches supported QNames:
        if (!QNAME.equals(ruleQname) && !QNAME_OLD.equals(ruleQname)) {
            String message = MessageFormatter.formatMessage(null, "MAP0250",
                    new Object[] { ruleQname, QNAME,
                    SimpleRuleHandler.class }, MappingConstants.MAP_MESSAGES);
            throw new MappingRuleParserException(message);
        }

        // get all simple rule attributes from either rule's (simple) attributes or even subelements if those are used:
        String[] simpleRuleAttrs = new String[]{"collection", "source", "target", "action", "resource", "type", "id"}; 
        // Each known setting may come from an attribute or a child element. Only the returned map
        // is consulted for validation, not the raw attributes.
        Map<String, String> valueMap = MappingRuleUtils.getValueMapForAttrOrElem(ruleElem, simpleRuleAttrs);
        
        // Known settings overwrite raw attributes of the same name, so the resolved value wins in
        // the shared attribute map.
        for (Map.Entry<String, String> entry : valueMap.entrySet()) {
            attributeMap.put(entry.getKey(), entry.getValue()); // add all simple rule attributes and values found to the standard attributes map
        }
        
        // validate the values and initialise all needed fields/associate info:
        String source = valueMap.get("source");
        // Source and target are the only mandatory settings. An empty string passes this check;
        // only absence fails.
        if (source == null) {
            String message = MessageFormatter.formatMessage(null, "MAP0216",
                    new Object[] { objectToParse,
                    "source" }, MappingConstants.MAP_MESSAGES);
            throw new MappingRuleParserException(message);
        }

        String target = valueMap.get("target");
        if (target == null) {
            String message = MessageFormatter.formatMessage(null, "MAP0216",
                    new Object[] { objectToParse,
                    "target" }, MappingConstants.MAP_MESSAGES);
            throw new MappingRuleParserException(message);
        }

        // A missing action, resource or id is normal and is logged only at debug level. Defaults
        // for action and id are applied further down.
        String actionStr = valueMap.get("action");
        if (actionStr == null) {
            if (LOG.debugEnabled()) {
                String message = MessageFormatter.formatMessage(null, "MAP0314",
                        new Object[] { "action", ruleElem }, MappingConstants.MAP_MESSAGES);
                LOG.debug(message);
            }
        }

        String actionResource = valueMap.get("resource");
        if (actionResource == null) {
            if (LOG.debugEnabled()) {
                String message = MessageFormatter.formatMessage(null, "MAP0314",
                        new Object[] { "resource", ruleElem }, MappingConstants.MAP_MESSAGES);
                LOG.debug(message);
            }
        }

        // A missing type is the one optional value reported as a warning. The rule is still built
        // with a null type.
        String ruleType = valueMap.get("type");
        if (ruleType == null) {
            if (LOG.warnEnabled()) {
                String message = MessageFormatter.formatMessage(null, "MAP0312",
                        new Object[] { "type", ruleElem }, MappingConstants.MAP_MESSAGES);
                LOG.warn(message);
            }
        }

        String ruleId = valueMap.get("id");
        if (ruleId == null) {
            if (LOG.debugEnabled()) {
                String message = MessageFormatter.formatMessage(null, "MAP0314",
                        new Object[] { "id", ruleElem }, MappingConstants.MAP_MESSAGES);
                LOG.debug(message);
            }
        }

        // set default rule ID, if none found:
        if (ruleId == null || ruleId.equals("")) {
            // Both a missing id and an empty id get the same placeholder, so several rules can
            // share this id.
            ruleId = "DEFAULT_RULE_ID";
        }

        // use empty string as action, if none found:
        if (actionStr == null) {
            // Passing an empty string rather than null to the factory resolves to whatever the
            // factory treats as the default action.
            actionStr = ""; // default action
        }
        // Always a one-element array, even when that element is null, so consumers see length 1
        // rather than an empty array.
        String[] actionResources = { actionResource }; // can be null

        MappingAction action = MappingActionFactory.getMappingAction(actionStr);

        // The model is created under QNAME regardless of which accepted namespace was parsed, so
        // executeRule's name check passes for legacy rules too.
        SimpleRule rule = new DefaultSimpleRule(QNAME, ruleId, ruleType,
                source, target, action, actionResources, mappingContext);
        // Rule info keeps the name actually parsed, plus the same attribute map instance that is
        // also set on the rule below.
        RuleInfoImpl ruleInfo = new RuleInfoImpl(ruleQname, source, target,
                actionStr, attributeMap);
        rule.setRuleInfo(ruleInfo);
        rule.setAttributeMap(attributeMap); // remember all possible attributes
        String collectionAttribute = valueMap.get("collection");
        // Only a case-insensitive "true" enables collection mode. Absent values, "yes" and "1" all
        // give false.
        boolean isCollection = (collectionAttribute != null && collectionAttribute.equalsIgnoreCase("true")) ? true : false;
        rule.setIsCollection(isCollection);
        if (LOG.debugEnabled()) {
            String message = MessageFormatter.formatMessage(null, "MAP0320",
                    new String[] { rule.getRuleInfo().toString() }, MappingConstants.MAP_MESSAGES);
            LOG.debug(message);
        }

        return rule;
    }

    /**
     * This method does nothing - no initialisation is done to this instance.
     */
    public void init() {
        // nothing to initialize
    }

    /**
     * This method takes a {@link MappingRule} object, checks that it is an
     * executable SimpleRule and delegates execution to the rule itself.
     * <p>
     * If the QName for the rule does not match the expected QNames for this
     * rule, or the rule is not an executable simple rule, a
     * {@link MappingRuleExecutionException} is thrown.
     * 
     * @param rule
     *            the rule that we are executing against
     * @param context
     *            the mapping context to use during execution
     * @param ruleContext
     *            a context that can be used to further refine processing
     * @throws MappingRuleExecutionException
     *             if there is an error while executing against the given rule
     *             and context
     */
    public void executeRule(MappingRule rule, MappingContext context,
            RuleContext ruleContext, MappingRuleExecutor executor)
            throws MappingRuleExecutionException {

        // check if rule QName matches expected QName:
        if (!QNAME.equals(rule.getQName()) && !QNAME_OLD.equals(rule.getQName())) {
            String message = MessageFormatter.formatMessage(null, "MAP0250",
                    new Object[] { rule.getQName(), QNAME,
                            SimpleRuleHandler.class },
                    MappingConstants.MAP_MESSAGES);
            throw new MappingRuleExecutionException(message);
        }

        // Both interfaces are required: SimpleRule confirms the kind of rule, and ExecutableRule
        // supplies the method that is delegated to.
        if (!(rule instanceof ExecutableRule) || !(rule instanceof SimpleRule)) {
            String message = MessageFormatter.formatMessage(null, "MAP0218",
                    new Object[] { rule.getRuleInfo(), this.getClass(),
                            ComplexRule.class }, MappingConstants.MAP_MESSAGES);
            throw new MappingRuleExecutionException(message);
        }

        ExecutableRule exeRule = (ExecutableRule) rule;
        // The executor argument is not used; the rule runs itself with the two contexts.
        exeRule.executeRule(context, ruleContext);
    }

}
