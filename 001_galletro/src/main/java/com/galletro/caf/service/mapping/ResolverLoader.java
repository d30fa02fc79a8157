/*
 * Reads EL configuration from the list of Properties objects that loadELProperties returns for a
 * resource name, and turns it into resolvers and functions grouped by name. Each Properties object
 * names its groups under the groups key, and each group key lists entries. For resolvers the
 * entries are class names to instantiate; for methods they are keys whose values describe a public
 * method. loadResolvers and loadMethods parse each Properties object on its own and then merge the
 * per-file maps by group. Resolvers are built by instantiateObject, which reads constructor
 * arguments from the same properties and recurses for non-simple arguments, with createInstance
 * and getPrimitiveParam doing the reflection and text parsing.
 */
package com.galletro.caf.service.mapping;

import com.raldemex.util.Logger;
import com.galletro.caf.util.ClassUtils;
import com.galletro.caf.util.PropertiesUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import javax.el.ELResolver;

/**
A loader for custom resolvers, variables and methods
<br><br>
Typically, these modules should be constructed using the default constructor and then
given a set of properties files and loader methods called on them:<br><br>
<code>Map<String, List<ELResolver>> resolvers = resolverLoader.loadResolvers(); </code>
<code>Map<String, Map<String, Method>> methods = resolverLoader.loadMethods();</code>
 */
public class ResolverLoader  {
    public static final String RESOLVER_PROPERTIES_FILE = "META-INF/com/raldemex/1padapters/elresolvers.properties";
    public static final String METHOD_PROPERTIES_FILE = "META-INF/com/raldemex/1padapters/elmethods.properties";
    public static final String VARIABLE_PROPERTIES_FILE = "META-INF/com/raldemex/1padapters/elvariables.properties";
    /**
     * Key whose comma-separated value names the groups to read; only groups listed here are
     * parsed, even if other keys exist.
     */
    public static final String GROUPS_STR = "groups";

    /**
     * Splits on commas and absorbs whitespace around them, so "a , b" yields "a" and "b".
     */
    private static final String SPLIT_REGEX = "\\s*,\\s*";
    private final static Logger LOG = Logger.getLogger(ResolverLoader.class);

    public ResolverLoader() {
    }

    public Map<String, List<ELResolver>> loadResolvers() {
        return loadResolvers(RESOLVER_PROPERTIES_FILE);
    }

    /**
     * Retypes the map as List<?> so it fits setResolvers of ExpressionContextFactoryHelper; the
     * lists put in are the same list objects, not copies.
     */
    public Map<String, List<?>> loadResolversGenericMap() {
        Map<String, List<ELResolver>> resolvers = loadResolvers();
        Map<String, List<?>> genericMap = new HashMap<String, List<?>>();
        for (Entry<String, List<ELResolver>> entry : resolvers.entrySet()) {
            genericMap.put(entry.getKey(), entry.getValue());
        }
        return genericMap;
    }

    public Map<String, List<ELResolver>> loadResolvers(String elResolvers) {
        // Null here means the context class loader is used; if loading fails this list is empty.
        List<Properties> propertiesList = loadELProperties(elResolvers, null);
        Map<String, List<ELResolver>> allResolvers = new HashMap<String, List<ELResolver>>();

        for (Properties p : propertiesList) {
            Map<String, List<ELResolver>> resolvers = loadResolvers(p);
            for (Entry<String, List<ELResolver>> entry : resolvers.entrySet()) {
                // Merges by group: the first file's list for a group becomes the stored list and
                // is extended in place by later files. Resolvers equal by equals to one already
                // present are skipped, so order follows file order, then entry order.
                List<ELResolver> list = allResolvers.get(entry.getKey());
                if (list == null) {
                    allResolvers.put(entry.getKey(), entry.getValue());
                } else {
                    for (ELResolver resolver : entry.getValue()) {
                        if (!list.contains(resolver)) {
                            list.add(resolver);
                        }
                    }
                }
            }
        }
        return allResolvers;
    }

