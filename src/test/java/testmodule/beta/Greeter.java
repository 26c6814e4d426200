package testmodule.beta;

import org.springframework.stereotype.Component;

import testmodule.RunnerBase;

@Component
public class Greeter extends RunnerBase {
}
