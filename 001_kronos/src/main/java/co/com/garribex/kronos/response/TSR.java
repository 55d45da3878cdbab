package co.com.garribex.kronos.response;

import co.com.garribex.kronos.exception.KronosException;
import co.com.garribex.kronos.utils.TimeStampConstants;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * Parsed view of an RFC 3161 time stamp response, copying the token fields and the TSA certificate
 * out of the Bouncy Castle objects at construction.
 */
public class TSR {

    private TimeStampResponse TSRresponseBC = null;
    private String tsaName = null; // Nombre del X509Certificate del TSA.
    private byte[] tsaPublicKey = null; // LLave pública del TSA.
    private String tsaKeyAlgorithm = null; // Algortimo de la llave de firma del TSA.
    private X509Certificate tsaCertificate = null; // X509Certificate del TSA. Este X509Certificate debe tener estensión ExtendedKeyUsage="1.3.6.1.5.5.7.3.8".
	
    private byte[] hashedMsg = null; // Resumen.
    private byte[] TSRstampResponse = null; // DER de la respuesta del TSA.
    private byte[] TSRstampToken = null; // DER del TimeStampToken obtenido en el response.
    private ASN1ObjectIdentifier hashAlgorithmOid = null; // Algoritmo criptográfico usado para crear el resumen.
    private String hashAlgorithm = null; // Algoritmo criptográfico usado para crear el resumen.
    private BigInteger nonce = null; // Nonce es opcional, si esta en la solicitud tambien debe de estar en la respuesta.
    private ASN1ObjectIdentifier policyId = null; // Identificador de la política de estampado.
    private BigInteger serialNumber = null; // Número de serie de esta estampado de tiempo.
    private Date timeStamp; // Fecha y hora de creación de esta estampado de tiempo.

    private List<X509Certificate> lstCertificates = new Vector<X509Certificate>(); // Lista de X509Certificates.

    /**
     * Both TSPException and IOException from decoding map to T114, so malformed DER and a bad
     * response structure are indistinguishable to callers.
     */
    public TSR(byte[] asn) throws KronosException {

        TimeStampResponse response = null;

        try {
            response = new TimeStampResponse(asn);
        } catch (TSPException e) {
            throw new KronosException(KronosException.getMessage("T114"));
        } catch (IOException e) {
            throw new KronosException(KronosException.getMessage("T114"));
        }

        this.initialize(response);
    }

    /**
     * Crea un objeto TSR a partir de la respuesta del TSA.
     *
     * @param response TimeStampResponse Respuesta del TSA.
     * @throws KronosException
     */
    public TSR(TimeStampResponse response) throws KronosException {
        this.initialize(response);
    }

