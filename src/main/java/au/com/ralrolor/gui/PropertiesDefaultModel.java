/*
 * Empty properties table, shown before a module is selected and for module types without a
 * properties model of their own.
 */
package au.com.ralrolor.gui;

public class PropertiesDefaultModel extends PropertiesModel {

	private static final long serialVersionUID = 1L;
}
