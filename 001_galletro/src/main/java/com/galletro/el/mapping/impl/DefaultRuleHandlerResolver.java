package com.galletro.el.mapping.impl;

import com.raldemex.util.Logger;
import com.galletro.caf.util.ClassUtils;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.caf.util.PropertiesUtils;
import com.galletro.el.mapping.RuleHandler;
import com.galletro.el.mapping.RuleHandlerNotFoundException;
import com.galletro.el.mapping.RuleHandlerResolver;
import com.galletro.el.util.MappingConstants;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

/**
 * This is a default implementation of the {@link RuleHandlerResolver}
 * interface. At object construction time, an instance of this class uses a
 * set of <em>RuleHandler</em> mappings loaded from the file <code>rule.handlers</code>. Using
 * this information, a particular {@link RuleHandler} can be found and 
 * returned as needed.
 */
public class DefaultRuleHandlerResolver implements RuleHandlerResolver {
    
    /**
     * This is the default location of properties file that contains the mappings between
     * a QName and a RuleHandler to use.
     */
    public static final String DEFAULT_HANDLER_MAPPINGS_LOCATION =
        "META-INF/com/raldemex/1padapters/rule.handlers";

    /**
     * This is the log that is being used to capture messages related to the {@link DefaultRuleHandlerResolver}.
     */
    protected static final Logger logger = Logger.getLogger(DefaultRuleHandlerResolver.class);

    /**
     * This is the class loader that is being used to load the classes that are configured against the various
     * QNames for the mappings.
     */
    private final ClassLoader classLoader;

    /**
     * This is the location of the properties file that is being used to discover the various mappings between 
     * a QName and a RuleHandler class name.
     */
    private final String handlerMappingsLocation;

    /**
     * This provides a cache for the QNames and the {@link RuleHandler} implementation that will be responsible 
     * for handling this type of rule. The mapping may still hold the class name as a String in the 
     * case when the class could not be loaded at the time of finding the mappings.
     */
    private volatile Map<QName, Object> handlerMappings;

    
    /**
     * Singleton instance of this resolver
     */
    private static RuleHandlerResolver resolver = new DefaultRuleHandlerResolver();
    /**
     * This is the empty constructor that will create an instance of this class and use
     * {@link #DEFAULT_HANDLER_MAPPINGS_LOCATION} as the location of the <em>Rule Handler</em>
     * mappings to load from.
     */
    private DefaultRuleHandlerResolver() {
        // a call to our other constructor with null as the class loader
        // and the default location of the rule handler mappings
        this(null, DEFAULT_HANDLER_MAPPINGS_LOCATION);
    }

    /**
     * This constructor creates an instance of this class with the given {@link ClassLoader} and a 
     * default location for the properties file containing the mappings between a QName and a 
     * rule handler implementation to load. The default location is {@link #DEFAULT_HANDLER_MAPPINGS_LOCATION}.
     * 
     * @param classLoader the class loader that should be used to resolve service classes, may be <code>null</code>. 
     * If <b><em>null</em></b>, the current thread's context class loader will be used instead.
     */
    private DefaultRuleHandlerResolver(ClassLoader classLoader) {
        // a call to our other constructor with the given class loader
        // and the default location of the rule handler mappings
        this(classLoader, DEFAULT_HANDLER_MAPPINGS_LOCATION);
    }

    /**
     * This constructor creates a new instance of this class that will load the {@link RuleHandler}s
     * using a specified class loader and from a specified properties file location.
     * 
     * @param classLoader the class loader that should be used to resolve service classes, may be <em>null</em>. 
     * If <em>null</em>, the current thread's context class loader will be used instead.
     * @param handlerMappingsLocation  the location to load the properties from
     */
    private DefaultRuleHandlerResolver(ClassLoader classLoader, String handlerMappingsLocation) {
        // we must take either a reference to the class loader provided 
        this.classLoader = classLoader != null ? classLoader :
            Thread.currentThread().getContextClassLoader();
        
        // save away the location of the handler mappings
        this.handlerMappingsLocation = handlerMappingsLocation;

        // and attempt to load any handlers we can
        loadHandlers();
    }

