package org.evrinor.dalsavik.ttp.auth;

import java.util.List;
import java.util.Map;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.helpers.CastUtils;
import org.apache.cxf.message.Message;

/**
 * Reads what the auth interceptors need from a CXF SOAP message.
 */
public class TTPSoapMessage {
    final private SoapMessage message;

    public TTPSoapMessage(SoapMessage message) {
        this.message = message;
    }

    /**
     * The first segment of the request path: a service at "/census/echo" belongs to "census".
     */
    public String getTool() {
        String uri = (String) message.get(Message.REQUEST_URI);
        return uri == null ? null : uri.replaceAll("^/+", "").split("/")[0];
    }

    /**
     * The values of the "Authorization" protocol header, or null when there is none.
     */
    public List<String> getAuthorizationHeaders() {
        Map<String, List<String>> headers = CastUtils.cast((Map<?, ?>) message.get(Message.PROTOCOL_HEADERS));
        return headers == null ? null : headers.get("Authorization");
    }
}
