/**
 * Stand-in for Liferay's com.liferay.petra.reflect.ReflectionUtil, whose static initializer fails on
 * Java 12 and later. It holds only the two members that ConfigurableUtil calls and comes before the
 * API jar's copy on the test class path.
 */
package com.liferay.petra.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtil {

	/**
	 * Unlike Liferay's, this keeps final fields final.
	 */
	public static Field getDeclaredField(Class<?> clazz, String name) throws Exception {
		Field field = clazz.getDeclaredField(name);

		field.setAccessible(true);

		return field;
	}

	public static Method getDeclaredMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws Exception {
		Method method = clazz.getDeclaredMethod(name, parameterTypes);

		method.setAccessible(true);

		return method;
	}

}