    /**
     * This method will take the given QName and attempt to find a handler  
     * for it.
     * <p>
     * The <var>handlerMappings</var> field is checked to 
     * see if the value for the QName is a {@link RuleHandler}. If it is,
     * that is returned, otherwise <code>null</code> is returned.
     * 
     * @param qName
     *            the QName to find the handler for
     * @return the RuleHandler for the specified QName, or <code>null</code> if none is loaded.
     * @throws RuleHandlerNotFoundException
     *             if the QName is <code>null</code> or no handler mappings are available
     */
    public RuleHandler resolve(QName qName) throws RuleHandlerNotFoundException {
        // validate the parameters
        if (qName == null) {
            // A null name cannot be looked up in the map, so it is rejected explicitly.
            String message = MessageFormatter.formatMessage(null, 
                    "MAP0256", null, 
                    MappingConstants.MAP_MESSAGES);
            throw new RuleHandlerNotFoundException(message);
        }

        // is the handler mappings available?
        if (handlerMappings == null) {
            // no hander mappings mean we cannot do anything
            String message = MessageFormatter.formatMessage(null, 
                    "MAP0258", null, 
                    MappingConstants.MAP_MESSAGES);
            // The mappings field stays null only when loading the properties failed with an
            // IOException at construction, so every lookup fails the same way afterwards.
            throw new RuleHandlerNotFoundException(message);
        }

        if (logger.debugEnabled()) {
            String message = MessageFormatter.formatMessage(null, 
                    "MAP0210",
                    new Object[] { qName }, 
                    MappingConstants.MAP_MESSAGES);
            logger.debug(message);
        }

        // get the rule handler (or its class name) for the QName
        Object handlerOrClassName = handlerMappings.get(qName);
        if (logger.debugEnabled()) {
            String message = MessageFormatter.formatMessage(null, 
                    "MAP0212",
                    new Object[] { handlerOrClassName == null ? null : handlerOrClassName.getClass().getName() }, 
                    MappingConstants.MAP_MESSAGES);
            logger.debug(message);
        }
        
        // Unknown names return null instead of throwing, so callers must check for null.
        if (handlerOrClassName == null) {
            // no map to a handler for the QName
            return null;
        }
        
        // Entries left as class-name strings failed to load at construction. They are never
        // retried here and are reported as null, the same as unknown names.
        if (handlerOrClassName instanceof RuleHandler) {
            return (RuleHandler) handlerOrClassName;
        }

        return null;
    }

    /**
     * This method loads all of the available rule handlers and initialises 
     * {@link #handlerMappings} with the QName to RuleHandler associations. 
     * If a class cannot be loaded, a warning is logged and the mapping is left
     * in its String form.
     */
    private void loadHandlers() {
        // first get the map of qNames to rule handlers
        Map<QName, Object> handlerMappings = getHandlerMappings();
        // Null only when the properties could not be read. That failure has already been logged as
        // an error.
        if (handlerMappings == null) {
            return;
        }

        // loop through the keys and find the rule handlers for the Qualified names
        for (QName qName : handlerMappings.keySet()) {
            // get the object found for the QName
            Object handlerOrClassName = handlerMappings.get(qName);
            if (logger.debugEnabled()) {
                String message = MessageFormatter.formatMessage(null, 
                        "MAP0212",
                        new Object[] { handlerOrClassName.getClass().getName() }, 
                        MappingConstants.MAP_MESSAGES);
                logger.debug(message);
            }
            
            // check that we found a rule handler for the qName
            if (handlerOrClassName == null) {
                if (logger.warnEnabled()) {
                    String warning = MessageFormatter.formatMessage(null, 
                            "MAP0252", null,
                            MappingConstants.MAP_MESSAGES);
                    logger.warn(warning);
                }
                // there are no handlers available, try others for the time being
                continue;
            }
            
            // Each successfully loaded class name is replaced in place by a single initialised
            // instance, which is then shared by all lookups for that name.
            if (handlerOrClassName instanceof String) {
                // we have found a rule handler class name for the QName
                String className = (String) handlerOrClassName;
                if (logger.debugEnabled()) {
                    String message = MessageFormatter.formatMessage(null, 
                            "MAP0214",
                            new Object[] { className }, 
                            MappingConstants.MAP_MESSAGES);
                    logger.debug(message);
                }
                
                try {
                    // The class is initialised using the resolver's loader, which falls back to
                    // the thread context loader captured at construction.
                    Class<?> handlerClass = Class.forName(className, true, classLoader);
                    
                    // create an instance of the class and add it to the mappings
                    RuleHandler ruleHandler = (RuleHandler) ClassUtils
                            .instantiateClass(handlerClass);
                    
                    // initialise the rule handler now
                    ruleHandler.init();
                    
                    // and put the newly instantiated rule handler into the set of mappings
                    handlerMappings.put(qName, ruleHandler);
                    // Skips the debug message below, which only reports values that were not class
                    // names to begin with.
                    continue;
                } catch (ClassNotFoundException ex) {
                    // we couldn't even find a class to load for the given rule handler mapping
                    if (logger.warnEnabled()) {
                        String message = MessageFormatter.formatMessage(null, 
                                "MAP0310",
                                new Object[] { className, qName.getNamespaceURI() }, 
                                MappingConstants.MAP_MESSAGES);
                        logger.warn(message, ex);
                    }
                    // The entry remains a String, so resolve returns null for this name. The
                    // remaining entries are still processed.
                    continue;
                } catch (LinkageError err) {
                    // the rule handler class depends on something that could not be linked
                    if (logger.warnEnabled()) {
                        String message = MessageFormatter.formatMessage(null, 
                                "MAP0308",
                                new Object[] { className, qName.getNamespaceURI() }, 
                                MappingConstants.MAP_MESSAGES);
                        logger.warn(message, err);
                    }
                    // Link failures such as a missing dependency are caught as well, so one broken
                    // handler jar cannot stop the whole table from loading.
                    continue;
                } catch (RuntimeException ex) {
                    // the class is not a rule handler, or creating or initialising it failed
                    if (logger.warnEnabled()) {
                        String message = MessageFormatter.formatMessage(null, 
                                "MAP0304",
                                new Object[] { className, qName.getNamespaceURI() }, 
                                MappingConstants.MAP_MESSAGES);
                        logger.warn(message, ex);
                    }
                    // Left as a String like the other failures, so resolve returns null for it.
                    continue;
                }
            }
            // Reached for non-String values, for example objects placed directly into the
            // Properties, which are kept as they are.
            if (logger.debugEnabled()) {
                String message = MessageFormatter.formatMessage(null, 
                        "MAP0254",
                        new Object[] { handlerOrClassName.getClass() }, 
                        MappingConstants.MAP_MESSAGES);
                logger.debug(message);
            }
        }
    }

