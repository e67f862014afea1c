/*
 * Plays the caller: prints a signed URL for the key and URL given as arguments, then signs a
 * one-entry map, removes its sign and prints the results of checking that sign with the right key
 * and with a changed key.
 */
package com.zallevan.security.example;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;

import com.zallevan.security.SecurityUtils;

/**
 * 签名工具使用示例：扮演调用方
 * @ClassName: SignExample
 * @Description: 参数：密钥 URL（可带参数）
 *
 */
public final class SignExample {

    /**
     * 私有构造函数
     */
    private SignExample() {
    }

    /**
     * 签名URL，再以正确、错误的密钥校验签名
     * @param args 密钥、URL
     */
    public static void main(final String[] args) {
        BasicConfigurator.configure();
        String secureKey = args[0];
        String url = args[1];
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("user", "alice");
        System.out.println(SecurityUtils.calSignedUrl(url, paramMap, secureKey));
        Map<String, String> signedParamMap = SecurityUtils.calSignedParamMap(paramMap, secureKey);
        // Removing sign leaves only the signed parameters in the map that gets checked.
        String sign = signedParamMap.remove(SecurityUtils.SIGN_PARAM_NAME);
        System.out.println(SecurityUtils.checkSignByParamMap(sign, new HashMap<String, String>(signedParamMap), secureKey));
        // Appending x changes the key, so this check should print false.
        System.out.println(SecurityUtils.checkSignByParamMap(sign, new HashMap<String, String>(signedParamMap), secureKey + "x"));
    }
}
