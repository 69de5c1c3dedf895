/*
 * Builds event properties from a certificate: the subject and issuer names in the RFC 2253 string
 * form from getName(), and the serial number as a decimal string.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

// The properties of a DEBUG_CERTIFICATE event: who the app's signing certificate names.
class CertificateEvent extends HashMap<String, Object> {
    CertificateEvent(X509Certificate certificate) {
        put("subject", certificate.getSubjectX500Principal().getName());
        put("issuer", certificate.getIssuerX500Principal().getName());
        put("serialNumber", certificate.getSerialNumber().toString());
    }
}
