package com.zalroren.soa.message.topic;

import com.zalroren.base.core.ResSystem;
import com.zalroren.soa.message.castormodels.topic.Topic;
import com.zalroren.soa.message.castormodels.topic.TopicConfiguration;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * to find subscribers according to publisher.
 */
public class TopicFactory {

	private static TopicFactory instance = null;
	private static TopicConfiguration topicConfiguration = null;

	/**
	 * Reads <WorkPath>/config/soatopic.xml. Parse errors, validation errors and a missing file are
	 * only reported, and topicConfiguration keeps its previous value. After a failed first load it
	 * stays null, so the next lookup tries again.
	 */
	public void loadTopicConfiuration() {
		String fileName = ResSystem.getConfig().getProperty("System Environment", "WorkPath");
		fileName += "/config/soatopic.xml";

		FileReader reader = null;
		BufferedReader bufReader = null;
		try {
			reader = new FileReader(fileName);
			bufReader = new BufferedReader(reader);

			topicConfiguration = TopicConfiguration.unmarshal(bufReader);
		} catch (MarshalException e) {
			ResSystem.getLog().reportException(e,
					"Topic configuration file is corrupted, failed in parsing...");
		} catch (ValidationException e) {
			ResSystem.getLog().reportException(e,
					"Topic configuration file is corrupted, failed in parsing...");
		} catch (FileNotFoundException e) {
			ResSystem.getLog().reportException(
					e,
					"cannot found topic configuration file with full path name: "
							+ fileName);
		} finally {
			// Closing the BufferedReader also closes the FileReader, so the second close has no
			// further effect. Close failures are ignored.
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException e) {
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}

		}
	}

	/**
	 * Get the instance of this singleton class
	 * 
	 * @return the instance
	 */
	public static TopicFactory getInstance() {
		if (null == instance) {
			synchronized (TopicFactory.class) {
				if (null == instance) {
					instance = new TopicFactory();
				}
			}
		}

		return instance;
	}

	/**
	 * load the topic configuration from topic configuration xml file
	 */
	public void loadTopicConfiguration() {
		// The lock is taken only while no configuration is loaded. Once it is loaded, later calls
		// return without locking.
		if (null == topicConfiguration) {
			synchronized (TopicFactory.class) {
				if (null == topicConfiguration) {
					loadTopicConfiuration();
				}
			}
		}
	}

	/**
	 * find subscriber according to publisher
	 * 
	 * @param publisherName -
	 *            the publisher name
	 * @return the topic object with which is extracted, null if there is none or the topic
	 *         configuration could not be loaded.
	 */
	public Topic findSubscribers(String publisherName) {
		loadTopicConfiguration();
		if (null == topicConfiguration) {
			return null;
		}

		for (int i = 0; i < topicConfiguration.getTopicCount(); i++) {
			Topic topic = topicConfiguration.getTopic(i);
			String publisher = topic.getPublisher();
			// Matching ignores case, and the first topic listed wins. publisherName must not be
			// null.
			if (publisherName.equalsIgnoreCase(publisher)) {
				return topic;
			}
		}

		return null;
	}

}
