package net.zenviren.modulestarter.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.zenviren.modulestarter.StarterProcess;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.StubServer;
import testmodule.ModuleFiles;

/**
 * One start with modules alpha (jar), beta (build folder), gamma (not in moduleVersion.config),
 * one with an empty name and one that repeats alpha's name.
 */
public class ModuleConfigManagerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static StubServer nacos;
	private static StarterProcess starter;
	private static String log;

	@BeforeClass
	public static void start() throws Exception {
		Path root = tmp.getRoot().toPath();
		Path dir = Files.createDirectories(root.resolve("work"));
		Files.write(dir.resolve("moduleVersion.config"), "# order\nproj-beta\nproj-alpha\n".getBytes());
		List<Path> modules = Arrays.asList(
				ModuleFiles.write(root.resolve("alpha.jar"),
						"module.properties", "module.name=alpha\nmodule.startClass=testmodule.alpha.AlphaModule\n",
						"version.properties", "version.projectName=proj-alpha\n"),
				ModuleFiles.write(root.resolve("beta/target/classes"),
						"module.properties", "module.name=beta\nmodule.startClass=testmodule.beta.BetaModule\n",
						"version.properties", "version.projectName=proj-beta\n"),
				ModuleFiles.write(root.resolve("gamma.jar"), "module.properties", "module.name=gamma\n"),
				ModuleFiles.write(root.resolve("empty.jar"), "module.properties", "module.name=\n"),
				ModuleFiles.write(root.resolve("again.jar"), "module.properties", "module.name=alpha\n"));
		int nacosPort = StarterProcess.freePort();
		nacos = new StubServer(nacosPort, root.resolve("data"), null);
		starter = new StarterProcess(dir, modules, "--nacos.addr=127.0.0.1:" + nacosPort);
		starter.waitFor("runner ran: testmodule.alpha.Greeter");
		log = starter.waitFor("runner ran: testmodule.beta.Greeter");
	}

	@AfterClass
	public static void stop() throws Exception {
		starter.close();
		nacos.stop();
	}

	@Test
	public void modulesFollowModuleVersionConfigThenLoadOrder() {
		assertTrue(log, log.contains("所有模块排序结果：[beta(proj-beta), alpha(proj-alpha), gamma(null)]"));
		assertTrue(log, log.contains("modules=beta,alpha,gamma exists.alpha=true"));
	}

	@Test
	public void everyStartClassIsStartedAndBeansAreNamedByClass() {
		assertTrue(log, log.contains("startClass=[class net.zenviren.modulestarter.ModuleStarterApplication, "
				+ "class testmodule.beta.BetaModule, class testmodule.alpha.AlphaModule]"));
		assertEquals(1, log.split("runner ran: testmodule.alpha.Greeter ").length - 1);
		assertEquals(1, log.split("runner ran: testmodule.beta.Greeter ").length - 1);
	}

	@Test
	public void emptyAndRepeatedNamesAreLeftOut() {
		assertTrue(log, log.contains("module.name不能为空！"));
		assertTrue(log, log.contains("module.name重复！"));
	}

	@Test
	public void buildFolderTurnsOnDeveloperMode() {
		assertTrue(log, log.contains("该模块判断为当前项目工程！ModuleConfig{name='beta'"));
		assertTrue(log, log.contains("没有配置run.deployServer！"));
	}
}
