package net.zenviren.cloud.spring;

/**
 * Stand-in for the maker's after-started runner interface, which can't be had: a bean that
 * implements it is called once the application has started.
 */
public interface AfterStartedRunner {

	void afterStarted();
}
