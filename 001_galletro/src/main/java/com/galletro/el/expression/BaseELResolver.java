package com.galletro.el.expression;

import java.beans.FeatureDescriptor;
import java.util.Iterator;

import javax.el.ELContext;
import javax.el.ELResolver;

/**
 * Base of the mapping resolvers. A subclass says which bases (and properties) it handles through
 * isResolvable, and implements getValue and setValue.
 */
public abstract class BaseELResolver extends ELResolver {

    /**
     * @return true if this resolver handles the base whatever the property
     */
    protected abstract boolean isResolvable(Object base);

    /**
     * @return true if this resolver handles the property of the base; by default the base alone
     *         decides
     */
    protected boolean isResolvable(Object base, Object property) {
        return isResolvable(base);
    }

    /**
     * @return true if this resolver handles the property of the base in this context
     */
    protected boolean isResolvable(ELContext context, Object base, Object property) {
        return isResolvable(base, property);
    }

    /**
     * A handled property takes any type, so values reach setValue as they are.
     */
    public Class<?> getType(ELContext context, Object base, Object property) {
        if (isResolvable(context, base, property)) {
            // Marks the property resolved, so later resolvers in a composite chain are not asked.
            context.setPropertyResolved(true);
            return Object.class;
        }
        // Null leaves the property unresolved for the next resolver.
        return null;
    }

    public boolean isReadOnly(ELContext context, Object base, Object property) {
        // Never read-only, so an assignment always reaches setValue.
        return false;
    }

    public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
        // Null: no design-time property information is offered.
        return null;
    }

    public Class<?> getCommonPropertyType(ELContext context, Object base) {
        return Object.class;
    }
}