    /**
     * Parses one Properties object. A group named in groups but lacking its own key is left out of
     * the result, while a group whose entries all fail still gets an empty list. The instance
     * cache lives only for this call, so same-named classes are shared within one file but not
     * across files.
     */
    public Map<String, List<ELResolver>> loadResolvers(Properties properties) {
        Map<String, List<ELResolver>> resolverMap = new HashMap<String, List<ELResolver>>();

        //Map to store instances
        Map<Object, Object> objCache = new HashMap<Object, Object>();
        // Example: groups=g1, g2 with g1=com.x.A, com.x.B gives g1 two resolver class names to
        // build; g2 is skipped if it has no key.
        String groupString = properties.getProperty(GROUPS_STR);
        String[] groups = (groupString != null) ? groupString.split(SPLIT_REGEX) : new String[0];

        for (String g : groups) {
            String group = properties.getProperty(g);
            if (group != null) {
                List<ELResolver> list = new ArrayList<ELResolver>();
                String[] groupResolvers = group.split(SPLIT_REGEX);
                for (String r : groupResolvers) {
                    // Each failure is logged and skipped, so one bad class leaves the rest of its
                    // group intact. A NumberFormatException from parsing a constructor argument
                    // arrives as IllegalArgumentException, and a class that is not an ELResolver
                    // fails the cast and lands in the Throwable branch.
                    try {
                        ELResolver resolver =
                            (ELResolver) instantiateObject(r, r, properties, objCache);
                        list.add(resolver);
                    } catch (ClassNotFoundException e) {
                        logResolverWarn(r, e);
                    } catch (SecurityException e) {
                        logResolverWarn(r, e);
                    } catch (NoSuchMethodException e) {
                        logResolverWarn(r, e);
                    } catch (IllegalArgumentException e) {
                        logResolverWarn(r, e);
                    } catch (Throwable e) {
                        // catch all unlikely exceptions after logging
                        logResolverWarn(r, e);
                    }
                }
                resolverMap.put(g, list);
            }
        }
        return resolverMap;
    }

    protected void logResolverWarn(String r, Throwable e) {
        if (LOG.warnEnabled()) {
            LOG.warn("Error instantiating resolver for EL:" + r, e);
        }
    }

    protected void logMethodWarn(String m, Throwable e) {
        if (LOG.warnEnabled()) {
            LOG.warn("Error accessing method for EL:" + m, e);
        }
    }

    protected void logVariableWarn(String v, Throwable e) {
        if (LOG.warnEnabled()) {
            LOG.warn("Error instantiating variable for EL: " + v, e);
        }
    }

    public Map<String, Map<String, Method>> loadMethods() {
        return loadMethods(METHOD_PROPERTIES_FILE);
    }

    public Map<String, Map<String, Method>> loadMethods(String elMethods) {
        List<Properties> propertiesList = loadELProperties(elMethods, null);
        Map<String, Map<String, Method>> allMethods = new HashMap<String, Map<String, Method>>();

        for (Properties p : propertiesList) {
            Map<String, Map<String, Method>> methods = loadMethods(p);
            for (Entry<String, Map<String, Method>> entry : methods.entrySet()) {
                // The first file's map for a group becomes the stored map and is changed in place;
                // putAll lets later files replace entries with the same method key.
                Map<String, Method> map = allMethods.get(entry.getKey());
                if (map == null) {
                    allMethods.put(entry.getKey(), entry.getValue());
                } else {
                    map.putAll(entry.getValue());
                    
                }
            }
        }
        return allMethods;
    }

    /**
     * Works like loadResolvers(Properties), but each group entry is a key looked up again for its
     * method description. The result is keyed by that entry name, and a null from getMethod is
     * still stored under it.
     */
    public Map<String, Map<String, Method>> loadMethods(Properties properties) {
        Map<String, Map<String, Method>> methodsByGroup =
            new HashMap<String, Map<String, Method>>();

        String groupString = properties.getProperty(GROUPS_STR);
        String[] groups = (groupString != null) ? groupString.split(SPLIT_REGEX) : new String[0];

        for (String g : groups) {
            String group = properties.getProperty(g);
            if (group != null) {
                Map<String, Method> methodMap = new HashMap<String, Method>();
                String[] groupMethods = group.split(SPLIT_REGEX);
                for (String m : groupMethods) {
                    try {
                        // A SecurityException is dropped without logging; the other failures are
                        // logged and leave the entry out of the group.
                        Method method = getMethod(m, properties);
                        methodMap.put(m, method);
                    } catch (SecurityException e) {
                        // ignore fail silently
                    } catch (IllegalArgumentException e) {
                        logMethodWarn(m, e);
                    } catch (ClassNotFoundException e) {
                        logMethodWarn(m, e);
                    } catch (NoSuchMethodException e) {
                        logMethodWarn(m, e);
                    } catch (Throwable e) {
                        // catch all unlikely exceptions after logging
                        logMethodWarn(m, e);
                    }
                }
                methodsByGroup.put(g, methodMap);
            }
        }
        return methodsByGroup;
    }

