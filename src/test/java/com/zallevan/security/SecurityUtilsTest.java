/*
 * Checks the signing helpers against fixed expected signatures: first the plain string and map
 * signatures without a key, then keyed signing of parameter maps, URLs and servlet requests.
 * Several tests expect the same inputs to give the same number, so a=1, b=2 with key k gives 3298
 * whether it is signed into a map, checked from a map or checked from a request. The helpers
 * params and query build and parse the maps that each assertion compares.
 */
package com.zallevan.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * 签名工具测试
 * 期望签名另行算出：每个字符串 MD5 十六进制第 8 至 23 位字符的编码之和，再相加
 */
public class SecurityUtilsTest {

    /**
     * 旧签名：字符串签名及校验
     */
    @Test
    public void calSignatureAndValidateSignature() {
        // The null middle argument gives the same 2272 as calSignatureMap over a=1, b=2, so a null
        // string adds nothing to the result.
        assertEquals("2272", SecurityUtils.calSignature("a1", null, "b2"));
        assertTrue(SecurityUtils.validateSignature("2272", "a1", "b2"));
        // A signature one higher than the computed one must fail.
        assertFalse(SecurityUtils.validateSignature("2273", "a1", "b2"));
    }

    /**
     * 旧签名：Map 签名，null 值只签参数名
     */
    @Test
    public void calSignatureMap() {
        assertEquals("2272", SecurityUtils.calSignatureMap(params("a", "1", "b", "2")));
        // Only b changes, from 2 to null, and the result moves from 2272 to 2387, so a null value
        // is not treated as a missing parameter.
        assertEquals("2387", SecurityUtils.calSignatureMap(params("a", "1", "b", null)));
    }

    /**
     * 签名参数Map：带签名，不带密钥
     */
    @Test
    public void calSignedParamMap() {
        // Key k raises the keyless 2272 to 3298, yet the returned map holds only the inputs plus
        // sign, with no entry for the key.
        assertEquals(params("a", "1", "b", "2", "sign", "3298"),
            SecurityUtils.calSignedParamMap(params("a", "1", "b", "2"), "k"));
    }

    /**
     * 签名URL：URL上的参数一并签名
     */
    @Test
    public void calSignedUrl() throws Exception {
        // The c=3 already on the URL is merged with a and b, which is why the result is 4455
        // rather than the map-only 3298 for the same key.
        String url = SecurityUtils.calSignedUrl("http://h/p?c=3", params("a", "1", "b", "2"), "k");
        // Only the prefix is checked because this test does not fix the order of the rebuilt
        // query.
        assertTrue(url.startsWith("http://h/p?"));
        assertEquals(params("a", "1", "b", "2", "c", "3", "sign", "4455"), query(url));
    }

    /**
     * 签名URL：值中的等号、问号保留，空值、无等号的参数为空值，参数名解码
     */
    @Test
    public void calSignedUrlKeepsEqualsAndEmptyValues() throws Exception {
        // Covers values containing '=' and '?', an empty value, a bare name and a percent-encoded
        // name.
        String url = SecurityUtils.calSignedUrl("http://h/p?t=YWJj==&r=/q?x=1&e=&f&g%5B%5D=1", new HashMap<String, String>(), "k");
        assertEquals(params("t", "YWJj==", "r", "/q?x=1", "e", "", "f", "", "g[]", "1", "sign", "6382"), query(url));
    }

    /**
     * 签名URL：空URL原样返回，参数Map可为空
     */
    @Test
    public void calSignedUrlEdges() throws Exception {
        // A URL with no query still gets a sign parameter after a new '?'.
        assertEquals("", SecurityUtils.calSignedUrl("", null, "k"));
        assertNull(SecurityUtils.calSignedUrl(null, null, "k"));
        assertEquals("http://h/p?sign=1026", SecurityUtils.calSignedUrl("http://h/p", null, "k"));
    }

    /**
     * 参数Map校验签名
     */
    @Test
    public void checkSignByParamMap() {
        assertTrue(SecurityUtils.checkSignByParamMap("3298", params("a", "1", "b", "2"), "k"));
    }

    /**
     * 错误密钥、被改的值：不通过，不抛异常
     */
    @Test
    public void checkSignFailsOnWrongKeyOrValue() {
        // Each call changes one input from the passing case above: first the key, then b's value.
        assertFalse(SecurityUtils.checkSignByParamMap("3298", params("a", "1", "b", "2"), "x"));
        assertFalse(SecurityUtils.checkSignByParamMap("3298", params("a", "1", "b", "3"), "k"));
    }

    /**
     * sign 参数不参与签名
     */
    @Test
    public void signParamIsLeftOut() {
        // A stale sign=1 in the input is ignored both when checking and when computing, so signing
        // the map again replaces sign and does not mix the old one in.
        assertTrue(SecurityUtils.checkSignByParamMap("3298", params("a", "1", "b", "2", "sign", "1"), "k"));
        assertEquals("3298", SecurityUtils.calSignedParamMap(params("a", "1", "b", "2", "sign", "1"), "k").get("sign"));
    }

    /**
     * null、空、"null" 值按空值签名
     */
    @Test
    public void emptyValuesSignAsEmpty() {
        // All five inputs must sign to 2144, the same value a null gives.
        for (String value : new String[] {null, "", " ", "null", "NULL"}) {
            assertEquals("2144", SecurityUtils.calSignedParamMap(params("a", value), "k").get("sign"));
        }
    }

    /**
     * Request校验签名
     */
    @Test
    public void checkSignByRequest() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/p");
        request.addParameter("a", "1");
        request.addParameter("b", "2");
        // Request parameters a=1, b=2 and key k must match the 3298 computed from the map.
        request.addParameter("sign", "3298");
        assertTrue(SecurityUtils.checkSignByRequest(request, "k"));
    }

    /**
     * Request：同名参数的值以逗号连接；没有 sign 不通过
     */
    @Test
    public void checkSignByRequestRules() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/p");
        request.addParameter("a", "1", "2");
        assertFalse(SecurityUtils.checkSignByRequest(request, "k"));
        request.addParameter("sign", "2113");
        assertTrue(SecurityUtils.checkSignByRequest(request, "k"));
    }

    /**
     * 组装参数Map
     * @param keyValues 键、值交替
     * @return 参数Map
     */
    private static Map<String, String> params(final String... keyValues) {
        // Keys and values alternate, so callers must pass an even number of arguments or the last
        // pair reads past the array.
        Map<String, String> paramMap = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            paramMap.put(keyValues[i], keyValues[i + 1]);
        }
        return paramMap;
    }

    /**
     * 解析URL的参数
     * @param url URL
     * @return 解码后的参数Map
     * @throws UnsupportedEncodingException 编码异常
     */
    private static Map<String, String> query(final String url) throws UnsupportedEncodingException {
        Map<String, String> paramMap = new HashMap<String, String>();
        // Everything after the first '?' is split on '&'.
        for (String paramKvStr : url.substring(url.indexOf('?') + 1).split("&")) {
            // The limit of 2 keeps later '=' signs in the value; a pair with no '=' would fail at
            // index 1, so the f=f case only passes if the signed URL writes f as f=.
            String[] paramKvArr = paramKvStr.split("=", 2);
            // Names and values are decoded as UTF-8, so g%5B%5D is compared as g[].
            paramMap.put(URLDecoder.decode(paramKvArr[0], "UTF-8"), URLDecoder.decode(paramKvArr[1], "UTF-8"));
        }
        return paramMap;
    }
}
