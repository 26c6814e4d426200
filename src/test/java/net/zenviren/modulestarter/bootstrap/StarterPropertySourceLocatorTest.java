package net.zenviren.modulestarter.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.zenviren.modulestarter.StarterProcess;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.StubServer;
import testmodule.ModuleFiles;

/**
 * One start with profile dev against the Nacos stand-in: modules beta and alpha (jars, in that
 * order by moduleVersion.config) and cur (a build folder, so developer mode is on), with
 * resources/proj-alpha/application.properties in the working folder.
 */
public class StarterPropertySourceLocatorTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static Path dir;
	private static Path data;
	private static StubServer nacos;
	private static StarterProcess starter;

	@BeforeClass
	public static void start() throws Exception {
		Path root = tmp.getRoot().toPath();
		dir = Files.createDirectories(root.resolve("work"));
		data = root.resolve("data");
		Files.write(dir.resolve("moduleVersion.config"), "proj-beta\nproj-alpha\n".getBytes());
		ModuleFiles.write(dir.resolve("resources/proj-alpha"), "application.properties", "key.override=resources\nshared.key=file\n");
		ModuleFiles.write(data.resolve("nacos"), "shared-a.properties", "from.nacos=a\nshared.key=nacos\n",
				"shared-b.properties", "from.nacos.b=1\n");
		int nacosPort = StarterProcess.freePort();
		nacos = new StubServer(nacosPort, data, null);
		starter = new StarterProcess(dir, Arrays.asList(
				ModuleFiles.write(root.resolve("alpha.jar"),
						"module.properties", "module.name=alpha\nmodule.startClass=testmodule.alpha.AlphaModule\n"
								+ "module.nacosSharedDataids=shared-a.properties, missing.properties\n",
						"version.properties", "version.projectName=proj-alpha\n",
						"application.properties", "key.profile=default\nkey.order=alpha\nkey.override=jar\n",
						"application-dev.properties", "key.profile=dev\n"),
				ModuleFiles.write(root.resolve("beta.jar"),
						"module.properties", "module.name=beta\nmodule.nacosSharedDataids=shared-b.properties,shared-a.properties\n",
						"version.properties", "version.projectName=proj-beta\n",
						"application.properties", "key.order=beta\n"),
				ModuleFiles.write(root.resolve("cur/target/classes"),
						"module.properties", "module.name=cur\n", "version.properties", "version.projectName=proj-cur\n")),
				"--nacos.addr=127.0.0.1:" + nacosPort, "--spring.profiles.active=dev");
		starter.waitFor("Started ModuleStarterApplication");
	}

	@AfterClass
	public static void stop() throws Exception {
		starter.close();
		nacos.stop();
	}

	@Test
	public void modulesNacosDataidsAreLoadedAtStart() throws Exception {
		assertTrue(starter.log().contains("sharedDataids=shared-b.properties,shared-a.properties,missing.properties"));
		assertEquals("a", starter.get("/probe/env?key=from.nacos"));
		assertEquals("1", starter.get("/probe/env?key=from.nacos.b"));
	}

	@Test
	public void profileFileWinsOverDefaultFile() throws Exception {
		assertEquals("dev", starter.get("/probe/env?key=key.profile"));
	}

	@Test
	public void earlierModuleWinsAndRepeatedKeyIsWarned() throws Exception {
		assertEquals("beta", starter.get("/probe/env?key=key.order"));
		assertTrue(starter.log().contains("配置文件中key值重复！key=key.order"));
	}

	@Test
	public void developerModeFileOverridesModuleFile() throws Exception {
		assertEquals("resources", starter.get("/probe/env?key=key.override"));
		assertEquals("file", starter.get("/probe/env?key=shared.key"));
	}

	@Test
	public void refreshReadsFilesThenNacosUntilAMissingDataid() throws Exception {
		Files.write(dir.resolve("resources/proj-alpha/application.properties"), "key.override=edited\nshared.key=file\n".getBytes());
		Files.write(data.resolve("nacos/shared-a.properties"), "from.nacos=b\nshared.key=nacos\n".getBytes());
		assertEquals("edited", starter.get("/probe/refresh?key=key.override"));
		assertEquals("b", starter.get("/probe/refresh?key=from.nacos"));
		assertEquals("nacos", starter.get("/probe/refresh?key=shared.key"));
		assertTrue(starter.waitFor("ModuleRefreshPropertiesMgr.loadProperties出错！").contains("missing.properties"));
	}
}
