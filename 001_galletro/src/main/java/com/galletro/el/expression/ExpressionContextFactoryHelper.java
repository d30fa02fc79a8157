/*
 * Collects named groups of EL resolvers, variables and functions, and installs the chosen groups
 * into an ExpressionContext. The three maps are filled through the setters or the add methods, for
 * instance with ResolverLoader output. They must be in place before populateContext runs, because
 * it reads them at that moment. For each requested type name, populateContext takes the local
 * group if its key exists and otherwise asks ELRegistry. It then builds one composite resolver and
 * registers variables and functions on the context.
 */
package com.galletro.el.expression;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.util.MappingConstants;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.el.ArrayELResolver;
import javax.el.BeanELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELResolver;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.ResourceBundleELResolver;

public class ExpressionContextFactoryHelper {
    private final static Logger LOG =
        Logger.getLogger(ExpressionContextFactoryHelper.class);
    
    /**
     * Typed List<?> so loader output can be stored directly; populateContext skips entries that
     * are not ELResolver instances and logs them at info level.
     */
    private Map<String, List<?>> l_resolvers;
    /**
     * Keyed by type name, then variable name; populateContext only reads this map.
     */
    private Map<String, Map<String, Object>> l_variables;
    /**
     * Keyed by type name, then function name, which may take the form prefix:local.
     */
    private Map<String, Map<String, Method>> l_methods;

    public void setResolvers(Map<String, List<?>> resolvers) {
        l_resolvers = resolvers;
    }

    public Map<String, List<?>> getResolvers() {
        return l_resolvers;
    }

    /**
     * A null list is ignored; each element goes through addResolver, so duplicates are filtered
     * one at a time.
     */
    public void addResolvers(String resolverType, List<ELResolver> resolverList) {
        if (resolverList == null) {
            return;
        }
        for (ELResolver resolver : resolverList) {
            addResolver(resolverType, resolver);
        }
        return;
    }

    /**
     * Creates the map on first use. A resolver equal to one already in the type's list is not
     * added again and triggers a MAP110 warning. The cast assumes the stored list holds ELResolver
     * objects.
     */
    public void addResolver(String resolverType, ELResolver resolver) {
        if (l_resolvers == null) {
            l_resolvers = new HashMap<String, List<?>>();
        }
        
        if (LOG.debugEnabled()) {
            LOG.debug("Registring resolver " + resolver + " of type " + resolverType);
        } 
        List<ELResolver> list = (List<ELResolver>) l_resolvers.get(resolverType);
        if (list == null) {
            list = new ArrayList<ELResolver>();
            list.add(resolver);
            l_resolvers.put(resolverType, list);
        } else if (!list.contains(resolver)) {
            list.add(resolver);
        } else {
            if (LOG.warnEnabled()) {
                LOG.warn(MessageFormatter.formatMessage(null, "MAP110", new Object[] { resolver, resolverType }, MappingConstants.MAP_MESSAGES));
            }
        }
    }

