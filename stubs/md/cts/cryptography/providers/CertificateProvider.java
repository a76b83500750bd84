/*
 * Stand-in for the maker's crypto framework (md.cts.cryptography).
 */
package md.cts.cryptography.providers;

import java.util.Collection;

import md.cts.moldsign.transferobjects.models.CertificateModel;

/**
 * A source of certificates that GlobalCertificateProvider keeps by id.
 */
public interface CertificateProvider {

    String getId();

    /**
     * @param withPrivateKey true for only the certificates whose private key the provider holds
     */
    Collection<CertificateModel> getCertificates(boolean withPrivateKey);
}
