/*
 * Builds a client SSLSocketFactory from loaded configuration and caches one per JVM through the
 * static getInstance methods. getSSLSocketFactory picks where key and trust material come from: a
 * ready SSLConfiger first, then the file names and password in the loader's SSL box, and otherwise
 * an SSLContext set up with default managers. Both configured paths fill an in-memory JKS trust
 * store and a JKS key store with one key entry aliased "1". They pass these to SunX509 trust and
 * key manager factories, then initialise the instance's sslContext. A PFX name in the certificate
 * list is read through getKeyStoreFromPFX instead of separate certificate and key files.
 */
package com.dalrevex.utils;

import com.dalrevex.config.Loader;
import com.dalrevex.config.SSLConfiger;
import com.dalrevex.error.ConfigMistakeException;
import com.dalrevex.logger.Logger;
import com.dalrevex.logger.LoggerFactory;
import com.dalrevex.parser.Parser;

import java.io.File;
import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class UnionAuth {
	/**
	 * Process-wide cache set by either getInstance overload; both are static synchronized, so the
	 * class lock guards it.
	 */
	private static SSLSocketFactory sslSocketFactory = null;
	/**
	 * Each instance owns its own context; a missing "SSL" algorithm surfaces through the
	 * constructor's declared exception.
	 */
	private final SSLContext sslContext = SSLContext.getInstance("SSL");
	private static final Logger logger = LoggerFactory.getLogger(UnionAuth.class);

	/**
	 * Same as getInstance(false): the SSL box is used only when the loader's own enable flag is
	 * set.
	 */
	synchronized public static SSLSocketFactory getInstance() throws Exception {
		if (sslSocketFactory == null)
			sslSocketFactory = new UnionAuth().getSSLSocketFactory(false);

		return sslSocketFactory;
	}

	/**
	 * enableSSL matters only on the call that builds the factory; after that the cached factory is
	 * returned whatever value is passed.
	 */
	synchronized public static SSLSocketFactory getInstance(boolean enableSSL) throws Exception {
		if (sslSocketFactory == null)
			sslSocketFactory = new UnionAuth().getSSLSocketFactory(enableSSL);

		return sslSocketFactory;
	}

	public UnionAuth() throws Exception {}

	/**
	 * Order of checks: a non-null, available SSLConfiger wins regardless of enableSSL; the SSL box
	 * needs at least one entry and either the loader flag or enableSSL true. For example, an empty
	 * box and no configer fall through to the default branch.
	 */
	public SSLSocketFactory getSSLSocketFactory(boolean enableSSL) throws Exception {
		try {
			if (Loader.getInstance().getSSLConfiger() != null && Loader.getInstance().getSSLConfiger().available()) {
				configSSLContextWithLoaderSSLConfiger();

			} else if (Loader.getInstance().getSslBox().size() > 0 && (Loader.getInstance().isEnableSSL() || enableSSL)) {
				
				configSSLContext();
				
			} else {
				logger.warn("unable to setting SSL, please fix with right trustCertificates!");
				// Null key and trust managers make the context use the platform's default managers
				// and random source, so a factory is still returned.
				sslContext.init(null, null, null);
			}

			return sslContext.getSocketFactory();
			
		} catch (Exception e) {
			logger.error(" API :: generate SSLContext failed.", e);
			throw e;
		}
	}

	/**
	 * Trust certificates go in under aliases "0", "1", ... in array order; the private key and
	 * chain go under alias "1", protected by the configer's default password, which must match the
	 * password given to the key manager factory.
	 */
	void configSSLContextWithLoaderSSLConfiger() throws Exception {
		SSLConfiger sslConfiger = Loader.getInstance().getSSLConfiger();
		
		/*****************************  根证书库 ************************************/
		KeyStore trustKeyStore = KeyStore.getInstance("JKS");
		// load(null) creates an empty store; entries can't be set on a KeyStore that was never
		// loaded.
		trustKeyStore.load(null);
		
		Certificate[] certificates = sslConfiger.getTrustCerts();
		for (int i = 0, size = certificates.length; i < size; i++) {
			trustKeyStore.setCertificateEntry(String.valueOf(i), certificates[i]);
		}
		
		
		/*****************************  证书库 ************************************/
		Certificate[] certchain = sslConfiger.getChains();
		PrivateKey privateKey = sslConfiger.getPrivateKey();
		
		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(null);
		keyStore.setKeyEntry("1", privateKey, sslConfiger.getDEFAULT_PASSWORD().toCharArray(), certchain);
		
		/*****************************  配置TrustManager ************************************/
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
		trustManagerFactory.init(trustKeyStore);
		
		/*****************************  配置KeyManager ************************************/
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
		keyManagerFactory.init(keyStore,sslConfiger.getDEFAULT_PASSWORD().toCharArray());
		
		sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

	}
	
	/**
	 * 配置信任管理器、密钥管理器及根证书库
	 * @throws Exception
	 */
	void configSSLContext() throws Exception {
		logger.info(" API :: enable SSL, and init SSL.");

		// Reads CERTPATH, CAFILENAME, CERTFILENAME, VKFILENAME and PASSWORD from the box; PASSWORD
		// both decrypts the key file and protects the key entry.
		Map<String, String> sslBox = Loader.getInstance().getSslBox();

		/*******  加载根证书  ********/
		String path = sslBox.get("CERTPATH");
		String trustFiles = sslBox.get("CAFILENAME");
		Certificate[] certificates = CertificateUtil.getCertificates(path, trustFiles);
		
		/*******  根证书库  ********/
		KeyStore trustKeyStore = KeyStore.getInstance("JKS");
		trustKeyStore.load(null);
		for (int i = 0, size = certificates.length; i < size; i++) {
			trustKeyStore.setCertificateEntry(String.valueOf(i), certificates[i]);
		}
		/*****************************************************************************
		 *******  证书链
		 *******  解析商户私钥
		 *******  构造商户证书库
		 ****************************************************************************/
		String keychains = sslBox.get("CERTFILENAME");
		String keyFile = sslBox.get("VKFILENAME");
		String passwd = sslBox.get("PASSWORD");
		
		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(null);

		//如果是pfx证书，单独处理
		if (keychains != null && keychains.contains(".pfx")) {
			// The helper receives the empty keyStore and returns it filled; the check matches
			// ".pfx" anywhere in the comma-separated list.
			keyStore = this.getKeyStoreFromPFX(path, keychains, passwd, keyStore);
		}else{
			// The chain is passed through CertHelper.sortCertificates before storage, since
			// KeyStore expects a key entry's chain to start with the certificate matching the key.
			Certificate[] certChain = CertHelper.sortCertificates(CertificateUtil.getCertificates(path, keychains));
			PrivateKey privateKey = Parser.loadRSAPrivateKey(CertificateUtil.getFile(path, keyFile), passwd);
			keyStore.setKeyEntry("1", privateKey, passwd.toCharArray(), certChain);
		}

		/*****************************  配置TrustManager ************************************/
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
		trustManagerFactory.init(trustKeyStore);
		
		/*****************************  配置KeyManager ************************************/
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
		keyManagerFactory.init(keyStore,passwd.toCharArray());

		// An empty trust list leaves null trust managers, so the platform defaults validate peers
		// and the trust factory built above goes unused.
		if (certificates == null || certificates.length == 0) {
			sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
		} else {
			sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
		}
	}
	
	/**
	 * Splits chains on commas and skips empty names; only one ".pfx" name is allowed, and a second
	 * one throws. The rest load as extra certificates from path, so "a.pfx,ca.cer" yields the PFX
	 * key with its leaf at index 0 plus ca.cer. Returns null for null or empty chains or on any
	 * exception, which is printed, not rethrown.
	 */
	KeyStore getKeyStoreFromPFX(String path, String chains, String password, KeyStore keyStore){
		FileInputStream fis = null;
		try {
			if(chains == null || chains.isEmpty()){
				return null;
			}
		    String[] certs = chains.split(",");
		    String pfxFileName = "";
		    StringBuilder otherCerts = new StringBuilder();
		    for(String cert : certs){
		    	if(!cert.isEmpty()){
			    	if(cert.contains(".pfx")){
			    		if(pfxFileName.length() > 0){
			    			throw new ConfigMistakeException(" API :: pfx certificate can't more than 1.");
			    		}
			    		pfxFileName = cert;
			    	}else{
			    		otherCerts.append(",").append(cert);
			    	}
		    	}
		    }
		    Certificate[] certificates = new Certificate[0];
		    if(otherCerts.toString().length() > 0){
		    	// substring(1) drops the comma placed before the first name.
		    	certificates = CertificateUtil.getCertificates(path, otherCerts.toString().substring(1));
		    }
		    
		    // 获取P12中的私钥
		    Key vk = null;
		    // Slot 0 is kept for the PFX leaf certificate, and the other certificates fill the
		    // slots after it.
		    Certificate[] allCerts = new Certificate[certificates.length + 1];
		    // Spaces are stripped from the PFX name before it is joined to path.
		    String pfxName = path + File.separator + pfxFileName.replace(" ", "").trim();
			KeyStore inputKeyStore = KeyStore.getInstance("PKCS12");
			fis = new FileInputStream(pfxName);
			inputKeyStore.load(fis, password.toCharArray());
			Enumeration<String> enums = inputKeyStore.aliases();
			// If the PFX holds several key entries, the last one enumerated supplies both key and
			// leaf certificate.
			while (enums.hasMoreElements()) {
				String keyAlias = enums.nextElement();
				if (inputKeyStore.isKeyEntry(keyAlias)) {
					vk = inputKeyStore.getKey(keyAlias, password.toCharArray());
					allCerts[0] = inputKeyStore.getCertificateChain(keyAlias)[0];
				}
			}
			if(vk == null || allCerts[0] == null){
				throw new ConfigMistakeException(" API :: init with wrong pfx certificate.");
			}
		    System.arraycopy(certificates, 0, allCerts, 1, certificates.length);
		    // sort the certificate chain
		    allCerts = CertHelper.sortCertificates(allCerts);
			// 将p12中的私钥证书放到keyStore中
			keyStore.setKeyEntry("1", vk, password.toCharArray(), allCerts);
			return keyStore;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally{
			if(fis != null){
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public SSLContext getSslContext() {
		return this.sslContext;
	}

	/**
	 * Both check methods have empty bodies and never throw, so every chain passes; it reports no
	 * accepted issuers.
	 */
	class FakeTrustManager implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
	
}