    /*
     * The property value is: enclosing class, method name, then parameter types.
     */
    public Method getMethod(String m,
                             Properties properties) throws ClassNotFoundException,
                                                          SecurityException,
                                                          NoSuchMethodException {

        // return null if not found
        Method method = null;

        // Example: upper=java.lang.String, toUpperCase yields String.toUpperCase() with no
        // parameters; adding java.util.Locale as a third part selects the Locale overload.
        String methodProp = properties.getProperty(m);
        if (methodProp == null || methodProp.length() <= 0) {
            return method;
        }

        String[] methodInfo = methodProp.split(SPLIT_REGEX);
        // Fewer than two parts means there is no method name, so null is returned with only a
        // debug message.
        if (methodInfo.length < 2) {
            LOG.debug("Method name and method enclosing class should be provided.");
            return method;
        }

        Class<?> methodClass = getParameterType(methodInfo[0]);
        String methodName = methodInfo[1];

        // Parts from index 2 on are parameter type names, in declaration order.
        Class<?>[] parameterTypes = new Class[methodInfo.length - 2];
        for (int i = 2; i < methodInfo.length; i++) {
            parameterTypes[i - 2] = getParameterType(methodInfo[i]);
        }

        // Class.getMethod sees only public methods, inherited ones included, and throws
        // NoSuchMethodException when none matches.
        method = methodClass.getMethod(methodName, parameterTypes);
        return method;
    }

    /*
     * TODO Parsing for "Variable Properties file?" as yet unclear
     */
    public Map<String, Map<String, Object>> loadVariables() {
        return null;
    }

    /*
     * Instantiates implStr, using its constructor arguments from the properties
     * (type,value pairs); instances are cached by class name.
     */
    public Object instantiateObject(String typeStr, String implStr,
                                     Properties properties,
                                     Map<Object, Object> objCache) throws ClassNotFoundException,
                                                                          SecurityException,
                                                                          IllegalArgumentException,
                                                                          NoSuchMethodException,
                                                                          InstantiationException,
                                                                          IllegalAccessException,
                                                                          InvocationTargetException {
        typeStr = (typeStr != null) ? typeStr.trim() : null;
        implStr = (implStr != null) ? implStr.trim() : null;

        // A cache hit returns the stored instance, so a class named twice in a file, whether as a
        // resolver or as an argument, is built once and shared.
        Object resolver = (objCache != null) ? objCache.get(implStr) : null;
        // get the instance of the class if it is already found.
        if (resolver != null) {
            return resolver;
        }

        // The class is loaded before its arguments are read, so an unknown name fails with
        // ClassNotFoundException before any nested object is built.
        Class clazz = ClassUtils.forName(implStr, null);
            
        // No property for the class means its public no-argument constructor is used.
        String consInfo = properties.getProperty(implStr);
        if (consInfo == null || consInfo.length() <= 0) {
            resolver = createInstance(clazz, null, null);
            if (objCache != null) {
                objCache.put(implStr, resolver);
            }
            return resolver;
        }

        // In case the array does not have a even number of elements
        String[] consTypes = consInfo.split(SPLIT_REGEX);
        // Values come as type, value pairs: com.x.R=int, 5, com.x.Iface, com.x.Impl gives a
        // constructor (int, Iface) called with 5 and a new com.x.Impl instance.
        int paramCount = consTypes.length;
        if (paramCount % 2 != 0) {
            LOG.warn("not even number of values for resolver/methods properties file");
        }

        Class<?>[] parameterTypes = new Class[paramCount / 2];
        Object[] initargs = new Object[paramCount / 2];

        for (int i = 0; i < paramCount; i = i + 2) {
            String itypeStr = consTypes[i];
            String ivalStr = consTypes[i + 1];
            Class<?> param = getParameterType(itypeStr);
            Object initParam = null;
            // if the param is primitive, a wrapper or String, parse the value. else, recursive call
            if (isPrimitiveType(param)) {
                initParam = getPrimitiveParam(param, ivalStr);
            } else {
                // For any other type, the value is an implementation class name. It is built
                // recursively with its own arguments from the same properties and cache, while the
                // declared type stays the constructor parameter type, so the instance need only be
                // assignable to it.
                initParam = instantiateObject(itypeStr, ivalStr, properties, objCache);
            }
            parameterTypes[i / 2] = param;
            initargs[i / 2] = initParam;
        }

        resolver = createInstance(clazz, parameterTypes, initargs);
        if (objCache != null) {
            objCache.put(implStr, resolver);
        }
        return resolver;
    }

