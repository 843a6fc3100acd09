package example;

import com.zalroren.base.core.ResSystem;
import com.zalroren.esb.appserver.DispatchPolicyRegistry;
import com.zalroren.esb.appserver.MessagePayload;
import com.zalroren.esb.appserver.XmlProcessingTask;
import com.zalroren.esb.socket.connector.ServerStartupManager;
import com.zalroren.xml.common.XMLDocumentHandler;

/**
 * Example XML request task: answers <code>&lt;Add&gt;&lt;A&gt;2&lt;/A&gt;&lt;B&gt;3&lt;/B&gt;&lt;/Add&gt;</code>
 * with <code>&lt;AddResult&gt;&lt;Sum&gt;5&lt;/Sum&gt;&lt;/AddResult&gt;</code>. It registers itself when listed in
 * <code>[AppServer Classes - handlers]</code>. <code>main(ini, request)</code> starts the handlers as
 * ServerShell does and hands the request to the XMLBUSFR dispatch policy.
 */
public class AddTask extends XmlProcessingTask {

    public void execute() {
        setSecondaryHandler(new XMLDocumentHandler("AddResult"));
        setValue("Sum", String.valueOf(Long.parseLong(getRootValue("A")) + Long.parseLong(getRootValue("B"))));
    }

    public String getFactoryRegistrationKey() {
        return "Add";
    }

    public static void main(String[] args) throws Exception {
        ResSystem.initializeConfigurationFrom(args[0]);
        ResSystem.initializeMessageLog();
        new ServerStartupManager().startup();
        byte[] reply = (byte[]) DispatchPolicyRegistry.getDispatchPolicy("XMLBUSFR")
                .apply(new MessagePayload(args[1].getBytes("UTF-8"))).getMessages().nextElement();
        System.out.println(new String(reply, "UTF-8"));
    }
}
