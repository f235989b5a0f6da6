/*
 * Accepts only regular files whose name ends in .jpg in any letter case, so PAGE1.JPG passes and a
 * folder named x.jpg does not.
 */
package unnamed;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the JPEG files that a camera app writes.
 */
public class RecentFileFilter implements FileFilter {
	@Override
	public boolean accept(File file) {
		return file.isFile() && file.getName().toLowerCase().endsWith(".jpg");
	}
}
