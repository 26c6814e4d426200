package net.zenviren.modulestarter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsWritesMovesAndCopiesFiles() throws Exception {
		File root = tmp.getRoot();
		FileUtil.writeFile("a=1", new File(root, "w.txt").getPath());
		assertEquals("a=1", FileUtil.readFile(new File(root, "w.txt").getPath()));
		assertNull(FileUtil.readFile(new File(root, "none.txt").getPath()));

		Path jar = root.toPath().resolve("m.jar");
		try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar.toFile()))) {
			jos.putNextEntry(new JarEntry("META-INF/x/version.properties"));
			jos.write("version.projectName=工程".getBytes("UTF-8"));
		}
		assertEquals("工程", FileUtil.readJarProperties(jar, "version.properties", "UTF-8").getProperty("version.projectName"));
		assertNull(FileUtil.readJarProperties(root.toPath().resolve("none.jar"), "version.properties", "UTF-8"));

		Path org = Files.createDirectories(root.toPath().resolve("org/sub"));
		Files.write(org.resolve("f.txt"), "moved".getBytes());
		FileUtil.moveFile(root.toPath().resolve("org"), root.toPath().resolve("target"));
		assertEquals("moved", new String(Files.readAllBytes(root.toPath().resolve("target/sub/f.txt"))));
		assertFalse(Files.exists(org.resolve("f.txt")));

		FileUtil.copyFile(new File(root, "w.txt"), new File(root, "copy.txt"));
		assertEquals("a=1", FileUtil.readFile(new File(root, "copy.txt").getPath()));
	}

	@Test
	public void failedWriteOrCopyClosesTheTarget() throws Exception {
		File target = new File(tmp.getRoot(), "copy.txt");
		try {
			FileUtil.copyFile(new File(tmp.getRoot(), "none.txt"), target);
			fail();
		} catch (IOException e) {
		}
		try {
			FileUtil.writeFile("a=1", "/dev/full");
			fail();
		} catch (IOException e) {
		}
		List<String> open = openFiles();
		assertFalse(open.contains(target.getCanonicalPath()));
		assertFalse(open.contains("/dev/full"));
	}

	private static List<String> openFiles() throws IOException {
		List<String> files = new ArrayList<>();
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					files.add(Files.readSymbolicLink(fd).toString());
				} catch (IOException e) {
				}
			}
		}
		return files;
	}
}
