package net.zenviren.cloud.config;

import java.io.IOException;
import java.util.Properties;

import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Stand-in for the maker's RefreshPropertiesMgr, which can't be had: the installed manager reads
 * the configuration again when a refresh is asked for.
 */
public class RefreshPropertiesMgr {

	private static RefreshPropertiesMgr propertiesMgr = new RefreshPropertiesMgr();

	public static void setPropertiesMgr(RefreshPropertiesMgr mgr) {
		propertiesMgr = mgr;
	}

	public static RefreshPropertiesMgr getPropertiesMgr() {
		return propertiesMgr;
	}

	/** Reads the configuration again through the installed manager and hands back the values. */
	public static RefreshValueBeansMgr refreshProperties(Environment environment) {
		RefreshValueBeansMgr refreshValueBeansMgr = new RefreshValueBeansMgr();
		propertiesMgr.loadProperties(environment, refreshValueBeansMgr);
		return refreshValueBeansMgr;
	}

	/** Filled by a subclass with the sources it reads; this one reads none. */
	protected void loadProperties(Environment environment, RefreshValueBeansMgr refreshValueBeansMgr) {
	}

	/** Each resource in turn, a later value replacing an earlier one. */
	protected void loadResourcesProperties(RefreshValueBeansMgr refreshValueBeansMgr, Resource[] resources)
			throws IOException {
		for (Resource resource : resources) {
			Properties properties = PropertiesLoaderUtils.loadProperties(resource);
			for (String key : properties.stringPropertyNames()) {
				refreshValueBeansMgr.putValue(key, properties.getProperty(key));
			}
		}
	}
}
