package net.zenviren.modulestarter.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;

import net.zenviren.modulestarter.StarterProcess;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.StubServer;
import testmodule.ModuleFiles;

/**
 * Developer mode (module cur is a build folder) with the dependency module alpha, against the
 * deploy server stand-in that holds proj-alpha 1.0 and proj-cur 1.0.
 */
public class ModuleConfigManagerDeployTest {

	private static final long SERVER_TIME = 1577836800000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Path dir;
	private List<Path> modules;
	private int port = StarterProcess.freePort();
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		Path root = tmp.getRoot().toPath();
		dir = Files.createDirectories(root.resolve("work"));
		Path data = root.resolve("data");
		ModuleFiles.write(data.resolve("deploy"), "proj-alpha/1.0/application.properties", "key.synced=yes\n",
				"proj-alpha/1.0/logo.txt", "server", "proj-cur/1.0/application.properties", "key.synced=cur\n");
		Files.setLastModifiedTime(data.resolve("deploy/proj-alpha/1.0/application.properties"), FileTime.fromMillis(SERVER_TIME));
		modules = Arrays.asList(
				ModuleFiles.write(root.resolve("alpha.jar"),
						"module.properties", "module.name=alpha\nmodule.startClass=testmodule.alpha.AlphaModule\n",
						"version.properties", "version.projectName=proj-alpha\nversion.tag=1.0\ngit.branch=main\nversion.buildTime=2026-12-01\n"),
				ModuleFiles.write(root.resolve("cur/target/classes"),
						"module.properties", "module.name=cur\n", "version.properties", "version.projectName=proj-cur\nversion.tag=1.0\n"));
		server = new StubServer(port, data, "dev:secret");
	}

	private StarterProcess start(String deployServer) throws Exception {
		Files.write(dir.resolve("moduleVersion.config"), ("run.deployServer=" + deployServer
				+ "\nversion.reportURL=http://127.0.0.1:" + port + "/version/report\n").getBytes());
		StarterProcess p = new StarterProcess(dir, modules, "--nacos.addr=127.0.0.1:" + port);
		p.waitFor("Started ModuleStarterApplication");
		return p;
	}

	@Test
	public void dependencyFilesAreDownloadedAndVersionsReported() throws Exception {
		Path res = dir.resolve("resources/proj-alpha");
		ModuleFiles.write(res, "logo.txt", "local");
		try (StarterProcess p = start("http://dev:secret@127.0.0.1:" + port)) {
			assertEquals("key.synced=yes\n", new String(Files.readAllBytes(res.resolve("application.properties"))));
			assertEquals(SERVER_TIME, Files.getLastModifiedTime(res.resolve("application.properties")).toMillis());
			assertEquals("yes", p.get("/probe/env?key=key.synced"));
			assertEquals("local", new String(Files.readAllBytes(res.resolve("logo.txt"))));
			assertFalse(Files.exists(dir.resolve("resources/proj-cur")));
			for (int i = 0; i < 100 && server.reports.isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertTrue(server.reports.toString(), server.reports.get(0).contains("{\"moduleName\":\"alpha\",\"projectName\":\"proj-alpha\","
					+ "\"gitBranch\":\"main\",\"versionTag\":\"1.0\",\"versionBuildTime\":\"2026-12-01\"}"));
			p.get("/probe/close");
			assertTrue("the report thread keeps the closed program alive", p.exited(30));
		} finally {
			server.stop();
		}
	}

	@Test
	public void wrongPasswordIsRefusedAndNothingWritten() throws Exception {
		try (StarterProcess p = start("http://dev:wrong@127.0.0.1:" + port)) {
			assertTrue(p.log().contains("listResources返回错误！"));
			assertFalse(Files.exists(dir.resolve("resources/proj-alpha")));
		} finally {
			server.stop();
		}
	}

	@Test
	public void nameLeavingTheFolderIsRefused() throws Exception {
		HttpServer deploy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		deploy.createContext("/deploy/download/listResources", ex -> {
			byte[] body = "{\"code\":10000,\"data\":{\"files\":[{\"name\":\"../escape.txt\",\"parent\":\"\",\"length\":1,\"time\":1}]}}".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		deploy.start();
		try (StarterProcess p = start("http://dev:secret@127.0.0.1:" + deploy.getAddress().getPort())) {
			assertTrue(p.log().contains("文件路径超出resources目录！name=../escape.txt"));
			assertFalse(Files.exists(dir.resolve("resources/escape.txt")));
		} finally {
			deploy.stop(0);
			server.stop();
		}
	}
}