    /**
     * Se inicializan los atributos del objeto TSR especificado.
     */
    private void initialize(TimeStampResponse response) throws KronosException {

        // Registers Bouncy Castle on every construction; Security.addProvider returns -1 and
        // changes nothing if a provider with that name is already installed.
        Security.addProvider(new BouncyCastleProvider());

        this.TSRresponseBC = response; // Contiene el ContentInfo del Reponse.

        TimeStampToken tsToken = response.getTimeStampToken(); // TimeStampToken del TSR.
        // A response with a rejection status carries no token, so this is where a refused request
        // surfaces, with the TSA status text appended.
        if (tsToken == null) /* No devolvió un TimeStampToken. */
            throw new KronosException(KronosException.getMessage("T111") + " " + response.getStatusString());

        /*
         * TimeStampTokenInfo de la respuesta del TimeStampToken.
         */
        TimeStampTokenInfo tsTokenInfo = tsToken.getTimeStampInfo();

        /*
         * Se obtiene el DER del response.
         */
        try {
            // The encoded response and token are kept so the raw DER can be stored or re-verified
            // later without the Bouncy Castle objects.
            this.TSRstampResponse = this.TSRresponseBC.getEncoded();
        } catch (IOException e) {
            throw new KronosException(KronosException.getMessage("T116") + " " + response.getStatusString());
        }

        /*
         * Se obtiene el DER del Token.
         */
        try {
            this.TSRstampToken = tsToken.getEncoded();
        } catch (IOException e) {
            throw new KronosException(KronosException.getMessage("T116") + " " + response.getStatusString());
        }

        /*
         * Número de serie de esta estampa.
         */
        this.serialNumber = tsTokenInfo.getSerialNumber();

        /*
         * Algoritmo criptográfico usado para crear el resumen.
         */
        this.hashAlgorithmOid = tsTokenInfo.getMessageImprintAlgOID();
        // The OID is kept alongside the name returned by TimeStampConstants, since the name is
        // only what that lookup gives for this OID.
        this.hashAlgorithm = TimeStampConstants.getAlgorithm(this.hashAlgorithmOid);

        /*
         * Resumen.
         */
        this.hashedMsg = tsTokenInfo.getMessageImprintDigest();

        /*
         * nonce es opcional pero si llego en el request también debe llegar en el
         * response.
         */
        this.nonce = tsTokenInfo.getNonce();

        /*
         * Fecha y hora de creación.
         */
        this.timeStamp = tsTokenInfo.getGenTime();

        /*
         * Identificador de la política.
         */
        this.policyId = tsTokenInfo.getPolicy();

        /*
         * Obtenemos la lista de certificados.
         */
        CertStore lista = null; // Lista de certificados y crl.
        Collection<? extends X509Certificate> lst = null; // Coleccion de certificados.

        try {
            // The "Collection" CertStore holds only the certificates and CRLs embedded in the
            // token; a TSA that did not include its certificate leaves the list empty.
            lista = tsToken.getCertificatesAndCRLs("Collection", null); // Obtenemos la lista de certificados y crl en formato Collection de java.security.
        } catch (NoSuchAlgorithmException e) {
            throw new KronosException(KronosException.getMessage("T118") + " " + e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new KronosException(KronosException.getMessage("T118") + " " + e.getMessage());
        } catch (CMSException e) {
            throw new KronosException(KronosException.getMessage("T118") + " " + e.getMessage());
        }

        try {
            // Only certificates are read; CRLs in the same store are ignored.
            lst = (Collection<X509Certificate>) lista.getCertificates(null);
        } catch (CertStoreException e) {
            throw new KronosException(KronosException.getMessage("T118") + " " + e.getMessage());
        }

        // Recorremos cada uno de los certificados de la coleccion.
        for (X509Certificate cert : lst) {
            // Every embedded certificate is kept, including chain certificates that are not the
            // TSA's.
            this.lstCertificates.add(cert); // Agregamos el certificado a la lista.

            try {
                // Revisamos el ExtendedKeyUsage = 1.3.6.1.5.5.7.3.8 para asegurarnos de que este X509Certificate es del TSA.
                List<String> extendedUsage = cert.getExtendedKeyUsage();
                if (extendedUsage != null) /* Si ese certificado tiene estensión....... */ {
                    // Time-stamping extended key usage marks the signing certificate; if several
                    // certificates carry it, the last one in iteration order wins, and if none
                    // does the tsa fields stay null.
                    if (extendedUsage.contains("1.3.6.1.5.5.7.3.8")) /* Si tiene el ExtendedKeyUsage = 1.3.6.1.5.5.7.3.8, entonces es el X509Certificate del TSA. */ {
                        this.tsaCertificate = cert; // Certificado del TSA.
                        this.tsaPublicKey = cert.getPublicKey().getEncoded(); // Obtenemos la llave publica.
                        // This is the signature algorithm OID of the certificate itself, not the
                        // algorithm of its public key.
                        this.tsaKeyAlgorithm = cert.getSigAlgOID(); // Algoritmo de firma del certificado.
                        this.tsaName = cert.getSubjectDN().toString(); // Nombre del certificado.
                    }
                }
            } catch (CertificateParsingException e) {
                // A certificate whose extension cannot be parsed aborts the whole construction
                // rather than being skipped.
                throw new KronosException(KronosException.getMessage("T117"));
            }
        }
    }

    /**
     * Objeto Base de source Bouncy Castle que encapsula el objeto TimestampResponse
     */
    public TimeStampResponse getTSRresponseBC() {
        return TSRresponseBC;
    }

    public void setResponse(TimeStampResponse TSRresponseBC) {
        this.TSRresponseBC = TSRresponseBC;
    }

    /**
     * Devuelve el nombre del TSA que prestó el servicio de Time Stamp.
     */
    public String getTsaName() {
        return tsaName;
    }

    public void setTsaName(String tsaName) {
        this.tsaName = tsaName;
    }

    /**
     * Devuelve la llave pública del TSA que prestó el servicio de Time Stamp.
     */
    public byte[] getTsaPublicKey() {
        return tsaPublicKey;
    }

    public void setTsaPublicKey(byte[] tsaPublicKey) {
        this.tsaPublicKey = tsaPublicKey;
    }

    /**
     * Algoritmo de la llave de firma del TSA.
     */
    public String getTsaKeyAlgorithm() {
        return this.tsaKeyAlgorithm;
    }

    public void setTsaKeyAlgorithm(String tsaKeyAlgorithm) {
        this.tsaKeyAlgorithm = tsaKeyAlgorithm;
    }

    /**
     * Certificado del TSA, el que firmó la respuesta.
     */
    public X509Certificate getTsaCertificate() {
        return this.tsaCertificate;
    }

    public void setTsaCertificate(X509Certificate tsaCertificate) {
        this.tsaCertificate = tsaCertificate;
    }

    /**
     * Devuelve el resumen del documento que se envio para estampar la hora.
     */
    public byte[] getHashedMsg() {
        return hashedMsg;
    }

    public void setHashedMsg(byte[] hashedMsg) {
        this.hashedMsg = hashedMsg;
    }

    /**
     * Algoritmo criptográfico usado para crear el resumen.
     */
    public ASN1ObjectIdentifier getHashAlgorithmOid() {
        return hashAlgorithmOid;
    }

    public void setHashAlgorithmOid(ASN1ObjectIdentifier hashAlgorithmOid) {
        this.hashAlgorithmOid = hashAlgorithmOid;
    }

    /**
     * El valor del nonce, si existe.
     */
    public BigInteger getNonce() {
        return nonce;
    }

    public void setNonce(BigInteger nonce) {
        this.nonce = nonce;
    }

    /**
     * El valor del policy Id, si existe.
     */
    public ASN1ObjectIdentifier getPolicyId() {
        return policyId;
    }

    public void setPolicyId(ASN1ObjectIdentifier policyId) {
        this.policyId = policyId;
    }

    /**
     * El número de serial del time stamp especificado.
     */
    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Fecha del time stamp especificado.
     */
    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Bytes con la respuesta del TSR.
     */
    public byte[] getTSRstampResponse() {
        return this.TSRstampResponse;
    }

    public void setTSRstampResponse(byte[] tSRstampResponse) {
        TSRstampResponse = tSRstampResponse;
    }

    /**
     * Bytes con el token del TSR.
     */
    public byte[] getTSRstampToken() {
        return this.TSRstampToken;
    }

    public void setTSRstampToken(byte[] tSRstampToken) {
        TSRstampToken = tSRstampToken;
    }

    /**
     * Algoritmo criptográfico usado para crear el resumen.
     */
    public String getHashAlgorithm() {
        return this.hashAlgorithm;
    }

    public void setHashAlgorithm(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }
}
