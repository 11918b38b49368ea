package com.dalrevex.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads X.509 certificates, PEM or DER, from files under a directory.
 */
public final class CertificateUtil {

    private CertificateUtil() {
    }

    /**
     * Every certificate in the comma-separated files under dir; an empty array for null or empty
     * names.
     */
    public static Certificate[] getCertificates(String dir, String fileNames) throws Exception {
        List<Certificate> certificates = new ArrayList<Certificate>();
        if (fileNames != null) {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (String name : fileNames.split(",")) {
                if (!name.trim().isEmpty()) {
                    try (InputStream in = new FileInputStream(getFile(dir, name))) {
                        certificates.addAll(factory.generateCertificates(in));
                    }
                }
            }
        }
        return certificates.toArray(new Certificate[0]);
    }

    public static File getFile(String dir, String name) {
        return new File(dir, name.trim());
    }
}
