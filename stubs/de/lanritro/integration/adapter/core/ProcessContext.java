// Stand-in for the lanritro integration server, which is not in this repo: only what the adapters use.
package de.lanritro.integration.adapter.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Values kept across adapter calls within one run of the process. */
public final class ProcessContext {
	private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

	private ProcessContext() {
	}

	public static Object get(final String key) {
		return VALUES.get(key);
	}

	public static void set(final String key, final Object value) {
		VALUES.put(key, value);
	}

	public static void remove(final String key) {
		VALUES.remove(key);
	}
}
