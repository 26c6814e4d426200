package testmodule;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import net.zenviren.cloud.spring.AfterStartedRunner;
import net.zenviren.common.util.Global;

import org.springframework.beans.factory.BeanNameAware;

/**
 * A test module's after-started runner: it prints its bean name, the modules in Global's
 * ModulePropertiesList and whether module.exists.alpha is set.
 */
public abstract class RunnerBase implements AfterStartedRunner, BeanNameAware {

	private String beanName;

	@Override
	public void setBeanName(String name) {
		beanName = name;
	}

	@Override
	public void afterStarted() {
		List<Properties> list = (List<Properties>) Global.getAttr("ModulePropertiesList");
		System.out.println("runner ran: " + beanName + " modules="
				+ list.stream().map(p -> p.getProperty("module.name")).collect(Collectors.joining(","))
				+ " exists.alpha=" + System.getProperty("module.exists.alpha"));
	}
}
