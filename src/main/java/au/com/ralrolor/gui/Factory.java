/*
 * Creates the borderless split and scroll panes used to lay out the main window and its tabs,
 * and lays out the modal dialogs.
 */
package au.com.ralrolor.gui;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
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

	/**
	 * Lays out a modal dialog: the content in the centre and a bar below with the OK button, the
	 * default button, and, withCancel, a Cancel button that hides the dialog. The dialog hides on
	 * close, is packed and placed over its owner.
	 */
	public static void layoutDialog(final JDialog dlg, Component content, JButton okButton, boolean withCancel) {
		JPanel buttonBar;
		if (withCancel) {
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dlg.setVisible(false);
				}
			});
			buttonBar = ButtonBarFactory.buildOKCancelBar(okButton, cancelButton);
		} else {
			buttonBar = ButtonBarFactory.buildOKBar(okButton);
		}
		buttonBar.setBorder(Borders.DIALOG_BORDER);

		dlg.getContentPane().add(content, BorderLayout.CENTER);
		dlg.getContentPane().add(buttonBar, BorderLayout.SOUTH);
		dlg.getRootPane().setDefaultButton(okButton);
		dlg.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		dlg.pack();
		dlg.setLocationRelativeTo(dlg.getOwner());
	}
}
