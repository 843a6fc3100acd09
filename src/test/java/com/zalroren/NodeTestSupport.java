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
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.apache.activemq.broker.BrokerService;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalroren.esb.appserver.common.AutomationAppProcessor;
import com.zalroren.esb.base.AccessProfile;
import com.zalroren.esb.startup.HttpShell;
import com.zalroren.esb.startup.ServerShell;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.SOAFactory;
import com.zalroren.soa.message.SOAMessage;

/**
 * What the node tests share: files of a temp work directory, the ini and SOA configuration of a
 * ServerShell node set-up and its start, waiting for a port or a condition, child JVMs and HTTP calls.
 */
public class NodeTestSupport {

    /** The application of a node behind subscribers or routers: keeps what it receives and answers it back (none while echo is off). */
    public static class Receiver implements AutomationAppProcessor {
        /**
         * Static, so all Receiver instances in the JVM share it. With capacity 10, add throws
         * IllegalStateException on the 11th unpolled request.
         */
        public static final BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);
        /**
         * Static, so switching it affects every Receiver node in the JVM.
         */
        public static boolean echo = true;
        public void init(String[] inits) {}
        public void shutdown() {}
        public String process(String request, String[] headers, AccessProfile profile) {
            received.add(request);
            return echo ? request : null;
        }
    }

    /** Checks a topic publish status answer and that both subscribers (Receiver nodes) received the event. */
    public static void assertDelivered(Object status) throws Exception {
        // The status texts are matched exactly as the status answer spells them.
        org.junit.Assert.assertTrue(String.valueOf(status), String.valueOf(status).contains("urn:demo:subscriber stauts is true; ")
                && String.valueOf(status).contains("ChannelNodeClient stauts is true; "));
        // Each poll waits up to 5 s and gives null on timeout.
        String first = Receiver.received.poll(5, TimeUnit.SECONDS);
        String second = Receiver.received.poll(5, TimeUnit.SECONDS);
        // The two deliveries arrive in either order. One is the bare event; the other is an
        // envelope carrying the subscriber URI too.
        String envelope = first.startsWith("<Event>") ? second : first;
        org.junit.Assert.assertEquals("<Event>published</Event>", first.startsWith("<Event>") ? first : second);
        org.junit.Assert.assertTrue(envelope, envelope.contains("<URI>urn:demo:subscriber</URI>") && envelope.contains("<Event>published</Event>"));
    }

    /** A file of the project (basedir). */
    public static File sample(String path) {
        // Falls back to the current directory when basedir is unset.
        return new File(System.getProperty("basedir", "."), path);
    }

    /** Copies the files or folders at paths of the sample work directory into work. */
    public static void copySample(File work, String... paths) throws IOException {
        Path sample = sample("work").toPath();
        for (String path : paths)
            try (Stream<Path> s = Files.walk(sample.resolve(path))) {
                // The method reference lets a for-each loop walk the stream. The try closes the
                // stream.
                for (Path p : (Iterable<Path>) s::iterator)
                    if (!Files.isDirectory(p)) {
                        // Relative to the sample root, so sample/work/config/environment.ini goes
                        // to work/config/environment.ini.
                        Path to = work.toPath().resolve(sample.relativize(p));
                        Files.createDirectories(to.getParent());
                        Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                    }
            }
    }

    /** Copies the sample's config and WEB-INF and makes classes/ in work, HttpShell on port; returns its environment.ini. */
    public static File sampleWsNode(File work, int port) throws IOException {
        copySample(work, "config", "WEB-INF");
        new File(work, "classes").mkdirs();
        File ini = new File(work, "config/environment.ini");
        return write(ini, text(ini).replace("ServerPort=8080", "ServerPort=" + port).replace("127.0.0.1:8080", "127.0.0.1:" + port));
    }

    /** A SOAP 1.1 envelope of content (header and body). */
    public static String envelope(String content) {
        return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" + content + "</s:Envelope>";
    }

    /** Runs javac on the test class path with args; returns its exit code. */
    public static int javac(String... args) {
        // For args {"X.java"} the command is {"-cp", class path, "X.java"}; null streams mean the
        // console is used. 0 means success.
        String[] a = new String[args.length + 2];
        a[0] = "-cp";
        a[1] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, a, 2, args.length);
        return ToolProvider.getSystemJavaCompiler().run(null, null, null, a);
    }

    /** A condition {@link #await} polls. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Writes text to file, making its folders; returns the file. */
    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        // Uses the platform charset, the same one text reads with.
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    /** The text of a file, "" while there is none. */
    public static String text(File file) throws IOException {
        // Giving "" rather than failing lets await poll for a file that does not exist yet.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    /** Polls the condition every 100 ms for at most millis; tells whether it came to hold. */
    public static boolean await(long millis, Condition condition) throws Exception {
        // The condition is checked before any sleep, and once more after each 100 ms. A run can
        // end up to about 100 ms past millis. Exceptions from the condition propagate.
        for (long end = System.currentTimeMillis() + millis; !condition.holds(); Thread.sleep(100))
            if (System.currentTimeMillis() > end)
                return false;
        return true;
    }

    /**
     * True only once something accepts on the loopback port. The probe opens a real connection and
     * closes it.
     */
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
        // nodes must have even length, or nodes[i + 1] throws. Example: ("A", "C1") gives
        // AppRegistryKey_1=A and Class1=A,C1.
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

    /** The ini of an HttpShell web-service proxy node P (ServiceDispatchPattern=wsproxy) on port, run from bin/. */
    public static String wsproxyIni(int port) {
        // WorkPath=.. because the node runs from bin/, so the work path is the directory above it.
        return "[System Environment]\nWorkPath=..\n[Business Domain]\nServiceNodeType=MB\nUseRegistryCenter=false\n"
                + "ServiceDispatchPattern=wsproxy\nAppRegistryKey_1=P\nShutdownName=/bin/stop\n[MessageBroker Application Classes]\n"
                + "Class1=P,com.zalroren.soa.message.SOAHttpMessageDispatchPolicy\n[Http Server]\nServerPort=" + port + "\n"
                + "[P]\nTransportInUse=SOAP\nKey1=P,Y,N,soaSoap,N,/config/f.xml,/config/m.xml\n";
    }

    /** The SoaMessageDescription of a socket URI with its connector pool. */
    public static String desc(String uri, boolean synchronous, String pool) {
        return "<SoaMessageDescription><URI>" + uri + "</URI><IsSynchronous>" + synchronous
                + "</IsSynchronous><Transport><TransportInUse>SOCKET</TransportInUse><SocketDescription><ConnectorPoolName>"
                + pool + "</ConnectorPoolName></SocketDescription></Transport></SoaMessageDescription>";
    }

    /** A soafactoryconfig.xml of the SoaMessageDescriptions. */
    public static String factory(String... descs) {
        return "<SoaMessageFactoryConfiguration xmlns=\"http://xsd.vendor.example/soabase\">" + String.join("", descs)
                + "</SoaMessageFactoryConfiguration>";
    }

    /** A soafactoryconfig.xml of socket URIs, given as pairs of URI and connector pool. */
    public static String factoryConfig(boolean synchronous, String... uriAndPool) {
        String d = "";
        // uriAndPool must have even length, or the loop's second index throws.
        for (int i = 0; i < uriAndPool.length; i += 2)
            d += desc(uriAndPool[i], synchronous, uriAndPool[i + 1]);
        return factory(d);
    }

    /** A soabfrb.xml mapping, given as triples of request URI, response URI and broker class. */
    public static String bfrb(String... reqRespBroker) {
        String m = "";
        // reqRespBroker length must be a multiple of 3, or the loop's later indexes throw.
        for (int i = 0; i < reqRespBroker.length; i += 3)
            m += "<XMLMappingDescription><ReqURI>" + reqRespBroker[i] + "</ReqURI><RespURI>" + reqRespBroker[i + 1]
                    + "</RespURI><BrokerClassName>" + reqRespBroker[i + 2] + "</BrokerClassName></XMLMappingDescription>";
        return "<SoaXMLMappingConfiguration xmlns=\"http://xsd.vendor.example/soabase\">" + m + "</SoaXMLMappingConfiguration>";
    }

    /** Writes root's config/soafactoryconfig.xml and config/soabfrb.xml and makes its bin/. */
    public static void soaConfig(File root, String factoryConfig, String bfrb) throws IOException {
        new File(root, "bin").mkdirs();
        write(new File(root, "config/soafactoryconfig.xml"), factoryConfig);
        write(new File(root, "config/soabfrb.xml"), bfrb);
    }

    /** Runs ServerShell.main on the ini in a thread of its own and waits until port listens. */
    public static void startServerShell(File ini, int port) throws Exception {
        // A thread of its own, so the test goes on while the node runs. The thread is not a
        // daemon.
        new Thread(() -> ServerShell.main(new String[] {ini.getPath()})).start();
        // Throws after 20 s without a listener on port.
        if (!await(20000, () -> listening(port)))
            throw new IllegalStateException("node did not start");
    }

    /** Starts an embedded, non-persistent ActiveMQ broker listening on url. */
    public static BrokerService startBroker(String url) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(url);
        broker.start();
        return broker;
    }

    /** A java command running mainClass with args on the test class path. */
    public static ProcessBuilder java(Class<?> mainClass, String... args) {
        String[] cmd = new String[args.length + 4];
        // The same Java installation as the running tests.
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = mainClass.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        return new ProcessBuilder(cmd);
    }

    /** Runs HttpShell as a user does, from work's bin/ with its output in work/node.out, extra class path entries added; waits for its WS01. */
    public static Process startHttpShell(File work, File... classPath) throws Exception {
        new File(work, "bin").mkdirs();
        ProcessBuilder shell = java(HttpShell.class);
        for (File f : classPath)
            shell.command().set(2, shell.command().get(2) + File.pathSeparator + f);
        // Run from bin/ so relative paths such as WorkPath=.. resolve as for a user. Output and
        // errors go to node.out, which the wait below reads.
        Process node = shell.directory(new File(work, "bin")).redirectErrorStream(true).redirectOutput(new File(work, "node.out")).start();
        // The result is not checked: after 20 s this returns even if WS01 never appeared.
        await(20000, () -> text(new File(work, "node.out")).contains("WS01"));
        return node;
    }

    /** Stops an HttpShell node of work through its control file bin/shutdown.soap. */
    public static void shutdown(File work, Process node) throws Exception {
        // The file's appearance is the stop signal. An existing file is left as it is.
        new File(work, "bin/shutdown.soap").createNewFile();
        // The node gets up to 20 s to exit on its own. It is destroyed afterwards either way.
        node.waitFor(20, TimeUnit.SECONDS);
        node.destroy();
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;)
            out.write(b, 0, n);
        // Decoded only after all bytes are in, so a multibyte character split across reads stays
        // whole.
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
        // A status other than 200 fails the test before the body is read.
        org.junit.Assert.assertEquals(200, c.getResponseCode());
        return read(c.getInputStream());
    }

    /** Starts a loopback HTTP server on port answering path with answer(request body, exchange) as text/xml. */
    public static HttpServer serve(int port, String path, BiFunction<String, HttpExchange, String> answer) throws IOException {
        // Bound to loopback only. Backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, x -> {
            // The answer also gets the exchange, so it can look at headers or the request URI.
            byte[] out = answer.apply(read(x.getRequestBody()), x).getBytes("UTF-8");
            x.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
            // The exact length is announced, so exactly out.length bytes must follow.
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            // Closing ends the exchange and lets the client see the complete answer.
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
