/*
 * Holds the key that marks the module's edit entry in menus.
 */
package ru.briledex.libreoffice.util;

public class MenuKeys {

	public static final String EDIT_IN_LIBREOFFICE_ONLINE = "edit-in-libreoffice-online";

}
