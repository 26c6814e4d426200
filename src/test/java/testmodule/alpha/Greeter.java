package testmodule.alpha;

import org.springframework.stereotype.Component;

import testmodule.RunnerBase;

@Component
public class Greeter extends RunnerBase {
}
