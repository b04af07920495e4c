// Stand-in for the lanritro integration server, which is not in this repo: a command-line host that
// loads one adapter and runs one of its operations the way the server would.
package de.lanritro.integration.server;

import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage: ADAPTER-CLASS OPERATION [name=value ...] [--iterate] &lt; input &gt; output.
 * Exits 1 when the adapter's status is error, else 0.
 */
public final class CommandLineHost {
	private static final Logger LOGGER = LoggerFactory.getLogger(CommandLineHost.class);

	private static final String ITERATE = "--iterate";

	private CommandLineHost() {
	}

	public static void main(final String[] args) throws Exception {
		System.exit(run(args, System.in, System.out));
	}

	public static int run(final String[] args, final InputStream in, final OutputStream out) throws Exception {
		final List<String> arguments = new ArrayList<>(Arrays.asList(args));
		// the server calls an iterating operation again while its status stays ok
		final boolean iterate = arguments.remove(ITERATE);
		final Class<?> adapterClass = Class.forName(arguments.get(0));
		final Method operation = findOperation(adapterClass, arguments.get(1));
		final Adapter adapter = (Adapter) adapterClass.getDeclaredConstructor().newInstance();

		final RequiresLicense license = adapterClass.getAnnotation(RequiresLicense.class);
		if (license != null) {
			// this stand-in has no licence to grant: every check is a violation, handled as the adapter asks
			LOGGER.warn("No licence for {}: licence violation, reaction {}", adapterClass.getName(), license.violationReaction());
		}

		configure(adapter.getConfigurationBean(), arguments.subList(2, arguments.size()));
		final Status status = new Status();
		adapter.init(status, System.nanoTime());

		final byte[] bytes = in.readAllBytes();
		final X4Document input = bytes.length == 0 ? null : X4DocumentFactory.createX4Document(bytes, null, null);
		do {
			final X4Document output = (X4Document) operation.invoke(adapter, input);
			if (output != null) {
				output.getAsInputStream().transferTo(out);
			}
		} while (iterate && status.getState() == Status.State.OK);
		out.flush();
		adapter.cleanup();
		return status.getState() == Status.State.ERROR ? 1 : 0;
	}

	private static Method findOperation(final Class<?> adapterClass, final String name) {
		for (final Method method : adapterClass.getMethods()) {
			final AdapterOperation operation = method.getAnnotation(AdapterOperation.class);
			if (operation != null && operation.name().equals(name)) {
				return method;
			}
		}
		throw new IllegalArgumentException("No operation " + name + " in " + adapterClass.getName());
	}

	/** Sets each name=value on the bean field of that displayName; a field given nothing gets its default. */
	private static void configure(final Object bean, final List<String> settings) throws IllegalAccessException {
		if (bean == null) {
			return;
		}
		final Map<String, String> values = new HashMap<>();
		for (final String setting : settings) {
			final int equals = setting.indexOf('=');
			values.put(setting.substring(0, equals), setting.substring(equals + 1));
		}
		for (final Field field : bean.getClass().getDeclaredFields()) {
			final AdapterParameter parameter = field.getAnnotation(AdapterParameter.class);
			if (parameter == null) {
				continue;
			}
			final String value = values.getOrDefault(parameter.displayName(), parameter.defaultValue());
			if (values.containsKey(parameter.displayName()) || !value.isEmpty()) {
				field.setAccessible(true);
				field.set(bean, value);
			}
		}
	}
}
