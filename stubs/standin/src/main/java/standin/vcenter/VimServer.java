// Stand-in: a vCenter server for the plug-in's runs and tests (vCenter commands other machines and can't be had here).
package standin.vcenter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.vmware.vim25.VimPortType;

/**
 * The SOAP end of the stand-in vCenter at /sdk/vimService, speaking the wire of the stand-in vim25
 * client (see com.vmware.vim25.VimPortHandler): a POST of a serialized {methodName, args}, answered
 * with 200 and the serialized result, or 500 and a serialized {faultName, message}. The session is
 * the vmware_soap_session cookie; only retrieveServiceContent and login work without a logged-in one.
 */
public final class VimServer implements HttpHandler {

    private static final String COOKIE = "vmware_soap_session";
    private static final ObjectInputFilter ONLY_VIM = info -> {
        Class<?> c = info.serialClass();
        if (c == null || c.isPrimitive() || c.isArray() || c.isEnum()) {
            return ObjectInputFilter.Status.UNDECIDED;
        }
        String n = c.getName();
        return n.startsWith("com.vmware.vim25.") || n.startsWith("java.lang.") || n.startsWith("java.util.") || n.startsWith("java.math.")
                || n.startsWith("javax.xml.datatype.") || n.contains("apache.xerces.")
                ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
    };

    private final VCenterModel model;
    private final Map<String, Method> methods = new HashMap<>();

    public VimServer(VCenterModel model) {
        this.model = model;
        for (Method m : VimPortType.class.getMethods()) {
            methods.put(m.getName(), m);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Object answer;
            int status = 200;
            String setCookie = null;
            try {
                if (!exchange.getRequestMethod().equals("POST")) {
                    throw new VCenterModel.Fault("InvalidRequest", "Only POST is served here.");
                }
                // Requests arrive as a Java-serialized {methodName, args} array, not as the SOAP
                // XML envelope that vCenter's /sdk endpoint parses.
                Object[] call;
                try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
                    in.setObjectInputFilter(ONLY_VIM);
                    call = (Object[]) in.readObject();
                } catch (ClassNotFoundException | ClassCastException | IOException e) {
                    throw new VCenterModel.Fault("InvalidRequest", "Unreadable request: " + e);
                }
                Method method = methods.get((String) call[0]);
                if (method == null) {
                    throw new VCenterModel.Fault("MethodNotFound", "Unknown method " + call[0]);
                }
                boolean open = method.getName().equals("retrieveServiceContent") || method.getName().equals("login");
                VCenterModel.Session session = model.session(cookie(exchange));
                if (session == null && open) {
                    session = model.newSession();
                    setCookie = COOKIE + "=\"" + session.cookie + "\"; Path=/; HttpOnly; Secure";
                }
                if (!open && (session == null || session.user == null)) {
                    throw new VCenterModel.Fault("NotAuthenticated", "The session is not authenticated.");
                }
                model.current.set(session);
                try {
                    answer = method.invoke(model, (Object[]) call[1]);
                } finally {
                    model.current.remove();
                }
            } catch (InvocationTargetException e) {
                status = 500;
                answer = fault(e.getCause());
            } catch (IllegalArgumentException e) {
                status = 500;
                answer = new String[] {"InvalidArgument", "A specified parameter was not correct: " + e.getMessage()};
            } catch (VCenterModel.Fault | ReflectiveOperationException | ClassCastException e) {
                status = 500;
                answer = fault(e);
            }
            // Results and faults go back Java-serialized as well, whereas vCenter answers with
            // SOAP XML bodies and SOAP faults.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(answer);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/x-java-serialized-object");
            if (setCookie != null) {
                exchange.getResponseHeaders().add("Set-Cookie", setCookie);
            }
            exchange.sendResponseHeaders(status, bytes.size());
            try (OutputStream out = exchange.getResponseBody()) {
                bytes.writeTo(out);
            }
        }
    }

    private static String[] fault(Throwable t) {
        if (t instanceof VCenterModel.Fault) {
            return new String[] {((VCenterModel.Fault) t).name, t.getMessage()};
        }
        String name = t.getClass().getSimpleName();
        if (name.endsWith("FaultMsg")) {
            return new String[] {name.substring(0, name.length() - "FaultMsg".length()), t.getMessage()};
        }
        return new String[] {"SystemError", "A general system error occurred: " + t};
    }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE)) {
                return kv[1].replace("\"", "");
            }
        }
        return null;
    }
}
