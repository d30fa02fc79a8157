package com.galletro.el.expression;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.FunctionMapper;
import javax.el.ValueExpression;
import javax.el.VariableMapper;

/**
 * The EL context that mapping expressions are parsed and evaluated in: its resolver, its
 * variables and its functions (by "prefix:localName").
 */
public class ExpressionContext extends ELContext {

    private ELResolver resolver;
    /**
     * Its own map instead of ELContext's, so that a null object can be stored.
     */
    private final Map<Class<?>, Object> contextObjects = new HashMap<Class<?>, Object>();
    private final Map<String, ValueExpression> variables;
    private final Map<String, Method> functions;

    private final VariableMapper variableMapper = new VariableMapper() {
        public ValueExpression resolveVariable(String name) {
            return variables.get(name);
        }

        public ValueExpression setVariable(String name, ValueExpression expression) {
            // Returns the previous expression of that name, or null, as VariableMapper requires.
            return variables.put(name, expression);
        }
    };

    private final FunctionMapper functionMapper = new FunctionMapper() {
        public Method resolveFunction(String prefix, String localName) {
            // Functions are stored as "prefix:localName", e.g. "fn:upper"; an unprefixed call
            // looks up ":upper".
            return functions.get(prefix + ":" + localName);
        }
    };

    public ExpressionContext() {
        this(null, new HashMap<String, ValueExpression>(), new HashMap<String, Method>());
    }

    /**
     * A context over the given resolver, variables and functions, which it shares with the caller.
     */
    ExpressionContext(ELResolver resolver, Map<String, ValueExpression> variables, Map<String, Method> functions) {
        this.resolver = resolver;
        // The maps are held, not copied, so later additions by either side are seen by both.
        this.variables = variables;
        this.functions = functions;
    }

    public ELResolver getELResolver() {
        return resolver;
    }

    public void setELResolver(ELResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Unlike ELContext, takes a null object, which then reads back as null.
     */
    @SuppressWarnings("rawtypes")
    public void putContext(Class key, Object contextObject) {
        contextObjects.put(key, contextObject);
    }

    @SuppressWarnings("rawtypes")
    public Object getContext(Class key) {
        return contextObjects.get(key);
    }

    public FunctionMapper getFunctionMapper() {
        return functionMapper;
    }

    public VariableMapper getVariableMapper() {
        return variableMapper;
    }

    public void setVariable(String name, ValueExpression expression) {
        variables.put(name, expression);
    }

    /**
     * Registers a function, callable as prefix:localName, or as localName alone for the empty
     * prefix.
     */
    public void setFunction(String prefix, String localName, Method method) {
        functions.put(prefix + ":" + localName, method);
    }

    /**
     * @return a new context over the same resolver, variables and functions, with its own
     *         evaluation state
     */
    ExpressionContext copy() {
        // Shares the maps, so setVariable or setFunction on the copy also changes this context.
        // The resolver is a separate field, so setELResolver on the copy does not.
        return new ExpressionContext(resolver, variables, functions);
    }
}
