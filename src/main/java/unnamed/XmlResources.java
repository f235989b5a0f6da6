/*
 * Exposes the generated id of the settings XML under this package.
 */
package unnamed;

import com.melvitor.documentscanner.R.xml;

/** XML resources. */
public final class XmlResources {
	public static final int settings = xml.settings;
}
