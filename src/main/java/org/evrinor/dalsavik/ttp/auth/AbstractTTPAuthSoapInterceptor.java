package org.evrinor.dalsavik.ttp.auth;

import java.util.List;

import javax.naming.AuthenticationException;

import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;
import org.evrinor.dalsavik.ttp.context.ThreadLocalContext;

/**
 * Runs in PRE_INVOKE, on the thread that then calls the service. A failed authorization becomes a
 * client SOAP fault that carries the exception's message.
 */
public abstract class AbstractTTPAuthSoapInterceptor extends AbstractSoapInterceptor {
    public AbstractTTPAuthSoapInterceptor() {
        super(Phase.PRE_INVOKE);
    }

    protected abstract boolean shouldHandle(TTPSoapMessage msg);

    protected abstract AuthContext authorizeHeader(TTPSoapMessage msg, List<String> authHeaders) throws AuthenticationException;

    @Override
    public void handleMessage(SoapMessage message) throws Fault {
        TTPSoapMessage msg = new TTPSoapMessage(message);
        // Worker threads are reused, so the context of an earlier request must not be seen by this one.
        ThreadLocalContext.DEFAULT_INSTANCE.remove(AuthContext.class);
        if (shouldHandle(msg)) {
            try {
                authorizeHeader(msg, msg.getAuthorizationHeaders());
            } catch (AuthenticationException e) {
                throw new SoapFault(e.getMessage(), e, message.getVersion().getSender());
            }
        }
    }
}
