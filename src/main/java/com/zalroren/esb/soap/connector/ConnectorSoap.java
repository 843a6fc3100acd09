/*
 * Sends messages to configured endpoints over SOAP in three styles: raw Axiom payloads through an
 * Axis2 ServiceClient, generated Axis2 stubs loaded and invoked by reflection, and Axis 1 Call
 * objects with bean type mappings. Each public method builds the endpoint the same way, reading
 * the access point URI from config section configName and appending servicePath. When a UserToken
 * has a non-empty user name and password, its credentials go either into Axis2 proxy properties or
 * onto the Axis 1 call. For the proxy properties, host and port are parsed from that same access
 * point URI. No state survives between calls apart from the shared instance, and each call builds
 * its own client.
 */
package com.zalroren.esb.soap.connector;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.util.ResLoader;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.soa.deployment.RepositoryDeployer;
import com.zalroren.soa.proxy.UserToken;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMText;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;

/**
 * Holds only static constants and the shared instance, so one object can serve all threads; the
 * methods keep no fields between calls.
 */
public class ConnectorSoap {
	private static ConnectorSoap instance = null;

	// 命名空间
	private static String namespaceUri = "http://ws.message.soa.zalroren.com";

	// 访问地址的配置key
	private static String accessPointUriKey = "AccessPointURI";

	// 超时时间的配置key
	private static String timeOutKey = "TimeOut";

	/**
	 * Lazy creation under the class lock, so concurrent first callers get the same object; the
	 * class declares no constructor, so other code can still create its own.
	 */
	public static synchronized ConnectorSoap getInstance() {
		if (instance == null) {
			instance = new ConnectorSoap();
		}
		return instance;
	}

	private static String extractHost(String value) {
		// host[:port] between "//" and the path
		String defaultDomainTmp = value.substring(value.indexOf("//") + 2).split("/")[0];
		String defaultDomain = defaultDomainTmp.indexOf(':') < 0 ? defaultDomainTmp
				: defaultDomainTmp.substring(0, defaultDomainTmp.indexOf(':'));
		return defaultDomain;
	}

	private static int extractPort(String value) {

		String defaultDomainTmp = value.substring(value.indexOf("//") + 2).split("/")[0];
		// no port given: the default port of the scheme
		if (defaultDomainTmp.indexOf(':') < 0)
			return value.toLowerCase().startsWith("https:") ? 443 : 80;
		String portString = defaultDomainTmp.substring(defaultDomainTmp.indexOf(":") + 1);

		// A non-numeric port text such as "gw:abc" makes parseInt throw NumberFormatException.
		return Integer.parseInt(portString);
	}

