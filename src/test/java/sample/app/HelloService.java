package sample.app;

import javax.jws.WebService;

/** Sample JAX-WS endpoint of the test application. */
@WebService
public class HelloService {
  public String hello(String name) {
    return "Hello " + name;
  }
}
