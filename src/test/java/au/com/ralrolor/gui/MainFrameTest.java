package au.com.ralrolor.gui;

import static org.junit.Assert.assertEquals;

import au.com.ralrolor.model.StubServer;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The main frame against the stand-in, driven by mouse events as a user drives it.
 */
public class MainFrameTest {

	@Test
	public void rightPressOnDynoOpensItsConnectMenu() throws Exception {
		StubServer.start();
		final MainFrame frame = new MainFrame(Settings.createDefault());
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame.setSize(800, 600);
					frame.setVisible(true);
					JTree tree = frame.getDynoTree();
					tree.setSelectionRow(1);
					Rectangle row = tree.getRowBounds(1);
					// on Linux the press is the popup trigger
					tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
							InputEvent.BUTTON3_DOWN_MASK, row.x + 5, row.y + 5, 1, true, MouseEvent.BUTTON3));
				}
			});
			MenuElement[] shown = MenuSelectionManager.defaultManager().getSelectedPath();
			assertEquals("Connect", ((JMenuItem) shown[0].getSubElements()[0]).getText());
		} finally {
			frame.dispose();
		}
	}
}