	/**
	 * RES之间进行同步交易通讯
	 * 
	 * @param userToken
	 *            访问请求的授权信息
	 * @param configName
	 *            访问点配置文件的Name属性
	 * @param servicePath
	 *            服务路径
	 * @param soapAction
	 *            SoapAction
	 * @param message
	 *            发送的消息
	 * @return 返回消息
	 * @throws AxisFault
	 */
	public String resSendRecieve(String configName, String servicePath,
			String soapAction, String message, UserToken userToken)
			throws AxisFault {
		// Timeout in milliseconds read from the configName section, with 1000 * 60 = 60000 passed
		// as the fallback argument.
		int timeOut = ResSystem.getConfig().getIntegerProperty(configName,
				timeOutKey, 1000 * 60);
		String accessPointUri = ResSystem.getConfig().getProperty(configName,
				accessPointUriKey);
		String url = accessPointUri + servicePath;

		EndpointReference targetEPR = new EndpointReference(url);
		OMFactory fac = OMAbstractFactory.getOMFactory();
		OMNamespace omNs = fac.createOMNamespace(namespaceUri, "ns");
		// The request body is <ns:spProcess><ns:SoaMessage>message</ns:SoaMessage></ns:spProcess>
		// in namespaceUri; the message is added as text, so any XML inside it is escaped on output
		// rather than embedded as elements.
		OMElement method = fac.createOMElement("spProcess", omNs);
		OMElement value = fac.createOMElement("SoaMessage", omNs);

		OMText textValue = fac.createOMText(value, message);
		value.addChild(textValue);
		method.addChild(value);

		Options op = new Options();

		// Proxy settings are added only when the token has both a non-empty user name and
		// password; the proxy host and port come from the access point URI itself, not from
		// separate configuration.
		if (userToken != null
				&& !StringFunctions.isNullOrEmpty(userToken.getUserName())
				&& !StringFunctions.isNullOrEmpty(userToken.getPassword())) {
			HttpTransportProperties.ProxyProperties proxyProperties = new HttpTransportProperties.ProxyProperties();
			proxyProperties.setUserName(userToken.getUserName());

			proxyProperties.setPassWord(userToken.getPassword());
			proxyProperties
					.setProxyName(ConnectorSoap.extractHost(accessPointUri));

			proxyProperties.setProxyPort(ConnectorSoap
					.extractPort(accessPointUri));
			op.setProperty(HTTPConstants.PROXY, proxyProperties);
		}

		op.setTo(targetEPR);
		op.setTransportInProtocol("http");
		// The outgoing message is encoded as GBK.
		op
				.setProperty(org.apache.axis2.Constants.Configuration.CHARACTER_SET_ENCODING,
						"GBK");
		// Asks Axis2 to release the HTTP transport once the call completes.
		op.setCallTransportCleanup(true);
		op.setTimeOutInMilliSeconds(timeOut);

		// A new ServiceClient is built on every call and not kept.
		ServiceClient sender = new ServiceClient();
		sender.setOptions(op);
		
		OMElement result = sender.sendReceive(method);
		// The reply is read in the same shape as the request: the text of the first child element
		// of the response root.
		return result.getFirstElement().getText();

	}

	/**
	 * RES之间进行异步交易通讯
	 * 
	 * @param userToken
	 *            访问请求的授权信息
	 * @param configName
	 *            访问点配置文件的Name属性
	 * @param servicePath
	 *            服务路径
	 * @param message
	 *            发送的消息
	 * @throws AxisFault
	 */
	public void resSend(String configName, String servicePath, String message,
			UserToken userToken) throws AxisFault {
		// Same endpoint, payload and proxy handling as resSendRecieve, but no timeout or character
		// set is set here, so the Options defaults apply.
		String accessPointUri = ResSystem.getConfig().getProperty(configName,
				accessPointUriKey);
		String url = accessPointUri + servicePath;

		EndpointReference targetEPR = new EndpointReference(url);
		OMFactory fac = OMAbstractFactory.getOMFactory();
		OMNamespace omNs = fac.createOMNamespace(namespaceUri, "ns");
		OMElement method = fac.createOMElement("spProcess", omNs);
		OMElement value = fac.createOMElement("SoaMessage", omNs);

		OMText textValue = fac.createOMText(value, message);
		value.addChild(textValue);
		method.addChild(value);

		Options op = new Options();

		if (userToken != null
				&& !StringFunctions.isNullOrEmpty(userToken.getUserName())
				&& !StringFunctions.isNullOrEmpty(userToken.getPassword())) {
			HttpTransportProperties.ProxyProperties proxyProperties = new HttpTransportProperties.ProxyProperties();
			proxyProperties.setUserName(userToken.getUserName());

			proxyProperties.setPassWord(userToken.getPassword());
			proxyProperties
					.setProxyName(ConnectorSoap.extractHost(accessPointUri));

			proxyProperties.setProxyPort(ConnectorSoap
					.extractPort(accessPointUri));
			op.setProperty(HTTPConstants.PROXY, proxyProperties);
		}
		
		op.setTo(targetEPR);
		op.setTransportInProtocol("http");
		op.setCallTransportCleanup(true);

		ServiceClient sender = new ServiceClient();
		sender.setOptions(op);
		// fireAndForget sends the request without waiting for a response message, so nothing comes
		// back to the caller.
		sender.fireAndForget(method);

	}

