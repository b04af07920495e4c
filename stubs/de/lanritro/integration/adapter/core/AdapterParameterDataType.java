// Stand-in for the lanritro integration server, which is not in this repo: only what the adapters use.
package de.lanritro.integration.adapter.core;

public enum AdapterParameterDataType {
	STRING
}
