/*
 * Builds business object definitions from XML files in a configured directory, and creates request
 * objects from them. getBODefinition builds the configured definition class by reflection, passing
 * the file path to its String constructor. In product mode it caches each result by name in a
 * static table shared by all callers. createBusinessObject gets the definition and seeds a map
 * with the action's variable names. Outside product mode it loads the library directory through
 * ResClassLoader when the class is not already there. It then builds the request class either with
 * its no-arg constructor or with its static unmarshal(Reader) on the given XML. All paths and
 * class names are read once from the configuration when the class loads.
 */
package com.zalroren.ua.adapter.framework.base;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.util.ResLoader;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.soa.deployment.RepositoryDeployer;
import com.zalroren.ua.adapter.common.AdapterConstants;
import com.zalroren.ua.adapter.exceptions.BOException;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * <p>工厂类。
 * 根据节点中定义的元素，创建业务对象（XMLSchema）的定义对象，以及使用这些定义对象创建业务对象的运行期实例。</p>
 */
public class BusinessObjectHome implements AdapterConstants
{
    //缺省采用产品模式
    private static boolean productMode = true;

    /**
     * WorkPath and BussinessObjectURI are joined with no separator between them, so the configured
     * values must supply one; this directory is only loaded outside product mode.
     */
    private static String libraryPath = ResSystem.getConfig().getProperty("System Environment", "WorkPath") + ResSystem.getConfig().getProperty("Adapter Environment", "BussinessObjectURI");

    /**
     * Keyed by business object name and read or written only in product mode.
     */
    private static Hashtable definitionCache = new Hashtable();
    /**
     * Base directory for the definition XML files; getDefinitionPath adds the separator, the name
     * and ".xml".
     */
    private static String definitionBasePath = ResSystem.getConfig().getProperty("System Environment", "WorkPath") + ResSystem.getConfig().getProperty("Adapter Environment", "BussinessObjectDefinedURI");
    /**
     * Implementation class for definitions; it must declare a constructor that takes the
     * definition file path as a String.
     */
    private static String definitionClassName = ResSystem.getConfig().getProperty("Adapter Environment", "BussinessObjectDefinedClass");

    static
    {
        // Static initializers run in textual order, so this overrides the field's default; true is
        // passed as the fallback value.
        productMode = ResSystem.getConfig().getBooleanProperty("System Environment", "productMode", true);
    }

    /**
     * For example, base "/work/bo" and name "Order" give "/work/bo/Order.xml" on a system whose
     * separator is "/".
     */
    private static String getDefinitionPath(String BOName)
    {
        StringBuffer defPath = new StringBuffer(definitionBasePath);
        defPath.append(File.separator);
        defPath.append(BOName);
        defPath.append(".xml");

        return defPath.toString();
    }

    /**
     * 根据业务对象名称获取业务对象定义实例对象。<br>
     * 在产品模式下，该方法所返回的实例对象会按名称缓存。
     *
     * @param boName 业务对象名称
     * @throws BOException 根据指定的业务对象名称获取BOM实例失败时抛出该异常
     */
    public static BusinessObjectDefinition getBODefinition(String boName) throws BOException
    {
        BusinessObjectDefinition definition = null;
        // Outside product mode the cache is neither read nor filled, so every call rebuilds the
        // definition from its file and picks up edits.
        if (productMode)
        {
            definition = (BusinessObjectDefinition) definitionCache.get(boName);
        }

        if (definition == null)
        {
            try
            {
                String defPath = getDefinitionPath(boName);
                // Resolved through the repository deployer's class loader, not through
                // ResClassLoader.
                Constructor constructor = ResLoader.getClassForName(definitionClassName, RepositoryDeployer.getInstance().getClassLoader()).getDeclaredConstructor(new Class[]{String.class});
                definition = (BusinessObjectDefinition) constructor.newInstance(new Object[]{defPath});
            }
            catch (Exception ex)
            {
                // Covers every failure: class not found, no String constructor, or the constructor
                // throwing. The cause is logged here because the BOException carries only this
                // message and the parse-error code.
                String msg = "Create business object definition failed. BO name:" + boName;
                ResSystem.getLog().reportException(ex, msg);
                throw new BOException(msg, BOException.BO_DEFINITION_PARSE_ERROR);
            }

            // Only a successfully built definition is cached, so a failed name is tried again on
            // the next call.
            if (productMode)
            {
                definitionCache.put(boName, definition);
            }
        }

        return definition;
    }

    /**
     * 为访问后端系统组织请求对象。<br>
     * 该方法根据提供对象名称，在XMLSchema定义中查找相应对象，<br>
     * 并创建相应对象（ID和外部名称）信息加入请求。<br>
     * 这里的XMLSchema是指开发组织请求对象时所采用的XML Schema，<br>
     * 即遵循XMLObject和XMLSchema规范中的定义。
     *
     * @param objectType 业务对象类型名称
     * @param operation  业务对象方法的名称
     * @throws BOException 根据指定的业务对象名称获取构造请求对象失败时抛出该异常
     */
    public static BusinessObject createBusinessObject(String objectType, String operation) throws BOException
    {
        // A null xml makes the three-argument overload build a fresh instance instead of
        // unmarshalling.
        return createBusinessObject(objectType, operation, null);
    }

