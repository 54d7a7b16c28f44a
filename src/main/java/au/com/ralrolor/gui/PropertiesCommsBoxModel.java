/*
 * Properties of the comms hub. It sends only Status frames besides the replies every
 * module gives, so the common rows of PropertiesModel are all it shows.
 */
package au.com.ralrolor.gui;

public class PropertiesCommsBoxModel extends PropertiesModel {

	private static final long serialVersionUID = 1L;
}
