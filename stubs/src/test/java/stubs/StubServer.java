package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Nacos server, the deploy server and the version report receiver, which can't be
 * had here. It serves files from a data folder:
 * - Nacos: GET /nacos/v1/cs/configs answers DATA_DIR/nacos/[tenant/]dataId; POST
 *   /nacos/v1/cs/configs/listener is held for its Long-Pulling-Timeout and answers no change.
 * - deploy server: POST /deploy/download/listResources and /deploy/download/getFile serve the files
 *   of DATA_DIR/deploy/projectName/version/ to a request signed with the login given at the start.
 * - version report: POST /version/report prints the JSON body it receives.
 * Start: java -cp target/test-classes stubs.StubServer PORT DATA_DIR [loginName:password]
 */
public class StubServer {

	/** The version reports received, in order. */
	public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
	private final HttpServer server;
	private final Path dataDir;
	private final String login;

	public StubServer(int port, Path dataDir, String login) throws IOException {
		this.dataDir = dataDir.toAbsolutePath().normalize();
		this.login = login;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/nacos/v1/cs/configs", this::nacosConfig);
		server.createContext("/nacos/v1/cs/configs/listener", this::nacosListener);
		server.createContext("/deploy/download/listResources", this::listResources);
		server.createContext("/deploy/download/getFile", this::getFile);
		server.createContext("/version/report", this::report);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new StubServer(Integer.parseInt(args[0]), Paths.get(args[1]), args.length > 2 ? args[2] : null);
		System.out.println("StubServer listening on 127.0.0.1:" + args[0]);
	}

	public void stop() {
		server.stop(0);
	}

	private void nacosConfig(HttpExchange ex) throws IOException {
		Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
		String tenant = q.getOrDefault("tenant", "");
		// Unlike Nacos, which looks a config up by dataId, group and tenant and rejects a request
		// without a group, this stub ignores group entirely.
		Path file = inside(dataDir.resolve("nacos"), tenant, q.getOrDefault("dataId", ""));
		log(ex, q.toString());
		if (file == null || !Files.isRegularFile(file)) {
			answer(ex, 404, "config data not exist".getBytes(StandardCharsets.UTF_8));
		} else {
			answer(ex, 200, Files.readAllBytes(file));
		}
	}

	/**
	 * Unlike Nacos, which compares the MD5s sent in the Listening-Configs body and answers at once
	 * with the changed dataIds, this stub discards the body and always answers with no change.
	 */
	private void nacosListener(HttpExchange ex) throws IOException {
		read(ex);
		log(ex, "");
		String timeout = ex.getRequestHeaders().getFirst("Long-Pulling-Timeout");
		if (timeout != null && !"true".equals(ex.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup"))) {
			try {
				Thread.sleep(Long.parseLong(timeout));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		answer(ex, 200, new byte[0]);
	}

	private void listResources(HttpExchange ex) throws IOException {
		Map<String, String> form = parse(read(ex));
		log(ex, form.get("projectName") + " " + form.get("version"));
		if (!signed(form)) {
			answer(ex, 200, "{\"code\":10001,\"msg\":\"wrong login or sign\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Path dir = inside(dataDir.resolve("deploy"), form.get("projectName"), form.get("version"));
		List<String> files = new ArrayList<>();
		if (dir != null && Files.isDirectory(dir)) {
			try (Stream<Path> s = Files.list(dir)) {
				for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
					files.add(String.format("{\"name\":\"%s\",\"parent\":\"\",\"length\":%d,\"time\":%d}",
							f.getFileName().toString().replace("\\", "\\\\").replace("\"", "\\\""), Files.size(f),
							Files.getLastModifiedTime(f).toMillis()));
				}
			}
		}
		String json = "{\"code\":10000,\"data\":{\"files\":[" + String.join(",", files) + "]}}";
		answer(ex, 200, json.getBytes(StandardCharsets.UTF_8));
	}

	private void getFile(HttpExchange ex) throws IOException {
		Map<String, String> form = parse(read(ex));
		log(ex, form.get("projectName") + " " + form.get("version") + " " + form.get("fileName"));
		Path dir = inside(dataDir.resolve("deploy"), form.get("projectName"), form.get("version"));
		Path file = dir == null ? null : inside(dir, form.getOrDefault("parent", ""), form.get("fileName"));
		if (!signed(form)) {
			answer(ex, 403, new byte[0]);
		} else if (file == null || !Files.isRegularFile(file)) {
			answer(ex, 404, new byte[0]);
		} else {
			answer(ex, 200, Files.readAllBytes(file));
		}
	}

	private void report(HttpExchange ex) throws IOException {
		String body = new String(read(ex), StandardCharsets.UTF_8);
		reports.add(body);
		System.out.println("version report: " + body);
		answer(ex, 200, "{}".getBytes(StandardCharsets.UTF_8));
	}

	/** md5 of the values in the order sent, loginName and sign left out, then the password. */
	private boolean signed(Map<String, String> form) {
		if (login == null || !login.substring(0, login.indexOf(':')).equals(form.get("loginName"))) {
			return false;
		}
		StringBuilder sb = new StringBuilder();
		form.forEach((k, v) -> {
			if (!k.equals("loginName") && !k.equals("sign")) {
				sb.append(v);
			}
		});
		sb.append(login.substring(login.indexOf(':') + 1));
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString().equals(form.get("sign"));
		} catch (Exception e) {
			return false;
		}
	}

	/** base/first/second, or null when it leads out of base or a part is missing. */
	private static Path inside(Path base, String first, String second) {
		if (first == null || second == null) {
			return null;
		}
		Path p = base.resolve(first).resolve(second).normalize();
		return p.startsWith(base) && !p.equals(base) ? p : null;
	}

	private static Map<String, String> parse(byte[] body) throws IOException {
		return parse(new String(body, StandardCharsets.UTF_8));
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> map = new LinkedHashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
						i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static byte[] read(HttpExchange ex) throws IOException {
		try (InputStream is = ex.getRequestBody()) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			for (int i = is.read(buff); i != -1; i = is.read(buff)) {
				bos.write(buff, 0, i);
			}
			return bos.toByteArray();
		}
	}

	private static void log(HttpExchange ex, String what) {
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + what);
	}

	private static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
