/*
 * Maps channel names to comma-separated router lists read from a properties file at the work path
 * plus the configured route file. When isStaticLoad is true (the default), the static block loads
 * the file once into the shared routerProperties. Otherwise getRouters rereads the file on each
 * call.
 */
package com.zalroren.soa.message.sub;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.util.StringFunctions;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * SOA消息服务默认的路由工厂
 * 路由工厂的配置文件默认为 系统根目录下的/config/routermap.properties 
 * 
 */
public class RouterMap implements IRouteFinder {
	private static Properties routerProperties = new Properties();
	private static final String CONFIG_SECTION="Router Configuration";
	private static final String ROUTE_FILE_KEY="RouteFile";
	private static final String STATIC_LOAD_KEY="isStaticLoad";
	@SuppressWarnings("deprecation")
	private static String systemPath = null;
	/**
	 * 根据系统环境定义文件获取系统路径
	 * @return
	 */
	@SuppressWarnings("deprecation")
	protected static String getSystemPath(){
	    // Caches the work path after the first non-empty lookup.
	    if(StringFunctions.isNullOrEmpty(systemPath)){
			systemPath=ResSystem.getConfig().getProperty("System Environment","WorkPath");
	    }
		return systemPath;
	}
	static {
		// The flag is read here at class load and again in each getRouters call. If it is false
		// here and true later, the shared map was never filled and every lookup returns null.
		boolean  isStaticRouteMap=ResSystem.getConfig().getBooleanProperty(CONFIG_SECTION,STATIC_LOAD_KEY,true);
		String routeFile=ResSystem.getConfig().getProperty(CONFIG_SECTION,ROUTE_FILE_KEY,"/config/routermap.properties");
		if (isStaticRouteMap) {
			
			try {
				// Plain concatenation: a work path "/opt/app" gives
				// "/opt/app/config/routermap.properties".
				FileInputStream is = new FileInputStream(getSystemPath()+routeFile);
				routerProperties.load(is);
				is.close();
			} catch (Exception e) {
				// A load failure is only logged, so the map stays empty.
				ResSystem.getLog().reportException(e,e.getLocalizedMessage());
			}
		}

	}
	public RouterMap(){
	
	}
	/**
	 * @param channelName
	 * @return
	 */
	public String[] getRouters(String channelName) {
		String[] list = null;
		String value = null;
		boolean  isStaticRouteMap=ResSystem.getConfig().getBooleanProperty(CONFIG_SECTION,STATIC_LOAD_KEY,true);
		if (isStaticRouteMap) {
			value = (String) routerProperties.get(channelName);
		} else {
			String routeFile=ResSystem.getConfig().getProperty(CONFIG_SECTION,ROUTE_FILE_KEY,"/config/routermap.properties");
			try {
				// This local Properties shadows the static field, so a reread never updates the
				// shared map.
				Properties routerProperties = new Properties();
				FileInputStream is = new FileInputStream(getSystemPath()+routeFile);
				routerProperties.load(is);
				is.close();
				value = (String) routerProperties.get(channelName);
			} catch (Exception e) {
				ResSystem.getLog().note("router define file is not found!");
				ResSystem.getLog().reportException(e,e.getLocalizedMessage());
			}
		}
		// A missing or empty value yields null rather than an empty array.
		if (StringFunctions.isNullOrEmpty(value)) {
			return null;
		} else {
			// Splits on commas, so "a,b" becomes ["a", "b"].
			list = StringFunctions.asArrayOfStrings(value,",",false);
			return list;
		}

	}
}