	/**
	 * 通过Axis2_stub调用WebService
	 * 
	 * @param configName
	 *            配置文件名称
	 * @param servicePath
	 *            服务名称
	 * @param stubClassName
	 *            Stub类名称
	 * @param methodName
	 *            方法名称
	 * @param parameters
	 *            参数类型
	 * @param params
	 *            传入值
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws ClassNotFoundException
	 */
	public void axis2StubSend(String configName, String servicePath,
			String stubClassName, String methodName, Class parameters[],
			Object params[], UserToken userToken)
			throws InstantiationException, IllegalAccessException,
			SecurityException, NoSuchMethodException, IllegalArgumentException,
			InvocationTargetException, ClassNotFoundException {

		String accessPointUri = ResSystem.getConfig().getProperty(configName,
				accessPointUriKey);
		String url = accessPointUri + servicePath;

		// 实例化Stub对象
		Class stubClass = ResLoader.getClassForName(stubClassName,
				RepositoryDeployer.getInstance().getClassLoader());
		// The stub class is loaded through the repository deployer's class loader and must have a
		// public constructor taking one String, which receives the full endpoint URL.
		Constructor constructor = stubClass.getConstructor(String.class);
		Object object = constructor.newInstance(url);

		// 设置Proxy
		if (userToken != null
				&& !StringFunctions.isNullOrEmpty(userToken.getUserName())
				&& !StringFunctions.isNullOrEmpty(userToken.getPassword())) {
			// Proxy settings go into the options of the stub's own ServiceClient; the cast below
			// needs the loaded class to extend Axis2's Stub, otherwise it throws
			// ClassCastException, and it runs only when a token with credentials is given.
			HttpTransportProperties.ProxyProperties proxyProperties = new HttpTransportProperties.ProxyProperties();
			proxyProperties.setUserName(userToken.getUserName());
			proxyProperties.setPassWord(userToken.getPassword());
			proxyProperties.setProxyName(ConnectorSoap.extractHost(accessPointUri));
			proxyProperties.setProxyPort(ConnectorSoap.extractPort(accessPointUri));
			((org.apache.axis2.client.Stub) object)._getServiceClient()
					.getOptions().setProperty(HTTPConstants.PROXY,
							proxyProperties);
		}

		// 调用方法
		Method method = stubClass.getDeclaredMethod(methodName, parameters);
		// The method was looked up with getDeclaredMethod, so only methods declared by the stub
		// class itself match, on exact parameter types; an exception from the stub method arrives
		// wrapped in InvocationTargetException, and the return value is dropped here.
		method.invoke(object, params);
	}

	/**
	 * 通过Axis2_stub调用WebService
	 * 
	 * @param configName
	 *            配置文件名称
	 * @param servicePath
	 *            服务名称
	 * @param stubClassName
	 *            Stub类名称
	 * @param methodName
	 *            方法名称
	 * @param parameters
	 *            参数类型
	 * @param params
	 *            传入值
	 * @return 返回值
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws ClassNotFoundException
	 */
	public Object axis2StubSendRecieve(String configName, String servicePath,
			String stubClassName, String methodName, Class parameters[],
			Object params[], UserToken userToken)
			throws InstantiationException, IllegalAccessException,
			SecurityException, NoSuchMethodException, IllegalArgumentException,
			InvocationTargetException, ClassNotFoundException {

		String accessPointUri = ResSystem.getConfig().getProperty(configName,
				accessPointUriKey);
		String url = accessPointUri + servicePath;

		// 实例化Stub对象
		Class stubClass = ResLoader.getClassForName(stubClassName,
				RepositoryDeployer.getInstance().getClassLoader());
		Constructor constructor = stubClass.getConstructor(String.class);
		Object object = constructor.newInstance(url);

		// 设置Proxy
		if (userToken != null
				&& !StringFunctions.isNullOrEmpty(userToken.getUserName())
				&& !StringFunctions.isNullOrEmpty(userToken.getPassword())) {
			HttpTransportProperties.ProxyProperties proxyProperties = new HttpTransportProperties.ProxyProperties();
			proxyProperties.setUserName(userToken.getUserName());
			proxyProperties.setPassWord(userToken.getPassword());
			proxyProperties.setProxyName(ConnectorSoap.extractHost(accessPointUri));
			proxyProperties.setProxyPort(ConnectorSoap.extractPort(accessPointUri));
			((org.apache.axis2.client.Stub) object)._getServiceClient()
					.getOptions().setProperty(HTTPConstants.PROXY,
							proxyProperties);

		}

		// 调用方法
		Method method = stubClass.getDeclaredMethod(methodName, parameters);
		// Same lookup and invocation as axis2StubSend; the stub method's return value is passed
		// back as is, with primitives boxed by Method.invoke and null for a void method.
		Object result = method.invoke(object, params);
		return result;
	}

