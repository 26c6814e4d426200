package testmodule.beta;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/** Start class of the test module beta. */
@Configuration
@ComponentScan
public class BetaModule {
}
