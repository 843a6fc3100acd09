/*
 * The test runs the same FILE exchange twice. The first call writes the request file and fails
 * because no response file exists yet. The test then plays carrier: it reads the request file,
 * sends its bytes to the soaFile node through the Carrier socket pool, and writes the node's reply
 * to the response file. The second call reads that file and decodes the echo.
 */
package com.zalroren.soa.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

import com.zalroren.esb.socket.connector.ConnectorSocket;
import com.zalroren.esb.startup.ServerShell;
import com.zalroren.soa.proxy.ServiceProxy;

import example.EchoRequest;
import example.EchoResponse;

/**
 * FILE transport: ServiceProxy writes the request envelope to the description's RequestFileName and reads
 * the answer envelope from its ResponseFileName (PayloadType: the ini key above the first section, as a
 * FILE description names no connector pool). A ServerShell node with dispatch type soaFile answers the
 * request file, which the test carries to its socket port.
 */
public class SOAFileTransportTest {

    /**
     * FileWriter creates or truncates the file but makes no parent directories, which is why
     * config is created first.
     */
    static void write(File file, String text) throws Exception {
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }

    /**
     * A null file is concatenated as the text "null", so urn:t:resp gets the ResponseFileName
     * "null".
     */
    static String desc(String uri, File request, File response) {
        return "<SoaMessageDescription><URI>" + uri + "</URI><IsSynchronous>true</IsSynchronous><Transport><TransportInUse>"
                + "FILE</TransportInUse><FileDescription><RequestFileName>" + request + "</RequestFileName><ResponseFileName>"
                + response + "</ResponseFileName></FileDescription></Transport></SoaMessageDescription>";
    }

    @Test
    public void requestAndResponseFilesCarryTheExchange() throws Exception {
        File work = Files.createTempDirectory("soa-file").toFile();
        File config = new File(work, "config");
        config.mkdir();
        File req = new File(work, "req.xml"), resp = new File(work, "resp.xml");
        String ini = new File(config, "environment.ini").getPath();
        // The namespace attribute also closes each root element's opening tag.
        String ns = " xmlns=\"http://xsd.vendor.example/soabase\">";
        // PayloadType sits above the first section, where FILE descriptions look for it; [Carrier]
        // is the socket pool to the node's port 18146.
        write(new File(ini), "PayloadType=BO,N\n[System Environment]\nWorkPath=" + work + "\n"
                + "[Business Domain]\nServiceNodeType=MB\nUseRegistryCenter=false\nServiceDispatchPattern=normal\n"
                + "AppRegistryKey_1=FileNode\nShutdownName=/shutdown\n"
                + "[MessageBroker Application Classes]\nClass1=FileNode,com.zalroren.soa.message.SOAXMLMessageDispatchPolicy\n"
                + "[FileNode]\nTransportInUse=SOCKET\nBusinessTransactions=18146,5\nPayloadType=BO,N\n"
                + "Key1=FileNode,Y,N,soaFile,N,/config/factory.xml,/config/bfrb.xml\n"
                + "[SoaClient]\nTransportInUse=FILE\n[Carrier]\nIPAddress=127.0.0.1\nIPPort=18146\nTimeOut=30\n");
        // urn:t:echo writes req.xml and reads resp.xml; the response URI urn:t:resp reads from
        // resp.xml.
        write(new File(config, "factory.xml"), "<SoaMessageFactoryConfiguration" + ns + desc("urn:t:echo", req, resp)
                + desc("urn:t:resp", resp, null) + "</SoaMessageFactoryConfiguration>");
        write(new File(config, "bfrb.xml"), "<SoaXMLMappingConfiguration" + ns + "<XMLMappingDescription><ReqURI>urn:t:echo"
                + "</ReqURI><RespURI>urn:t:resp</RespURI><BrokerClassName>example.EchoBroker</BrokerClassName>"
                + "</XMLMappingDescription></SoaXMLMappingConfiguration>");
        // The node starts first; the proxy is then initialized from the same ini.
        ServerShell.main(new String[] {ini});
        ServiceProxy proxy = ServiceProxy.getInstance();
        proxy.initialize(ini);
        EchoRequest request = new EchoRequest();
        request.setText("file");
        try {
            // This call writes req.xml, then fails while reading resp.xml, which does not exist
            // yet.
            proxy.sendReceive("f1", "urn:t:echo", request, EchoResponse.class);
            fail("no response file yet");
        } catch (SOAException e) {
            // The message must name the missing file, e.g. "Error reading: " followed by the path
            // of resp.xml.
            assertTrue(e.getMessage(), e.getMessage().contains("Error reading: " + resp));
        }
        // The request envelope is carried to the node over the socket, and the node's reply
        // becomes resp.xml.
        Files.write(resp.toPath(), ConnectorSocket.getInstance().sendReceive("Carrier", Files.readAllBytes(req.toPath())));
        EchoResponse answer = (EchoResponse) proxy.sendReceive("f1", "urn:t:echo", request, EchoResponse.class);
        // The broker upper-cases "file" to "FILE"; Length is 4 and the requester id is "f1".
        assertEquals("FILE 4 f1", answer.getText() + " " + answer.getLength() + " " + answer.getRequesterId());
    }
}