	/**
	 * Axis2提供的同步交易通讯
	 * 
	 * @param requestEle
	 *            请求消息
	 * @throws AxisFault
	 */
	public void axiOMSend(String configName, String servicePath,
			OMElement requestEle, UserToken userToken) throws AxisFault {
		// The caller supplies the full request element, so no spProcess wrapper is built here.
		String accessPointUri = ResSystem.getConfig().getProperty(configName,
				accessPointUriKey);
		String url = accessPointUri + servicePath;

		EndpointReference targetEPR = new EndpointReference(url);
		Options op = new Options();
		if (userToken != null
				&& !StringFunctions.isNullOrEmpty(userToken.getUserName())
				&& !StringFunctions.isNullOrEmpty(userToken.getPassword())) {
			HttpTransportProperties.ProxyProperties proxyProperties = new HttpTransportProperties.ProxyProperties();
			proxyProperties.setUserName(userToken.getUserName());

			proxyProperties.setPassWord(userToken.getPassword());
			proxyProperties.setProxyName(ConnectorSoap.extractHost(accessPointUri));
			proxyProperties.setProxyPort(ConnectorSoap.extractPort(accessPointUri));
			op.setProperty(HTTPConstants.PROXY, proxyProperties);
		}
		op.setTo(targetEPR);

		op.setTransportInProtocol("http");
		ServiceClient sender = new ServiceClient();
		sender.setOptions(op);

		try {
			// The response element is ignored; only a thrown AxisFault tells the caller the call
			// failed.
			sender.sendReceive(requestEle);
		} finally {
			// Runs whether or not sendReceive throws, releasing the HTTP connection and then the
			// client's own resources.
			sender.cleanupTransport();
			sender.cleanup();
		}
	}

	/**
	 * Axis2提供的同步交易通讯
	 * 
	 * @param requestEle
	 *            请求消息
	 * @return 返回消息
	 * @throws AxisFault
	 */
	public OMElement axiOMSendRecieve(String configName, String servicePath,
			OMElement requestEle, UserToken userToken) throws AxisFault {
		String accessPointUri = ResSystem.getConfig().getProperty(configName,
				accessPointUriKey);
		String url = accessPointUri + servicePath;
		EndpointReference targetEPR = new EndpointReference(url);
		Options op = new Options();
		if (userToken != null
				&& !StringFunctions.isNullOrEmpty(userToken.getUserName())
				&& !StringFunctions.isNullOrEmpty(userToken.getPassword())) {
			HttpTransportProperties.ProxyProperties proxyProperties = new HttpTransportProperties.ProxyProperties();
			proxyProperties.setUserName(userToken.getUserName());
			proxyProperties.setPassWord(userToken.getPassword());
			proxyProperties.setProxyName(ConnectorSoap.extractHost(accessPointUri));
			proxyProperties.setProxyPort(ConnectorSoap.extractPort(accessPointUri));

			op.setProperty(HTTPConstants.PROXY, proxyProperties);
		}
		op.setTo(targetEPR);

		op.setTransportInProtocol("http");
		// the response is built before the transport is released
		op.setCallTransportCleanup(true);
		ServiceClient sender = new ServiceClient();
		sender.setOptions(op);
		try {
			OMElement result = sender.sendReceive(requestEle);

			return result;
		} finally {
			// Runs both after a normal return and after a fault, so every call frees its
			// connection and client.
			sender.cleanupTransport();
			sender.cleanup();
		}
	}

