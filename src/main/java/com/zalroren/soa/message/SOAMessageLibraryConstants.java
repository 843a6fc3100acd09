/*
 * Holds compile-time constants only: string names, tags, separators and integer error codes, with
 * no methods and no mutable state. Fields declared in an interface are implicitly public, static
 * and final, so the explicit modifiers change nothing, and an implementing class can use the names
 * unqualified. Because each value is a compile-time constant, classes that use one copy its value
 * when they are compiled, so changing a value here means recompiling those classes too.
 */
package com.zalroren.soa.message;

/**
 * Constants shared by the SOA Message Library.
 */

public interface SOAMessageLibraryConstants {
        
        public static final String VERSION_2_0 = "2.0";

        /**
         * Both separators are two characters long; if either is passed to a regex-based method
         * such as String.split, the caret must be escaped because ^ is a regex anchor, while the
         * tilde needs no escaping.
         */
        public static final String SEPARATOR_TILDE = "~~";
        public static final String SEPARATOR_CARET = "^^";


        //////// Application data ////////////

        public static final String SOA_ERROR_TYPE = "SOA_ERROR";

        /**
         * The start and end tags differ only by the slash, so together they bracket a single
         * element named SoaStatusCode.
         */
        public static final String SOA_STATUS_CODE_START_TAG = "<SoaStatusCode>";
        public static final String SOA_STATUS_CODE_END_TAG = "</SoaStatusCode>";

        /**
         * The CODE_ and LEVEL_ values reuse the digits "0", "1" and "2", so comparing values alone
         * cannot tell a code from a level.
         */
        public static final String CODE_ZERO = "0";
        public static final String CODE_ONE = "1";
        public static final String CODE_TWO = "2";

        public static final String LEVEL_ZERO = "0";
        public static final String LEVEL_ONE = "1";
        public static final String LEVEL_TWO = "2";
        public static final String LEVEL_THREE = "3";

        /**
         * Each plain name from BO onward is paired with a ByUserToken variant that is simply the
         * plain name with "ByUserToken" appended.
         */
        public static final String BO_TYPE = "BO";
        public static final String BO_BY_USER_TOKEN = "BOByUserToken";
        public static final String AXIS2_STUB = "Axis2Stub";
        public static final String AXIS2_STUB_BY_USER_TOKEN = "Axis2StubByUserToken";
        public static final String AXIOM = "AxiOM";
        public static final String AXIOM_BY_USER_TOKEN = "AxiOMByUserToken";
        public static final String AXIS = "Axis";
        public static final String AXIS_BY_USER_TOKEN = "AxisByUserToken";
        
        public static final String WS_URI = "WSURI";
        public static final String CONNECTOR_POOL_NAME_KEY = "connectorPoolName";

        public static final String MB_TYPE = "MB";
        public static final String UA_TYPE = "UA";
        public static final String SP_TYPE = "SP";
        // Mailbox types
        public static final String NORMAL = "normal";
        /**
         * These values are lower case while NORMAL's neighbours elsewhere are upper case, and
         * String.equals is case-sensitive, so "Topic" would not match TOPIC.
         */
        public static final String WS_PROXY = "wsproxy";
        public static final String TOPIC = "topic";
        public static final String FILE = "file";
        
        // Requester Types
        public static final String NODE = "NODE";
        public static final String SERVICE = "SERVICE";
        
        /**
         * status code key 
         */
        public static final String STATUS_CODE_KEY = "statusCode";
        
        /**
         * The String prefix for all SOA error codes
         * 
         * @see SOAMessageLibrary#getStringCode
         */
        public static final String SOA_CODE_PREFIX = "SOA-";

        /**
         * Each constant's value equals the number in its name; the values cover 100–102 and
         * 110–123, and no constants exist for 103–109.
         */
        public static final int ERROR_CODE_100 = 100;
        public static final int ERROR_CODE_101 = 101;
        public static final int ERROR_CODE_102 = 102;
        public static final int ERROR_CODE_110 = 110;
        public static final int ERROR_CODE_111 = 111;
        public static final int ERROR_CODE_112 = 112;
        public static final int ERROR_CODE_113 = 113;                
        public static final int ERROR_CODE_114 = 114;        
        public static final int ERROR_CODE_115 = 115;
        public static final int ERROR_CODE_116 = 116;
        public static final int ERROR_CODE_117 = 117;
        public static final int ERROR_CODE_118 = 118;
        public static final int ERROR_CODE_119 = 119;
        public static final int ERROR_CODE_120 = 120;
        public static final int ERROR_CODE_121 = 121;
        public static final int ERROR_CODE_122 = 122;
        public static final int ERROR_CODE_123 = 123;
        

        //ACL policy
        public static final String ACCESS_CONTROL_OPTIONS = "Access Control Options";
        /**
         * These keys are camel case without spaces, whereas the section name above them contains
         * spaces.
         */
        public static final String ACCESS_CONTROL_IN_USE = "AccessControlInUse";
        public static final String ACCESS_CONTROL_LEVEL = "AccessControlLevel";
        public static final String ACCESS_CONTROL_HEADER_TYPE = "AccessControlHeaderType";
        public static final String SOAP = "SOAP";
        public static final String HTTP = "HTTP";
        public static final String VERIFY_ACCESS_IP = "VerifyAccessIP";
        public static final String ACL_POLICY = "ACLPolicy";
        public static final String AUTHENTICATION_POLICY = "AuthenticationPolicy";
        
        //Synchronization Policy
        public static final String SYNCHRONIZATION_POLICY = "Synchronization Policy";
        /**
         * Like the access control keys, these are camel case, while SYNCHRONIZATION_POLICY above
         * them contains a space.
         */
        public static final String SYNCHRONIZATION_IN_USE = "SynchronizationInUse";
        public static final String SYNCHRONIZATION_INTERVAL = "SynchronizationInterval"; 

}
