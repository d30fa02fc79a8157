package com.galletro.el.mapping.model;

import com.galletro.adapters.util.dom.DOMUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reads the values of rule elements, written either as attributes or as child elements.
 */
public class MappingRuleUtils {

    /**
     * @return the attribute of that name if the element has it, else the text of its first child
     *         element of that local name, else null
     */
    public static String getValueForAttrOrElem(Element element, String name) {
        // The attribute wins; child elements are read only when it is absent (null).
        String value = DOMUtils.getAttribute(element, name);
        if (value == null) {
            List<Element> children = DOMUtils.getChildrenWithName(element, name);
            if (!children.isEmpty()) {
                // Only the first matching child counts. Its text content includes the text of all
                // its descendants.
                value = children.get(0).getTextContent();
            }
        }
        return value;
    }

    /**
     * @return the values found for the names, by name; names with no value are left out
     */
    public static Map<String, String> getValueMapForAttrOrElem(Element element, String... names) {
        Map<String, String> values = new HashMap<String, String>();
        for (String name : names) {
            String value = getValueForAttrOrElem(element, name);
            // Leaving out missing names lets callers test containsKey; an empty text is still
            // kept.
            if (value != null) {
                values.put(name, value);
            }
        }
        return values;
    }
}
