/*
 * Resolves first-child-element expressions in two lookups. Looking up "FirstChildElement" or
 * "FirstChildElementText" (any case) on a non-null base wraps that base in a
 * FirstChildElementModelObject, with the text flag set only for the second name. A following
 * lookup on that wrapper treats the property as an element name. It searches the children of the
 * wrapped Node, or of the first entry of a List, through getFirstElement. It returns the matching
 * child Node, or that child's text content when the text flag is set. Setting values has no
 * effect.
 */
package com.galletro.caf.service.expression.el;

import com.raldemex.util.Logger;
import com.galletro.caf.service.expression.el.modelobjects.FirstChildElementModelObject;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.expression.BaseELResolver;
import com.galletro.el.util.MappingConstants;

import java.util.List;

import javax.el.ELContext;
import javax.xml.namespace.QName;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is an ELResolver for obtaining the first child XML element.
 * 
 */
public class FirstChildElementELResolver extends BaseELResolver {

    protected static Logger LOG = Logger.getLogger(FirstChildElementELResolver.class);

    public final String ChildElement = "FirstChildElement";

    public final String ChildElementText = "FirstChildElementText";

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

        // Second lookup: the base is a wrapper made by an earlier lookup, and the property names
        // the child element to find.
        if (base != null && base instanceof FirstChildElementModelObject) {

            FirstChildElementModelObject mo = (FirstChildElementModelObject) base;

            Object obj = mo.getElement();

            if (property instanceof String) {
                String propertyString = (String) property;

                // A null wrapped element yields a null result that is still marked resolved, so no
                // other resolver is tried.
                if (obj != null) {
                    Node nodeObj = null;
                    if (obj instanceof Node) {
                        nodeObj = (Node) obj;
                    } else if (obj instanceof List && !((List<?>) obj).isEmpty()) {
                        // Only the first entry of a list is searched. An empty list has no first
                        // child element, so the result is null.
                        Object firstItem = ((List<?>) obj).get(0);
                        if (firstItem != null && firstItem instanceof Node) {
                            nodeObj = (Node) firstItem;
                        }
                    }

                    if (nodeObj != null) {
                        result = getFirstElement(nodeObj, propertyString);

                        // For the text form, a missing child leaves the result null instead of
                        // failing on the cast.
                        if (mo.returnText() && result != null) {
                            result = ((Node) result).getTextContent();
                        }
                    } else if (LOG.debugEnabled()) {
                        // Any other element type, such as a String or a List whose first entry is
                        // not a Node, gives a null result. The message is only logged.
                        LOG.debug("Base value expected to be instance of Node or List<Node>, got " + obj.getClass());
                    }
                }
                context.setPropertyResolved(true);
            }
        } else if (base != null && property instanceof String) {
            // First lookup on an ordinary base: the matched name only chooses the wrapper kind,
            // and any other property is left unresolved.
            String propertyString = (String) property;
            if (ChildElement.equalsIgnoreCase(propertyString)) {
                result = new FirstChildElementModelObject(base);
                context.setPropertyResolved(true);
            } else if (ChildElementText.equalsIgnoreCase(propertyString)) {
                result = new FirstChildElementModelObject(base, true);
                context.setPropertyResolved(true);
            }
        }

        return result;
    }

    public void setValue(ELContext context, Object base, Object property, Object value) {

        // Currently, we do not support setting values yet

        return;
    }

    /**
     * Scans only direct children, in document order, and returns the first element whose local
     * name matches. Returns null when nothing matches or elementName is null or empty.
     */
    protected Object getFirstElement(Node value, String elementName) {
        Object element = null;
        if (elementName != null && elementName.length() > 0) {

            // QName.valueOf reads the "{namespace}local" form: "{urn:a}item" gives namespace
            // "urn:a" and local part "item", while a plain "item" gives an empty namespace.
            QName qname = getQName(elementName);
            if (qname == null) {
                return value;
            }

            NodeList nodeList = value.getChildNodes();
            int len = nodeList.getLength();
            for (int i = 0; i < len; i++) {

                Node nodei = nodeList.item(i);

                String nodeName = nodei.getLocalName();
                String namespace = nodei.getNamespaceURI();

                // A child with no namespace matches whatever namespace the name carries. Text and
                // comment nodes have a null local name, so the check below skips them.
                if (namespace == null || (namespace != null && namespace.equals(qname.getNamespaceURI()))) {
                    if (nodeName != null && nodeName.equals(qname.getLocalPart())) {
                        element = nodei;
                        // Stopping here keeps the earliest match when several children share the
                        // name.
                        break;
                    }
                }
            }
        }

        return element;
    }

    private QName getQName(String elementName) {
        return QName.valueOf(elementName);
    }
}
