/*
 * Runs Android key attestation and turns the outcome into a JSON report that is cached for the
 * life of the process. detect serialises a single doDetect run. That run generates an attested EC
 * key with a random challenge, reads its certificate chain and decodes the leaf's attestation
 * extension with a small hand-written DER reader. It then checks chain signatures, validity dates,
 * the root key and the root's self-signature, cross-checks the decoded boot fields against system
 * properties read by reflection, and compares against a second RSA key attested with the same
 * challenge. The challenge is shared through the static sChallenge: performAttestation stores it
 * before the RSA generation and the extension parse read it, and doDetect's finally block clears
 * it.
 */
package com.talvetra.utils.device;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.talvetra.encrypt.MDString;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 启动完整性检测器（Key Attestation 方案）
 * <p>
 * 基于 KeyStore 密钥认证的启动完整性检测，包含：
 * 1. ECDSA 密钥认证
 * 2. RSA 密钥认证（用于双链对比）
 * 3. 双链对比（ECDSA vs RSA，链长度、根证书公钥及 RSA 链认证数据）
 * 4. 根证书校验（仅针对 ECDSA 链）
 * 5. KeyDescription ASN.1 解析
 * 6. RootOfTrust 交叉验证（与系统属性对比）
 */
public class BootIntegrityDetector {

    private static final String TAG = MDString.decode(new byte[] {});
    /**
     * Alias of the attested EC key created by performAttestation. cleanupStaleKeys deletes every
     * alias that starts with it before a run, and doDetect's finally block deletes it together
     * with RSA_ALIAS afterwards, so keys from earlier runs do not pile up in the keystore.
     */
    private static final String KEYSTORE_ALIAS = MDString.decode(new byte[] {});
    
    // KeyDescription ASN.1 扩展 OID
    private static final String ATTESTATION_EXTENSION_OID = MDString.decode(new byte[] {});
    // RKP（Remote Key Provisioning）扩展 OID
    private static final String RKP_PROVISIONING_OID = MDString.decode(new byte[] {});
    // RSA 密钥别名（用于双链对比）
    private static final String RSA_ALIAS = MDString.decode(new byte[] {});
    
    // 缓存检测结果（生命周期内不变，无需重复检测）
    private static volatile JSONObject sCachedResult = null;
    // 保存挑战值（用于验证 attestation 回显）
    private static volatile byte[] sChallenge = null;
    // 缓存反射方法（避免每次 getSystemProperty 重新 Class.forName）
    private static volatile Method sSysPropGetMethod = null;
    // 防止并发检测的锁对象
    private static final Object sDetectLock = new Object();
    
    // Google 根证书公钥指纹（SHA-256 of SubjectPublicKeyInfo）
    private static final Set<String> GOOGLE_ROOT_KEY_HASHES = new HashSet<>(Arrays.asList(new String[] {}));
    
    // Google 根证书列表（用于公钥校验）
    private static final String[] GOOGLE_ROOT_PEMS = {};
    // RKP（Remote Key Provisioning）Subject
    private static final String[] GOOGLE_RKP_SUBJECT_PATTERNS = {};

    /**
     * 延迟初始化根证书哈希集合（首次使用时执行）
     * 避免在类加载时执行耗时的 CertificateFactory 操作
     */
    private static volatile boolean sRootsInitialized = false;

