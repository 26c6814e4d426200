/*
 * Sets a system property that points Nacos logging at a log4j2 classpath file.
 */
package net.zenviren.modulestarter.util;

public class NacosUtil {

	public static void initNacosLog4jConfig() {
		System.setProperty("nacos.logging.config", "classpath:log4j2-nacos.xml");
	}

}
