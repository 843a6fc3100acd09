package com.zalroren.base.core;

import com.zalroren.base.collections.ConfigurationProperties;

import java.util.Vector;

/**
 * Runs the start-up tasks of system components: each component (a
 * {@link SystemInitializationTask}, a Class or a class name) is instantiated if needed and,
 * if it is a task, its <code>performSystemInitializationTask(config)</code> is called.
 */
public final class SystemInitializer {
    private SystemInitializer() {
    }

    /**
     * @param continueOnFailure if false, stops at the first component that fails
     * @return true if every component was initialized
     */
    public static boolean initialize(Vector<?> components, ConfigurationProperties config,
                                     boolean continueOnFailure) {
        boolean allDone = true;
        for (int i = 0; i < components.size(); i++) {
            if (!initializeComponent(components.elementAt(i), config)) {
                allDone = false;
                if (!continueOnFailure)
                    break;
            }
        }
        return allDone;
    }

    /**
     * Initializes the classes named by <code>Class1</code>, <code>Class2</code>, ... of
     * <code>sectionName</code> (up to the first missing one).
     */
    public static boolean initializeClassesFromConfigSection(ConfigurationProperties config,
                                                             String sectionName,
                                                             boolean continueOnFailure) {
        Vector<String> classNames = new Vector<String>();
        String className;
        while (!(className = config.getProperty(sectionName, "Class" + (classNames.size() + 1), "").trim()).equals(""))
            classNames.addElement(className);
        return initialize(classNames, config, continueOnFailure);
    }

    private static boolean initializeComponent(Object component, ConfigurationProperties config) {
        try {
            if (component instanceof String)
                component = Class.forName((String) component);
            if (component instanceof Class) {
                java.lang.reflect.Constructor<?> constructor = ((Class<?>) component).getDeclaredConstructor();
                constructor.setAccessible(true);
                component = constructor.newInstance();
            }
            if (component instanceof SystemInitializationTask
                    && !((SystemInitializationTask) component).performSystemInitializationTask(config)) {
                ResSystem.getLog().note("E", "SYSINIT01", "System initialization task failed: "
                        + component.getClass().getName());
                return false;
            }
            return true;
        } catch (Exception e) {
            ResSystem.getLog().reportException(e, "initializing system component " + component);
            return false;
        } catch (LinkageError e) {
            ResSystem.getLog().reportException(e, "initializing system component " + component);
            return false;
        }
    }
}
