/*
 * Sends the current request payload to every router address configured for the channel named by
 * the app registry name, one dispatch per address, through the dispatch proxy. A failed dispatch
 * is logged and the loop moves on to the next address.
 */
package com.zalroren.soa.message.sub;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.proxy.DispatchProxy;

/**
 * 供BO框架使用的SOA消息服务事件订阅响应处理器
 * 
 */

public final class BOSubcribeRequestBroker extends
		SOAMessageSubscribeMessageBroker {

	/**
	 * 将请求消息分发到当前channel对应的所有路由地址
	 */
	protected void invokeBusinessLogic() 
		throws Exception {
		final String methodName = "BOSubcribeRequestBroker::invokeBusinessLogic(..) -";
		DebuggingLog.printDetailedInfo(methodName + "------- START");
		DispatchProxy proxy = getDispatchProxyInstance();
		// The router lookup returns null when the channel has no routes, and then nothing is
		// dispatched.
		String[] routers = getRouter().getRouters(getAppRegistryName());
		if (routers != null) {
			for (int i = 0; i < routers.length; i++) {
				try {
					proxy.dispatchMessage(getAppRegistryName(), routers[i],
							getRequestPayload(), null);
					DebuggingLog.printDetailedInfo(methodName
							+ "the channel(" + getAppRegistryName()
							+ ") publish message to " + routers[i]
							+ " is sucessful.");

				} catch (SOAException e) {
					// Only SOAException is caught for each address, so one failed route does not
					// stop the rest. Any other exception leaves the method.
					ResSystem.getLog().reportException(e,"the channel is named " 
							+ getAppRegistryName() + ",publish message to "
							+ routers[i] + " is failure.");
				}
			}
		}
		DebuggingLog.printDetailedInfo(methodName + "------- END");
	}

}
