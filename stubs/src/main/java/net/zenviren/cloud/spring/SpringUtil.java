package net.zenviren.cloud.spring;

import org.springframework.context.ApplicationContext;

/**
 * Stand-in for the maker's SpringUtil, which can't be had: only the members this project calls.
 */
public class SpringUtil {

	/** Calls every AfterStartedRunner bean of the context once. */
	public static void invokeAfterStartedRunner(ApplicationContext ctx) {
		for (AfterStartedRunner runner : ctx.getBeansOfType(AfterStartedRunner.class).values()) {
			runner.afterStarted();
		}
	}
}
