/*
 * Implemented by objects that must clean up when the main window closes; MainFrame calls each
 * registered listener in the order it was added.
 */
package au.com.ralrolor.gui;

public interface ExitApplicationListener {

	void handleApplicationExiting();
}
