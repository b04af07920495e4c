// Stand-in for the lanritro integration server, which is not in this repo: only what the adapters use.
package de.lanritro.integration.adapter.core;

/** The outcome of an adapter call: it starts ok and keeps the last state set. */
public class Status {
	public enum State {
		OK, ERROR, TIMEOUT_EXCEEDED
	}

	private State state = State.OK;

	public void setOk() {
		state = State.OK;
	}

	public void setError() {
		state = State.ERROR;
	}

	public void setTimeoutExceed() {
		state = State.TIMEOUT_EXCEEDED;
	}

	public State getState() {
		return state;
	}
}