    /**
     * Treats primitives, String and the wrapper classes that ClassUtils.isWrapperType accepts as
     * simple, so their values are parsed from text rather than instantiated; null is never simple.
     */
    protected boolean isPrimitiveType(Class<?> param) {
        return (param == null) ? false
                : param.isPrimitive() || ClassUtils.isWrapperType(param) || param == String.class;
    }

    /**
     * Null or empty parameterTypes selects the public no-argument constructor. Otherwise
     * getConstructor needs an exact public match on the declared types, and newInstance unboxes
     * wrapper arguments for primitive parameters such as int. Exceptions thrown by the constructor
     * arrive wrapped in InvocationTargetException.
     */
    protected Object createInstance(Class<?> clazz, Class<?>[] parameterTypes,
                                    Object[] initargs) throws SecurityException,
                                                              NoSuchMethodException,
                                                              IllegalArgumentException,
                                                              InstantiationException,
                                                              IllegalAccessException,
                                                              InvocationTargetException {
        Object instance = null;
        if (parameterTypes != null && parameterTypes.length > 0) {
            Constructor constructor = clazz.getConstructor(parameterTypes);
            instance = constructor.newInstance(initargs);
        } else {
            Constructor constructor = clazz.getConstructor();
            instance = constructor.newInstance();
        }
        return instance;
    }

    /**
     * Parses the same way for a primitive and its wrapper and returns a boxed value. Malformed
     * numbers throw NumberFormatException, parseBoolean gives false for anything but "true" in any
     * case, and other types such as String receive the raw text.
     */
    protected Object getPrimitiveParam(Class<?> clazz, String valStr){
            if (Boolean.class == clazz || boolean.class == clazz) {
                return Boolean.parseBoolean(valStr);
            }
            if (Byte.class == clazz || byte.class == clazz) {
                return Byte.parseByte(valStr);
            }

            if (Short.class == clazz || short.class == clazz) {
                return Short.parseShort(valStr);
            }

            if (Integer.class == clazz || int.class == clazz) {
                return Integer.parseInt(valStr);
            }

            if (Long.class == clazz || long.class == clazz) {
                return Long.parseLong(valStr);
            }

            if (Float.class == clazz || float.class == clazz) {
                return Float.parseFloat(valStr);
            }

            if (Double.class == clazz || double.class == clazz) {
                return Double.parseDouble(valStr);
            }
            
        return valStr;
    }

    protected Class<?> getParameterType(String typeStr) throws ClassNotFoundException {
        return ClassUtils.forName(typeStr, ClassUtils.getDefaultClassLoader());
    }

    /**
     * A read failure is logged and an empty list is returned, so callers see no groups rather than
     * an exception.
     */
    public List<Properties> loadELProperties(String resourceName, ClassLoader classLoader) {
        List<Properties> mappings = new ArrayList<Properties>();

        try {
            ClassLoader loader =
                (classLoader != null) ? classLoader : Thread.currentThread().getContextClassLoader();
            mappings = PropertiesUtils.loadAllPropertiesAsList(resourceName, loader);
        } catch (IOException ex) {
            LOG.warn("Unable to load properties file " + resourceName, ex);
        }
        return mappings;
    }   
}
