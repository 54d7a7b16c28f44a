/*
 * Look-and-feel settings of the client: the selected look and feel with its Plastic theme and tab
 * style, the global JGoodies options and the toolbar hints. createDefault gives the values the
 * frame starts with; MainFrame and FirmwareUpgradeHandler read them in their configureUI methods.
 */
package au.com.ralrolor.gui;

import com.jgoodies.looks.BorderStyle;
import com.jgoodies.looks.HeaderStyle;
import com.jgoodies.looks.plastic.PlasticLookAndFeel;
import com.jgoodies.looks.plastic.PlasticTheme;
import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;

import javax.swing.LookAndFeel;

public final class Settings {

	private LookAndFeel selectedLookAndFeel;
	private PlasticTheme selectedTheme;
	private String plasticTabStyle;
	private boolean plasticHighContrastFocusEnabled;
	private boolean useNarrowButtons;
	private boolean tabIconsEnabled;
	private boolean popupDropShadowEnabled;
	private HeaderStyle toolBarHeaderStyle;
	private BorderStyle toolBarPlasticBorderStyle;
	private BorderStyle toolBarWindowsBorderStyle;
	private Boolean toolBar3DHint;

	private Settings() {
	}

	/** Plastic XP with the default Plastic theme and a single-line toolbar header. */
	public static Settings createDefault() {
		Settings settings = new Settings();
		settings.selectedLookAndFeel = new PlasticXPLookAndFeel();
		settings.selectedTheme = PlasticLookAndFeel.createMyDefaultTheme();
		settings.plasticTabStyle = PlasticLookAndFeel.TAB_STYLE_DEFAULT_VALUE;
		settings.plasticHighContrastFocusEnabled = false;
		settings.useNarrowButtons = true;
		settings.tabIconsEnabled = true;
		settings.popupDropShadowEnabled = false;
		settings.toolBarHeaderStyle = HeaderStyle.SINGLE;
		settings.toolBarPlasticBorderStyle = null;
		settings.toolBarWindowsBorderStyle = null;
		settings.toolBar3DHint = null;
		return settings;
	}

	public LookAndFeel getSelectedLookAndFeel() {
		return selectedLookAndFeel;
	}

	/**
	 * Instantiates the look and feel class with the given full name. A class that cannot be
	 * loaded or created is reported and the current selection is kept.
	 */
	public void setSelectedLookAndFeel(String className) {
		try {
			selectedLookAndFeel = (LookAndFeel) Class.forName(className).newInstance();
		} catch (Exception e) {
			System.out.println("Can't create look and feel " + className + ": " + e);
		}
	}

	public PlasticTheme getSelectedTheme() {
		return selectedTheme;
	}

	public String getPlasticTabStyle() {
		return plasticTabStyle;
	}

	public boolean isPlasticHighContrastFocusEnabled() {
		return plasticHighContrastFocusEnabled;
	}

	public boolean isUseNarrowButtons() {
		return useNarrowButtons;
	}

	public boolean isTabIconsEnabled() {
		return tabIconsEnabled;
	}

	public boolean isPopupDropShadowEnabled() {
		return popupDropShadowEnabled;
	}

	public HeaderStyle getToolBarHeaderStyle() {
		return toolBarHeaderStyle;
	}

	public BorderStyle getToolBarPlasticBorderStyle() {
		return toolBarPlasticBorderStyle;
	}

	public BorderStyle getToolBarWindowsBorderStyle() {
		return toolBarWindowsBorderStyle;
	}

	public Boolean getToolBar3DHint() {
		return toolBar3DHint;
	}
}
