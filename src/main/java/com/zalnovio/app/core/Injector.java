package com.zalnovio.app.core;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Service locator: one shared instance per interface. An interface IXxx is answered by an instance
 * registered for it, else by the class XxxImpl of the same package, built once through its (possibly
 * private) constructor taking a Context or nothing. Interfaces with neither give null.
 */
public class Injector {

	private static final Injector sInstance = new Injector();

	private final Map<Class<?>, Object> mInjections = new HashMap<Class<?>, Object>();
	private Context mContext;

	public static Injector getInstance() {
		return sInstance;
	}

	/**
	 * Sets the application context the implementations are built with, dropping the instances of an
	 * earlier start.
	 */
	public synchronized void init(Context context) {
		// The application context is kept because the shared instances live as long as the
		// process.
		mContext = context.getApplicationContext();
		mInjections.clear();
	}

	/**
	 * Answers later injections of type with instance, replacing any earlier one.
	 */
	public synchronized <T> void registerInjection(Class<T> type, T instance) {
		mInjections.put(type, instance);
	}

	public synchronized <T> T inject(Class<T> type) {
		Object instance = mInjections.get(type);
		if (instance == null) {
			// A created instance is kept, but a null result is not, so the lookup runs again on
			// every call.
			instance = create(type);
			if (instance != null) {
				mInjections.put(type, instance);
			}
		}
		return type.cast(instance);
	}

	private Object create(Class<?> type) {
		String name = type.getSimpleName();
		if (!name.startsWith("I")) {
			return null;
		}
		Class<?> impl;
		try {
			impl = Class.forName(type.getPackage().getName() + "." + name.substring(1) + "Impl");
		} catch (ClassNotFoundException e) {
			return null;
		}
		try {
			for (Constructor<?> constructor : impl.getDeclaredConstructors()) {
				Class<?>[] params = constructor.getParameterTypes();
				// A Context constructor is chosen over a no-argument one, and it gets null if init
				// has not run yet.
				if (params.length == 1 && params[0] == Context.class) {
					constructor.setAccessible(true);
					return constructor.newInstance(mContext);
				}
			}
			Constructor<?> constructor = impl.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			// A failing constructor, or no usable constructor at all, ends here rather than
			// returning null.
			throw new IllegalStateException("Cannot create " + impl.getName(), e);
		}
	}
}
