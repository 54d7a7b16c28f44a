/*
 * Implemented by the window that announces the application exit to its registered
 * ExitApplicationListeners.
 */
package au.com.ralrolor.gui;

public interface ExitApplicationProducer {

	void addExitApplicationListener(ExitApplicationListener listener);
}
