package testmodule.alpha;

import net.zenviren.cloud.config.RefreshPropertiesMgr;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Lets a test read a value of the started application's Environment, or of a refresh, or close it. */
@RestController
public class ProbeController {

	@Autowired
	private Environment environment;
	@Autowired
	private ConfigurableApplicationContext context;

	@GetMapping("/probe/env")
	public String env(@RequestParam("key") String key) {
		return environment.getProperty(key);
	}

	@GetMapping("/probe/refresh")
	public String refresh(@RequestParam("key") String key) {
		return RefreshPropertiesMgr.refreshProperties(environment).getValue(key);
	}

	@GetMapping("/probe/close")
	public String close() {
		new Thread(context::close).start();
		return "closing";
	}
}
