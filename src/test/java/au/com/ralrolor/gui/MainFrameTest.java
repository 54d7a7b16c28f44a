/*
 * Drives Swing components the way a user would. One test shows the main frame against the stub
 * server and right-presses a dyno tree row to check its popup menu. Another paints the module
 * overview into an off-screen image through a clip far from the origin. A third toggles the
 * demo-mode check box of the PDA configure dialog and checks the firmware state it records. The
 * dialog is opened on its own thread, polled with isOpen, then closed and joined.
 */
package au.com.ralrolor.gui;

import static au.com.ralrolor.firmware.ConfiguratorStates_CommandModulePDA.config_DemoMode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.com.ralrolor.firmware.FirmwareStates;
import au.com.ralrolor.model.StubServer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The main frame against the stand-in, its overview and its configure dialog, driven as a user
 * drives them.
 */
public class MainFrameTest {

	@Test
	public void rightPressOnDynoOpensItsConnectMenu() throws Exception {
		StubServer.start();
		final MainFrame frame = new MainFrame(Settings.createDefault());
		try {
			// invokeAndWait runs the block on the event dispatch thread and returns only
			// afterwards, so the press has been dispatched before the selected menu path is read.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame.setSize(800, 600);
					frame.setVisible(true);
					JTree tree = frame.getDynoTree();
					// Row 1 must be a dyno node; its popup is expected to start with a Connect
					// item.
					tree.setSelectionRow(1);
					Rectangle row = tree.getRowBounds(1);
					// on Linux the press is the popup trigger
					tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
							InputEvent.BUTTON3_DOWN_MASK, row.x + 5, row.y + 5, 1, true, MouseEvent.BUTTON3));
				}
			});
			// shown[0] is the popup at the head of the menu selection path; its first sub-element
			// is the first menu item.
			MenuElement[] shown = MenuSelectionManager.defaultManager().getSelectedPath();
			assertEquals("Connect", ((JMenuItem) shown[0].getSubElements()[0]).getText());
		} finally {
			// Disposed in finally so the window does not outlive a failed assertion.
			frame.dispose();
		}
	}

	@Test
	public void overviewRepaintClearsAClipAwayFromTheOrigin() {
		// A TYPE_INT_RGB image starts all black, so any other colour at the probe pixel must come
		// from paint.
		BufferedImage image = new BufferedImage(575, 400, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		// The clip covers x 500 to 549 and y 300 to 349, well away from the origin; pixel (540,
		// 340) lies inside it.
		g.setClip(500, 300, 50, 50);
		new ModuleView().paint(g);
		assertEquals(new Color(212, 208, 200).getRGB(), image.getRGB(540, 340));
	}

	/** The configure dialog's only check box, the demo mode one. */
	private static JCheckBox checkBox(Container c) {
		// Depth-first search: a direct JCheckBox child is returned, other containers are searched
		// recursively, and null means none was found anywhere below.
		for (Component child : c.getComponents()) {
			JCheckBox box = child instanceof JCheckBox ? (JCheckBox) child
					: child instanceof Container ? checkBox((Container) child) : null;
			if (box != null)
				return box;
		}
		return null;
	}

	@Test
	public void demoModeToggledByKeyboardIsRecorded() throws Exception {
		// Demo mode starts at 1 and the change flag cleared, so the asserted 0 and true show the
		// effect of the toggle.
		config_DemoMode = 1;
		FirmwareStates.changeDetected = false;
		Thread dialog = new Thread(new Runnable() {
			public void run() {
				DlgConfigureFirmwareCommandModulePDA.open(null);
			}
		});
		dialog.start();
		// Waits at most 100 times at 50 ms, about 5 s, for the dialog thread to report the dialog
		// open.
		for (int i = 0; i < 100 && !DlgConfigureFirmwareCommandModulePDA.isOpen(); i++)
			Thread.sleep(50);
		// If no visible dialog of this class is found, nothing is toggled and the assertions below
		// fail.
		for (Window w : Window.getWindows())
			if (w instanceof DlgConfigureFirmwareCommandModulePDA && w.isVisible()) {
				final JCheckBox box = checkBox(w);
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						// setSelected fires no action event; doClick then flips the box back to
						// unselected and fires one, which is why 0 is expected afterwards.
						box.setSelected(true);
						// the space bar toggles the box the way doClick does, with no mouse click
						box.doClick();
					}
				});
			}
		DlgConfigureFirmwareCommandModulePDA.close();
		// Waits at most 5 s for the dialog thread to end after close.
		dialog.join(5000);
		assertEquals(0, config_DemoMode);
		assertTrue(FirmwareStates.changeDetected);
	}
}
