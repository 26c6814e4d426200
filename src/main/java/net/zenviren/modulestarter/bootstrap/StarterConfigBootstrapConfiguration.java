/*
 * Registers StarterPropertySourceLocator as a bean, and while doing so installs
 * ModuleRefreshPropertiesMgr as the global refresh manager, so later property refreshes use the
 * module-aware reload.
 */
package net.zenviren.modulestarter.bootstrap;

import net.zenviren.cloud.config.RefreshPropertiesMgr;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class StarterConfigBootstrapConfiguration { 
	
	@Bean
	public StarterPropertySourceLocator starterPropertySourceLocator(ApplicationContext applicationContext)
	{
		StarterPropertySourceLocator starterPropertySourceLocator = new StarterPropertySourceLocator(applicationContext);
		RefreshPropertiesMgr.setPropertiesMgr(new ModuleRefreshPropertiesMgr());
		return starterPropertySourceLocator;
	}
}
