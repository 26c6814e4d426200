/*
 * Reloads refreshable properties from the sources that StarterPropertySourceLocator gathered
 * during startup. Local file: resources are loaded first, and each Nacos shared data id is then
 * fetched through the Nacos HTTP config endpoint, using the nacos.addr and nacos.namespace
 * settings. Each source is passed on its own to the inherited loadResourcesProperties, so sources
 * are applied in that order.
 */
package net.zenviren.modulestarter.bootstrap;

import net.zenviren.cloud.config.RefreshPropertiesMgr;
import net.zenviren.cloud.config.RefreshValueBeansMgr;
import net.zenviren.modulestarter.util.ResourceLoaderUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;

public class ModuleRefreshPropertiesMgr extends RefreshPropertiesMgr{
	private static final Logger log = LoggerFactory.getLogger(ModuleRefreshPropertiesMgr.class);
	
	protected void loadProperties(Environment environment,RefreshValueBeansMgr refreshValueBeansMgr) 
	{
		try {
			String nacosAddr = environment.getProperty("nacos.addr");
			String nacosNamespace = environment.getProperty("nacos.namespace");
			//先本地文件再远程配置
			for(String resUrl : StarterPropertySourceLocator.getPropertyResourceList())
			{
				// Only file: URLs are reloaded here, so bootstrap and application files packed
				// inside jars (jar: URLs) are skipped.
				if(resUrl.startsWith("file:"))
				{
					Resource res = ResourceLoaderUtil.getInstance().getUrlResource(resUrl);
					loadResourcesProperties(refreshValueBeansMgr,new Resource[] {res});
				}
			}
			for(String dataid : StarterPropertySourceLocator.getNacosDataidSet())
			{
				dataid = dataid.trim();
				// Blank data ids are skipped, so a stray comma yields no request.
				if(dataid.length()>0)
				{
					String url = String.format("http://%s/nacos/v1/cs/configs?tenant=%s&dataId=%s&group=DEFAULT_GROUP", nacosAddr,nacosNamespace,dataid);
					loadResourcesProperties(refreshValueBeansMgr,new Resource[] {ResourceLoaderUtil.getInstance().getUrlResource(url)});
				}
			}
		}
		catch(Exception e)
		{
			// Both loops share this one try, so one failing source stops every source after it and
			// is only logged.
			log.error("ModuleRefreshPropertiesMgr.loadProperties出错！",e);
		}
	}

}
