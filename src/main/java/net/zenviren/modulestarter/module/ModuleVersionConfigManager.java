/*
 * Loads the "moduleVersion.config" file once into a lazily created singleton. Lines are split into
 * key=value attributes and module project-name entries, which keep their order in the file. The
 * URL getters prefer a value from the file and fall back to the JVM system property with the same
 * key. A read error is logged and keeps whatever was parsed before it.
 */
package net.zenviren.modulestarter.module;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模块版本配置管理
 */
public class ModuleVersionConfigManager {

	private static final Logger log = LoggerFactory.getLogger(ModuleVersionConfigManager.class);

	private ModuleVersionConfigManager() {}

	private static ModuleVersionConfigManager mvcmgr = null;

	/**
	 * The first call creates the instance and reads the file. Later calls return the same object
	 * without reading the file again.
	 */
	public static ModuleVersionConfigManager getInstance() {
		if(mvcmgr == null) {
			mvcmgr = new ModuleVersionConfigManager();
			mvcmgr.readModuleVersionConfig();
		}
		return mvcmgr;
	}

	private static final String deployServerKey = "run.deployServer";

	private static final String versionReportURLKey = "version.reportURL";
	
	private List<ModuleVersionConfig> mcfList = new ArrayList<>();

	private Map<String, String> attrMap = new HashMap<>();

	String getDeployServerUrl() {
		if(attrMap.containsKey(deployServerKey)) {
			return attrMap.get(deployServerKey);
		}
		// Returns null when neither the file nor a system property sets the key.
		return System.getProperty(deployServerKey);
	}

	String getVersionReportServerUrl() {
		if(attrMap.containsKey(versionReportURLKey)) {
			return attrMap.get(versionReportURLKey);
		}
		return System.getProperty(versionReportURLKey);
	}

	List<ModuleVersionConfig> getModuleVersionConfigList(){
		// Returns the live list rather than a copy. The list is empty when the file is missing or
		// has no module rows.
		return mcfList;
	}

	private void readModuleVersionConfig() {
		try {
			// The relative path is resolved against the process working directory.
			Path confpath = Paths.get("moduleVersion.config");
			if(!Files.exists(confpath)) {
				log.info("没有找到moduleVersion.config配置文件，模块使用随机排序！");
			}else {
				List<String> moduleconfiglist = Files.readAllLines(confpath);
				for(String row : moduleconfiglist) {
					row = row.trim();
					// Skips blank lines and lines that start with # after trimming.
					if(row.startsWith("#") || row.length() <= 0) {
						continue;
					}

					// key=value 行为属性，其余行的第一列为模块项目名
					if(row.contains("=")) {
						// Splits at the first =, so "a=b=c" gives key "a" and value "b=c". Spaces
						// around the = are kept.
						int i = row.indexOf("=");
						attrMap.put(row.substring(0, i), row.substring(i+1));
					}else {
						String[] sarr = row.split(",");
						if(sarr.length >= 1) {
							ModuleVersionConfig mc = new ModuleVersionConfig();
							// Only the first comma-separated column is used, so "core, 1.0" gives
							// the project name "core".
							mc.setProjectName(sarr[0].trim());
							mcfList.add(mc);
						}

					}
				}
			}

		} catch (Exception e) {
			log.error("readModuleVersionConfig出错！", e);
		}

	}

}
