/*
 * Shared constants: folder names, a config path derived at class load from the SAML home path,
 * request keys, and a map from cipher level names to JCE transformation strings.
 */
package com.dravozo.enviroinment.utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CommonConstant {
    public static final String CONFIG_FOLDER="config";
    public static final String SSL_FOLDER="SSL";
    /**
     * A separator is added only when missing, so "/opt/saml/" and "/opt/saml" both yield
     * "/opt/saml/config" where the separator is "/"; an unset home path makes endsWith throw, and
     * this class then fails to load.
     */
    public static final String CONFIG_PATH = EnviroinmentVariables.CommonConfig.CUSTOM_SAML_HOME_PATH.endsWith(File.separator)?EnviroinmentVariables.CommonConfig.CUSTOM_SAML_HOME_PATH.concat(CONFIG_FOLDER)
            :EnviroinmentVariables.CommonConfig.CUSTOM_SAML_HOME_PATH.concat(File.separator).concat(CONFIG_FOLDER);
    public static final String METADATA_FOLDER="metadata";

    public static final String SUBJECT_IDENTIFIER_NOT_CONFIGURED = "Subject Identifier is not Configured";
    public static final String SUBJECT_IDENTIFIER = "subjectIdentifier";
    public static final String SERVICE_MODE = "service.mode";

    /**
     * Matches a key in the map below, so looking it up yields "AES/CBC/PKCS5Padding".
     */
    public static final String AES_TRANSFORMATION_2 = "AES_LEVEL_2";
   
    private static final Map<String, String> CIPHER_TRASNFORMATION_MAP = new HashMap<>();

    static {
    	CIPHER_TRASNFORMATION_MAP.put("AES_LEVEL_1", "AES/CBC/NoPadding"); //AES
    	CIPHER_TRASNFORMATION_MAP.put("AES_LEVEL_2", "AES/CBC/PKCS5Padding");
    }
    
    public static Map<String, String> getCipherTransformationMap() {
        return CIPHER_TRASNFORMATION_MAP;
    }
}
