package com.zalroren.soa.message.security;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.soa.message.castormodels.base.ACLConfiguration;

import java.io.FileReader;
import java.io.Reader;

/**
 * Loads an access-control list from the node's <code>.acl</code> file, the files
 * DeploymentListener watches: <code>WorkPath/config/&lt;ServiceNodeName&gt;.acl</code> for the
 * service node and <code>WorkPath/config/&lt;ServiceNodeName&gt;_proxy.acl</code> for the
 * client side (the requests this installation sends).
 * Named by <code>[Access Control Options] ACLPolicy</code>.
 */
public class FileACLPolicy implements ACLPolicy {

	public ACLConfiguration loadACLConfiuration(boolean client) throws Exception {
		String fileName = ResSystem.getConfig().getProperty("System Environment", "WorkPath") + "/config/"
				+ ResSystem.getConfig().getProperty("Business Domain", "ServiceNodeName")
				+ (client ? "_proxy.acl" : ".acl");
		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo("FileACLPolicy::loadACLConfiuration() - loading " + fileName);
		}
		Reader reader = new FileReader(fileName);
		try {
			return ACLConfiguration.unmarshal(reader);
		} finally {
			reader.close();
		}
	}
}
