package com.galletro.caf.service.expression.el;

import com.raldemex.util.Logger;
import com.galletro.caf.service.expression.el.modelobjects.ChildElementModelObject;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.expression.BaseELResolver;
import com.galletro.el.util.MappingConstants;

import java.util.ArrayList;
import java.util.List;

import javax.el.ELContext;
import javax.xml.namespace.QName;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is an ELResolver for resolving the value of a List of entries of a specific type.
 * The returned list may either contain literal values (e.g., String values) or a list of
 * XML Node instances based on the input passed to the expression.
 */

public class ChildElementELResolver extends BaseELResolver {

    private static final Logger LOG = Logger.getLogger(ChildElementELResolver.class);

    /**
     * Property name, matched case-insensitively, that wraps any base in a ChildElementModelObject
     * so that the next property access selects child elements.
     */
    public final String ChildElement = "ChildElement";

    /*
     * (non-Javadoc)
     * @see com.galletro.el.expression.BaseELResolver#isResolvable(java.lang.Object)
     */
    protected boolean isResolvable(Object base) {
        return false;
    }

    /**
     * Retrieves the value from the supplied base.
     * 
     * @param context
     *            The context of this evaluation
     * @param base
     *            XML Node object
     * @param property
     *            The name of the element to map out
     * @return result
     */
    public Object getValue(ELContext context, Object base, Object property) {

        Object result = null;

        if (LOG.debugEnabled()) {
            String[] args = {
                    property == null ? null : property.toString(),
                    base == null ? null : base.toString() };
            LOG.debug(MessageFormatter.formatMessage(null, "MAP010", args, MappingConstants.MAP_MESSAGES));
        }

        // A wrapped base is a second step: the property here names the child element to collect,
        // not the ChildElement keyword.
        if (base != null && base instanceof ChildElementModelObject) {

            ChildElementModelObject mo = (ChildElementModelObject) base;

            Object obj = mo.getElement();

            if (property instanceof String) {
                String propertyString = (String) property;

                int commaIndex = propertyString.indexOf(',');

                if (commaIndex == -1) {

                    // If there is no comma, then the value of obj is the base object returned
                    // and the property should be the name of the child XML element to look for
                    // from the base object list.
                    if (obj != null) {
                        Node nodeObj = null;
                        if (obj instanceof Node) {
                            nodeObj = (Node) obj;
                        } else if (obj instanceof List && !((List) obj).isEmpty()) {
                            // Only the first entry of a list is searched. An empty list is
                            // returned unchanged below, as an empty result.
                            Object firstItem = ((List) obj).get(0);
                            if (firstItem != null && firstItem instanceof Node) {
                                nodeObj = (Node) firstItem;
                            }
                        }

                        if (nodeObj != null) {
                            result = getElementList(nodeObj, propertyString);
                        } else {
                            // When the element is neither a Node nor a list starting with a Node,
                            // getChildElement returns it unchanged, because it has no comma to
                            // split on.
                            result = getChildElement(context, obj, propertyString);
                        }
                    }
                } else {
                    // If there is a comma, the part of the property before the comma is the name
                    // of the child XML element to look for.
                    result = getChildElement(context, obj, propertyString);
                }
                // Any String property on a wrapped base is marked resolved, even when the result
                // is null, so later resolvers never see it.
                context.setPropertyResolved(true);
            }
        } else if (base != null && property instanceof String) {
            String propertyString = (String) property;
            // Any other property on an unwrapped base is left unresolved, so other resolvers in
            // the chain can try it.
            if (ChildElement.equalsIgnoreCase(propertyString)) {
                result = new ChildElementModelObject(base);
                context.setPropertyResolved(true);
            }
        }

        return result;
    }

    public void setValue(ELContext context, Object base, Object property, Object value) {

        // Currently, we do not support setting values yet

        return;
    }

    protected Object getElementList(Node value, String elementName) {

        List<Object> list = new ArrayList<Object>();
        if (elementName != null && elementName.length() > 0) {

            QName qname = getQName(elementName);
            if (qname == null) {
                // A name with only one of the braces has no QName, so the node itself is returned
                // instead of a list.
                return value;
            }

            NodeList nodeList = value.getChildNodes();
            int len = nodeList.getLength();
            for (int i = 0; i < len; i++) {

                Node nodei = nodeList.item(i);

                String nodeName = nodei.getLocalName();
                String namespace = nodei.getNamespaceURI();

                // Children with no namespace match whatever namespace was requested; a namespaced
                // child must match it exactly. With "{urn:a}item", both an unqualified item and
                // urn:a item are collected.
                if (namespace == null || (namespace != null && namespace.equals(qname.getNamespaceURI()))) {
                    // Text and other non-element children usually have a null local name and are
                    // skipped.
                    if (nodeName != null && nodeName.equals(qname.getLocalPart())) {
                        list.add(nodei);
                    }
                }
            }
        }

        // An empty or null element name, or no matching children, gives an empty list, never null.
        return list;
    }

    protected Object getChildElement(ELContext context, Object value, String elementInfo) {

        // A list starting with a Node is searched through its first entry, as without a comma.
        if (value instanceof List && !((List) value).isEmpty() && ((List) value).get(0) instanceof Node) {
            value = ((List) value).get(0);
        }
        Object convertedValue = value;
        if (value instanceof Node) {
            int commaIndex = elementInfo.indexOf(',');
            // The caller guarantees a comma is present. Only the part before the first comma is
            // used, so "item,x" looks up "item".
            String elementName = elementInfo.substring(0, commaIndex);
            convertedValue = getElementList((Node) value, elementName);
        }

        return convertedValue;
    }

    private QName getQName(String elementName) {

        int openIndex = elementName.indexOf('{');
        int closeIndex = elementName.indexOf('}');

        QName qname = null;

        // A plain name such as "item" becomes a QName with an empty namespace.
        if (openIndex == -1 && closeIndex == -1) {
            qname = new QName(elementName);
        } else if (openIndex != -1 && closeIndex != -1 && closeIndex < elementName.length()) {
            // "{urn:a}item" splits into namespace "urn:a" and local part "item". Anything before
            // the opening brace is dropped.
            String namespace = elementName.substring(openIndex + 1, closeIndex);
            String localname = elementName.substring(closeIndex + 1);
            qname = new QName(namespace, localname);
        }

        return qname;
    }
}