    /**
     * 为访问后端系统组织请求对象。<br>
     * 该方法根据提供对象名称，在XMLSchema定义中查找相应对象，<br>
     * 并创建相应对象（ID和外部名称）信息加入请求。<br>
     * 这里的XMLSchema是指开发组织请求对象时所采用的XML Schema，<br>
     * 即遵循XMLObject和XMLSchema规范中的定义。
     *
     * @param objectType 业务对象类型名称
     * @param operation  业务对象方法的名称
     * @param xml        请求对象的XML内容（采用符合XMLObject规范的XML Schema）
     * @throws BOException 根据指定的业务对象名称获取构造请求对象失败时抛出该异常
     */
    public static BusinessObject createBusinessObject(String objectType, String operation, String xml) throws BOException
    {
        BusinessObject businessObject = new BusinessObject();
        businessObject.setObjectType(objectType);
        businessObject.setOperation(operation);

        // A failure to get the definition propagates here before any library loading or
        // instantiation is attempted.
        BusinessObjectDefinition BOD = getBODefinition(objectType);
        Variable[] variables = BOD.getAction(operation).getVariables();
        if (variables != null)
        {
            // Each of the action's variable names is entered with a null value, to be filled
            // later. When the action has no variables, no map is set.
            HashMap varmap = new HashMap();
            for (int i = 0; i < variables.length; i++)
            {
                varmap.put(variables[i].getName(), null);
            }
            businessObject.setVariables(varmap);
        }

        //获取业务对象定义时，自动加载类库
        try
        {
            //非产品模式，并且本地没有必要定义类时，有必要加载类库
            if ((!productMode) && (!ResClassLoader.exists(BOD.getClassName())))
            {
                // ResClassLoader.exists searches only the URLs that were added to the shared
                // loader. An absent class therefore triggers a load of every file in the library
                // directory.
                ResClassLoader.load(libraryPath);
            }
        }
        catch (Exception ex)
        {
            // A missing directory or an I/O error while adding URLs surfaces as a BOException with
            // the library-load code.
            throw new BOException("Automatic load library failure!", BOException.BO_AUTOMATIC_LOAD_LIBRAYR_ERROR);
        }

        // Null or empty XML gives a new default instance; any other text is parsed through the
        // class's unmarshal method.
        if (StringFunctions.isNullOrEmpty(xml))
        {
            instantiateBusinessObject(businessObject, BOD);
        }
        else
        {
            unmarshalBusinessObject(businessObject, BOD, xml);
        }

        return businessObject;
    }

    /**
     * The definition is set before instantiation, so the business object carries it even when
     * creation fails. The class must be reachable through the repository deployer's loader and
     * have an accessible no-arg constructor.
     */
    private static void instantiateBusinessObject(BusinessObject businessObject, BusinessObjectDefinition xmlschema) throws BOException
    {
        businessObject.setXmlschema(xmlschema);

        Class clazz = null;
        try
        {
            clazz = ResLoader.getClassForName(xmlschema.getClassName(), RepositoryDeployer.getInstance().getClassLoader());
            businessObject.setReqObject(clazz.newInstance());
        }
        catch (Exception ex)
        {
            String msg = "Create business object failed. BO name:" + xmlschema.getClassName();
            ResSystem.getLog().reportException(ex, msg);
            throw new BOException(msg, BOException.BO_INSTANCE_ERROR);
        }
    }

    private static void unmarshalBusinessObject(BusinessObject businessObject, BusinessObjectDefinition xmlschema, String xml) throws BOException
    {
        businessObject.setXmlschema(xmlschema);

        Class clazz = null;
        try
        {
            clazz = ResLoader.getClassForName(xmlschema.getClassName(), RepositoryDeployer.getInstance().getClassLoader());
            // getMethod finds only a public unmarshal(Reader). It is invoked with a null target,
            // so it must be static.
            java.lang.reflect.Method method = clazz.getMethod("unmarshal", new Class[]{Reader.class});

            Reader xmlReader = null;
            xmlReader = new StringReader(xml);
            // Whatever unmarshal returns becomes the request object; its exceptions arrive wrapped
            // and are reported below.
            businessObject.setReqObject(method.invoke(null, new Object[]{xmlReader}));
        }
        catch (Exception ex)
        {
            String msg = "Create business object failed. BO name:" + xmlschema.getClassName();
            ResSystem.getLog().reportException(ex, msg);
            throw new BOException(msg, BOException.BO_INSTANCE_ERROR);
        }
    }
}
//end of class
