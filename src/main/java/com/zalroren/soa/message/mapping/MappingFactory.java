/*
 * Builds the paths of three XML configuration files under the configured work directory. On
 * request, it has the shared SOAFactory parse one of them and install the result. The BFRB and BO
 * loaders both feed setMappingConfiguration, while the factory file feeds setConfiguration.
 */
package com.zalroren.soa.message.mapping;

import com.zalroren.base.core.ResSystem;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.SOAFactory;

public class MappingFactory {
	private static MappingFactory instance = new MappingFactory();
	private String				  bfrbConfigPath = null;
	private String				  boConfigPath = null;
	private String				  factoryConfigPath = null;

	/**
	 * Paths are fixed once here from the WorkPath property; for example, a WorkPath of work gives
	 * work/config/soabfrb.xml.
	 */
	public MappingFactory() {
		String workPath = ResSystem.getConfig().getProperty("System Environment", "WorkPath");
		bfrbConfigPath = workPath + "/config/soabfrb.xml";
		factoryConfigPath = workPath + "/config/soafactoryconfig.xml";
		boConfigPath = workPath + "/config/soabo.xml";
	}
	public static MappingFactory getInstance() {
		return instance;
	}

	public void loadBFRBConfiguration() {
		SOAFactory factory = SOAFactory.getInstance();

		// A parse failure is only logged, so the caller cannot tell it happened. Because the
		// exception is thrown before the setter runs, the previous configuration stays installed.
		try {
			factory.setMappingConfiguration(factory.initBFRBConfiguration(bfrbConfigPath));
		} catch (SOAException e) {
			ResSystem.getLog().reportException(e, e.getLocalizedMessage());
		}
	}
	
	public void loadMappingConfiguration() {
		SOAFactory factory = SOAFactory.getInstance();

		try {
			factory.setConfiguration(factory.initConfiguration(factoryConfigPath));
		} catch (SOAException e) {
			ResSystem.getLog().reportException(e, e.getLocalizedMessage());
		}
	}
	public void loadBOConfiguration() {
		SOAFactory factory = SOAFactory.getInstance();

		try {
			factory.setMappingConfiguration(factory.initBOConfiguration(boConfigPath));
		} catch (SOAException e) {
			ResSystem.getLog().reportException(e, e.getLocalizedMessage());
		}
	}
}