    /**
     * context must not be null, since setELResolver is called on it unconditionally; null type
     * arrays are simply skipped. A local key, even one mapped to an empty list, hides the
     * ELRegistry entry for that type.
     */
    public void populateContext(String[] resolverTypes, String[] variableTypes,
                                String[] methodTypes, ExpressionContext context) {

        CompositeELResolver customResolver = new CompositeELResolver();
        if (resolverTypes != null) {
            for (int i = 0; i < resolverTypes.length; i++) {
                // first check in the l_resolvers, if not found check in map retrieved by
                // the ELRegistry
                List<ELResolver> resolverList = null;
                if (l_resolvers != null && l_resolvers.containsKey(resolverTypes[i])) {
                    if (resolverList == null)
                        resolverList = new ArrayList<ELResolver>();
                    
                    for (Object o : l_resolvers.get(resolverTypes[i])) {
                        if (o instanceof ELResolver) {
                            resolverList.add((ELResolver)o);
                        } else {
                            LOG.info(MessageFormatter.formatMessage(null, "MAP0050", new Object[]{o}, MappingConstants.MAP_MESSAGES));
                        }
                    }      
                } else {
                    resolverList = ELRegistry.getResolvers(resolverTypes[i]);
                }

                
                if (resolverList != null) {
                    Iterator<ELResolver> itr = resolverList.iterator();
                    while (itr.hasNext()) {
                        ELResolver resolver = itr.next();
                        customResolver.add(resolver);
                    }
                }
            }
        }
        
        // Standard resolvers come after all custom ones, and CompositeELResolver asks its members
        // in insertion order, so custom resolvers take precedence. The true argument makes the
        // array, list, map and bean resolvers read-only.
        customResolver.add(new ArrayELResolver(true));
        customResolver.add(new ListELResolver(true));
        customResolver.add(new MapELResolver(true));
        customResolver.add(new ResourceBundleELResolver());
        customResolver.add(new BeanELResolver(true));
        
        context.setELResolver(customResolver);

        if (variableTypes != null) {
            for (int i = 0; i < variableTypes.length; i++) {
                Map<String, Object> varMap = null;
                // Types are handled in array order, and the same local-first, then ELRegistry rule
                // applies to variables and functions.
                if (l_variables != null && l_variables.containsKey(variableTypes[i])) {
                    varMap = l_variables.get(variableTypes[i]);
                } else {
                    varMap = ELRegistry.getVariables(variableTypes[i]);
                }
                
                if (varMap != null) {
                    Collection<String> collection = varMap.keySet();
                    Iterator<String> itr = collection.iterator();
                    while (itr.hasNext()) {
                        String varName = itr.next();
                        // Each raw value is wrapped by ELExpressionFactory.createValueExpression
                        // before it is registered under its name.
                        context.setVariable(varName,
                                            ELExpressionFactory.createValueExpression(varMap.get(varName)));
                    }
                }
            }
        }

        if (methodTypes != null) {
            for (int i = 0; i < methodTypes.length; i++) {
                Map<String, Method> funMap = null;
                if (l_methods != null && l_methods.containsKey(methodTypes[i])) {
                    funMap = l_methods.get(methodTypes[i]);
                } else {
                    funMap = ELRegistry.getMethods(methodTypes[i]);
                }
                if (funMap != null) {
                    Collection<String> collection = funMap.keySet();
                    Iterator<String> itr = collection.iterator();
                    while (itr.hasNext()) {
                        String funName = itr.next();
                        //split the funName to extract prefix and local name.
                        String[] parts = funName.split(":");

                        //if the key does not have prefix, then it is not a namespace function
                        //and it should be qualified by empty string namespace
                        String prefix = null;
                        String localName = null;
                        if (parts.length == 1) {
                            prefix = "";
                            localName = parts[0];
                        } else {
                            prefix = parts[0];
                            localName = parts[1];
                        }
                        context.setFunction(prefix, localName, funMap.get(funName));
                    }
                }
                funMap = null;
            }
        }

    }

    public void setVariables(Map<String, Map<String, Object>> variables) {
        l_variables = variables;
    }

    public Map<String, Map<String, Object>> getVariables() {
        return l_variables;
    }

    public void setMethods(Map<String, Map<String, Method>> methods) {
        l_methods = methods;
    }

    public Map<String, Map<String, Method>> getMethods() {
        return l_methods;
    }

    /**
     * A null map is ignored; entries go through addMethod one at a time.
     */
    public void addMethods(String methodType, Map<String, Method> methodMap) {
        if (methodMap == null) {
            return;
        }
        for (Entry<String, Method> entry : methodMap.entrySet()) {
            addMethod(methodType, entry.getKey(), entry.getValue());
        }
        return;
    }
    
    /**
     * Unlike addResolver, a repeated name replaces the earlier Method, with a warning when warn
     * logging is on.
     */
    public void addMethod(String methodType, String methodName, Method method) {
        if (l_methods == null) {
            l_methods = new HashMap<String, Map<String, Method>>();
        }
        
        if (LOG.debugEnabled()) {
            LOG.debug("Registring method " + methodName + " of type " + methodType);
        }
        
        Map<String, Method> regMethodMap = l_methods.get(methodType);
        if (regMethodMap == null) {
            regMethodMap = new HashMap<String, Method>();
            regMethodMap.put(methodName, method);
            l_methods.put(methodType, regMethodMap);
        } else {
            if (regMethodMap.containsKey(methodName)) {
                if (LOG.warnEnabled()) {
                    LOG.warn("Method with name " + methodName + " already exists. Overriding it.");
                }
            }
            regMethodMap.put(methodName, method);
        }
    }
}
