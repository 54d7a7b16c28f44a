/*
 * A titled panel: a header line with the title above a content area. add puts the given
 * component into the content area, replacing any earlier content.
 */
package au.com.ralrolor.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class SimpleInternalFrame extends JPanel {

	private static final long serialVersionUID = 1L;

	private Component content;

	public SimpleInternalFrame(String title) {
		super(new BorderLayout());
		JLabel header = new JLabel(title);
		header.setFont(header.getFont().deriveFont(Font.BOLD));
		header.setOpaque(true);
		Color background = UIManager.getColor("InternalFrame.activeTitleBackground");
		if (background != null)
			header.setBackground(background);
		header.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));
		super.add(header, BorderLayout.NORTH);
		setBorder(BorderFactory.createEtchedBorder());
	}

	@Override
	public Component add(Component component) {
		if (content != null)
			remove(content);
		content = component;
		super.add(component, BorderLayout.CENTER);
		revalidate();
		return component;
	}
}
