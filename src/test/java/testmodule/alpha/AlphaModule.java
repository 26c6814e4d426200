package testmodule.alpha;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/** Start class of the test module alpha. */
@Configuration
@ComponentScan
public class AlphaModule {
}
