package net.zenviren.modulestarter.bootstrap;

import java.util.Map;

import org.springframework.core.env.MapPropertySource;

/**
 * The properties of one configuration file, named by its URL.
 */
public class StarterPropertySource extends MapPropertySource {

	public StarterPropertySource(String name, Map<String, Object> source) {
		super(name, source);
	}
}
