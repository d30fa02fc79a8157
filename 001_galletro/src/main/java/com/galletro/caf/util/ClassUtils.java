package com.galletro.caf.util;

import java.lang.reflect.InvocationTargetException;

/**
 * Class loading and instantiation helpers.
 */
public class ClassUtils {

	/**
	 * Returns the thread context class loader, or the loader of this class when the thread has
	 * none.
	 */
	public static ClassLoader getDefaultClassLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : ClassUtils.class.getClassLoader();
	}

	/**
	 * Loads a class by name; primitive type names such as "int" give their primitive class.
	 * 
	 * @param name
	 *            the class name
	 * @param classLoader
	 *            the loader to use, or null for the default class loader
	 */
	public static Class<?> forName(String name, ClassLoader classLoader) throws ClassNotFoundException {
		// Class.forName cannot load primitive type names, so they are mapped here first.
		switch (name) {
		case "boolean": return boolean.class;
		case "byte": return byte.class;
		case "char": return char.class;
		case "short": return short.class;
		case "int": return int.class;
		case "long": return long.class;
		case "float": return float.class;
		case "double": return double.class;
		default:
			// Initializes the class, which runs its static initializers.
			return Class.forName(name, true, classLoader != null ? classLoader : getDefaultClassLoader());
		}
	}

	/**
	 * True for the wrapper classes of the primitive types.
	 */
	public static boolean isWrapperType(Class<?> clazz) {
		return clazz == Boolean.class || clazz == Byte.class || clazz == Character.class
				|| clazz == Short.class || clazz == Integer.class || clazz == Long.class
				|| clazz == Float.class || clazz == Double.class;
	}

	/**
	 * Creates an instance through the public no-argument constructor.
	 * 
	 * @throws IllegalArgumentException
	 *             if the class cannot be instantiated
	 */
	public static Object instantiateClass(Class<?> clazz) {
		try {
			// Only a public no-argument constructor is used.
			return clazz.getConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException e) {
			throw new IllegalArgumentException("Cannot instantiate " + clazz.getName(), e);
		} catch (InvocationTargetException e) {
			// Unwraps the constructor's own exception so that it becomes the cause.
			throw new IllegalArgumentException("Cannot instantiate " + clazz.getName(), e.getCause());
		}
	}
}
