/*
 * Builds one composite property source whose order follows the module order from
 * ModuleConfigManager. locate takes the bootstrap sources already in the environment and merges
 * the Nacos shared data ids from them and from every module into one ordered set. It writes that
 * set back into the source map and into NacosConfigProperties. It then appends the application
 * properties for each active profile, then for the default, with the matching classpath files
 * sorted by module. The data ids and resource URLs it finds go into static sets that
 * ModuleRefreshPropertiesMgr reads on refresh.
 */
package net.zenviren.modulestarter.bootstrap;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.zenviren.common.util.BasicUtil;
import net.zenviren.common.util.StringUtil;
import net.zenviren.modulestarter.module.ModuleConfig;
import net.zenviren.modulestarter.module.ModuleConfigManager;
import net.zenviren.modulestarter.util.ResourceLoaderUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.alibaba.nacos.NacosConfigProperties;
import org.springframework.cloud.bootstrap.config.PropertySourceLocator;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.Resource;

@Order(0)
/**
 * 配置文件的读取顺序在此控制，
 * bootstrap.properties,application.properties以及nacos-config文件，
 * 是按模块进行排序的
 */
public class StarterPropertySourceLocator implements PropertySourceLocator {

	private static final Logger log = LoggerFactory.getLogger(StarterPropertySourceLocator.class);
	private static final String SharedDataidsKey = "spring.cloud.nacos.config.shared-dataids";
	/**
	 * Maps each property key to the names of every source that defined it, so a second definition
	 * can be reported.
	 */
	private Map<String, List<String>> prepKeyMap = new ConcurrentHashMap<>();
	private ApplicationContext applicationContext;
	/**
	 * Static so the ids outlive the locator and can be read by ModuleRefreshPropertiesMgr; the
	 * linked set keeps first-seen order and drops repeats.
	 */
	private static Set<String> nacosDataidSet = new LinkedHashSet<>();
	/**
	 * Holds the URL strings of the bootstrap and application files found, in discovery order.
	 */
	private static Set<String> propertyResourceList = new LinkedHashSet<>();
	
	static Set<String> getNacosDataidSet()
	{
		return nacosDataidSet;
	}
	
	static Set<String> getPropertyResourceList()
	{
		return propertyResourceList;
	}

