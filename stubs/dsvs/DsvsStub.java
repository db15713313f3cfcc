// Stand-in for the E-IMZO DSVS signature-verification server (tests, tries): checks the PKCS#7 with BouncyCastle
package dsvs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.springframework.web.util.HtmlUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.sun.net.httpserver.HttpServer;

public class DsvsStub {

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 9090);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/dsvs/pkcs7/v1", exchange -> {
            Map<String, Object> result;
            try {
                result = verify(new XmlMapper().readTree(exchange.getRequestBody()).findValue("pkcs7B64").asText());
            } catch (Exception e) {
                result = Map.of("success", false, "reason", e.toString());
            }
            byte[] reply = ("<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\"><Body>"
                    + "<verifyPkcs7Response xmlns=\"http://v1.pkcs7.plugin.server.dsv.eimzo.yt.uz/\"><return>"
                    + HtmlUtils.htmlEscape(new ObjectMapper().writeValueAsString(result))
                    + "</return></verifyPkcs7Response></Body></Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static Map<String, Object> verify(String pkcs7B64) throws Exception {
        CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(pkcs7B64));
        SignerInformation signer = cms.getSignerInfos().iterator().next();
        X509CertificateHolder certificate = (X509CertificateHolder) cms.getCertificates()
                .getMatches(signer.getSID()).iterator().next();
        Date signingTime = Time.getInstance(signer.getSignedAttributes().get(CMSAttributes.signingTime)
                .getAttrValues().getObjectAt(0)).getDate();
        boolean verified;
        try {
            verified = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate));
        } catch (Exception e) {
            verified = false;
        }
        boolean certificateVerified = false;
        for (X509CertificateHolder issuer : cms.getCertificates().getMatches(null)) {
            if (issuer.getSubject().equals(certificate.getIssuer())) {
                certificateVerified = certificate.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer));
            }
        }
        Map<String, Object> signerInfo = Map.of(
                "signingTime", new SimpleDateFormat("yyyy.MM.dd HH.mm.ss").format(signingTime),
                "verified", verified,
                "certificateVerified", certificateVerified,
                "certificateValidAtSigningTime", certificate.isValidOn(signingTime),
                "certificate", List.of(Map.of("subjectName", certificate.getSubject().toString())));
        return Map.of("success", true, "pkcs7Info", Map.of(
                "documentBase64", Base64.getEncoder().encodeToString((byte[]) cms.getSignedContent().getContent()),
                "signers", List.of(signerInfo)));
    }
}
