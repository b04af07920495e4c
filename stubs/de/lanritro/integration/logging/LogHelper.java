// Stand-in for the lanritro integration server, which is not in this repo: only what the adapters use.
package de.lanritro.integration.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogHelper {
	private static final Logger LOGGER = LoggerFactory.getLogger(LogHelper.class);

	private LogHelper() {
	}

	public static void generalError(final Exception e) {
		LOGGER.error(e.toString(), e);
	}
}