    /**
     * This method will load the contents of a properties file from one of the same
     * name found in the classpath and return them to the calling method as a 
     * {@link Map}. These mappings are the QName to {@link RuleHandler} class name 
     * mappings that are used to load {@link RuleHandler} instances for a given QName.
     * 
     * @return a Map that contains the mapping between a QName and {@link RuleHandler}
     * instances or class names, or <code>null</code> if the mappings could not be loaded.
     */
    private Map<QName, Object> getHandlerMappings() {
        // Loads once. After a successful load the field is non-null and is reused, while a failure
        // leaves it null.
        if (this.handlerMappings == null) {
            try {
                // attempt to load the properties from the handler mappings location
                Properties mappings = PropertiesUtils.loadAllProperties(
                		handlerMappingsLocation, classLoader);
                // create a Qname based Map in place of the key value pairs in the properties.
                Map<QName, Object> handlerMappings = getQNameBasedMap(mappings);
                // The field is assigned only after the whole map has been built, so readers of the
                // volatile field never see a half-filled map.
                this.handlerMappings = handlerMappings;
            } catch (IOException ex) {
                // unable to load the mappings from the properties in the classpath
                // so we cannot perform any lookup
                String message = MessageFormatter.formatMessage(null, 
                        "MAP0306", 
                        new Object[] {  handlerMappingsLocation }, 
                        MappingConstants.MAP_MESSAGES); 
                logger.error(message, ex);
            }
        }
        return this.handlerMappings;
    }

    /**
     * Creates the QName based map from the QName as a string and the full qualified 
     * classname  as a properties object.
     * 
     * @param props the properties that are loaded from the file in the classpath
     * @return a map that contains a mapping between a QName and the fully qualified name
     * of the rule handler class.
     */
    private Map<QName, Object> getQNameBasedMap(Properties props) {
        Map<QName, Object> map = new HashMap<QName, Object>();
        if (props != null) {
            // first get all the keys in the properties object
            Enumeration<?> keys = props.propertyNames();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                // get the property corresponding with the key
                Object value = props.getProperty(key);
                // getProperty returns null for non-String values, so the raw object is fetched
                // instead and stored as it is.
                if (value == null) {
                    value = props.get(key);
                }
                // Splits on the last colon because namespace URIs usually contain colons
                // themselves, e.g. "urn:a:b:rule" gives namespace "urn:a:b" and local name "rule".
                int colonIndex = key.lastIndexOf(":");
                // check if there is a nameSpace prefix with the colon separator
                if (colonIndex == -1) {
                    // ignore keys without a namespace part
                    continue;
                }
                String nameSpaceURI = key.substring(0, colonIndex);
                String localName = key.substring(colonIndex + 1);
                // The QName is built without a prefix. QName equality ignores prefixes, so lookups
                // with any prefix still match.
                QName qName = new QName(nameSpaceURI, localName);
                map.put(qName, value);
            }
        }
        // Never null; an absent or empty properties source yields an empty map.
        return map;
    }
    
    /**
     * Returns singleton instance of a {@link RuleHandlerResolver}.
     * 
     * @return {@link RuleHandlerResolver} implementation.
     */
    public static RuleHandlerResolver getInstance() {
        // Created eagerly when the class is initialised, so the context class loader of the first
        // thread to touch this class is the one used for every handler.
        return resolver;
    }
    
}
