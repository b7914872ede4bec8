// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.util;

import java.io.File;

public class BambooFilenameUtils {
	public static boolean isPathAbsolute(String path) {
		return path != null && new File(path).isAbsolute();
	}
}
