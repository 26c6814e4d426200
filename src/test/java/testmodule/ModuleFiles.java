package testmodule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Writes a test module: a jar when the path ends in .jar, else a folder, holding the given files
 * (name, content, name, content, ...).
 */
public class ModuleFiles {

	public static Path write(Path path, String... files) throws IOException {
		Files.createDirectories(path.getParent());
		if (path.toString().endsWith(".jar")) {
			try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(path.toFile()))) {
				for (int i = 0; i < files.length; i += 2) {
					jos.putNextEntry(new JarEntry(files[i]));
					jos.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
				}
			}
		} else {
			for (int i = 0; i < files.length; i += 2) {
				Files.createDirectories(path.resolve(files[i]).getParent());
				Files.write(path.resolve(files[i]), files[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return path;
	}
}