    /**
     * Double-checked lazy fill of GOOGLE_ROOT_KEY_HASHES, with the set itself used as the lock.
     * Each PEM in GOOGLE_ROOT_PEMS is parsed, and the hex digest of its encoded public key is
     * added. doDetect calls this before verifyRootTrust reads the set.
     */
    private static void ensureRootsInitialized() {
        // Fast path without locking. sRootsInitialized is volatile and is written only after the
        // set has been filled, so a thread that reads true also sees the added hashes.
        if (sRootsInitialized)
            return;
        synchronized (GOOGLE_ROOT_KEY_HASHES) {
            if (sRootsInitialized)
                return;
            try {
                CertificateFactory factory = CertificateFactory.getInstance(MDString.decode(new byte[] {}));
                for (String pem : GOOGLE_ROOT_PEMS) {
                    X509Certificate cert = (X509Certificate) factory
                            .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8)));
                    // Only the encoded SubjectPublicKeyInfo is hashed, not the whole certificate.
                    // A match therefore depends on the key alone, not on serial numbers, validity
                    // dates or other certificate fields.
                    String hash = sha256Hex(cert.getPublicKey().getEncoded());
                    GOOGLE_ROOT_KEY_HASHES.add(hash);
                }
            } catch (Exception e) {
                // A parse failure stops the loop. Hashes added before the failure stay in the set,
                // and the remaining PEMs are not processed.
                Log.w(TAG, MDString.decode(new byte[] {}), e);
            }
            // The flag is set even after a failure, so a bad PEM is not retried on later calls.
            sRootsInitialized = true;
        }
    }

    /**
     * 启动完整性检测入口。
     * 检测结果在进程生命周期内缓存，
     * 首次调用后后续调用直接返回缓存结果。
     */
    public static JSONObject detect() {
        // 快速返回：已有缓存结果，无需同步（volatile 保证可见性）
        JSONObject cached = sCachedResult;
        // Lock-free fast path. Once sCachedResult is set, every later call returns that same
        // shared JSONObject instance.
        if (cached != null)
            return cached;
        // 同步检测：防止多线程向 KeyStore 写入别名冲突
        synchronized (sDetectLock) {
            // Double-check：持锁后再检查一次（可能已被其他线程完成）
            cached = sCachedResult;
            if (cached != null)
                return cached;
            // doDetect records failures inside the object it returns instead of throwing
            // Exceptions. A failed detection is therefore cached as well and is not retried within
            // the process.
            cached = doDetect();
            // Publishing through the volatile field only after doDetect has finished building the
            // object makes its full contents visible to the fast path in other threads.
            sCachedResult = cached;
            return cached;
        }
    }

    /**
     * Runs the pipeline once while sDetectLock is held. The order matters: roots are loaded before
     * chain verification, stale keys are removed before a fresh key is generated under
     * KEYSTORE_ALIAS, and the RSA comparison runs after the EC attestation because it reuses the
     * challenge held in sChallenge.
     */
    private static JSONObject doDetect() {
        JSONObject result = new JSONObject();
        try {
            ensureRootsInitialized();
            cleanupStaleKeys();
            // 执行 Key Attestation
            Certificate[] chain = performAttestation();
            // Without a chain nothing else can be checked, so the result carries only a failure
            // flag and a reason. The finally block still runs on this early return.
            if (chain == null || chain.length == 0) {
                result.put(MDString.decode(new byte[] {}), false);
                result.put(MDString.decode(new byte[] {}), MDString.decode(new byte[] {}));
                return result;
            }
            // 解析 AttestationRecord（使用完整链）
            JSONObject attestationInfo = parseAttestationData(chain);
            // 证书链验证（含根证书校验）
            JSONObject chainVerification = verifyCertificateChain(chain);
            // 与系统属性交叉校验
            JSONObject systemCheck = crossCheckWithProperties(attestationInfo);
            // 双链对比（ECDSA vs RSA）
            JSONObject dualChain = performDualChainComparison(chain);
            // 认证成功标志
            result.put(MDString.decode(new byte[] {}), true);
            // 组装结果
            assembleResult(result, attestationInfo, chainVerification, systemCheck, chain);
            // 双链对比的指标合并到统一的指标列表
            JSONArray sharedIndicators = result.optJSONArray(MDString.decode(new byte[] {}));
            // assembleResult has already written an indicator array and its count. The dual-chain
            // evidence is appended to that same array, and the count is rewritten so the two stay
            // consistent. Example: 2 indicators from assembleResult plus 1 evidence entry give a
            // count of 3.
            if (sharedIndicators != null && dualChain != null) {
                JSONArray dualErrors = dualChain.optJSONArray(MDString.decode(new byte[] {}));
                mergeIssues(sharedIndicators, dualErrors);
                result.put(MDString.decode(new byte[] {}), sharedIndicators.length());
            }
        } catch (Exception e) {
            // Exceptions from parsing, verification, comparison or assembly land here. Entries
            // already written to result stay. A false flag and an error text built from the
            // exception's simple class name and message are added.
            Log.e(TAG, MDString.decode(new byte[] {}), e);
            try {
                result.put(MDString.decode(new byte[] {}), false);
                result.put(MDString.decode(new byte[] {}),
                        e.getClass().getSimpleName() + MDString.decode(new byte[] {}) + e.getMessage());
            } catch (Exception ignored) {
            }
        } finally {
            // Runs on every exit path, including the early return. It deletes both generated keys
            // and drops the challenge from the static field, so the next parse cannot compare
            // against a stale value.
            cleanupKeys(KEYSTORE_ALIAS, RSA_ALIAS);
            sChallenge = null;
        }
        return result;
    }

    // --- ECDSA ---

    private static Certificate[] performAttestation() throws Exception {
        // 生成随机挑战值
        byte[] challenge = sChallenge = UUID.randomUUID().toString().getBytes();
        // The challenge is the bytes of a random UUID string in the platform default charset; a
        // 36-character UUID gives 36 bytes under an ASCII-compatible charset. It is stored in
        // sChallenge before generation so that parseAttestationExtension can compare the echoed
        // value and performRsaAttestation can reuse it.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
                MDString.decode(new byte[] {}), MDString.decode(new byte[] {}));
        // Setting the attestation challenge makes the keystore embed it in the leaf certificate's
        // attestation extension. The curve name and the digest come from decoded strings.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec(MDString.decode(new byte[] {}))).setDigests(MDString.decode(new byte[] {})).setAttestationChallenge(challenge)
                .build();
        keyPairGenerator.initialize(spec);
        // Generating the pair is what produces the attestation chain. The returned key pair itself
        // is not used.
        keyPairGenerator.generateKeyPair();
        KeyStore keyStore = KeyStore.getInstance(MDString.decode(new byte[] {}));
        // load(null) must be called before this KeyStore instance can be queried.
        // getCertificateChain returns the leaf first, and returns null when the alias has no
        // chain; doDetect treats null as a failed attestation.
        keyStore.load(null);
        return keyStore.getCertificateChain(KEYSTORE_ALIAS);
    }

    // --- RSA ---

    /**
     * 执行 RSA 密钥认证（用于双链对比）。
     * 挑战值复用 ECDSA 的 sChallenge。
     */
    private static Certificate[] performRsaAttestation() {
        try {
            // Reuses the challenge stored by performAttestation. If it is null, no RSA key is
            // generated and the comparison reports the RSA chain as unavailable.
            byte[] challenge = sChallenge;
            if (challenge == null) {
                return null;
            }
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
                    MDString.decode(new byte[] {}), MDString.decode(new byte[] {}));
            // Uses the same challenge as the EC key, so parseAttestationData can judge the RSA
            // leaf's echo against the same value. The key size is fixed at 2048 bits.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(RSA_ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setKeySize(2048)
                    .setDigests(MDString.decode(new byte[] {}))
                    .setAttestationChallenge(challenge)
                    .build();
            keyPairGenerator.initialize(spec);
            keyPairGenerator.generateKeyPair();
            KeyStore keyStore = KeyStore.getInstance(MDString.decode(new byte[] {}));
            keyStore.load(null);
            return keyStore.getCertificateChain(RSA_ALIAS);
        } catch (Exception e) {
            // Any failure is logged and reported as null. performDualChainComparison records this
            // as an unavailable chain instead of failing the whole detection.
            Log.w(TAG, MDString.decode(new byte[] {}) + e.getMessage());
            return null;
        }
    }

    // --- 解析 ---

    private static JSONObject parseAttestationData(Certificate[] chain) throws Exception {
        JSONObject info = new JSONObject();
        // The chain length is recorded, and a length of three or more selects one of two labels.
        // Example: a 4-certificate chain gets the first label, and a 2-certificate chain gets the
        // second.
        info.put(MDString.decode(new byte[] {}), chain.length);
        info.put(MDString.decode(new byte[] {}),
                chain.length >= 3 ? MDString.decode(new byte[] {})
                        : MDString.decode(new byte[] {}));
        // chain[0] is the leaf, and only it is searched for the attestation extension.
        // getExtensionValue returns the value still wrapped in a DER OCTET STRING, which
        // parseAttestationExtension unwraps.
        X509Certificate leaf = (X509Certificate) chain[0];
        byte[] extensionOid = leaf.getExtensionValue(ATTESTATION_EXTENSION_OID);
        if (extensionOid != null) {
            parseAttestationExtension(extensionOid, info);
        } else {
            // When the leaf has no extension, only a marker is written. Flags that later code
            // reads with optBoolean then fall back to false.
            info.put(MDString.decode(new byte[] {}), MDString.decode(new byte[] {}));
        }
        return info;
    }

    /**
     * Copies selected fields from the three partial results into result, each with a default for
     * an absent key (empty string, false or 0), so the shape of the result does not depend on
     * which stage produced data. It also builds the base indicator list that doDetect later
     * extends.
     */
    private static void assembleResult(JSONObject result, JSONObject info, JSONObject chain, JSONObject system,
            Certificate[] certChain) throws Exception {
        result.put(MDString.decode(new byte[] {}), chain.optString(MDString.decode(new byte[] {}), MDString.decode(new byte[] {})));
        result.put(MDString.decode(new byte[] {}), chain.optBoolean(MDString.decode(new byte[] {}), false));
        result.put(MDString.decode(new byte[] {}), info.optInt(MDString.decode(new byte[] {}), 0));
        
        result.put(MDString.decode(new byte[] {}), chain.optString(MDString.decode(new byte[] {}), ""));
        result.put(MDString.decode(new byte[] {}), chain.optString(MDString.decode(new byte[] {}), ""));
        result.put(MDString.decode(new byte[] {}), chain.optString(MDString.decode(new byte[] {}), ""));
        result.put(MDString.decode(new byte[] {}), chain.optString(MDString.decode(new byte[] {}), ""));
        result.put(MDString.decode(new byte[] {}), chain.optString(MDString.decode(new byte[] {}), ""));
        result.put(MDString.decode(new byte[] {}), chain.optString(MDString.decode(new byte[] {}), ""));
        result.put(MDString.decode(new byte[] {}), chain.optBoolean(MDString.decode(new byte[] {}), false));
        // 证书 serial 列表（整张链）
        if (certChain != null && certChain.length > 0) {
            JSONArray serialList = new JSONArray();
            for (Certificate certificate : certChain) {
                if (certificate instanceof X509Certificate) {
                    X509Certificate x509 = (X509Certificate) certificate;
                    // BigInteger.toString(16) gives lowercase hex without leading zeros; for
                    // example, serial 255 becomes ff. Certificates that are not X509 are skipped,
                    // so the list can be shorter than the chain.
                    serialList.put(x509.getSerialNumber().toString(16));
                }
            }
            result.put(MDString.decode(new byte[] {}), serialList);
        }

        // Two keys are tried in order, and the first object found supplies the four fields. If
        // neither exists, those fields are left out rather than given defaults.
        JSONObject software = info.optJSONObject(MDString.decode(new byte[] {}));
        if (software == null)
            software = info.optJSONObject(MDString.decode(new byte[] {}));
        if (software != null) {
            result.put(MDString.decode(new byte[] {}), software.optBoolean(MDString.decode(new byte[] {}), false));
            result.put(MDString.decode(new byte[] {}), software.optString(MDString.decode(new byte[] {}), ""));
            result.put(MDString.decode(new byte[] {}), software.optString(MDString.decode(new byte[] {}), ""));
            result.put(MDString.decode(new byte[] {}), software.optString(MDString.decode(new byte[] {}), ""));
        }

        result.put(MDString.decode(new byte[] {}), system.optBoolean(MDString.decode(new byte[] {}), false));

        JSONArray indicators = new JSONArray();
        // A missing or false flag in the attestation info adds one fixed indicator first. Chain
        // errors and then property-check errors follow, in that order.
        if (!info.optBoolean(MDString.decode(new byte[] {}), false))
            indicators.put(MDString.decode(new byte[] {}));
        mergeIssues(indicators, chain.optJSONArray(MDString.decode(new byte[] {})));
        mergeIssues(indicators, system.optJSONArray(MDString.decode(new byte[] {})));

        result.put(MDString.decode(new byte[] {}), indicators);
        result.put(MDString.decode(new byte[] {}), indicators.length());
    }

    /**
     * 合并 JSONArray 条目到目标列表
     */
    private static void mergeIssues(JSONArray target, JSONArray source) throws Exception {
        // A null source does nothing, so callers can pass optJSONArray results directly without
        // checking them.
        if (source == null)
            return;
        for (int i = 0; i < source.length(); i++) {
            target.put(source.getString(i));
        }
    }

    // --- 双链对比（ECDSA vs RSA）---

    /**
     * 双链对比：对比 ECDSA 和 RSA 两条证书链的关键证据。
     * 核心检查：
     *   - 两条链的证书数量是否一致
     *   - 根证书公钥指纹是否一致
     *   - RSA 链认证数据的校验结果
     */
    private static JSONObject performDualChainComparison(Certificate[] ecChain) {
        JSONObject comparison = new JSONObject();
        try {
            Certificate[] rsaChain = performRsaAttestation();
            // A missing RSA chain only sets the availability flag to false. No evidence array is
            // written, so doDetect merges nothing from this comparison.
            if (rsaChain == null || rsaChain.length == 0) {
                comparison.put(MDString.decode(new byte[] {}), false);
                return comparison;
            }
            comparison.put(MDString.decode(new byte[] {}), true);
            comparison.put(MDString.decode(new byte[] {}), rsaChain.length);

            // 收集证据：链数量差异
            JSONArray evidence = new JSONArray();
            boolean keyIdentity = true;

            // A length mismatch is recorded with both lengths. Example: an EC chain of 4 and an
            // RSA chain of 3 produce one evidence entry that contains 4 and 3.
            if (ecChain.length != rsaChain.length) {
                evidence.put(MDString.decode(new byte[] {}) + ecChain.length + MDString.decode(new byte[] {}) + rsaChain.length);
                keyIdentity = false;
            }

            // 根证书公钥对比（两条链的根公钥应一致）
            X509Certificate ecRoot = (X509Certificate) ecChain[ecChain.length - 1];
            X509Certificate rsaRoot = (X509Certificate) rsaChain[rsaChain.length - 1];
            // The last element of each chain is its root. Comparing the digests of the two encoded
            // root public keys shows whether both keys chain up to the same root key.
            String ecRootKeyHash = sha256Hex(ecRoot.getPublicKey().getEncoded());
            String rsaRootKeyHash = sha256Hex(rsaRoot.getPublicKey().getEncoded());
            if (!ecRootKeyHash.equals(rsaRootKeyHash)) {
                evidence.put(MDString.decode(new byte[] {}) + ecRootKeyHash + MDString.decode(new byte[] {}) + rsaRootKeyHash);
                keyIdentity = false;
            }
        
            // RSA 链 key attestation 有效性验证
            JSONObject rsaKeycheck = parseAttestationData(rsaChain);
            // The RSA chain is parsed while sChallenge still holds the shared value, because
            // doDetect clears it only in its finally block. A missing flag in the parsed data
            // defaults to false and counts as evidence.
            boolean rsaAttesting = rsaKeycheck.optBoolean(MDString.decode(new byte[] {}), false);
            if (!rsaAttesting) {
                evidence.put(MDString.decode(new byte[] {}));
                keyIdentity = false;
            }

            comparison.put(MDString.decode(new byte[] {}), keyIdentity);
            comparison.put(MDString.decode(new byte[] {}), evidence);
        } catch (Exception e) {
            // Exceptions such as a ClassCastException on a non-X509 root, or a parse failure, end
            // here. The comparison is marked false with the exception message, and doDetect still
            // gets an object back.
            Log.w(TAG, MDString.decode(new byte[] {}), e);
            try {
                comparison.put(MDString.decode(new byte[] {}), false);
                comparison.put(MDString.decode(new byte[] {}), e.getMessage());
            } catch (Exception ignored) {}
        }
        return comparison;
    }

    // --- 证书链验证 ---

    private static JSONObject verifyCertificateChain(Certificate[] certChain) {
        JSONObject verification = new JSONObject();
        try {
            if (certChain == null || certChain.length == 0) {
                verification.put(MDString.decode(new byte[] {}), false);
                verification.put(MDString.decode(new byte[] {}), MDString.decode(new byte[] {}));
                return verification;
            }

            // Every failed check appends a message here instead of throwing, so one bad
            // certificate does not hide findings about the others. The final count and the overall
            // pass flag are both derived from this array.
            JSONArray errors = new JSONArray();
            // 验证签名链
            verifyChainSignatures(certChain, errors);
            // 验证有效期
            SimpleDateFormat sdf = new SimpleDateFormat(MDString.decode(new byte[] {}), Locale.US);
            // One formatter with a fixed locale and a decoded time zone formats every date written
            // below, so the date strings do not depend on the device's settings.
            sdf.setTimeZone(TimeZone.getTimeZone(MDString.decode(new byte[] {})));
            // Only expired certificates set this flag. A not-yet-valid certificate adds an error
            // but leaves the flag false.
            boolean hasExpiredCerts = checkCertValidity(certChain, errors, sdf);
            verification.put(MDString.decode(new byte[] {}), hasExpiredCerts);
            X509Certificate leaf = (X509Certificate) certChain[0];
            verification.put(MDString.decode(new byte[] {}), sdf.format(leaf.getNotBefore()));
            verification.put(MDString.decode(new byte[] {}), sdf.format(leaf.getNotAfter()));
            // 根证书到期时间
            X509Certificate root = (X509Certificate) certChain[certChain.length - 1];
            verification.put(MDString.decode(new byte[] {}), sdf.format(root.getNotAfter()));
            // 验证根证书
            verifyRootTrust(root, certChain, errors, verification);
            // 检查是否自签名
            checkRootSelfSigned(root, errors);
            // 叶证书 Issuer
            verification.put(MDString.decode(new byte[] {}), leaf.getIssuerDN().getName());
            verification.put(MDString.decode(new byte[] {}), errors);
            verification.put(MDString.decode(new byte[] {}), errors.length());
            // The chain passes only when errors is empty, so findings from signatures, validity,
            // root trust and the self-signature all count against it.
            verification.put(MDString.decode(new byte[] {}), errors.length() == 0);
        } catch (Exception e) {
            // Fields written before the exception stay in verification alongside the failure flag
            // and the error text.
            Log.e(TAG, MDString.decode(new byte[] {}), e);
            try {
                verification.put(MDString.decode(new byte[] {}), false);
                verification.put(MDString.decode(new byte[] {}),
                        e.getClass().getSimpleName() + MDString.decode(new byte[] {}) + e.getMessage());
            } catch (Exception ignored) {
            }
        }
        return verification;
    }

    /**
     * Each certificate i must verify under the public key of certificate i+1. For a chain of 4,
     * this checks the pairs 0-1, 1-2 and 2-3. The root's own signature is checked separately by
     * checkRootSelfSigned. A cast failure happens outside the try and propagates to
     * verifyCertificateChain.
     */
    private static void verifyChainSignatures(Certificate[] certChain, JSONArray errors) {
        for (int i = 0; i < certChain.length - 1; i++) {
            X509Certificate current = (X509Certificate) certChain[i];
            X509Certificate issuer = (X509Certificate) certChain[i + 1];
            try {
                current.verify(issuer.getPublicKey());
            } catch (SignatureException | InvalidKeyException e) {
                errors.put(MDString.decode(new byte[] {}) + i + MDString.decode(new byte[] {}));
            } catch (Exception e) {
                errors.put(MDString.decode(new byte[] {}) + i + MDString.decode(new byte[] {}) + e.getMessage());
            }
        }
    }

    /**
     * Every certificate is checked against the single instant captured in now, so all of them are
     * judged at the same moment.
     */
    private static boolean checkCertValidity(Certificate[] certChain, JSONArray errors, SimpleDateFormat sdf) {
        boolean hasExpiredCerts = false;
        Date now = new Date();
        for (int i = 0; i < certChain.length; i++) {
            X509Certificate cert = (X509Certificate) certChain[i];
            try {
                cert.checkValidity(now);
            } catch (CertificateExpiredException e) {
                errors.put(MDString.decode(new byte[] {}) + i + MDString.decode(new byte[] {}) + sdf.format(cert.getNotAfter()));
                hasExpiredCerts = true;
            } catch (CertificateNotYetValidException e) {
                errors.put(MDString.decode(new byte[] {}) + i + MDString.decode(new byte[] {}) + sdf.format(cert.getNotBefore()));
            }
        }
        return hasExpiredCerts;
    }

    /**
     * Classifies the root in priority order: first its key digest in GOOGLE_ROOT_KEY_HASHES, then
     * the RKP extension anywhere in the chain or a subject pattern match, then the
     * looksLikeAospSoftwareAttestation heuristic, and finally a fallback type.
     */
    private static void verifyRootTrust(X509Certificate root, Certificate[] chain, JSONArray errors,
            JSONObject verification) throws Exception {
        byte[] publicKeyEncoded = root.getPublicKey().getEncoded();
        String digestHash = sha256Hex(publicKeyEncoded);
        String subject = root.getSubjectDN().getName();
        boolean hasGoogleRoot = GOOGLE_ROOT_KEY_HASHES.contains(digestHash);
        boolean hasRkp = hasRkpProvisioningExtension(chain);
        // 既无已知根公钥也无 RKP 扩展时，按 Subject 匹配
        boolean matchesSubject = false;
        // Subject patterns are tried only when neither the key digest nor the RKP extension
        // matched, so matchesSubject stays false whenever either earlier test succeeded.
        if (!hasGoogleRoot && !hasRkp) {
            for (String pattern : GOOGLE_RKP_SUBJECT_PATTERNS) {
                if (subject.contains(pattern)) {
                    matchesSubject = true;
                    break;
                }
            }
        }
        boolean isGoogleBranded = hasRkp || matchesSubject;

        String trustType;
        if (hasGoogleRoot) {
            trustType = MDString.decode(new byte[] {});
        } else if (isGoogleBranded) {
            trustType = MDString.decode(new byte[] {});
        } else if (looksLikeAospSoftwareAttestation(chain)) {
            trustType = MDString.decode(new byte[] {});
        } else {
            trustType = MDString.decode(new byte[] {});
        }

        verification.put(MDString.decode(new byte[] {}), subject);
        verification.put(MDString.decode(new byte[] {}), digestHash);
        verification.put(MDString.decode(new byte[] {}), trustType);

        // Errors are added only for a root that neither matches a known key digest nor counts as
        // branded. The trust type chosen above selects which of two messages is used. A lowercased
        // subject containing a decoded substring adds one more message.
        if (!hasGoogleRoot && !isGoogleBranded) {
            if (MDString.decode(new byte[] {}).equals(trustType)) {
                errors.put(MDString.decode(new byte[] {}));
            } else {
                errors.put(MDString.decode(new byte[] {}));
            }
            if (subject.toLowerCase(Locale.US).contains(MDString.decode(new byte[] {})))
                errors.put(MDString.decode(new byte[] {}));
        }
    }

    /**
     * 检测证书链中是否存在 RKP 扩展。
     */
    private static boolean hasRkpProvisioningExtension(Certificate[] chain) {
        // Returns at the first certificate that carries RKP_PROVISIONING_OID. Only the presence of
        // the extension counts; its value is not inspected.
        for (Certificate cert : chain) {
            if (cert instanceof X509Certificate) {
                X509Certificate x = (X509Certificate) cert;
                byte[] ext = x.getExtensionValue(RKP_PROVISIONING_OID);
                if (ext != null)
                    return true;
            }
        }
        return false;
    }

    /**
     * Verifying the root with its own public key succeeds only when the root is self-signed. Any
     * exception, not only a bad signature, records the same error.
     */
    private static void checkRootSelfSigned(X509Certificate root, JSONArray errors) {
        try {
            root.verify(root.getPublicKey());
        } catch (Exception e) {
            errors.put(MDString.decode(new byte[] {}));
        }
    }

    /**
     * Returns true at the first certificate whose subject or issuer contains one decoded marker,
     * or whose subject contains a second one. Non-X509 entries are ignored.
     */
    private static boolean looksLikeAospSoftwareAttestation(Certificate[] chain) {
        for (Certificate cert : chain) {
            if (cert instanceof X509Certificate) {
                X509Certificate x = (X509Certificate) cert;
                String subject = x.getSubjectDN().getName();
                String issuer = x.getIssuerDN().getName();
                if (subject.contains(MDString.decode(new byte[] {})) || issuer.contains(MDString.decode(new byte[] {}))
                        || subject.contains(MDString.decode(new byte[] {}))) {
                    return true;
                }
            }
        }
        return false;
    }

    // --- 系统属性交叉校验 ---

    private static JSONObject crossCheckWithProperties(JSONObject info) throws Exception {
        // Uses the first of two nested objects found in info as rot.
        JSONObject c = new JSONObject();
        JSONArray errors = new JSONArray();

        JSONObject rot = info.optJSONObject(MDString.decode(new byte[] {}));
        if (rot == null)
            rot = info.optJSONObject(MDString.decode(new byte[] {}));
        // Without rot no checks run. Only an unavailable flag and a reason are returned, and
        // assembleResult then finds no errors array to merge.
        if (rot == null) {
            c.put(MDString.decode(new byte[] {}), false);
            c.put(MDString.decode(new byte[] {}), MDString.decode(new byte[] {}));
            return c;
        }
        c.put(MDString.decode(new byte[] {}), true);

        // Each check reads one field of rot and returns quietly when that field is absent. The
        // exception is checkBootHash, which reports a pass when its field is missing.
        checkDeviceLocked(rot, c, errors);
        checkVerifiedBootState(rot, c, errors);
        boolean passed = checkBootHash(rot, errors);
        c.put(MDString.decode(new byte[] {}), passed);
        checkAllZeros(rot, errors);

        c.put(MDString.decode(new byte[] {}), errors);
        c.put(MDString.decode(new byte[] {}), errors.length());
        return c;
    }

    /**
     * Compares the attested lock state with whether the property equals one decoded value. An
     * empty property counts as not equal. Example: locked true with an empty property gives true
     * != false, so a mismatch entry is added.
     */
    private static void checkDeviceLocked(JSONObject rot, JSONObject c, JSONArray errors) throws Exception {
        if (!rot.has(MDString.decode(new byte[] {})))
            return;
        boolean locked = rot.getBoolean(MDString.decode(new byte[] {}));
        String prop = getSystemProperty(MDString.decode(new byte[] {}));
        c.put(MDString.decode(new byte[] {}), locked);
        c.put(MDString.decode(new byte[] {}), prop);
        if (locked != MDString.decode(new byte[] {}).equals(prop))
            errors.put(MDString.decode(new byte[] {}) + locked + MDString.decode(new byte[] {}) + prop);
    }

    /**
     * Both sides go through normalizeBootState before they are compared. A mismatch is reported
     * only when both normalised values are non-empty, so a property that cannot be read never
     * produces an error here.
     */
    private static void checkVerifiedBootState(JSONObject rot, JSONObject c, JSONArray errors) throws Exception {
        if (!rot.has(MDString.decode(new byte[] {})))
            return;
        String state = rot.getString(MDString.decode(new byte[] {}));
        String prop = getSystemProperty(MDString.decode(new byte[] {}));
        String normState = normalizeBootState(state);
        String normProp = normalizeBootState(prop);
        c.put(MDString.decode(new byte[] {}), state);
        c.put(MDString.decode(new byte[] {}), prop);

        if (!normState.isEmpty() && !normProp.isEmpty() && !normState.equals(normProp)) {
            errors.put(MDString.decode(new byte[] {}) + state + MDString.decode(new byte[] {}) + normState + MDString.decode(new byte[] {}) + prop + MDString.decode(new byte[] {}) + normProp + MDString.decode(new byte[] {}));
        }
    }

    /**
     * Returns true when the hash field is absent. Otherwise: if the flag is false and both the
     * hash and the property are non-empty, the result is whether they are equal; in every other
     * case the result is flag true and an empty property. Example: flag false, hash ab12 and
     * property AB12 become equal after lowercasing, so it passes with no error.
     */
    private static boolean checkBootHash(JSONObject rot, JSONArray errors) throws Exception {
        if (!rot.has(MDString.decode(new byte[] {})))
            return true;
        String bootHash = rot.getString(MDString.decode(new byte[] {})).toLowerCase(Locale.US);
        boolean verifiedBoot = rot.optBoolean(MDString.decode(new byte[] {}), false);
        // The property is lowercased and every match of a decoded regular expression is removed
        // before it is compared.
        String prop = getSystemProperty(MDString.decode(new byte[] {})).toLowerCase(Locale.US).replaceAll(MDString.decode(new byte[] {}), "");
        boolean passed;
        if (!verifiedBoot && !bootHash.isEmpty() && !prop.isEmpty()) {
            passed = bootHash.equals(prop);
        } else {
            passed = verifiedBoot && prop.isEmpty();
        }
        if (!verifiedBoot && !bootHash.isEmpty() && prop.isEmpty())
            errors.put(MDString.decode(new byte[] {}));
        else if (!verifiedBoot && !prop.isEmpty() && !bootHash.equals(prop))
            errors.put(MDString.decode(new byte[] {}) + bootHash + MDString.decode(new byte[] {}) + prop);
        return passed;
    }

    /**
     * The stored hash is compared case-insensitively with two decoded reference values. The first
     * flag together with a match appends one entry. The second flag appends one of two entries,
     * chosen by whether the hash matched. Both flags default to false.
     */
    private static void checkAllZeros(JSONObject rot, JSONArray errors) {
        String boothash = rot.optString(MDString.decode(new byte[] {}), "");
        boolean isKnownHash = MDString.decode(new byte[] {}).equalsIgnoreCase(boothash)
                || MDString.decode(new byte[] {}).equalsIgnoreCase(boothash);
        if (rot.optBoolean(MDString.decode(new byte[] {}), false) && isKnownHash) {
            errors.put(MDString.decode(new byte[] {}) + boothash + MDString.decode(new byte[] {}));
        }
        if (rot.optBoolean(MDString.decode(new byte[] {}), false)) {
            if (isKnownHash) {
                errors.put(MDString.decode(new byte[] {}) + boothash + MDString.decode(new byte[] {}));
            } else {
                errors.put(MDString.decode(new byte[] {}) + boothash + MDString.decode(new byte[] {}));
            }
        }
    }

    // --- KeyDescription ASN.1 解析 ---

    private static void parseAttestationExtension(byte[] extensionBytes, JSONObject info) {
        try {
            // Strips the OCTET STRING wrapper returned by getExtensionValue. unwrapOctetString
            // returns null only for input shorter than 4 bytes, and returns the input unchanged
            // when no usable wrapper is found.
            byte[] derBytes = unwrapOctetString(extensionBytes);
            if (derBytes == null) {
                info.put(MDString.decode(new byte[] {}), MDString.decode(new byte[] {}));
                return;
            }

            // pos is a one-element array so that every helper advances the same cursor. The reads
            // below must follow the KeyDescription field order, because each read starts where the
            // previous one stopped.
            int[] pos = new int[] { 0 };
            int tag = readTag(derBytes, pos);
            int len = readLength(derBytes, pos);
            // The content must open as a SEQUENCE (tag 0x30) with a readable length. Otherwise the
            // tag in hex and the length are recorded and parsing stops; for example, a leading
            // 0x31 records 31.
            if (tag != 0x30 || len < 0) {
                info.put(MDString.decode(new byte[] {}), MDString.decode(new byte[] {}) + Integer.toHexString(tag) + MDString.decode(new byte[] {}) + len);
                return;
            }

            // Versions are read as unsigned big-endian values of at most 4 bytes. A wrong tag
            // yields -1.
            int attestationVersion = readIntegerValue(derBytes, pos);
            info.put(MDString.decode(new byte[] {}), attestationVersion);

            int attestationSecurityLevel = readEnumValue(derBytes, pos);
            // Levels 0 to 2 map to labels. Any other value, including -1 from a failed read,
            // becomes a label that wraps the number.
            info.put(MDString.decode(new byte[] {}), securityLevelString(attestationSecurityLevel));

            // keymaster_version
            int keymasterVersion = readIntegerValue(derBytes, pos);
            info.put(MDString.decode(new byte[] {}), keymasterVersion);

            // keymaster_security_level
            int keymasterSecurityLevel = readEnumValue(derBytes, pos);
            info.put(MDString.decode(new byte[] {}), securityLevelString(keymasterSecurityLevel));

            // attestation_challenge — 检查回显
            byte[] challenge = readOctetString(derBytes, pos);
            // The comparison only works while detection is running, because doDetect clears
            // sChallenge afterwards. An absent or unreadable echo counts as a mismatch.
            byte[] amendchallenge = sChallenge;
            if (challenge != null && amendchallenge != null) {
                boolean match = Arrays.equals(challenge, amendchallenge);
                info.put(MDString.decode(new byte[] {}), match);
            } else {
                info.put(MDString.decode(new byte[] {}), false);
            }

            // unique_id — 跳过
            skipTlv(derBytes, pos);

            // The two authorization lists follow uniqueId. The first call consumes one list and
            // leaves pos at its end, so the second call reads the next. Each call passes a
            // different decoded prefix for the object it stores.
            parseSoftwareOrTeeEnforced(derBytes, pos, info, MDString.decode(new byte[] {}));
            parseSoftwareOrTeeEnforced(derBytes, pos, info, MDString.decode(new byte[] {}));

        } catch (Exception e) {
            // Any exception, including an index error from truncated data, becomes an error entry
            // in info. Fields written before the failure are kept.
            Log.e(TAG, MDString.decode(new byte[] {}), e);
            try {
                info.put(MDString.decode(new byte[] {}),
                        e.getClass().getSimpleName() + MDString.decode(new byte[] {}) + e.getMessage());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Walks one authorization list (a SET) element by element within its declared length, skipping
     * every entry except the RootOfTrust tag. When the loop completes, pos is left at the end of
     * the set.
     */
    private static void parseSoftwareOrTeeEnforced(byte[] data, int[] pos, JSONObject info, String prefix) throws Exception {
        if (pos[0] >= data.length)
            return;
        readTag(data, pos);
        int setLen = readLength(data, pos);
        if (setLen < 0)
            return;
        // A corrupt length can put setEnd past the array, so the loop also stops at data.length.
        int setEnd = pos[0] + setLen;
        while (pos[0] < setEnd && pos[0] < data.length) {
            // The tag bytes are matched raw, before readTag folds them into an int.
            if (isRootOfTrustTag(data, pos[0])) {
                readTag(data, pos);
                int rotLen = readLength(data, pos);
                if (rotLen < 0) {
                    pos[0] = setEnd;
                    return;
                }
                int rotEnd = pos[0] + rotLen;
                // Inside the explicit tag, only a SEQUENCE is parsed. Any other content is skipped
                // by jumping to rotEnd.
                if (pos[0] < rotEnd && (data[pos[0]] & 0xFF) == 0x30) {
                    readTag(data, pos);
                    int seqLen = readLength(data, pos);
                    if (seqLen < 0) {
                        pos[0] = rotEnd;
                        continue;
                    }
                    // The end passed is the smaller of the sequence end and the tag end, so a
                    // sequence length that claims more than its container holds cannot read past
                    // the container.
                    parseRootOfTrust(data, pos, Math.min(pos[0] + seqLen, rotEnd), info, prefix);
                }
                // Jumping to rotEnd discards anything parseRootOfTrust left unread, such as fields
                // after the fourth.
                pos[0] = rotEnd;
            } else {
                skipTlv(data, pos);
            }
        }
        pos[0] = setEnd;
    }

    /**
     * 检查是否为 RootOfTrust 上下文特定标签 [704]。
     * 编码: BF 85 40 (3 字节，[704]=0xBF 0x85 0x40)
     */
    private static boolean isRootOfTrustTag(byte[] data, int offset) {
        // Three bytes are needed from offset. Example: with a 10-byte array, offset 7 is the last
        // one checked (7 + 2 = 9), and offset 8 returns false.
        if (offset + 2 >= data.length)
            return false;
        return (data[offset] & 0xFF) == 0xBF
                && (data[offset + 1] & 0xFF) == 0x85
                && (data[offset + 2] & 0xFF) == 0x40;
    }

    // --- RootOfTrust 解析 ---

    private static void parseRootOfTrust(byte[] derBytes, int[] pos, int endOffset, JSONObject info,
            String prefix) throws Exception {
        // Reads up to four fields by position while pos stays before endOffset. A field with an
        // unexpected tag or length is still skipped by its length, so the later fields keep their
        // alignment. A negative length skips nothing.
        JSONObject rot = new JSONObject();
        // [0] verifiedBootKey (BYTES)
        if (pos[0] < endOffset) {
            int tag = readTag(derBytes, pos);
            int len = readLength(derBytes, pos);
            if (tag == 0x04 && len > 0 && pos[0] + len <= derBytes.length) {
                byte[] vbk = new byte[len];
                System.arraycopy(derBytes, pos[0], vbk, 0, len);
                rot.put(MDString.decode(new byte[] {}), bytesToHex(vbk));
                // Both the hex text and a flag saying whether every byte is zero are stored.
                rot.put(MDString.decode(new byte[] {}), isAllZeros(vbk));
            }
            pos[0] += Math.max(len, 0);
        }
        // [1] deviceLocked (BOOLEAN)
        if (pos[0] < endOffset) {
            int tag = readTag(derBytes, pos);
            int len = readLength(derBytes, pos);
            // The length must be exactly 1, and any non-zero content byte means true.
            if (tag == 0x01 && len == 1)
                rot.put(MDString.decode(new byte[] {}), derBytes[pos[0]] != 0);
            pos[0] += Math.max(len, 0);
        }
        // [2] verifiedBootState (ENUMERATED)
        if (pos[0] < endOffset) {
            int tag = readTag(derBytes, pos);
            int len = readLength(derBytes, pos);
            if (tag == 0x0A && len == 1) {
                // States 0 to 3 map to labels through bootStateString, and the raw number is
                // stored as well.
                int state = derBytes[pos[0]] & 0xFF;
                rot.put(MDString.decode(new byte[] {}), bootStateString(state));
                rot.put(MDString.decode(new byte[] {}), state);
            }
            pos[0] += Math.max(len, 0);
        }
        // [3] verifiedBootHash (BYTES)
        if (pos[0] < endOffset) {
            int tag = readTag(derBytes, pos);
            int len = readLength(derBytes, pos);
            if (tag == 0x04 && len > 0 && pos[0] + len <= derBytes.length) {
                byte[] vbh = new byte[len];
                System.arraycopy(derBytes, pos[0], vbh, 0, len);
                rot.put(MDString.decode(new byte[] {}), bytesToHex(vbh));
                rot.put(MDString.decode(new byte[] {}), isAllZeros(vbh));
            }
            pos[0] += Math.max(len, 0);
        }
        // Stored under a decoded name plus the prefix passed in, so the two authorization lists
        // produce separate entries when both contain a RootOfTrust.
        info.put(MDString.decode(new byte[] {}) + prefix, rot);
    }

    // --- 工具方法 ---

    private static String getSystemProperty(String key) {
        // Looks up a static method that takes one String, by reflection on a decoded class name,
        // and caches it in sSysPropGetMethod. Any failure, or a null result, gives an empty
        // string, which the check methods treat as a property that is not available.
        try {
            Method getter = sSysPropGetMethod;
            if (getter == null) {
                Class<?> cls = Class.forName(MDString.decode(new byte[] {}));
                getter = cls.getMethod(MDString.decode(new byte[] {}), String.class);
                sSysPropGetMethod = getter;
            }
            String val = (String) getter.invoke(null, key);
            return val != null ? val : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Maps several lowercase spellings onto four canonical decoded values. Null or empty input
     * gives an empty string. An unknown value is returned lowercased, so spellings that differ
     * only in case still compare equal.
     */
    private static String normalizeBootState(String state) {
        if (state == null || state.isEmpty())
            return "";
        String s = state.toLowerCase(Locale.US);
        if (s.equals(MDString.decode(new byte[] {}))
                || s.equals(MDString.decode(new byte[] {})))
            return MDString.decode(new byte[] {});
        if (s.equals(MDString.decode(new byte[] {}))
                || s.equals(MDString.decode(new byte[] {}))
                || s.equals(MDString.decode(new byte[] {})))
            return MDString.decode(new byte[] {});
        if (s.equals(MDString.decode(new byte[] {}))
                || s.equals(MDString.decode(new byte[] {})))
            return MDString.decode(new byte[] {});
        if (s.equals(MDString.decode(new byte[] {}))
                || s.equals(MDString.decode(new byte[] {})))
            return MDString.decode(new byte[] {});
        return state.toLowerCase(Locale.US);
    }

    /**
     * Deletes only aliases that exist, so an alias that was never created is passed over. Keystore
     * errors are logged and not thrown, so they cannot replace doDetect's result.
     */
    private static void cleanupKeys(String... aliases) {
        try {
            KeyStore ks = KeyStore.getInstance(MDString.decode(new byte[] {}));
            ks.load(null);
            for (String alias : aliases) {
                if (ks.containsAlias(alias)) {
                    ks.deleteEntry(alias);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, MDString.decode(new byte[] {}), e);
        }
    }

    /**
     * Matching aliases are collected first and deleted afterwards, so entries are not removed
     * while the enumeration is still being walked. startsWith also matches KEYSTORE_ALIAS itself.
     */
    private static void cleanupStaleKeys() {
        try {
            KeyStore ks = KeyStore.getInstance(MDString.decode(new byte[] {}));
            ks.load(null);
            List<String> stale = new ArrayList<>();
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String a = aliases.nextElement();
                if (a.startsWith(KEYSTORE_ALIAS))
                    stale.add(a);
            }
            for (String a : stale) {
                ks.deleteEntry(a);
            }
        } catch (Exception e) {
            Log.w(TAG, MDString.decode(new byte[] {}), e);
        }
    }

    /**
     * Returns two hex characters per digest byte. If the algorithm is not available, it logs the
     * error and returns an empty string.
     */
    private static String sha256Hex(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance(MDString.decode(new byte[] {}));
            return bytesToHex(md.digest(data));
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, MDString.decode(new byte[] {}), e);
            return "";
        }
    }

    private static String securityLevelString(int level) {
        switch (level) {
            case 0:
                return MDString.decode(new byte[] {});
            case 1:
                return MDString.decode(new byte[] {});
            case 2:
                return MDString.decode(new byte[] {});
            default:
                return MDString.decode(new byte[] {}) + level + MDString.decode(new byte[] {});
        }
    }

    /**
     * States 0 to 3 map to fixed labels. Any other value becomes a label that wraps the number.
     */
    private static String bootStateString(int state) {
        switch (state) {
            case 0:
                return MDString.decode(new byte[] {});
            case 1:
                return MDString.decode(new byte[] {});
            case 2:
                return MDString.decode(new byte[] {});
            case 3:
                return MDString.decode(new byte[] {});
            default:
                return MDString.decode(new byte[] {}) + state + MDString.decode(new byte[] {});
        }
    }

    /**
     * Each byte becomes two characters from the decoded alphabet, high nibble first. Example: 0x3C
     * uses the characters at indices 3 and 12.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hex = MDString.decode(new byte[] {}).toCharArray();
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            result[i * 2] = hex[v >>> 4];
            result[i * 2 + 1] = hex[v & 0x0F];
        }
        return new String(result);
    }

    /**
     * An empty array counts as all zeros.
     */
    private static boolean isAllZeros(byte[] data) {
        for (byte b : data) {
            if (b != 0)
                return false;
        }
        return true;
    }

    /**
     * Input shorter than 4 bytes gives null. A leading OCTET STRING (0x04) whose content fits
     * gives a copy of that content; for example, 04 03 30 01 00 gives 30 01 00. Anything else is
     * returned as it is.
     */
    private static byte[] unwrapOctetString(byte[] extensionBytes) {
        if (extensionBytes == null || extensionBytes.length < 4)
            return null;
        int[] pos = new int[] { 0 };
        int tag = readTag(extensionBytes, pos);
        int len = readLength(extensionBytes, pos);
        if (tag == 0x04 && len > 0 && pos[0] + len <= extensionBytes.length) {
            byte[] result = new byte[len];
            System.arraycopy(extensionBytes, pos[0], result, 0, len);
            return result;
        }
        return extensionBytes;
    }

    // --- 基本 ASN.1 DER 读写 ---

    private static int readTag(byte[] data, int[] pos) {
        // A low-tag byte is returned unchanged, so 0x30 stays 0x30. When the low five bits are all
        // ones, the first byte is shifted, and each following byte is appended whole while bit 7
        // is set. Example: BF 85 40 gives 0xBF008540. At the end of the data it returns -1 without
        // advancing.
        if (pos[0] >= data.length)
            return -1;
        int b = data[pos[0]++] & 0xFF;
        int tagNum = b;
        if ((b & 0x1F) == 0x1F) {
            // 高位标签：后续字节整字节拼接
            tagNum <<= 8;
            int next;
            do {
                if (pos[0] >= data.length)
                    return tagNum;
                next = data[pos[0]++] & 0xFF;
                tagNum = (tagNum << 8) | next;
            } while ((next & 0x80) != 0);
        }
        return tagNum;
    }

    /**
     * In short form, a byte below 0x80 is the length itself; 0x25 gives 37. In long form, the low
     * seven bits count the length bytes; 82 01 00 gives 256. More than 4 length bytes, or too few
     * bytes left, gives -1 with pos moved forward but capped at data.length. 0x80 gives 0.
     */
    private static int readLength(byte[] data, int[] pos) {
        if (pos[0] >= data.length)
            return -1;
        int b = data[pos[0]++] & 0xFF;
        if (b < 0x80)
            return b;
        int numBytes = b & 0x7F;
        if (numBytes > 4 || pos[0] + numBytes > data.length) {
            pos[0] = Math.min(pos[0] + numBytes, data.length);
            return -1;
        }
        int len = 0;
        for (int i = 0; i < numBytes; i++) {
            len = (len << 8) | (data[pos[0]++] & 0xFF);
        }
        return len;
    }

    /**
     * Accepts INTEGER (0x02) or ENUMERATED (0x0A) and reads at most the first 4 content bytes,
     * unsigned and big-endian, skipping any extra bytes. Example: 02 02 01 2C gives 300. Other
     * tags are skipped by their length and give -1. Content reads are not bounds-checked, so a
     * truncated value throws to the caller's catch.
     */
    private static int readIntegerValue(byte[] data, int[] pos) {
        int tag = readTag(data, pos);
        int len = readLength(data, pos);
        if ((tag == 0x02 || tag == 0x0A) && len > 0) {
            int value = 0;
            int maxBytes = Math.min(len, 4);
            for (int i = 0; i < maxBytes; i++) {
                value = (value << 8) | (data[pos[0]++] & 0xFF);
            }
            if (len > maxBytes)
                pos[0] += (len - maxBytes);
            return value;
        }
        if (len > 0)
            pos[0] += len;
        return -1;
    }

    /**
     * ENUMERATED uses the same content encoding as INTEGER, so the integer reader serves both.
     */
    private static int readEnumValue(byte[] data, int[] pos) {
        return readIntegerValue(data, pos);
    }

    /**
     * Returns a copy of the content for tag 0x04 with a positive length that fits in the data.
     * Otherwise it skips by the length and returns null, so an empty OCTET STRING also gives null.
     */
    private static byte[] readOctetString(byte[] data, int[] pos) {
        if (pos[0] >= data.length)
            return null;
        int tag = readTag(data, pos);
        int len = readLength(data, pos);
        if (tag == 0x04 && len > 0 && pos[0] + len <= data.length) {
            byte[] val = new byte[len];
            System.arraycopy(data, pos[0], val, 0, len);
            pos[0] += len;
            return val;
        }
        if (len > 0)
            pos[0] += len;
        return null;
    }

    /**
     * Advances past one element. A negative length leaves pos just after the length bytes. pos may
     * end beyond data.length, and the callers' bounds checks stop on that.
     */
    private static void skipTlv(byte[] data, int[] pos) {
        if (pos[0] >= data.length)
            return;
        readTag(data, pos);
        int len = readLength(data, pos);
        if (len > 0)
            pos[0] += len;
    }
}
