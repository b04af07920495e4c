// Stand-in for the lanritro integration server, which is not in this repo: only what the adapters use.
package de.lanritro.integration.logging.i18n;

/** Texts read from the properties file baseName on the class path. */
public class ResourceBundle {
	private final java.util.ResourceBundle bundle;

	private ResourceBundle(final java.util.ResourceBundle bundle) {
		this.bundle = bundle;
	}

	public static ResourceBundle getInstance(final String baseName) {
		return new ResourceBundle(java.util.ResourceBundle.getBundle(baseName.replace('/', '.')));
	}

	public String getString(final String key) {
		return bundle.getString(key);
	}
}
