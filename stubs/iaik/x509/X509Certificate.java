/*
 * Stand-in for IAIK-JCE's X509Certificate: the members the card window reads, with the subject and
 * issuer as IAIK Names, over the JDK's certificate.
 */
package iaik.x509;

import iaik.asn1.structures.Name;

import java.security.Principal;
import java.util.Date;

public final class X509Certificate {

    private final java.security.cert.X509Certificate cert;

    public X509Certificate(java.security.cert.X509Certificate cert) {
        this.cert = cert;
    }

    public Principal getSubjectDN() {
        return new Name(cert.getSubjectX500Principal());
    }

    public Principal getIssuerDN() {
        return new Name(cert.getIssuerX500Principal());
    }

    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    public Date getNotAfter() {
        return cert.getNotAfter();
    }
}
