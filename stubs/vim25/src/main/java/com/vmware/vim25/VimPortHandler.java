// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

/*
 * Wire format of the port, one HTTP POST per VimPortType call:
 * - URL: request-context ENDPOINT_ADDRESS_PROPERTY. Header Content-Type: application/x-java-serialized-object.
 *   Header Cookie: the name=value part (before the first ';') of the last Set-Cookie answer, sent only while
 *   SESSION_MAINTAIN_PROPERTY is Boolean.TRUE.
 * - Request body: Java serialization of Object[]{String methodName, Object[] args} (args is Object[0] when none;
 *   method names as in VimPortType, e.g. "retrieveServiceContent").
 * - HTTP 200: body is the serialized return value (null for void; primitive results boxed).
 * - HTTP 500: body is a serialized String[]{faultName, message}, e.g. {"InvalidLogin", "..."}. If the method
 *   declares faultName + "FaultMsg" it is thrown with the message, otherwise a SOAPFaultException with the message.
 * - Any other status or an I/O failure: WebServiceException.
 */
class VimPortHandler implements InvocationHandler {

    private final Map<String, Object> requestContext = new ConcurrentHashMap<>();
    private final Map<String, Object> responseContext = new ConcurrentHashMap<>();
    private volatile String cookie;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return "VimPort[" + requestContext.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY) + "]";
            }
        }
        if (method.getDeclaringClass() == BindingProvider.class) {
            switch (method.getName()) {
                case "getRequestContext":
                    return requestContext;
                case "getResponseContext":
                    return responseContext;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }
        return call(method, args == null ? new Object[0] : args);
    }

    private Object call(Method method, Object[] args) throws Exception {
        Object endpoint = requestContext.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
        if (!(endpoint instanceof String)) {
            throw new WebServiceException("No endpoint address set on the port");
        }
        boolean session = Boolean.TRUE.equals(requestContext.get(BindingProvider.SESSION_MAINTAIN_PROPERTY));
        int status;
        Object answer;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL((String) endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-java-serialized-object");
            String sent = cookie;
            if (session && sent != null) {
                connection.setRequestProperty("Cookie", sent);
            }
            try (ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream())) {
                out.writeObject(new Object[] {method.getName(), args});
            }
            status = connection.getResponseCode();
            String setCookie = connection.getHeaderField("Set-Cookie");
            if (session && setCookie != null) {
                cookie = setCookie.split(";", 2)[0].trim();
            }
            InputStream body = status == 200 ? connection.getInputStream()
                    : status == 500 ? connection.getErrorStream() : null;
            if (body == null) {
                throw new WebServiceException("HTTP status " + status + " from " + endpoint);
            }
            try (ObjectInputStream in = new ObjectInputStream(body)) {
                answer = in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new WebServiceException(e);
        }
        if (status == 200) {
            return answer;
        }
        if (!(answer instanceof String[]) || ((String[]) answer).length != 2) {
            throw new WebServiceException("Malformed fault from " + endpoint);
        }
        String[] fault = (String[]) answer;
        for (Class<?> declared : method.getExceptionTypes()) {
            if (declared.getSimpleName().equals(fault[0] + "FaultMsg")) {
                throw (Exception) declared.getConstructor(String.class).newInstance(fault[1]);
            }
        }
        try {
            throw new SOAPFaultException(SOAPFactory.newInstance().createFault(String.valueOf(fault[1]),
                    new QName(SOAPConstants.URI_NS_SOAP_ENVELOPE, "Server")));
        } catch (SOAPException e) {
            throw new WebServiceException(fault[1], e);
        }
    }
}
