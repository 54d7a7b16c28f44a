/*
 * Creates the borderless split and scroll panes used to lay out the main window and its tabs.
 */
package au.com.ralrolor.gui;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public final class Factory {

	private Factory() {
	}

	/**
	 * A split pane without border and with a thin divider; resizeWeight is the share of extra
	 * space given to the left or top component. Either component may be null and set later.
	 */
	public static JSplitPane createStrippedSplitPane(int orientation, Component left,
			Component right, double resizeWeight) {
		JSplitPane pane = new JSplitPane(orientation, left, right);
		pane.setBorder(BorderFactory.createEmptyBorder());
		pane.setDividerSize(6);
		pane.setContinuousLayout(true);
		pane.setOneTouchExpandable(false);
		pane.setResizeWeight(resizeWeight);
		return pane;
	}

	/** A scroll pane around the component without any border. */
	public static JScrollPane createStrippedScrollPane(Component component) {
		JScrollPane pane = new JScrollPane(component);
		pane.setBorder(BorderFactory.createEmptyBorder());
		pane.putClientProperty("jgoodies.noContentBorder", Boolean.TRUE);
		return pane;
	}
}
