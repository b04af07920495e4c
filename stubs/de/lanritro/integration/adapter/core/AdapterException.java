// Stand-in for the lanritro integration server, which is not in this repo: only what the adapters use.
package de.lanritro.integration.adapter.core;

public class AdapterException extends Exception {
	private static final long serialVersionUID = 1L;
}