	/**
	 * Axis 同步发送消息
	 * 
	 * @param configName
	 *            访问点配置的Name
	 * @param servicePath
	 *            服务名
	 * @param methodName
	 *            请求操作
	 * @param typeArray
	 *            需注册的类型映射
	 * @param valueArray
	 *            调用参数
	 * @throws ServiceException
	 * @throws RemoteException
	 */
	public void axisSend(String configName, String servicePath,
			QName methodName, AXISRegistryType[] typeArray, Object[] valueArray,
			UserToken userToken) throws ServiceException, RemoteException {
		String accessPointUri = ResSystem.getConfig().getProperty(configName,
				accessPointUriKey);
		String url = accessPointUri + servicePath;

		// Axis 1 client: each call builds a fresh Service and Call, so the type mappings
		// registered below apply only to this invocation.
		org.apache.axis.client.Call call = (org.apache.axis.client.Call) new org.apache.axis.client.Service()
				.createCall();
		call.setTargetEndpointAddress(url);
		// Each entry maps a Java bean class to an XML type name with Axis bean serializer and
		// deserializer factories, so those types can appear in arguments and results; a null array
		// registers nothing.
		if (typeArray != null) {
			for (int i = 0; i < typeArray.length; i++) {
				Class beanClass = typeArray[i].getStubClass();
				QName xmlQName = typeArray[i].getQName();
				call.registerTypeMapping(beanClass, xmlQName,
						new BeanSerializerFactory(beanClass, xmlQName),
						new BeanDeserializerFactory(beanClass, xmlQName));

			}
		}
		call.setOperationName(methodName);

		if (userToken != null
				&& !StringFunctions.isNullOrEmpty(userToken.getUserName())
				&& !StringFunctions.isNullOrEmpty(userToken.getPassword())) {
			// Here the credentials are set on the call itself rather than as proxy settings.
			call.setUsername(userToken.getUserName());
			call.setPassword(userToken.getPassword());
		}
		// The return value of invoke is not kept; SOAP faults reach the caller as RemoteException,
		// which Axis 1's AxisFault extends.
		call.invoke(valueArray);
	}

	/**
	 * Axis 同步发送消息
	 * 
	 * @param configName
	 *            访问点配置的Name
	 * @param servicePath
	 *            服务名
	 * @param methodName
	 *            请求操作
	 * @param typeArray
	 *            需注册的类型映射
	 * @param valueArray
	 *            调用参数
	 * @return 返回值
	 * @throws ServiceException
	 * @throws RemoteException
	 */
	public Object axisSendRecieve(String configName, String servicePath,
			QName methodName, AXISRegistryType[] typeArray, Object[] valueArray,
			UserToken userToken) throws ServiceException, RemoteException {

		String accessPointUri = ResSystem.getConfig().getProperty(configName,
				accessPointUriKey);
		String url = accessPointUri + servicePath;

		org.apache.axis.client.Call call = (org.apache.axis.client.Call) new org.apache.axis.client.Service()
				.createCall();

		call.setTargetEndpointAddress(url);
		if (typeArray != null) {
			for (int i = 0; i < typeArray.length; i++) {
				Class beanClass = typeArray[i].getStubClass();
				QName xmlQName = typeArray[i].getQName();
				call.registerTypeMapping(beanClass, xmlQName,
						new BeanSerializerFactory(beanClass, xmlQName),
						new BeanDeserializerFactory(beanClass, xmlQName));

			}
		}
		if (userToken != null
				&& !StringFunctions.isNullOrEmpty(userToken.getUserName())
				&& !StringFunctions.isNullOrEmpty(userToken.getPassword())) {
			call.setUsername(userToken.getUserName());
			call.setPassword(userToken.getPassword());
		}

		// The operation name is set after the credentials here and before them in axisSend; in
		// both methods it is set before invoke.
		call.setOperationName(methodName);
		// invoke returns the reply as deserialized by Axis 1, using any bean mappings registered
		// above, and it is passed back unchanged.
		Object object = call.invoke(valueArray);
		return object;
	}

}
