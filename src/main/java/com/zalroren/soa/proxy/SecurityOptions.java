package com.zalroren.soa.proxy;

import org.apache.commons.codec.binary.Base64;

import java.io.Serializable;
import java.util.HashMap;

public class SecurityOptions implements Serializable {

    private static final long serialVersionUID = 534590797419801240L;

    public static final String USER_TOKEN = "UserToken";

    /*
     * properties for securities
     */
    private HashMap properties;

    /**
     * getter of properties
     */
    public HashMap getProperties() {

        if (properties == null) {

            properties = new HashMap();

            properties.put(USER_TOKEN, new UserToken());
        }

        return properties;
    }

    /**
     * setter of user name for security option use
     * 
     * @param userName
     */
    public void setUserName(String userName) {
        ((UserToken) getProperties().get(USER_TOKEN)).setUserName(userName);
    }

    /**
     * setter of user password for security option use
     * 
     * @param password
     */
    public void setPassword(String password) {
        ((UserToken) getProperties().get(USER_TOKEN)).setPassword(new Base64().encodeToString(password.getBytes()));
    }

    /**
     * setter of userToken nonce
     * 
     * @param nonce
     */
    public void setNonce(String nonce) {
        ((UserToken) getProperties().get(USER_TOKEN)).setNonce(nonce);
    }

    /**
     * setter of userToken created
     * 
     * @param created
     */
    public void setCreated(String created) {
        ((UserToken) getProperties().get(USER_TOKEN)).setCreated(created);
    }
}
