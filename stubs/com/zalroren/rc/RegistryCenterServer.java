package com.zalroren.rc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the registry center ("Resource Center"), the outside server the SOA library asks for
 * its configurations and service endpoints. It is not the real product: a small SOAP 1.1 server on
 * loopback offering the two web services the client stubs call (com.zalroren.soa.message.rc.RCServiceStub,
 * SecurityStub), with data from files of its own, read again on every call:
 * <pre>
 *   &lt;dataDir&gt;/users.properties                          userName=password (getAuthToken)
 *   &lt;dataDir&gt;/providers.properties                      BusinessEntityName/ServiceName=endpoint URL
 *   &lt;dataDir&gt;/&lt;BusinessEntityName&gt;/&lt;ServiceName&gt;/soafactoryconfig.xml, soabfrb.xml, soabo.xml
 * </pre>
 * Services: POST /services/Security (getAuthToken) and /services/RCService
 * (getSoaMessageFactoryConfiguration, getSoaXMLMappingConfigurations, getSoaBOMappingConfigurations,
 * getServiceProvider with a token from getAuthToken). Usage: RegistryCenterServer &lt;port&gt; &lt;dataDir&gt;
 */
public class RegistryCenterServer implements HttpHandler {

    static final String NS = "http://webservice.rc.zalroren.com";
    static final String SECURITY_XSD = "http://webservice.domain.rc.zalroren.com/xsd";
    static final String DOMAIN_XSD = "http://domain.rc.zalroren.com/xsd";
    static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";

    private final File dataDir;
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private HttpServer server;

    public RegistryCenterServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/services/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: RegistryCenterServer <port> <dataDir>");
            System.exit(1);
        }
        new RegistryCenterServer(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("registry center stand-in on http://127.0.0.1:" + args[0] + "/services/, data "
                + new File(args[1]).getAbsolutePath());
    }

    public void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(exchange.getRequestBody());
            Element body = firstChild(doc.getDocumentElement(), "Body");
            Element op = body == null ? null : firstChild(body, null);
            if (op == null)
                throw new IllegalArgumentException("no operation in the SOAP body");
            answer = envelope("<ns:" + op.getLocalName() + "Response xmlns:ns=\"" + NS + "\">"
                    + invoke(exchange.getRequestURI().getPath(), op) + "</ns:" + op.getLocalName() + "Response>");
        } catch (Exception e) {
            status = 500;
            answer = envelope("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>"
                    + escape(String.valueOf(e.getMessage())) + "</faultstring></soapenv:Fault>");
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Does the operation and returns the ns:return element of its response. */
    private String invoke(String path, Element op) throws Exception {
        String name = op.getLocalName();
        if (path.endsWith("/Security") && "getAuthToken".equals(name)) {
            Element request = firstChild(op, "request");
            String user = text(request, "userName");
            String password = text(request, "password");
            String known = load("users.properties").getProperty(String.valueOf(user));
            if (known == null || !known.equals(password))
                throw new SecurityException("invalid user name or password for user " + user);
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            return "<ns:return xmlns:ax=\"" + SECURITY_XSD + "\"><ax:token>" + token + "</ax:token></ns:return>";
        }
        if (!path.endsWith("/RCService"))
            throw new IllegalArgumentException("unknown service " + path);
        String entity = text(op, "businessEntityName");
        String service = text(op, "serviceName");
        if ("getServiceProvider".equals(name)) {
            if (!tokens.containsKey(String.valueOf(text(op, "token"))))
                throw new SecurityException("invalid or missing token");
            String endpoint = load("providers.properties").getProperty(entity + "/" + service);
            if (endpoint == null)
                return "<ns:return/>";
            return "<ns:return xmlns:ax=\"" + DOMAIN_XSD + "\"><ax:businessEntityName>" + escape(entity)
                    + "</ax:businessEntityName><ax:endpoint>" + escape(endpoint) + "</ax:endpoint><ax:serviceName>"
                    + escape(service) + "</ax:serviceName></ns:return>";
        }
        Map<String, String> files = new HashMap<String, String>();
        files.put("getSoaMessageFactoryConfiguration", "soafactoryconfig.xml");
        files.put("getSoaXMLMappingConfigurations", "soabfrb.xml");
        files.put("getSoaBOMappingConfigurations", "soabo.xml");
        if (!files.containsKey(name))
            throw new IllegalArgumentException("unknown operation " + name);
        File file = new File(new File(new File(dataDir, String.valueOf(entity)), String.valueOf(service)), files.get(name));
        if (!file.isFile())
            return "<ns:return/>";
        return "<ns:return>" + escape(new String(read(file), "UTF-8")) + "</ns:return>";
    }

    private Properties load(String name) throws IOException {
        Properties properties = new Properties();
        File file = new File(dataDir, name);
        if (file.isFile()) {
            InputStream in = new FileInputStream(file);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        }
        return properties;
    }

    private static byte[] read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;)
                out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static Element firstChild(Element parent, String localName) {
        if (parent == null)
            return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
                return (Element) n;
        return null;
    }

    private static String text(Element parent, String localName) {
        Element e = firstChild(parent, localName);
        return e == null ? null : e.getTextContent().trim();
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP11
                + "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
