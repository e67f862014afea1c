/*
 * Computes and checks a request signature. Each input string is MD5-hashed, the middle sixteen hex
 * characters of the digest are reduced to the sum of their character codes, and these sums are
 * added into one decimal string. Because the result is a sum, the order of the inputs never
 * changes it, so the map-based paths can iterate HashMaps in any order. For signing, calSignedUrl
 * folds any query string into the parameter map, and calSignedParamMap adds the secret as an extra
 * entry, signs every key+value pair except sign, then drops the secret and adds sign.
 * checkSignByRequest and checkSignByParamMap rebuild the same map with the secret and compare the
 * recomputed value with the one received.
 */
package com.zallevan.security;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 签名工具
 * @ClassName: SecurityUtils
 * @Description: 签名工具
 *
 */
public final class SecurityUtils {

    /** 日志 */
    private static final Logger LOGGER = Logger.getLogger(SecurityUtils.class);
    /**
     * 签名参数名称
     */
    public static final String SIGN_PARAM_NAME = "sign";
    /**
     * 密钥参数默认名称
     */
    private static final String SECURE_KEY_NAME_DEFAULT = "";
    /**
     * 参数默认值
     */
    private static final String PARAM_VALUE_DEFAULT = "";
    /**
     * 字符串默认编码
     */
    private static final String ENCODING_DEFAULT = "UTF-8";

    /**
     * 起始索引
     */
    private static final int INDEXSTART = 0;
    /**
     * 需要补零的上限
     */
    private static final int INDEXEND = 16;

    /**
     * 进位的起始大小
     */
    private static final int INDEXSIZE = 256;
    /**
     * 截取的开始位置
     */
    private static final int SPLITSTART = 8;

    /**
     * 截取的结束位置
     */
    private static final int SPLITEND = 24;


    /**
     * 私有构造函数
     */
    private SecurityUtils() {
    }

    /**
     * 计算签名
     *
     * @param param 签名参数
     * @return 签名
     */
    @Deprecated
    public static String calSignature(final String... param) {
        // Null arguments are skipped, so calSignature("a", null) equals calSignature("a").
        int sum = 0;
        try {
            for (int i = 0; i < param.length; i++) {
                if (param[i] != null) {
                    sum += parseStrPlus(getMd5(param[i]));
                }
            }
        } catch (Exception ex) {
            // Any exception during hashing ends the loop, and the sum reached so far is still
            // returned as the signature.
            LOGGER.error("签名计算异常:" + ex);
            ex.printStackTrace();
        }
        return String.valueOf(sum);
    }

    /**
     * 使用所有字符串值的Map来计算签名
     *
     * @param param 签名参数
     * @return 签名
     */
    @Deprecated
    public static String calSignatureMap(final Map<String, String> param) {
        // Each entry is hashed separately and the per-entry sums are added, so the map's iteration
        // order does not affect the result.
        int sum = 0;
        try {
            Set<Entry<String, String>> set = param.entrySet();
            Iterator<Entry<String, String>> iterator = set.iterator();
            while (iterator.hasNext()) {
                String val = PARAM_VALUE_DEFAULT;
                Map.Entry<String, String> entry = iterator.next();
                // An entry with both parts present is hashed as key followed by value, e.g. key
                // "a" with value "1" hashes "a1". A null value hashes the key alone.
                if (entry.getValue() != null && entry.getKey() != null) {
                    val = entry.getKey() + entry.getValue();
                } else if ("null".equals(entry.getValue()) || entry.getValue() == null) {
                    val = entry.getKey();
                }
                sum += parseStrPlus(getMd5(val));
            }
        } catch (Exception ex) {
            LOGGER.error("签名计算异常:" + ex);
            ex.printStackTrace();
        }
        return String.valueOf(sum);
    }

