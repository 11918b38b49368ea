/*
 * Reorders certificates into issuance order by matching issuer and subject names only; signatures
 * are not checked. sortCertificates copies the input into a working list and picks a start with
 * findEndEntity. It then repeatedly removes the current certificate and asks findIssuer for the
 * next one among those still left. Whatever was never reached is appended last.
 */
package com.dalrevex.utils;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public final class CertHelper {

    private CertHelper() {
    }

    /**
     * Orders a chain end-entity first, each certificate followed by its issuer. Certificates that
     * belong to no such chain follow at the end, in their given order.
     */
    public static Certificate[] sortCertificates(Certificate[] certificates) {
        List<X509Certificate> rest = new ArrayList<X509Certificate>();
        for (Certificate certificate : certificates) {
            // Every element must be an X509Certificate; any other type makes this cast throw
            // ClassCastException.
            rest.add((X509Certificate) certificate);
        }
        List<Certificate> sorted = new ArrayList<Certificate>();
        // Example: for [root, leaf, intermediate], leaf issued nothing and starts. findIssuer then
        // picks intermediate, then root, which is self-signed and stops the walk, giving [leaf,
        // intermediate, root].
        X509Certificate current = findEndEntity(rest);
        while (current != null) {
            // Removing before searching means findIssuer never returns a certificate already
            // placed, so the walk ends even when the names form a loop.
            rest.remove(current);
            sorted.add(current);
            current = findIssuer(current, rest);
        }
        sorted.addAll(rest);
        return sorted.toArray(new Certificate[0]);
    }

    // The end entity issued no other certificate of the list.
    private static X509Certificate findEndEntity(List<X509Certificate> certificates) {
        for (X509Certificate candidate : certificates) {
            boolean issuedAnother = false;
            for (X509Certificate other : certificates) {
                if (other != candidate && other.getIssuerX500Principal().equals(candidate.getSubjectX500Principal())) {
                    issuedAnother = true;
                }
            }
            if (!issuedAnother) {
                return candidate;
            }
        }
        // Reached only when every certificate issued another, as in a loop of names, and the first
        // is used. An empty list gives null, so an empty input yields an empty array.
        return certificates.isEmpty() ? null : certificates.get(0);
    }

    private static X509Certificate findIssuer(X509Certificate certificate, List<X509Certificate> certificates) {
        // A self-signed certificate ends the chain, so nothing follows a root.
        if (certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal())) {
            return null;
        }
        for (X509Certificate candidate : certificates) {
            if (candidate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                return candidate;
            }
        }
        return null;
    }
}
