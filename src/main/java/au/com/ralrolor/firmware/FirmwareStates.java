/*
 * Base of the polled firmware state machines (ConfiguratorStates_CommandModulePDA). Holds the
 * state code wrapper State, the progress, status and info values a dialog can show, the current
 * and previous state, the retry counter, the device (FirmwareConfigurator) the machine talks
 * through, and the configurator file the default lookups read. applyButtonPressed and
 * changeDetected are set by the configuration dialog and read by the machine.
 */
package au.com.ralrolor.firmware;

public abstract class FirmwareStates {

	/**
	 * A state code. Subclasses add the constants and override getString to name them.
	 */
	public static class State {
		private volatile int state;

		public State() {
			this(0);
		}

		public State(int value) {
			state = value;
		}

		public State(State value) {
			state = value.getState();
		}

		public int getState() {
			return state;
		}

		public void setState(int value) {
			state = value;
		}

		public void setState(State value) {
			state = value.getState();
		}

		public String getString() {
			return String.valueOf(state);
		}

		@Override
		public String toString() {
			return getString();
		}
	}

	/**
	 * Progress counter; its meaning (steps of 10, shown divided by 10 as percent) is up to the
	 * state machine.
	 */
	public static class ProgressCompleted {
		private volatile int value;

		public int getValue() {
			return value;
		}

		public void addToValue(int amount) {
			value += amount;
		}

		public void reset() {
			value = 0;
		}
	}

	/** A text value with getter and setter, base of Status and Info. */
	public static class Text {
		private volatile String value = "";

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	/** Status line of the session. */
	public static class Status extends Text {
	}

	/** Info line of the session. */
	public static class Info extends Text {
	}

	/** Set by the dialog's Apply button. */
	public static volatile boolean applyButtonPressed = false;
	/** Set by the dialog whenever the user changes a value. */
	public static volatile boolean changeDetected = false;

	/** The configurator file of the current session, read by the static default lookups. */
	protected static FirmwareConfigurator.ConfiguratorFile configuratorFile;

	protected FirmwareConfigurator device;
	protected State currentState;
	protected State currentStateOld;
	protected int retryCounter;
	protected ProgressCompleted progressCompleted;
	protected Status status;
	protected Info info;

	/**
	 * Advances the machine by one step and returns the current state.
	 */
	public abstract State processState();
}
