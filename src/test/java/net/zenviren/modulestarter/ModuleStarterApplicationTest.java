package net.zenviren.modulestarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fasterxml.jackson.databind.ObjectMapper;

import stubs.StubServer;

public class ModuleStarterApplicationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsAndServesTheMemoryMonitor() throws Exception {
		Path dir = tmp.newFolder().toPath();
		int nacosPort = StarterProcess.freePort();
		StubServer nacos = new StubServer(nacosPort, dir.resolve("data"), null);
		try (StarterProcess p = new StarterProcess(dir, Collections.emptyList(), "--nacos.addr=127.0.0.1:" + nacosPort)) {
			String log = p.waitFor("Started ModuleStarterApplication");
			Map<?, ?> json = new ObjectMapper().readValue(p.get("/starter/monitor/memory"), Map.class);
			assertEquals(256, ((Map<?, ?>) json.get("heap")).get("max"));
			assertTrue(((Map<?, ?>) json.get("nonheap")).get("used") instanceof Integer);
			assertTrue((Integer) ((Map<?, ?>) json.get("thread")).get("threadCount") > 0);
			assertFalse(((Map<?, ?>) json.get("gc")).isEmpty());
			assertTrue(json.get("startTime").toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
			assertFalse(log, log.contains("ERROR"));
		} finally {
			nacos.stop();
		}
	}
}
