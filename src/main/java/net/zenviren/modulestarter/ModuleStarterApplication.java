/*
 * Starts the application by setting up Nacos logging and loading all module properties, then
 * running Spring with the start classes that ModuleConfigManager reports as primary sources. The
 * module properties are loaded before the start classes are requested. Before the context is
 * refreshed, an initializer swaps in ModuleBeanNameGenerater as the bean name generator. Once run
 * returns, the post-start runners are invoked on the live context. Only then is the
 * version-reporting thread started.
 */
package net.zenviren.modulestarter;

import java.lang.reflect.Method;
import java.util.Arrays;

import net.zenviren.cloud.spring.SpringUtil;
import net.zenviren.modulestarter.module.ModuleConfigManager;
import net.zenviren.modulestarter.util.NacosUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.BeanNameGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class ModuleStarterApplication {
	private static final Logger log = LoggerFactory.getLogger(ModuleStarterApplication.class);

	public static void main(String[] args) {
		NacosUtil.initNacosLog4jConfig();
        ModuleConfigManager.getInstance().loadAllModuleProperties();
        
        Class<?>[] startClass = ModuleConfigManager.getInstance().getAllStartClass();
		// Logs the primary sources so the set of modules that took part in startup shows up in the
		// log.
		log.info("SpringApplication startClass="+Arrays.toString(startClass));
		SpringApplication springapp = new SpringApplication(
				ModuleConfigManager.getInstance().getAllStartClass());
		// Initializers run before the context is refreshed, so the custom generator is in place
		// before scanned bean definitions are named.
		springapp.addInitializers(new ApplicationContextInitializer<ConfigurableApplicationContext>() {
			@Override
			public void initialize(ConfigurableApplicationContext applicationContext) {
                try
                {
                	// The method is found by reflection because ConfigurableApplicationContext
                	// does not declare setBeanNameGenerator; only some concrete context classes
                	// do.
                	Class<? extends ConfigurableApplicationContext> cls = applicationContext.getClass();
                	Method method = cls.getMethod("setBeanNameGenerator", BeanNameGenerator.class);
                	if(method!=null)
                	{
                		method.invoke(applicationContext, new ModuleBeanNameGenerater());
                		log.info("setBeanNameGenerator success! cls="+applicationContext.getClass());
                	}
                }
                catch(Exception e)
                {
                	// If the concrete context class has no such method, getMethod throws and the
                	// error is only logged, so startup goes on with the default bean naming.
                	log.error("setBeanNameGenerator error！",e);
                }
			}
		});
		// run creates and refreshes the context, and the ready context is then passed to the
		// post-start hook.
		ApplicationContext ctx = springapp.run(args);
		SpringUtil.invokeAfterStartedRunner(ctx);
		ModuleConfigManager.getInstance().startReportVersionThread();
	}
}
