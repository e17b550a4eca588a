package sample.app;

import javax.jws.WebService;

/** Sample JAX-WS endpoint of the test application; its generic interface gives it a Signature attribute. */
@WebService
public class HelloService implements Comparable<HelloService> {
  public String hello(String name) {
    return "Hello " + name;
  }

  /**
   * Every instance compares equal; only the generic interface matters here.
   */
  public int compareTo(HelloService other) {
    return 0;
  }
}
