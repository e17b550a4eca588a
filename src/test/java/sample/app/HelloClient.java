package sample.app;

import javax.xml.ws.Service;
import javax.xml.ws.WebServiceRef;

/** Sample JAX-WS client of the test application, with a runtime annotation of its own on the class. */
@WebServiceRef(name = "service/Hello", wsdlLocation = "http://localhost:8080/hello?wsdl")
public class HelloClient {
  @WebServiceRef(wsdlLocation = "http://localhost:8080/hello?wsdl")
  Service service;

  public String call(String name) {
    // The field is filled only by injection. While it is null, the call returns just the greeting.
    return new HelloService().hello(name) + (service == null ? "" : "!");
  }
}
