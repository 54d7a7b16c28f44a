/*
 * Modal dialog showing the progress of a firmware upgrade worker: what is upgraded, its status
 * line and a progress bar, polled every 200 ms. Abort asks the worker to stop; once the worker
 * reports 1000 the button closes the dialog. createUpgradeProgressDlg returns when it is closed.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.firmware.Firmware;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * Polls a Firmware worker every 200 ms on a Swing timer and copies its progress (0 to 1000) and
 * status line into the dialog. The single button asks the worker to abort until a poll sees 1000
 * or more. At that point the timer stops, the button becomes Close, and pressing it hides the
 * dialog, which ends the blocking setVisible call in createUpgradeProgressDlg.
 */
public class DlgUpgradeProgress extends JDialog {

	private final Firmware firmware;
	private final JProgressBar progressBar = new JProgressBar(0, 1000);
	private final JLabel statusLabel = new JLabel(" ");
	private final JButton button = new JButton("Abort");
	private final Timer timer;
	/**
	 * Set only by update when progress reaches 1000, and it switches the button from aborting to
	 * closing.
	 */
	private boolean finished = false;

	private DlgUpgradeProgress(MainFrame owner, Firmware fw) {
		super(owner, "Firmware Upgrade Progress", true);
		this.firmware = fw;
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:pref, 6dlu, fill:200dlu:grow"));
		builder.setDefaultDialogBorder();
		// The info line is read once here; only the status and progress are refreshed later.
		builder.append("Upgrading:", new JLabel(firmware.getInfo()));
		builder.append("Status:", statusLabel);
		builder.append("Progress:", progressBar);

		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The result of abortProcessing is ignored, and the dialog stays open until the
				// worker reports 1000.
				if (finished)
					setVisible(false);
				else
					firmware.abortProcessing();
			}
		});
		JPanel buttonBar = ButtonBarFactory.buildOKBar(button);
		buttonBar.setBorder(Borders.DIALOG_BORDER);

		timer = new Timer(200, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				update();
			}
		});

		getContentPane().add(builder.getPanel(), BorderLayout.CENTER);
		getContentPane().add(buttonBar, BorderLayout.SOUTH);
		// The window's close box does nothing, so the only way out is the button once the worker
		// has finished.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
	}

	private void update() {
		int percent = firmware.getPercentCompleted();
		progressBar.setValue(percent);
		statusLabel.setText(firmware.getStatus());
		// For example, 999 leaves the timer running and the button as Abort, while 1000 stops
		// polling for good.
		if (percent >= 1000) {
			finished = true;
			timer.stop();
			button.setText("Close");
		}
	}

	public static DlgUpgradeProgress createUpgradeProgressDlg(MainFrame owner, Firmware firmware) {
		DlgUpgradeProgress dlg = new DlgUpgradeProgress(owner, firmware);
		dlg.timer.start();
		dlg.setVisible(true);
		dlg.timer.stop();
		return dlg;
	}
}
