/*
 * Flags a certificate whose issuer DN, lowercased, contains the keyword; a null DN never matches,
 * and the keyword itself is not lowercased.
 */
package com.lanvitor.android.sai2.sai.bean;

import java.security.Principal;
import java.security.cert.X509Certificate;

public class CertificateChecker {
    public String keyword;

    public CertificateChecker(String keyword) {
        this.keyword = keyword;
    }

    public boolean isContainsFlag(X509Certificate x509Certificate) {
        Principal issuerDN = x509Certificate.getIssuerDN();
        if (issuerDN == null) {
            return false;
        }
        return issuerDN.toString().toLowerCase().contains(this.keyword);
    }
}
