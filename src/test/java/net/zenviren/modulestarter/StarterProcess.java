package net.zenviren.modulestarter;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/**
 * Starts ModuleStarterApplication.main in a child JVM, as the README's start command does: the
 * given working folder, module jars or folders on the classpath ahead of the program's own.
 */
public class StarterProcess implements AutoCloseable {

	public final Path dir;
	public final int port = freePort();
	private final Path log;
	private final Process process;

	public StarterProcess(Path dir, List<Path> modules, String... args) throws IOException {
		this.dir = dir;
		this.log = dir.resolve("starter.log");
		StringBuilder cp = new StringBuilder();
		for (Path m : modules) {
			cp.append(m.toAbsolutePath()).append(File.pathSeparator);
		}
		cp.append(System.getProperty("java.class.path"));
		List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Xmx256m", "-cp", cp.toString(), ModuleStarterApplication.class.getName(), "--server.port=" + port));
		cmd.addAll(Arrays.asList(args));
		process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(log.toFile()).start();
	}

	public static int freePort() {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String log() throws IOException {
		return new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
	}

	/** Waits until the log holds text; fails when the program ends or 90 seconds pass. */
	public String waitFor(String text) throws Exception {
		for (int i = 0; i < 900; i++) {
			String s = log();
			if (s.contains(text)) {
				return s;
			}
			if (!process.isAlive()) {
				break;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no '" + text + "' in the log:\n" + log());
	}

	public String get(String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		try (Scanner s = new Scanner(conn.getInputStream(), "UTF-8")) {
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	public boolean exited(int seconds) throws InterruptedException {
		return process.waitFor(seconds, TimeUnit.SECONDS);
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
