// Stand-in for the lanritro integration server, which is not in this repo: only what the adapters use.
package de.lanritro.integration.adapter.core;

public interface Adapter {
	void init(Status status, long actionId) throws AdapterException;

	Object getConfigurationBean();

	void cleanup() throws AdapterException;
}