    /**
     * 签名校验
     *
     * @param signature 签名
     * @param param     签名参数
     * @return true：通过<br>false：不通过
     */
    @Deprecated
    public static boolean validateSignature(final String signature, final String... param) {
        try {
            if (param.length < 0) {
                return false;
            }

            // Repeats the calSignature computation so the two methods agree on the same arguments.
            int sum = 0;
            for (int i = 0; i < param.length; i++) {
                if (param[i] != null) {
                    sum += parseStrPlus(getMd5(param[i]));
                }
            }

            // A null signature throws here, and the catch block then reports the check as failed.
            return signature.equals(String.valueOf(sum));
        } catch (Exception ex) {
            LOGGER.error("签名校验异常:" + ex);
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * MD5
     * @param plainText 明文
     * @return MD5
     * @throws UnsupportedEncodingException 编码异常
     */
    private static String getMd5(final String plainText) throws UnsupportedEncodingException {
        //定义数字签名方法，可用：MD5、SHA-1
        try {
            // MD5 is an algorithm every Java platform must provide, so the null return below is
            // not reached in practice.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(plainText.getBytes(ENCODING_DEFAULT));
            byte[] byt = md.digest();

            StringBuffer buf = new StringBuffer(PARAM_VALUE_DEFAULT);
            int offset = INDEXSTART;
            while (offset < byt.length) {
                // Java bytes are signed (-128..127), so the value is shifted into 0..255 before it
                // is turned into hex.
                int index = byt[offset];
                if (index < INDEXSTART) {
                    // Example: byte -1 becomes 255, which prints as "ff".
                    index += INDEXSIZE;
                }
                if (index < INDEXEND) {
                    // Pads to two digits so every byte adds exactly two characters, e.g. 10
                    // becomes "0a" rather than "a".
                    buf.append("0");
                }
                buf.append(Integer.toHexString(index));
                offset++;
            }

            // The 16-byte digest gives 32 hex characters. Only positions 8 to 23 are kept, which
            // are the 16 characters for bytes 4 to 11.
            return buf.toString().substring(SPLITSTART, SPLITEND);
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * 累加哈希值
     * @param hexmd5 哈希值
     * @return 和字符串
     */
    private static int parseStrPlus(final String hexmd5) {
        // Adds up the UTF-16 code of each character. For hex input each code lies between 48 ('0')
        // and 102 ('f'), so "0a" gives 48+97=145, and a 16-character slice sums to between 768 and
        // 1632.
        int sum = 0;
        int len = hexmd5.length();
        for (int index = 0; index < len; index++) {
            sum += hexmd5.charAt(index);
        }
        return sum;
    }
    
    /**
     * 计算签名
     * @param paramMap 参数
     * @return 签名 
     */
    private static String calSign(final Map<String, String> paramMap) {
        // The sign entry is left out here, so an existing sign value never feeds into its own
        // recomputation.
        List<String> paramList = paramMap2List(paramMap);
        //计算签名
        String[] paramArr = paramList.toArray(new String[0]);
        String sign = calSignByArr(paramArr);
        //记录计算签名过程日志
        LOGGER.trace("生成签名：（sign=" + sign + "）");
        //返回计算出来的签名
        return sign;
    }
    
    /**
     * 计算签名URL
     * @param url URL
     * @param paramMap URL参数Map
     * @param secureKey 密钥
     * @return 签名URL
     */
    public static String calSignedUrl(String url, final Map<String, String> paramMap, final String secureKey) {
        if (isEmptyStr(url)) {
            return url;
        }
        // Query parameters split from the URL are written into this map. When the caller passed a
        // map, that map itself is modified.
        Map<String, String> param = paramMap;
        if (param == null) {
            param = new HashMap<String, String>();
        }
        //预防，用户使用URL？参数的方式传递参数
        url = splitUrl2ParamMap(url, param);
        //取得参数Map
        Map<String, String> requestParamMap = calSignedParamMap(param, secureKey);
        //新建URL拼装器
        StringBuilder urlBuilder = new StringBuilder(url);
        //是URL第几个参数
        int iparam = 0;
        //循环所有参数
        for (Entry<String, String> ent : requestParamMap.entrySet()) {
            // The first pair is joined with "?" unless the base URL already has one, and every
            // later pair is joined with "&". The map includes the new sign entry, so it ends up in
            // the URL too.
            if(iparam == 0 && !url.contains("?")){
                urlBuilder.append("?"); //接上地址符与第一个参数之间的符号
            }else{
                urlBuilder.append("&"); //参数之间的符号
            }
            try {
                // UTF-8 is a charset every Java platform must support, so the catch branch is not
                // expected to run.
                urlBuilder.append(URLEncoder.encode(ent.getKey(), ENCODING_DEFAULT))
                    .append("=")
                    .append(URLEncoder.encode(ent.getValue(), ENCODING_DEFAULT));
            } catch (UnsupportedEncodingException ex) {
                LOGGER.error("URL编码失败。" + ex.getMessage());
            }
            iparam++;
        }
        return urlBuilder.toString();
    }

    /**
     * 将请求组成的Map，组装为带签名参数的Map
     *
     * @param paramMap  参数
     * @param secureKey 密钥
     * @return Map 待签名参数、请求签名参数
     */
    public static Map<String, String> calSignedParamMap(final Map<String, String> paramMap, final String secureKey) {
        // Works on a copy, so the caller's map gains neither the secret nor the sign entry. A null
        // map makes this constructor throw.
        Map<String, String> signedParamMap = new HashMap<String, String>(paramMap);
        //加入密钥
        signedParamMap.put(SECURE_KEY_NAME_DEFAULT, secureKey);
        // The secret is signed as its name constant followed by the secret, so the signature
        // depends on it even though it is removed before returning.
        String sign = calSign(signedParamMap);
        //将签名加入签名参数Map中
        signedParamMap.put(SIGN_PARAM_NAME, sign);
        //移除签密钥
        signedParamMap.remove(SECURE_KEY_NAME_DEFAULT);
        //返回
        return signedParamMap;
    }

    /**
     * 使用密钥、请求参数Map，对签名进行校验
     *
     * @param url   请求URL地址，日志使用
     * @param sign  签名字符串
     * @param paramMap 参数
     * @return 签名认证结果：true-认证通过，fasle-不通过
     */
    private static boolean checkSign(final String url, final String sign, final Map<String, String> paramMap) {
        // Must build the list exactly as calSign does, or a signature created by calSignedParamMap
        // would fail here.
        List<String> paramList = paramMap2List(paramMap);
        //计算签名
        String[] paramArr = paramList.toArray(new String[paramList.size()]);
        String expectedSign = calSignByArr(paramArr);
        //判断当前签名结果是否正确
        boolean checkResult = expectedSign.equals(sign);
        //记录签名认证失败日志
        if (!checkResult) {
            // The url is only used for this message and may be null when the check comes from
            // checkSignByParamMap.
            LOGGER.error("签名认证失败：" + url
                + "（expectedSign=" + expectedSign + "）（sign=" + sign + "）");
        }
        //返回签名认证结果
        return checkResult;
    }
    
    /**
     * 验证签名
     * @param sign 签名
     * @param paramMap 参数
     * @param secureKey 密钥
     * @return 验证结果
     */
    public static boolean checkSignByParamMap(final String sign, final Map<String, String> paramMap, final String secureKey) {
        // The secret is written into the caller's map and stays there after the call. Any sign
        // entry already in the map is ignored by the check.
        paramMap.put(SECURE_KEY_NAME_DEFAULT, secureKey);
        return checkSign(null, sign, paramMap);
    }
    
    /**
     * 验证签名
     * @param request Request
     * @param secureKey 密钥
     * @return true-通过，false-失败
     */
    public static boolean checkSignByRequest(final ServletRequest request, final String secureKey) {
        // Every request parameter is copied, sign included. paramMap2List removes sign again
        // before the hashes are computed.
        Map<String, String> paramMap = getParamsFromRequest(request);
        // getParameter returns the first value of sign, and null when it is absent. A null sign
        // fails the comparison in checkSign.
        String sign = request.getParameter(SIGN_PARAM_NAME);
        paramMap.put(SECURE_KEY_NAME_DEFAULT, secureKey);
        //记录请求URL
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        return checkSign(httpRequest.getServletPath(), sign, paramMap);
    }

    /**
     * 取得Requet中的参数
     *
     * @param request Request
     * @return Map String Map String, String
     */
    private static Map<String, String> getParamsFromRequest(final ServletRequest request) {
        //取得参数Map
        Map<String, String[]> paramRequestMap = request.getParameterMap();
        //新建参数MapString
        Map<String, String> paramMap = new HashMap<String, String>();
        //循环所有参数
        for (Entry<String, String[]> ent : paramRequestMap.entrySet()) {
            //参数名称
            String paramName = ent.getKey();
            //参数值
            String[] paramValueArr = ent.getValue();
            //参数值Builder
            StringBuilder paramValueBuilder = new StringBuilder();
            //迭代变量
            int iparam = 0;
            // Repeated parameters are joined in the order the request gives them, e.g. a=1&a=2
            // becomes "1,2".
            for (String paramValueItem : paramValueArr) { //循环参数值Array
                if (iparam > 0) {
                    paramValueBuilder.append(","); //接上逗号
                }
                paramValueBuilder.append(paramValueItem); //接上参数值
                iparam++; //变量自增
            }
            paramMap.put(paramName, paramValueBuilder.toString()); //加入参数Map
        }
        return paramMap;
    }
    
    /**
     * 将URL的请求参数进行解析，并放入Map中。解析逻辑不足，比如值中有未经URL编码的&，将被拆分。
     * @param url     需要解析的URL
     * @param paramMap 解析后，参数放入的Map
     * @return 被解析后URL
     */
    private static String splitUrl2ParamMap(String url, final Map<String, String> paramMap) {
        // A URL without "?" is returned unchanged, and the map is left as it was.
        if (url == null || paramMap == null || !url.contains("?")) {
            return url;
        }
        //按问号拆分地址与参数
        String[] urlAndParamArr = url.split("\\?", 2);
        //取得地址
        url = urlAndParamArr[0];
        //取得参数部分
        String paramStr = urlAndParamArr[1];
        //参数拆分
        for (String paramKvStr : paramStr.split("&")) {
            //参数拆分
            String[] paramKvArr = paramKvStr.split("=", 2);
            //key
            String paramKey = paramKvArr[0];
            //value
            String paramValue = paramKvArr.length > 1 ? paramKvArr[1] : PARAM_VALUE_DEFAULT;
            //解码
            try {
                // URLDecoder turns "+" into a space and decodes %xx escapes. A malformed escape
                // throws IllegalArgumentException, which this catch does not handle.
                paramKey = URLDecoder.decode(paramKey, ENCODING_DEFAULT);
                paramValue = URLDecoder.decode(paramValue, ENCODING_DEFAULT);
            } catch (UnsupportedEncodingException ex) {
                LOGGER.error("解析URL请求参数失败。（key=" + paramKey + "）（value=" + paramValue + "）" + ex.getMessage());
            }
            //如果paramMap中没有此参数，则加入
            if (!paramMap.containsKey(paramKey)) {
                // Entries already in the map take precedence over the same names in the query
                // string.
                paramMap.put(paramKey, paramValue);
            }
        }
        //返回被解析后URL
        return url;
    }
    
    /**
     * Map参数转化为List
     * @param paramMap 参数Map
     * @return 结果List
     */
    private static List<String> paramMap2List(final Map<String, String> paramMap) {
        List<String> paramList = new ArrayList<String>();
        //构建参数列表
        for (Entry<String, String> ent : paramMap.entrySet()) {
            String key = ent.getKey();
            String value = ent.getValue();
            // A null value, or one reading "null", is replaced with the default value, so both
            // contribute the same as that default.
            if (isEmptyStr(value)) {
                value = PARAM_VALUE_DEFAULT;
            }
            if (!SIGN_PARAM_NAME.equals(key)) { //不在计算签名中使用sign参数
                paramList.add(key + value);
            }
        }
        return paramList;
    }
    
    /**
     * 判断字符串是否为空或空值
     * @param str 判断参数字符串
     * @return true-空或空值，false-否
     */
    private static boolean isEmptyStr(final String str) {
        //默认是空值的状态
        boolean strIsEmpty = true;
        //判断参数字符串是否为空或空值
        if (str != null && !PARAM_VALUE_DEFAULT.equals(str.trim()) && !"null".equals(str.trim().toLowerCase())) {
            // The trimmed text is compared to "null" without regard to case, so " NULL " also
            // counts as empty.
            strIsEmpty = false;//参数字符串不是空或空值
        }
        return strIsEmpty;
    }
    
    /**
     * 计算签名
     * @param param 参数数组
     * @return 签名字符串
     */
    private static String calSignByArr(final String[] param) {
        // Uses the same summing rule as calSignature. Here an exception only prints a stack trace,
        // and the partial sum is still returned.
        int sum = 0;
        try {
            for (int i = 0; i < param.length; i++) {
                if (param[i] != null) {
                    sum += parseStrPlus(getMd5(param[i]));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return String.valueOf(sum);
    }
}
