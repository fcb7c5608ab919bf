package org.evrinor.dalsavik.ttp.example;

import java.util.List;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.evrinor.dalsavik.ttp.auth.AuthContext;
import org.evrinor.dalsavik.ttp.auth.KeycloakTTPAuthSoapInterceptor;
import org.evrinor.dalsavik.ttp.context.ThreadLocalContext;

/**
 * Does the host's part for the SOAP interceptor: publishes an echo service for the tools "census"
 * and "ledger" through Apache CXF on Undertow, each with a KeycloakTTPAuthSoapInterceptor, and runs
 * until it is stopped. The Keycloak settings come from the system properties in the README.
 */
public class SoapExample {
    public static final List<String> TOOLS = List.of("census", "ledger");

    @WebService(targetNamespace = "urn:ttp:example")
    public static class Echo {
        /**
         * Returns the text and the AuthContext that the interceptor published for this call.
         */
        public String echo(@WebParam(name = "text") String text) {
            return text + " / " + ThreadLocalContext.DEFAULT_INSTANCE.get(AuthContext.class);
        }
    }

    /**
     * Publishes the echo at baseUrl + "/TOOL/echo" for each tool.
     */
    public static List<Server> publish(String baseUrl) {
        return TOOLS.stream().map(tool -> {
            JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
            factory.setServiceBean(new Echo());
            factory.setAddress(baseUrl + "/" + tool + "/echo");
            factory.getInInterceptors().add(new KeycloakTTPAuthSoapInterceptor());
            return factory.create();
        }).toList();
    }

    public static void main(String[] args) throws InterruptedException {
        publish("http://localhost:8181");
        System.out.println("echo services at http://localhost:8181/{census,ledger}/echo; stop with Ctrl-C");
        Thread.currentThread().join();
    }
}