	public StarterPropertySourceLocator(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	@Override
	public PropertySource<?> locate(Environment environment) {
		CompositePropertySource composite = new CompositePropertySource("Starter");		
		List<ModuleConfig> mcList = ModuleConfigManager.getInstance().getAllSorttedModuleConfig();
		ConfigurableEnvironment confenv = (ConfigurableEnvironment) environment;
		confenv.getPropertySources().forEach(ps -> {
			// Matches both the plain bootstrap file and profile variants such as bootstrap-dev.
			if (ps.getName().contains("bootstrap.properties") || ps.getName().contains("bootstrap-")) {
				// Each match is added at the front, so a bootstrap source met later takes
				// precedence over one met earlier.
				composite.addFirstPropertySource(ps);
				checkDuplicateProperty((Map) ps.getSource(), ps.getName());
				log.info("加载配置文件! name=" + ps.getName() + "; source=" + ps.getSource());
				this.findBootstrapProperties(ps.getName());

				Object nacosAddr = ps.getProperty("nacos.addr");
				Object nacosNamespace = ps.getProperty("nacos.namespace");
				Set<String> dataidset = new LinkedHashSet<>();
				// Ids from the bootstrap file come first, then each module's in sorted order; for
				// example "a,b" plus a module's "b, c" gives a,b,c.
				splitAndAdd(dataidset,ps.getProperty(SharedDataidsKey));
				for (ModuleConfig mc : mcList) 
				{
					splitAndAdd(dataidset,mc.getNacosSharedDataids());
				}
				nacosDataidSet.addAll(dataidset);
				Map map = (Map) ps.getSource();
				// The merged list overwrites the key in the source map itself, so later reads of
				// this source see every module's ids.
				map.put(SharedDataidsKey, StringUtil.join(new ArrayList<>(dataidset), ","));
				NacosConfigProperties nacosConfigProperties = applicationContext.getBean(NacosConfigProperties.class);
				if (nacosConfigProperties != null) {
					// 设置NacosConfigProperties的sharedDataids属性为新的dataids
					nacosConfigProperties.setSharedDataids(StringUtil.join(new ArrayList<>(dataidset), ","));
				}
				log.info("Nacos配置！addr=" + nacosAddr + "; namespace=" + nacosNamespace + "; sharedDataids="
						+ ps.getProperty(SharedDataidsKey));
			}
		});
		
		// For active profiles dev and test the names tried are application-dev, application-test,
		// then application; being appended in that order, profile values win over the default
		// file.
		String[] profilesArr = environment.getActiveProfiles();
		Set<String> profileList = new LinkedHashSet<>();
		for(String p : profilesArr)
		{
			profileList.add("-"+p);//profile文件在默认文件之前加入
		}
		profileList.add("");//默认文件
		this.addApplicationPropertySource(composite,profileList);
				
		return composite;
	}
	
	/**
	 * Splits on commas, trims each part and drops empty ones; a null value adds nothing.
	 */
	private void splitAndAdd(Set<String> dataidset,Object dataids)
	{
		if(dataids!=null)
		{
			String[] arr = dataids.toString().split(",");
			for(String s : arr)
			{
				s = s.trim();
				if(BasicUtil.isNotEmpty(s))
				{
					dataidset.add(s);
				}
			}
		}
	}

	/**
	 * 查找后缀fileName的所有文件，以便后面加载配置文件
	 */
	private void findBootstrapProperties(String fileName) {
		try {
			int i = fileName.indexOf("bootstrap");
			int j = fileName.indexOf(".properties");
			// For a name ending in [classpath:/bootstrap-dev.properties], j+11 keeps the 11
			// characters of ".properties", giving bootstrap-dev.properties; a name without both
			// markers throws here and is only logged.
			fileName = fileName.substring(i, j + 11);
			// The classpath*: prefix returns every match across jars and directories, not just the
			// first.
			String name = "classpath*:/" + fileName;// classpath*能找到多个文件
			Resource[] resources = ResourceLoaderUtil.getInstance().getResources(name);
			for (Resource r : resources) {
				String rname = r.getURL().toString();
				propertyResourceList.add(rname);
				log.debug("查找到bootstrap.properties文件：" + rname);
			}
		} catch (Exception e) {
			log.error("findBootstrapProperties出错！fileName=" + fileName, e);
		}
	}

	private void addApplicationPropertySource(CompositePropertySource composite,Set<String> profilesSet) 
	{
		try
		{
			for(String profile : profilesSet)
			{
				String fileName = "application"+profile+".properties";
				String name = "classpath*:/" + fileName;// classpath*能找到多个文件
				Resource[] resources = ResourceLoaderUtil.getInstance().getResources(name);
				List<Resource> sortResList = sortResources(resources,fileName);
				log.debug(fileName+"文件排序！"+sortResList);
				for(Resource r : sortResList)
				{
					String rname = r.getURL().toString();
					propertyResourceList.add(rname);
					Properties properties = ResourceLoaderUtil.getInstance().loadProperties(r);
					StarterPropertySource sps = new StarterPropertySource(rname,propertiesToMap(properties,r.getURL()));
					// addPropertySource appends, so a file earlier in the sorted list takes
					// precedence over later ones.
					composite.addPropertySource(sps);
					log.info("成功加载application.properties配置文件! file=" + r.getURL());
				}
			}
		}
		catch(Exception e)
		{
			log.error("addApplicationPropertySource出错！profilesSet="+profilesSet,e);
		}
	}
	
	/**
	 * Orders directory files by module, each followed by its developer-mode user file, then
	 * unmatched directory files. Jar files follow in module-name order, then unmatched jars. An
	 * empty array gives an empty list.
	 */
	private List<Resource> sortResources(Resource[] resarr,String fileName) throws Exception
	{
		List<Resource> reslist = new ArrayList<>();
		if(resarr.length>0)
		{
			List<ModuleConfig> mcList = ModuleConfigManager.getInstance().getAllSorttedModuleConfig();
			Map<String,Resource> moduleResMap = new LinkedHashMap<>();
			Map<String,Resource> moduleJarMap = new LinkedHashMap<>();
			for (Resource r : resarr) 
			{
				String url = r.getURL().toString();
				if(r.getURI().getScheme().equals("jar"))//jar包中的配置文件
				{
					// A jar file is keyed by the module.name of its sibling module.properties,
					// otherwise by its URL; two jars with the same module name keep only the later
					// one.
					Properties modulePrep = ResourceLoaderUtil.getInstance().loadSiblingProperties(r,fileName,"module.properties");
					if(modulePrep!=null)//同目录下有module.properties时按模块名归类
					{
						String moduleName = modulePrep.getProperty("module.name");
						moduleJarMap.put(moduleName, r);
					}
					else {
						moduleJarMap.put(url, r);
					}
				}
				else if(url.endsWith("/target/classes/"+fileName))//本地调试模式当前项目编译在target目录中
				{
					// The file compiled into this project's own target/classes is kept under a
					// fixed key and matched to the module marked as the current project.
					moduleResMap.put("currentProject", r);
				}
				else
				{
					if(url.contains("/resources/"))//本地调试模式各模块properties编译在resources目录中
					{
						// Keyed by the file's parent directory path, which is compared with each
						// module's version project name below.
						String projectName = r.getFile().getParent();
						moduleResMap.put(projectName, r);
					}
					else
					{
						moduleResMap.put(url, r);
					}
				}
			}
			for(ModuleConfig mc : mcList)
			{
				String projectName = mc.getVersionProjectName();
				if(moduleResMap.containsKey(projectName))//本地调试模式
				{
					reslist.add(moduleResMap.get(projectName));//排序
					// Removing the match leaves only unmatched files for the append after the
					// loop.
					moduleResMap.remove(projectName);
				}
				else if(mc.isCurrentProject() && moduleResMap.containsKey("currentProject"))
				{
					reslist.add(moduleResMap.get("currentProject"));//排序
					moduleResMap.remove("currentProject");
				}
				//加载用户配置文件
				if(ModuleConfigManager.getInstance().isDeveloperMode() && projectName!=null)
				{
					// The relative path resolves against the working directory, so a user file at
					// resources/<project>/<fileName> is added right after that module's own file.
					Path appPath = Paths.get("resources").resolve(projectName).resolve(fileName);//file:/c:/xxxx/application.properties
					if(Files.exists(appPath))
					{
						reslist.add(ResourceLoaderUtil.getInstance().getResource(appPath.toAbsolutePath().toUri().toString()));
					}
				}
			}
			// Directory files that matched no module follow in the order they were found.
			reslist.addAll(moduleResMap.values());
			
			for(ModuleConfig mc : mcList)
			{
				String moduleName = mc.getName();
				if(moduleJarMap.containsKey(moduleName))
				{
					reslist.add(moduleJarMap.get(moduleName));//排序
					moduleJarMap.remove(moduleName);
				}
			}
			// Jar files whose module name matched no module config come last.
			reslist.addAll(moduleJarMap.values());
		}
		return reslist;
	}
	
	private Map<String, Object> propertiesToMap(Properties properties, URL fileURL) {
		Map<String, Object> result = new LinkedHashMap<>(16);
		Enumeration<String> keys = (Enumeration<String>) properties.propertyNames();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			String value = properties.getProperty(key);
			if (value != null) {
				// Values are trimmed, so "x " is stored as "x".
				result.put(key, value.trim());
			} else {
				result.put(key, null);
			}
		}
		// The file URL is recorded as the source of every key, so a key also defined in a
		// bootstrap file or an earlier application file is reported.
		this.checkDuplicateProperty(result, fileURL.toString());
		return result;
	}
	
	private void checkDuplicateProperty(Map map,String fileName)
	{
		// Each key appends this source's name; from the second name on, a warning lists every
		// source that defined the key.
		map.forEach((k,v) -> {
			String key = k.toString();
			List<String> urls = prepKeyMap.get(key);
			if(urls==null)
			{
				urls = new ArrayList<>();
				prepKeyMap.put(key, urls);
			}
			urls.add(fileName);
			if(urls.size()>1)
			{
				log.warn("配置文件中key值重复！key="+key+"; urls="+urls);
			}
		});
	}
}
