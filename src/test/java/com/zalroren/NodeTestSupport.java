package com.zalroren;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.Function;

import com.sun.net.httpserver.HttpServer;
import com.zalroren.esb.startup.ServerShell;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.SOAFactory;
import com.zalroren.soa.message.SOAMessage;

/**
 * What the node tests share: files of a temp work directory, the ini and SOA configuration of a
 * ServerShell node set-up and its start, waiting for a port or a condition, child JVMs and HTTP calls.
 */
public class NodeTestSupport {

    /** A condition {@link #await} polls. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Writes text to file, making its folders; returns the file. */
    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    /** The text of a file, "" while there is none. */
    public static String text(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    /** Polls the condition every 100 ms for at most millis; tells whether it came to hold. */
    public static boolean await(long millis, Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + millis; !condition.holds(); Thread.sleep(100))
            if (System.currentTimeMillis() > end)
                return false;
        return true;
    }

    public static boolean listening(int port) {
        try {
            new Socket("127.0.0.1", port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The ini of a ServerShell MB node set-up in workPath; nodes are pairs of name and application class. */
    public static String mbIni(Object workPath, String dispatchPattern, String... nodes) {
        String keys = "", classes = "";
        for (int i = 0; i < nodes.length; i += 2) {
            keys += "AppRegistryKey_" + (i / 2 + 1) + "=" + nodes[i] + "\n";
            classes += "Class" + (i / 2 + 1) + "=" + nodes[i] + "," + nodes[i + 1] + "\n";
        }
        return "[System Environment]\nWorkPath=" + workPath + "\n[Business Domain]\nServiceNodeType=MB\nServiceDispatchPattern="
                + dispatchPattern + "\nUseRegistryCenter=false\n" + keys + "ShutdownName=/bin/shutdown\n"
                + "[MessageBroker Application Classes]\n" + classes;
    }

    /** The ini sections of a socket node on port and of its client pool nameClient; soa: a SOA node with the config files. */
    public static String socketNode(String name, int port, boolean soa) {
        return "[" + name + "]\nTransportInUse=SOCKET\nBusinessTransactions=" + port + ",5\nKey1=" + name + ",Y,N"
                + (soa ? ",soaSock,N,/config/soafactoryconfig.xml,/config/soabfrb.xml" : "")
                + "\n[" + name + "Client]\nPayloadType=NBO,N\nIPAddress=127.0.0.1\nIPPort=" + port + "\nTimeOut=20\n";
    }

    /** A soafactoryconfig.xml of socket URIs, given as pairs of URI and connector pool. */
    public static String factoryConfig(boolean synchronous, String... uriAndPool) {
        String d = "";
        for (int i = 0; i < uriAndPool.length; i += 2)
            d += "<SoaMessageDescription><URI>" + uriAndPool[i] + "</URI><IsSynchronous>" + synchronous
                    + "</IsSynchronous><Transport><TransportInUse>SOCKET</TransportInUse><SocketDescription><ConnectorPoolName>"
                    + uriAndPool[i + 1] + "</ConnectorPoolName></SocketDescription></Transport></SoaMessageDescription>";
        return "<SoaMessageFactoryConfiguration xmlns=\"http://xsd.vendor.example/soabase\">" + d + "</SoaMessageFactoryConfiguration>";
    }

    /** A soabfrb.xml mapping, given as triples of request URI, response URI and broker class. */
    public static String bfrb(String... reqRespBroker) {
        String m = "";
        for (int i = 0; i < reqRespBroker.length; i += 3)
            m += "<XMLMappingDescription><ReqURI>" + reqRespBroker[i] + "</ReqURI><RespURI>" + reqRespBroker[i + 1]
                    + "</RespURI><BrokerClassName>" + reqRespBroker[i + 2] + "</BrokerClassName></XMLMappingDescription>";
        return "<SoaXMLMappingConfiguration xmlns=\"http://xsd.vendor.example/soabase\">" + m + "</SoaXMLMappingConfiguration>";
    }

    /** Runs ServerShell.main on the ini in a thread of its own and waits until port listens. */
    public static void startServerShell(File ini, int port) throws Exception {
        new Thread(() -> ServerShell.main(new String[] {ini.getPath()})).start();
        if (!await(20000, () -> listening(port)))
            throw new IllegalStateException("node did not start");
    }

    /** A java command running mainClass with args on the test class path. */
    public static ProcessBuilder java(Class<?> mainClass, String... args) {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = mainClass.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        return new ProcessBuilder(cmd);
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;)
            out.write(b, 0, n);
        return out.toString("UTF-8");
    }

    /** Posts body as text/xml to url; asserts status 200 and returns the answer. */
    public static String post(String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes("UTF-8"));
        }
        org.junit.Assert.assertEquals(200, c.getResponseCode());
        return read(c.getInputStream());
    }

    /** Starts a loopback HTTP server on port answering path with answer(request body) as text/xml. */
    public static HttpServer serve(int port, String path, Function<String, String> answer) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, x -> {
            byte[] out = answer.apply(read(x.getRequestBody())).getBytes("UTF-8");
            x.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        return server;
    }

    /** A SOAMessage from the SOAFactory for uri, requester "test", with the payload. */
    public static SOAMessage request(String uri, String payload) throws SOAException {
        SOAMessage msg = SOAFactory.getInstance().getSOAMessage(uri, "test");
        msg.setPayload(payload);
        return msg;
    }
}
