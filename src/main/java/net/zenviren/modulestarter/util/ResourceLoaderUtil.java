package net.zenviren.modulestarter.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Properties;

import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Finds and reads resources on the classpath, in files and at URLs.
 */
public class ResourceLoaderUtil {

	private static final ResourceLoaderUtil instance = new ResourceLoaderUtil();

	private final PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();

	public static ResourceLoaderUtil getInstance() {
		return instance;
	}

	public Resource[] getResources(String locationPattern) throws IOException {
		return resolver.getResources(locationPattern);
	}

	public Resource getResource(String location) {
		return resolver.getResource(location);
	}

	public Resource getUrlResource(String url) throws MalformedURLException {
		return new UrlResource(url);
	}

	public Properties loadProperties(Resource resource) throws IOException {
		return PropertiesLoaderUtils.loadProperties(resource);
	}

	/**
	 * Loads the file siblingName that lies beside resource, whose URL ends in fileName; null when
	 * there is no such file.
	 */
	public Properties loadSiblingProperties(Resource resource, String fileName, String siblingName) throws IOException {
		String url = resource.getURL().toString();
		if (!url.endsWith(fileName)) {
			return null;
		}
		Resource sibling = getUrlResource(url.substring(0, url.length() - fileName.length()) + siblingName);
		return sibling.exists() ? loadProperties(sibling) : null;
	}
}
