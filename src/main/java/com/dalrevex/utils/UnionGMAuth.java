/*
 * Builds an SSLSocketFactory for the GMSSL protocol, using JCA providers registered in the static
 * block and settings from the loader's GMSSL box. initCertAndPrivateKey reads trust certificates
 * and two key pairs, signing then encryption, into the instance lists trusts and privateKeys.
 * initSSLContext turns those lists into BKS stores and managers, then initialises sslContext with
 * the provider's URNG random source. It reads only the lists, so it must run after
 * initCertAndPrivateKey. The static getInstance methods cache one factory and rebuild it when SSL
 * is first requested explicitly.
 */
package com.dalrevex.utils;

import cn.keyou.security.tls.jsse.provider.UnionCryptoProvider;
import cn.keyou.security.tls.jsse.provider.UnionJsseProvider;

import com.dalrevex.config.Loader;
import com.dalrevex.logger.Logger;
import com.dalrevex.logger.LoggerFactory;
import com.dalrevex.parser.Parser;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class UnionGMAuth {
    
    private static SSLSocketFactory sslSocketFactory = null;
    /**
     * Records whether the cached factory was built with enableSSL true, so getInstance(boolean)
     * knows when to rebuild.
     */
    private static boolean sslSocketFactoryEnablesSSL = false;
    private final SSLContext sslContext;
    private static final Logger logger = LoggerFactory.getLogger(UnionGMAuth.class);
    
    private final List<Certificate> trusts = new ArrayList<>();
    private final List<SSLPrivateKey> privateKeys = new ArrayList<>();
    
    private static final String CERTIFICATE_TYPE = "X.509";
    private static final String PROTOCOL = "GMSSL";
    private static final String alg = "EC";
    private static final String DefaultPassword = "123456";
    /**
     * The provider objects are also passed directly to getInstance lookups below, so those lookups
     * don't depend on provider order.
     */
    public static final Provider BC = new BouncyCastleProvider();
    public static final Provider UCP = new UnionCryptoProvider();
    public static final Provider UJP = new UnionJsseProvider();
    
    static {
    	// Runs once at class load, before any constructor; Security.addProvider appends and
    	// ignores a provider whose name is already installed.
    	Security.addProvider(BC);
    	Security.addProvider(UCP);
    	Security.addProvider(UJP);
    }
 
    /**
     * Builds with enableSSL false on first use and never replaces an existing factory.
     */
    public static synchronized SSLSocketFactory getInstance() throws Exception {
        if (sslSocketFactory == null)
        	sslSocketFactory = new UnionGMAuth().getSSLSocketFactory(false);

        return sslSocketFactory;
    }

    public static synchronized SSLSocketFactory getInstance(boolean enableSSL) throws Exception {
        // Rebuilds when nothing is cached or when SSL is now requested but the cached factory was
        // built without it. getInstance() then getInstance(true) rebuilds; getInstance(true) then
        // getInstance(false) keeps the SSL-enabled one.
        if (sslSocketFactory == null || (enableSSL && !sslSocketFactoryEnablesSSL)) {
        	sslSocketFactory = new UnionGMAuth().getSSLSocketFactory(enableSSL);
        	sslSocketFactoryEnablesSSL = enableSSL;
        }

        return sslSocketFactory;
    }

    public UnionGMAuth() throws Exception {
        // Lookup by protocol name only, relying on the providers registered in the static block.
        sslContext = SSLContext.getInstance(PROTOCOL);
    }

    public SSLSocketFactory getSSLSocketFactory(boolean enableSSL) throws Exception {
        try {
            // Needs a non-empty box and either the loader flag or enableSSL; otherwise the context
            // gets null managers but still the URNG random source.
            if (Loader.getInstance().getGmsslBox().size() > 0 && (Loader.getInstance().isEnableSSL() || enableSSL)) {
                initCertAndPrivateKey();
                initSSLContext();
            } else {
                logger.warn("unable to setting GMSSL, please fix with right trustCertificates!");
                sslContext.init(null, null, SecureRandom.getInstance("URNG", UCP));
            }

            return sslContext.getSocketFactory();
        } catch (Exception e) {
            logger.error(" API :: generate SSLContext failed.", e);
            throw e;
        }
    }

    /**
     * Appends to the lists, so a second call on one instance would add duplicate entries;
     * getSSLSocketFactory calls it once per new instance. Both private keys are parsed as "EC"
     * with their own passwords.
     */
    private void initCertAndPrivateKey() throws Exception {
        Map<String, String> gmsslBoxMap = Loader.getInstance().getGmsslBox();
        logger.info("enable SSL, and init SSL.");
        String path = gmsslBoxMap.get("CERTPATH");
        String trustFiles = gmsslBoxMap.get("CAFILENAME");
        Certificate[] trustCertificate = CertificateUtil.getCertificates(path, trustFiles);
        trusts.addAll(Arrays.asList(trustCertificate));

        /*****************************************************************************
         *******  签名证书链
         *******  签名私钥
         *******  构造签名证书库
         ****************************************************************************/
        String signKeychains = gmsslBoxMap.get("SIGNCERTFILENAME");
        String signKeyFile = gmsslBoxMap.get("SIGNKEYFILENAME");
        String signPassword = gmsslBoxMap.get("SIGNPASSWORD");
        Certificate[] signCertChain = CertHelper.sortCertificates(CertificateUtil.getCertificates(path, signKeychains));
        PrivateKey signPrivateKey = Parser.loadPrivateKey(CertificateUtil.getFile(path, signKeyFile), signPassword, alg);
        // Index 0 of privateKeys, stored later under alias "0".
        this.privateKeys.add(new SSLPrivateKey(signPrivateKey, signCertChain));

        /*****************************************************************************
         *******  加密证书链
         *******  加密私钥
         *******  构造加密证书库
         ****************************************************************************/
        
        String encryptKeychains = gmsslBoxMap.get("ENCRYPTCERTFILENAME");
        String encryptKeyFile = gmsslBoxMap.get("ENCRYPTKEYFILENAME");
        String encryptPassword = gmsslBoxMap.get("ENCRYPTPASSWORD");

        Certificate[] encryptCertChain = CertHelper.sortCertificates(CertificateUtil.getCertificates(path, encryptKeychains));
        PrivateKey encryptPrivateKey = Parser.loadPrivateKey(CertificateUtil.getFile(path, encryptKeyFile), encryptPassword, alg);
        // Index 1 of privateKeys, stored later under alias "1".
        this.privateKeys.add(new SSLPrivateKey(encryptPrivateKey, encryptCertChain));
    }

    /**
     * 配置信任管理器、密钥管理器及根证书库
     */
    private void initSSLContext() {
    	try {
    		TrustManager[] managers = null;
    		// 管理商户信任的证书
    		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(CERTIFICATE_TYPE, UJP);
    		// With no trust certificates, managers stays null and the context falls back to its
    		// defaults.
    		if(trusts.size() != 0){
    			// 构造 证书库
    			KeyStore trustKS = KeyStore.getInstance("BKS", BC);
                trustKS.load(null);
                for (int i = 0, size = trusts.size(); i < size; i++) {
                	trustKS.setCertificateEntry(String.valueOf(i), trusts.get(i));
                }
    			trustManagerFactory.init(trustKS);
    			managers = trustManagerFactory.getTrustManagers();
    		}

    		KeyManager[] keyManagers = null;
    		// 管理商户私钥
    		if (privateKeys.size() > 0) {
    			// 构造 证书库
    			KeyStore keyStore = KeyStore.getInstance("BKS", BC);
    			keyStore.load(null);

    			for (int i = 0, size = privateKeys.size(); i < size; i++) {
    				// Each pair goes under its list index, all protected by the class's fixed
    				// password, which key manager init below must get to read them; the per-file
    				// passwords are used only to parse the keys.
    				keyStore.setKeyEntry(String.valueOf(i), privateKeys.get(i).getPrivateKey(), DefaultPassword.toCharArray(),privateKeys.get(i).getChain());
    			}
    			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(CERTIFICATE_TYPE, UJP);
    			keyManagerFactory.init(keyStore, DefaultPassword.toCharArray());
    			keyManagers = keyManagerFactory.getKeyManagers();
    		}
    		
    		// Any failure is wrapped in IllegalStateException, which getSSLSocketFactory logs and
    		// rethrows.
    		sslContext.init(keyManagers, managers, SecureRandom.getInstance("URNG", UCP));
    	} catch (Exception e) {
    		throw new IllegalStateException(" API :: construction SSLContext failed.", e);
    	}
    }


    /**
     * Pairs a private key with its sorted certificate chain and keeps the array reference it is
     * given.
     */
    static class SSLPrivateKey {
        //商户私钥
        private final PrivateKey privateKey;

        //商户证书链
        private final Certificate[] chain;

        public SSLPrivateKey(PrivateKey privateKey, Certificate[] chain) {
            this.privateKey = privateKey;
            this.chain = chain;
        }

        public PrivateKey getPrivateKey() {
            return this.privateKey;
        }

        public Certificate[] getChain() {
            return this.chain;
        }
    }
}
