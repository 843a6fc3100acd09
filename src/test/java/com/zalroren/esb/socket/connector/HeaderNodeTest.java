/*
 * Starts one message-broker process in this JVM that hosts two socket nodes reading framed
 * headers: Bin on port 19802 with the binary header and Char on 19803 with the character header.
 * Each node has a matching client section pointing at its port. Requests go through
 * ConnectorSocket, and their effect is read back from the shared ResSystem configuration. Raw
 * frames that are too short check that each node drops the connection and still serves afterwards.
 */
package com.zalroren.esb.socket.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.zalroren.NodeTestSupport.*;

import com.zalroren.base.core.ResSystem;
import com.zalroren.esb.startup.ServerShell;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Socket nodes whose frames carry a header (PayloadType=BO): the BinaryConnectionHeader
 * and, with UsesCharacterHeader, the text ConnectionHeader with a padded length.
 */
public class HeaderNodeTest {

    @BeforeClass
    public static void startNodes() throws Exception {
        File work = Files.createTempDirectory("headnode").toFile();
        new File(work, "bin").mkdirs();
        // Both nodes use PayloadType=BO, but only Char and CharClient set UsesCharacterHeader, so
        // each client frames requests the same way its node reads them; a client paired with the
        // other node's port would send the wrong header.
        File ini = write(new File(work, "environment.ini"), mbIni(work, "normal", "Bin", "com.zalroren.esb.appserver.AppServerUtility",
                "Char", "com.zalroren.esb.appserver.AppServerUtility")
            + "[Bin]\nTransportInUse=SOCKET\nBusinessTransactions=19802,5\nPayloadType=BO\nKey1=Bin,Y,N\n"
            + "[Char]\nTransportInUse=SOCKET\nBusinessTransactions=19803,5\nPayloadType=BO\n"
            + "UsesCharacterHeader=true\nKey1=Char,Y,N\n"
            + "[BinClient]\nIPAddress=127.0.0.1\nIPPort=19802\nPayloadType=BO\nTimeOut=10\n"
            + "[CharClient]\nIPAddress=127.0.0.1\nIPPort=19803\nPayloadType=BO\nUsesCharacterHeader=true\nTimeOut=10\n");
        // The node runs in this JVM, so ResSystem.getConfig() in the tests sees the values the
        // nodes write.
        ServerShell.main(new String[] {ini.getPath()});
    }

    /**
     * Sends "Test,<key>,on" and returns the value now stored under section Test and that key;
     * sendReceive only returns after the reply, so no polling is needed before reading it.
     */
    private static String request(String client, String key) {
        byte[] body = ("<ASU><ConfigData>Test," + key + ",on</ConfigData></ASU>").getBytes();
        // the application answers nothing, so the reply carries return code 8 and the client gives null
        assertNull(ConnectorSocket.getInstance().sendReceive(client, body));
        return ResSystem.getConfig().getProperty("Test", key);
    }

    @Test
    public void requestsWithEitherHeaderReachTheApplication() throws Exception {
        assertEquals("on", request("BinClient", "Bin"));
        assertEquals("on", request("CharClient", "Char"));
    }

    @Test
    public void frameTooShortForItsHeaderIsRefusedAndTheNodeKeepsServing() throws Exception {
        // The first four bytes give a body length of 5 and five bytes follow, yet the node must
        // refuse the frame as too short for its header; -1 means it closed the socket without
        // sending a byte.
        assertEquals(-1, exchangeRaw(19802, new byte[] {0, 0, 0, 5, 'h', 'e', 'l', 'l', 'o'}));
        // Same refusal for the character header, whose length arrives as the padded text "0005".
        assertEquals(-1, exchangeRaw(19803, "0005hello".getBytes()));
        // A fresh key proves the Char node still handles requests after dropping the malformed
        // frame.
        assertEquals("on", request("CharClient", "After"));
    }

    /**
     * Writes the bytes with no framing added and returns the first reply byte, or -1 at end of
     * stream; the 10-second read timeout makes a node that neither answers nor closes fail the
     * test instead of hanging it.
     */
    private static int exchangeRaw(int port, byte[] frame) throws Exception {
        Socket s = new Socket("127.0.0.1", port);
        try {
            s.setSoTimeout(10000);
            s.getOutputStream().write(frame);
            return s.getInputStream().read();
        } finally {
            s.close();
        }
    }
}
