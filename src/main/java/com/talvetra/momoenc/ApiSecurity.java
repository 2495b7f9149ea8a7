/*
 * Wraps one API request and its reply with AES encryption, signing and per-host token checks. The
 * constructor reads the host and decides whether the body must be encrypted. It then loads the
 * current key info, and may start a synchronous key exchange and throw. The caller then passes the
 * form and header maps to setData and calls encode. encode adds key-version headers and, when
 * encrypting, replaces every form field with one Base64 mzip field plus an X-SIGN header. The
 * server reply goes to decode, which picks its path by the X-MZIPC status and may re-exchange keys
 * and throw. Token checks store or clear the host's token in the shared key holder and reset
 * fallback state.
 */
package com.talvetra.momoenc;

import android.text.TextUtils;

import com.galravan.mdlog.MDLog;
import com.talvetra.mmutil.Base64;
import com.talvetra.mmutil.IOUtils;
import com.talvetra.mmutil.StringUtils;
import com.talvetra.momo.brotlij.Brotli;
import com.talvetra.momo.brotlij.exception.BrotliException;
import com.talvetra.momo.util.jni.Coded;
import com.talvetra.momoenc.exception.AesDecodeFaildException;
import com.talvetra.momoenc.exception.AesEncodeFaildException;
import com.talvetra.momoenc.exception.EmptyEncKeyException;
import com.talvetra.momoenc.exception.ExchangeKeyFinishException;
import com.talvetra.momoenc.exception.RepostWithTokenException;
import com.talvetra.momoenc.util.EncUtils;
import com.talvetra.momoenc.util.HttpRequestHelper;
import com.talvetra.momoenc.util.LuaApiUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiSecurity {

    /**
     * Form fields to send; encode clears it and puts the encrypted mzip field when encrypting,
     * then adds the login fields for types 2 and 3.
     */
    private Map<String, String> formData;
    private Map<String, String> headers;
    private String requestUrl;
    private boolean printLog;

    /**
     * Sent as X-KV; starts at the library default and is replaced by the current key's local
     * public key hash when that hash is non-empty.
     */
    private String xkv = LuaApiUtil.DefaultLocalPublicKeyHash;
    /**
     * Token stored for this host; when non-empty, initEncrypt always leaves needEncrypt false and
     * addEncryptHeaderParams sends it as X-PTOKEN.
     */
    private String secPToken;
    private int luaVersion = LuaApiUtil.LUA_VERSION_DEFAULT;
    private String requestHost;
    private String encKey = null;
    private boolean hasChangeKey = false;

    /**
     * Set once in initEncrypt and stays false when encryption is off or either fallback is active;
     * it chooses between the encrypted and plain handling in encode and decode.
     */
    private volatile boolean needEncrypt;
    private volatile boolean isEncHost;
    /**
     * Request kind: 0 is the only ordinary type that can be encrypted, 1 skips all token checks,
     * and 2 and 3 count as login or register.
     */
    private volatile int ecrypt_type;

    private byte[] finalResultByte = null;

    /**
     * Order matters: printLog and requestHost must be set before initEncrypt reads them, and
     * needEncrypt must be decided before initEncodeKeys uses it; URI.create throws on a malformed
     * URL.
     */
    public ApiSecurity(String requestUrl, int ecrypt_type) throws Exception {
        this.requestUrl = requestUrl;

        // Logging is per request: only when a printer is installed and its toggle accepts this
        // URL.
        printLog = (EncManager.logPrinter != null && EncManager.logPrinter.toggle(this.requestUrl));

        requestHost = URI.create(requestUrl).getHost();
        this.ecrypt_type = ecrypt_type;
        isEncHost = EncManager.getEnConfig().isEncHost(requestUrl);
        initEncrypt();
        initEncodeKeys();
    }

    /**
     * Example: a type 0 request to an encryption host, with the config online and no stored token,
     * gets needEncrypt true; the same request with a stored token is sent unencrypted and carries
     * the token header instead.
     */
    private void initEncrypt() {
        // The global exchange fallback is checked first, then the per-host fallback; either one
        // leaves needEncrypt false.
        if (APIExchangeHelper.isExchangeFallback()) {
            if (printLog)
                EncManager.print(requestUrl,"ExchangeKey excess maxFailCount Fallback", null);
            return;
        }

        if (APIEncConfigs.isEncFallBack(requestHost)) {
            if (printLog)
                EncManager.print(requestUrl,"Enc or Dec excess maxFailCount Fallback", null);
            return;
        }

        if (EncManager.isOpenEncVersion()) {
            secPToken = APIKeyholder.getInstance().getToken(requestHost);
            if (printLog && !TextUtils.isEmpty(secPToken)) {
                EncManager.print(requestUrl,"PToken:" + secPToken + " Fallback", null);
            }
            if (printLog) {
                EncManager.print(requestUrl,"encType:" + ecrypt_type + " online:" + EncManager.getEnConfig().online() + " isEncHost:" + isEncHost,
                        null);
            }

            // 对于登录注册接口, ptoken没有, 需要先exchange, 因为后续要去取ck, code_version
            if (isLoginOrReg() && TextUtils.isEmpty(secPToken)) {
                // Login and register requests without a token are encrypted even when the host is
                // not an encryption host or the config is offline.
                needEncrypt = true;

                // 对于其它情况
            } else {
                // For all other requests, all four conditions must hold, so types 1, 2 and 3 only
                // reach encryption through the branch above.
                needEncrypt = isEncHost && TextUtils.isEmpty(secPToken) && EncManager.getEnConfig().online() && ecrypt_type == 0;
            }
        }
    }

    /**
     * Loads the current key into xkv, encKey, luaVersion and hasChangeKey; without key info the
     * defaults stay and encKey remains null.
     */
    private void initEncodeKeys() throws Exception {
        if (needEncrypt) {
            APIExchangeHelper.checkWaitForExchange(requestUrl);
        }

        APIKeyholder.APIKeyInfo keyInfo = APIKeyholder.getInstance().getCurrentKeyInfo();
        if (keyInfo != null) {
            // An empty hash is replaced by the default rather than sent as it is.
            if (!TextUtils.isEmpty(keyInfo.localPublicKeyHash)) {
                xkv = keyInfo.localPublicKeyHash;
            } else {
                xkv = LuaApiUtil.DefaultLocalPublicKeyHash;
            }
            encKey = keyInfo.aesKey;
            luaVersion = keyInfo.LuaVersion;
            hasChangeKey = keyInfo.hasChangeKey;
        }

        if (printLog)
            EncManager.print(requestUrl,"encKey:" + (TextUtils.isEmpty(encKey) ? "empty" : "***"),null);

        // An encrypted request cannot proceed without an exchanged key, so a synchronous exchange
        // is started with the value 1. The constructor then always throws EmptyEncKeyException, so
        // this instance is never used, and a new instance reads the exchanged key.
        if (needEncrypt && !hasChangeKey) {
            if (printLog)
                EncManager.print(requestUrl,"don't have ChangeKey, exchangeKeySync", null);
            APIExchangeHelper.exchangeKeySync(getXKV(), 1, requestUrl);
            throw new EmptyEncKeyException();
        }
    }

    /**
     * Keeps the caller's own maps, so encode changes them in place; null maps become empty
     * HashMaps. It must run before encode, which writes into both.
     */
    public void setData(Map<String, String> sourceFormData, Map<String, String> sourceHeaders) {
        this.formData = sourceFormData;
        this.headers = sourceHeaders;
        if (headers == null)
            headers = new HashMap<>();
        if (formData == null)
            formData = new HashMap<>();
    }

    public Map<String, String> getFormData() {
        return formData;
    }

    public Map<String, String> getHeaderData() {
        return headers;
    }

    public byte[] getResult() {
        return finalResultByte;
    }

    /**
     * Does nothing when encryption is off. Otherwise it always adds the key-version headers. When
     * needEncrypt is set, it serialises every form field into one JSON object and AES-encrypts it
     * with encKey through the native Coded helper. All fields are then replaced by the Base64 text
     * and a signature is added.
     */
    public void encode() throws Exception {
        if (!EncManager.isOpenEncVersion()) {
            return;
        }

        /*
         * 加密头部
         */
        addEncryptHeaderParams();

        /*
         * 加密Body
         */
        String base64Result = null;
        byte[] finalResult = null;
        if (needEncrypt) {
            // With no form data, formData is still cleared below and X-SIGN is computed over the
            // user agent alone, since finalResult stays null.
            if (formData != null && !formData.isEmpty()) {
                JSONObject dataJSON = new JSONObject();
                Set<String> keys = formData.keySet();
                Iterator<String> ite = keys.iterator();
                while (ite.hasNext()) {
                    String key = ite.next();
                    try {
                        // A field that JSONObject rejects is logged and skipped, so the remaining
                        // fields are still sent.
                        dataJSON.put(key, formData.get(key));
                    } catch (Exception e) {
                        EncManager.logException(e);
                    }
                }
                String rawJson = dataJSON.toString();

                try {
                    // getBytes uses the platform default charset, which on Android is UTF-8.
                    byte[] toBeEncryptBytes = rawJson.getBytes();
                    byte[] aesKeyBytes = encKey.getBytes();
                    // The helper gives the buffer size needed for this input length (second
                    // argument 1 when encoding, 2 in decode); aesEncode returns the real output
                    // length and the buffer is trimmed to it.
                    byte[] tempByte = new byte[Coded.getInstance().computeOutputLength(toBeEncryptBytes.length, 1)];
                    int resultLength = Coded.getInstance().aesEncode(toBeEncryptBytes, toBeEncryptBytes.length,
                            aesKeyBytes, aesKeyBytes.length, tempByte);
                    finalResult = new byte[resultLength];
                    System.arraycopy(tempByte, 0, finalResult, 0, resultLength);
                    base64Result = Base64.encode(finalResult);
                } catch (Exception e) {
                    // Raises the host's fail count, which APIEncConfigs consults for the per-host
                    // fallback checked in initEncrypt and addEncryptHeaderParams.
                    APIEncConfigs.addFailedCount(requestHost);
                    EncManager.logException(e);
                    if (printLog)
                        EncManager.print(requestUrl,"encode failed",e);
                    throw new AesEncodeFaildException();
                }
            }
            formData.clear();
            if (base64Result != null)
                formData.put("mzip", base64Result);
            // The signature covers the raw encrypted bytes, not their Base64 text.
            headers.put("X-SIGN", getSign(finalResult, headers, encKey));
        }

        // Login and register requests always carry the client key, code version, map id and key
        // version as form fields; when encrypted, these sit next to mzip, outside the ciphertext.
        if (isLoginOrReg()) {
            String mapId = APIKeyholder.getInstance().getMapId();
            formData.put("ck", APIKeyholder.getInstance().getClientKey());
            formData.put("code_version", APIKeyholder.getInstance().getCodeVerson());
            formData.put("map_id", mapId);
            formData.put("X-KV", APIKeyholder.getInstance().getKeyVersion());
        }
    }

    /**
     * 失败抛出异常
     */
    public String decode(RequestResult response) throws Exception {
        // Returns the body as text. Status 0, and 40041 after a new exchange, decrypt and
        // decompress it; other statuses return the raw bytes decoded with the platform charset.
        // 40042 and 40043 end in an exception unless they are ignored.
        byte[] data = response.data;
        String p_token = response.token;

        // An unencrypted request still checks the returned token against the raw body before
        // anything else.
        if (!needEncrypt) {
            verifyToken(p_token, data);
        }

        String jsonContent = null;
        int mzipc = response.mzipc;

        if (printLog) {
            EncManager.print(requestUrl,"decode zipc:" + mzipc + " p_token:" + p_token, null);
        }

        switch (mzipc) {
            case -1:
                // -1 is also the value RequestResult keeps when X-MZIPC is missing or not a
                // number; the raw body is returned.
                break;
            case 40041:
                // Starts a synchronous exchange with the value 4 and then falls through to case 0
                // on purpose, so the body is still decrypted with the encKey this instance loaded
                // when it was built.
                APIExchangeHelper.exchangeKeySync(getXKV(), 4,requestUrl);
                // 继续解密返回内容
            case 0:
                // An empty body or a missing key skips decryption, and the raw bytes are returned.
                if (response.data != null && response.data.length > 0 && !TextUtils.isEmpty(encKey)) {
                    byte[] aesKeyBytes = encKey.getBytes();
                    try {
                        byte[] tempByte = new byte[Coded.getInstance().computeOutputLength(response.data.length, 2)];
                        int dataLength = Coded.getInstance().aesDecode(response.data, response.data.length, aesKeyBytes,
                                aesKeyBytes.length, tempByte);
                        byte[] decryptedBytes = new byte[dataLength];
                        System.arraycopy(tempByte, 0, decryptedBytes, 0, dataLength);

                        // x-ct of br selects Brotli, and any other value, including none, selects
                        // gzip. The lookup is exact-case, so only a header stored under the
                        // lowercase name matches.
                        if ("br".equals(response.getHeader("x-ct"))) {
                            jsonContent = new String(Brotli.decompress(decryptedBytes));
                        } else {
                            jsonContent = gzipDecompress(decryptedBytes);
                        }

                        // The token is checked against the decrypted JSON, because for login or
                        // register verifyToken reads the user id from it.
                        verifyToken(p_token,jsonContent);
                    } catch (BrotliException e) {
                        EncManager.logException(e);
                        throw e;
                    } catch (Exception e) {
                        /**
                         * 这里报错
                         * 这里加上一些日志.看看是什么情况
                         */
                        if (!TextUtils.isEmpty(p_token)) verifyToken(p_token, data);

                        // Counts the failure against the host and logs the key version, script
                        // version and raw bytes in hex with the key masked. It then reports the
                        // failure as AesDecodeFaildException.
                        APIEncConfigs.addFailedCount(requestHost);
                        String info = "xkv = " + xkv + ";Lversion = " + luaVersion + ";Secret = " + (TextUtils.isEmpty(encKey) ? "empty" : "***") + ";origin bytes = " + EncUtils.printHexString("", data);

                        Exception e1 = new Exception("(API Warning decode)" + info, e);
                        EncManager.logException(e1);
                        if (printLog)
                            EncManager.print(requestUrl,"decode failed",e1);
                        throw new AesDecodeFaildException();
                    }
                }
                break;
            case 40042:
            case 40043:
                // 40042 and 40043 are ignored when the config is offline and the host is not an
                // encryption host; the raw body is then returned.
                if (!EncManager.getEnConfig().online() && !isEncHost) {
                    break;
                }

                // verifyToken has just stored a valid token for this host, so a new instance will
                // send it as X-PTOKEN; RepostWithTokenException signals this to the caller.
                if (verifyToken(p_token,data)) {
                    if (printLog)
                        EncManager.print(requestUrl, "verifyToken success fallback, p_token:" + p_token, null);
                    throw new RepostWithTokenException();
                }

                // Ordinary requests re-run the exchange with the session cookie header. Login and
                // register requests instead generate fresh local keys and a new client key, then
                // count a failed exchange.
                if (!isLoginOrReg()) {
                    if (printLog)
                        EncManager.print(requestUrl,"exchangeKeySync",null);
                    APIExchangeHelper.exchangeKeySync(this.getXKV(), headers.get(APIEncConfigs.COOKIE_HEADER), 5,requestUrl);
                } else {
                    addSpecialInterfaceEncParams();
                    APIExchangeHelper.countExchangeFaild();
                }

                MDLog.e("momoenc", "[api decode] url repost_by_40042:" + requestUrl);
                // Both branches end here, so these two statuses never return content.
                throw new ExchangeKeyFinishException();
            default:
                // Unknown status codes only check the token and return the raw body.
                verifyToken(p_token,data);
                break;
        }

        if (jsonContent == null) {
            jsonContent = new String(data);
        }

        return jsonContent;
    }

    /**
     * Converts the content to bytes only for login or register with a non-empty token, the one
     * case where the byte overload parses it; otherwise null is passed and never read.
     */
    private void verifyToken(String p_token, String content) {
        byte[] data = null;
        if (!TextUtils.isEmpty(p_token) && isLoginOrReg()) {
            data = content.getBytes();
        }

        verifyToken(p_token, data);
    }

    /**
     * 校验 & 处理ptoken
     * @return 为空的话,无法验证.
     */
    private boolean verifyToken(String p_token,byte[] data) {
        // Returns true when p_token equals the stored token. It also returns true when its first 8
        // characters match, ignoring case, the start of sha256(userId + versionCode + "back"), and
        // then stores it for the host. No user id returns false without side effects. Any other
        // outcome clears the host token and resets both fallback states. Non-encryption hosts and
        // type 1 return false at once.
        if (!isEncHost || ecrypt_type == 1) {
            return false;
        }

        if (!TextUtils.isEmpty(secPToken) && secPToken.equals(p_token)) {
            return true;
        }

        if (!TextUtils.isEmpty(p_token)) {
            String validateSign = "";

            String userId = EncManager.getEnConfig().getUserId();
            if (isLoginOrReg()) {
                //登入场景需要在返回的结果里拿
                try {
                    // A missing momoid field yields an empty id, while unparsable JSON keeps the
                    // configured user id; either way an empty id falls back to the map id below.
                    JSONObject jsonObject = new JSONObject(new String(data));
                    userId = jsonObject.optString("momoid");
                } catch (JSONException e) {
                    EncManager.logException(e);
                }
            }

            if (StringUtils.isEmpty(userId)) {
                userId = APIKeyholder.getInstance().getMapId();
            }

            if (TextUtils.isEmpty(userId)){
                return false;
            }

            // Example: user id u1 and version code 50 hash the text u150back.
            validateSign = EncUtils.sha256(userId + EncManager.getEnConfig().getVersionCode() + "back");

            // p_token must have at least 8 characters here, or substring throws.
            String signKey = p_token.substring(0, 8);

            if (!TextUtils.isEmpty(validateSign)) {
                if (signKey.equalsIgnoreCase(validateSign.substring(0, 8))) {
                    APIKeyholder.getInstance().setToken(requestHost, p_token);
                    return true;
                }
            }
        }

        APIKeyholder.getInstance().setToken(requestHost, "");
        APIEncConfigs.reset(requestHost);
        APIExchangeHelper.resetExchangeFallback();
        return false;
    }

    /**
     * 添加加密相关的请求头(X-KV, X-LV, X-PTOKEN)
     */
    private void addEncryptHeaderParams() {
        // A stored token is sent and the host's failure state reset. With no token but an active
        // fallback, a default token is sent instead, also resetting the host. Otherwise no
        // X-PTOKEN is added.
        headers.put("X-KV", xkv);
        headers.put("X-LV", "" + luaVersion);

        if (!TextUtils.isEmpty(secPToken)) {
            headers.put("X-PTOKEN", secPToken);
            APIEncConfigs.reset(requestHost);
        } else if (APIExchangeHelper.isExchangeFallback() || APIEncConfigs.isEncFallBack(requestHost)) {
            // 这里假设一个token
            headers.put("X-PTOKEN", getDefaultToken());
            APIEncConfigs.reset(requestHost);
        }
    }

    private boolean isLoginOrReg() {
        return 2 == ecrypt_type || 3 == ecrypt_type;
    }

    private String getXKV() {
        return xkv;
    }

    /**
     * Builds the same 8-character prefix that verifyToken checks, from the user id or map id, and
     * appends the config's fixed token. With neither id it returns an empty string, and X-PTOKEN
     * is then sent empty.
     */
    private String getDefaultToken() {
        String val = "";
        String mId = EncManager.getEnConfig().getUserId();
        if (StringUtils.isEmpty(mId)) {
            mId = APIKeyholder.getInstance().getMapId();
        }

        if (!TextUtils.isEmpty(mId))
            val = mId + EncManager.getEnConfig().getVersionCode() + "back";

        if (!TextUtils.isEmpty(val))
            return EncUtils.sha256(val).substring(0, 8) + EncManager.getEnConfig().getFixPToken();
        else
            return "";
    }

    @Deprecated
    public static void parseSpecialInterfaceEncParams(JSONObject jsonObject) {

    }

    /**
     * Replaces the key state with freshly generated local keys. It clears exchange history and the
     * key holder, then saves new key info marked as exchanged. It stores the local public key,
     * encrypted under the config's default AES key, as the client key, plus the code and key
     * versions. encode sends these as ck, code_version and X-KV for login and register.
     */
    public static void addSpecialInterfaceEncParams() {

        if (EncManager.isOpenEncVersion()) {
            APIKeyGenerator keyGenerator = new APIKeyGenerator();
            APIExchangeHelper.resetHistorySet();
            APIKeyholder.getInstance().clear();
            keyGenerator.init();

            APIKeyholder.APIKeyInfo keyInfo = new APIKeyholder.APIKeyInfo();

            keyInfo.localPublicKeyHash = keyGenerator.getLHash();
            keyInfo.localPublicKey = keyGenerator.getLPublicKey();
            keyInfo.shareSecret = keyGenerator.getSharedSecret();
            keyInfo.aesKey = keyGenerator.getAesKey(keyInfo.shareSecret);
            keyInfo.LuaVersion = LuaApiUtil.getScriptVersion();
            keyInfo.serverPublicKeyVersion = keyGenerator.getServerPublicKeyVersion();
            keyInfo.hasChangeKey = true;

            APIKeyholder.getInstance().generateMapIdIfNotExists();

            APIKeyholder.getInstance().saveKeyInfo(keyInfo);

            try {
                if (!TextUtils.isEmpty(keyInfo.localPublicKey)) {

                    // The public key is held as Base64 text; its decoded bytes are what get
                    // encrypted, and the result is Base64-encoded again.
                    byte[] toBeEncryptBytes = Base64.decode(keyInfo.localPublicKey.getBytes());
                    byte[] aesKeyBytes = EncManager.getEnConfig().getDefaultAesKey().getBytes();

                    byte[] result = null;
                    byte[] tempByte = new byte[Coded.getInstance().computeOutputLength(toBeEncryptBytes.length, 1)];
                    int resultLength = Coded.getInstance().aesEncode(toBeEncryptBytes, toBeEncryptBytes.length, aesKeyBytes, aesKeyBytes.length,
                            tempByte);
                    result = new byte[resultLength];
                    System.arraycopy(tempByte, 0, result, 0, resultLength);

                    APIKeyholder.getInstance().setClientKey(Base64.encode(result));
                    APIKeyholder.getInstance().setCodeVerson("" + keyInfo.serverPublicKeyVersion);
                }
            } catch (Exception e) {
                // Failures here are only logged; the new key info is already saved and the key
                // version below is still set.
                EncManager.logException(e);
            }

            String keyVersion = keyGenerator.getLHash();
            // An empty hash leaves the key version unchanged.
            if (!StringUtils.isEmpty(keyVersion))
                APIKeyholder.getInstance().setKeyVersion(keyVersion);
        }
    }

    /**
     * Reads the gunzipped bytes as UTF-8 line by line and joins the lines without separators, so a
     * body of a, newline, b comes back as ab.
     */
    private static String gzipDecompress(byte[] compressedBytes) throws Exception {
        ByteArrayInputStream in = null;
        GZIPInputStream gunzip = null;
        InputStreamReader inputReader = null;
        BufferedReader reader = null;
        String content = null;
        try {
            in = new ByteArrayInputStream(compressedBytes);
            gunzip = new GZIPInputStream(in);
            inputReader = new InputStreamReader(gunzip, "UTF-8");
            reader = new BufferedReader(inputReader);
            StringBuilder sb = new StringBuilder();
            String contentLines;
            while (null != (contentLines = reader.readLine())) {
                sb.append(contentLines);
            }
            content = sb.toString();
        } catch (Exception e) {
            EncManager.logException(e);
            throw e;
        } finally {
            // Closes in reverse order of opening, and closeQuietly lets every close run even if
            // one fails.
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(inputReader);
            IOUtils.closeQuietly(gunzip);
            IOUtils.closeQuietly(in);
        }

        return content;
    }

    public byte[] getFormDataByte() {
        return null;
    }

    /**
     * Signs the user agent bytes followed by the payload with the AES key through the native
     * helper. Example: a 10-byte agent and 32-byte ciphertext give a 42-byte input, agent first.
     * With no payload, only a non-empty agent is signed.
     */
    private String getSign(byte[] payload, Map<String, String> headers, String aesKey) {
        if (StringUtils.isEmpty(aesKey)) {
            return "";
        }
        //签名key,至少8byte
        byte[] keyByte = aesKey.getBytes();
        if (keyByte.length < 8) {
            return "";
        }

        byte[] userAgentBytes;
        // The configured user agent is included only when HttpRequestHelper reports that a custom
        // agent is to be appended for these headers; otherwise an empty prefix is used.
        if (HttpRequestHelper.needAppendCustomAngent(headers)) {
            userAgentBytes = EncManager.getEnConfig().getUserAgent().getBytes(Charset.forName("UTF-8"));
        } else {
            userAgentBytes = "".getBytes(Charset.forName("UTF-8"));
        }

        if (payload != null) {
            try {
                byte[] targetByte = new byte[payload.length + userAgentBytes.length];
                System.arraycopy(userAgentBytes, 0, targetByte, 0, userAgentBytes.length);
                System.arraycopy(payload, 0, targetByte, userAgentBytes.length, payload.length);
                return Coded.getInstance().sign(targetByte, keyByte);
            } catch (Exception e) {
                return "";
            }
        } else if (userAgentBytes.length > 0) {
            return Coded.getInstance().sign(userAgentBytes, keyByte);
        }
        return "";
    }
}
