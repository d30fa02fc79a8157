package com.galletro.el.expression;

import com.galletro.caf.service.mapping.ResolverLoader;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.el.ELResolver;

/**
 * The resolver, variable and method types found on the class path through the ResolverLoader,
 * loaded once.
 */
public class ELRegistry {

    /**
     * Filled once in the static block and never reassigned.
     */
    private static final Map<String, List<ELResolver>> resolvers;
    private static final Map<String, Map<String, Object>> variables;
    private static final Map<String, Map<String, Method>> methods;

    static {
        // Runs once, when the class is first used. An exception here leaves ELRegistry unusable
        // for the rest of the process.
        ResolverLoader loader = new ResolverLoader();
        resolvers = loader.loadResolvers();
        variables = loader.loadVariables();
        methods = loader.loadMethods();
    }

    /**
     * @return the resolvers of the type, or null when there are none
     */
    public static List<ELResolver> getResolvers(String type) {
        return resolvers.get(type);
    }

    /**
     * @return the variables of the type by name, or null when there are none
     */
    public static Map<String, Object> getVariables(String type) {
        return variables == null ? null : variables.get(type);
    }

    /**
     * @return the methods of the type by function name, or null when there are none
     */
    public static Map<String, Method> getMethods(String type) {
        return methods.get(type);
    }
}
