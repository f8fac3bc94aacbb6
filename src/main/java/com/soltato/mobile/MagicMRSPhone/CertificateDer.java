/*
 * Keeps a DER certificate's bytes as given and parses them only in getPublicKey, so malformed
 * input shows up there as an exception, not at construction.
 */
package com.soltato.mobile.MagicMRSPhone;

import java.io.IOException;

import org.bouncycastle.asn1.x509.Certificate;

// X.509 certificate in DER
public final class CertificateDer
{
    private byte[] encoded;

    public CertificateDer(byte[] encoded)
    {
        this.encoded = encoded;
    }

    public final byte[] getEncoded()
    {
        return encoded;
    }

    // the subject's RSA key as a DER SEQUENCE of modulus and exponent
    public final byte[] getPublicKey() throws IOException
    {
        return Certificate.getInstance(encoded).getSubjectPublicKeyInfo().parsePublicKey().getEncoded();
    }
}
