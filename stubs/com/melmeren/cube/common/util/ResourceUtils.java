package com.melmeren.cube.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the host framework's resource helpers.
 */
public class ResourceUtils {

	/**
	 * Writes text to file as UTF-8, making its folder first.
	 */
	public static void writeString2File(String text, File file) throws IOException {
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
