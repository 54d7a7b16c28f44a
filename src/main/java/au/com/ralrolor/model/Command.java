/*
 * A single user or command-line action on the model, run by execute. The result tells whether the
 * action succeeded; failures that cannot be expressed as false are thrown.
 */
package au.com.ralrolor.model;

public interface Command {
	boolean execute() throws Exception;
}
