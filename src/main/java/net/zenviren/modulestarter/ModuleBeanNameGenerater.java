package net.zenviren.modulestarter;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;

/**
 * Names a bean that has no explicit name by its fully qualified class name, so that classes of the
 * same simple name in two modules don't clash. An explicit name stays.
 */
public class ModuleBeanNameGenerater extends AnnotationBeanNameGenerator {

	@Override
	protected String buildDefaultBeanName(BeanDefinition definition) {
		return definition.getBeanClassName();
	}
}
