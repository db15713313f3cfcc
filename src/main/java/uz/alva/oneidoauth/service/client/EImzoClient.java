/*
 * Calls a SOAP verifyPkcs7 endpoint at the configured eimzo.verify-url and turns its reply into an
 * EImzoMainResponse. doCallVerify escapes the caller's PKCS#7 text into a fixed envelope and posts
 * it with headers that are set once in the constructor. verify unwraps the XML reply into a JSON
 * string, maps that string to EImzoResponse and passes it to buildMainResponse. buildMainResponse
 * reads the first signer and its first certificate, then slices identity fields out of the
 * certificate subject name. The date formatter and the headers are instance state shared by all
 * callers.
 */
package uz.alva.oneidoauth.service.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.HtmlUtils;

import uz.alva.oneidoauth.exceptions.ExceptionWithHttpStatusCode;

@Service
public class EImzoClient {
    private static final Logger logger = LogManager.getLogger(EImzoClient.class);
    private final XmlMapper xmlMapper = new XmlMapper();
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final RestTemplate restTemplate = new RestTemplate();
    /**
     * SimpleDateFormat keeps mutable parse state, and buildMainResponse, its only user here, is
     * synchronized so that concurrent calls do not share that state mid-parse.
     */
    private final DateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss");
    private final HttpHeaders headers = new HttpHeaders();
    private final String eimzoVerifyUrl;

    public EImzoClient(@Value("${eimzo.verify-url}") String eimzoVerifyUrl) {
        this.eimzoVerifyUrl = eimzoVerifyUrl;
        // These headers are built once and reused for every request: an XML content type, an empty
        // SOAPAction and keep-alive.
        headers.setContentType(MediaType.TEXT_XML);
        headers.add("SOAPAction", "");
        headers.add("Connection", "keep-alive");
    }

    public ResponseEntity<String> doCallVerify(String encodedText) {
        String body = buildVerifyXml(encodedText);
        return restTemplate.postForEntity(
                eimzoVerifyUrl,
                new HttpEntity<>(body, headers),
                String.class);
    }

    public EImzoMainResponse verify(String encodedText) {
        try {
            ResponseEntity<String> response = doCallVerify(encodedText);
            // XmlMapper reads the envelope without its root element name, so Body is a direct
            // child. The verifyPkcs7Response node is written back to JSON text and read again so
            // that its return field can be taken. The text of that field is itself a JSON
            // document, which is mapped to EImzoResponse.
            JsonNode jsonNode = xmlMapper.readValue(response.getBody(), JsonNode.class);
            String verifyPkcs7Response = jsonNode.get("Body")
                    .get("verifyPkcs7Response")
                    .toString();

            jsonNode = objectMapper.readValue(verifyPkcs7Response, JsonNode.class)
                    .get("return");

            EImzoResponse eImzoResponse = objectMapper.readValue(jsonNode.textValue(), EImzoResponse.class);
            return buildMainResponse(eImzoResponse);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            throw new ExceptionWithHttpStatusCode(e);
        }
    }

    /*
     * This method build xml body template.
     */
    private String buildVerifyXml(String encodedText) {
        // escape markup so the caller's text cannot change the SOAP envelope
        String safeText = encodedText == null ? null : HtmlUtils.htmlEscape(encodedText);
        // The trailing backslash joins the lines, so the escaped text sits directly between the
        // pkcs7B64 tags with no whitespace added. A null encodedText becomes the literal text null
        // through string concatenation.
        return """
                <Envelope xmlns="http://schemas.xmlsoap.org/soap/envelope/">
                    <Body>
                        <verifyPkcs7 xmlns="http://v1.pkcs7.plugin.server.dsv.eimzo.yt.uz/">
                            <pkcs7B64 xmlns="">\
                """ + safeText + """
                </pkcs7B64>
                        </verifyPkcs7>
                    </Body>
                </Envelope>""";
    }

    /*
     * This method builds a eimzo response
     */
    private synchronized EImzoMainResponse buildMainResponse(EImzoResponse response) throws ParseException {
        EImzoMainResponse eImzoMainResponse = new EImzoMainResponse();
        eImzoMainResponse.setSuccess(response.getSuccess());
        eImzoMainResponse.setDocumentBase64(response.getPkcs7Info().get("documentBase64").asText());
        JsonNode signers = response.getPkcs7Info().get("signers");
        JsonNode signersFirst = null;
        // Only the first signer is read, and below only its first certificate; any later entries
        // in either array are ignored.
        for (JsonNode signer : signers) {
            signersFirst = signer;
            break;
        }
        // signingTime is parsed with the shared formatter, so a value that does not match
        // yyyy.MM.dd HH.mm.ss throws ParseException, which verify then wraps.
        eImzoMainResponse.setSigningTime(formatter.parse(signersFirst.get("signingTime").asText()));
        JsonNode certificateFirst = null;
        for (JsonNode certificate : signersFirst.get("certificate")) {
            certificateFirst = certificate;
            break;
        }
        eImzoMainResponse.setSubjectName(certificateFirst.get("subjectName").asText());
        eImzoMainResponse.setVerified(signersFirst.get("verified").asBoolean());
        eImzoMainResponse.setCertificateVerified(signersFirst.get("certificateVerified").asBoolean());
        eImzoMainResponse.setCertificateValidAtSigningTime(signersFirst.get("certificateValidAtSigningTime").asBoolean());

        int b;
        int end;
        String subjectName = eImzoMainResponse.getSubjectName();
        // Each field is cut at a fixed offset from its key and is set only when indexOf returns a
        // positive index. For example, with UID= at index 10, substring(14, 23) takes the 9
        // characters that follow the key.
        b = subjectName.indexOf("UID=");
        if (b > 0) {
            eImzoMainResponse.setPersonalInn(subjectName.substring(b + 4, b + 13));
        }

        // This key is 17 characters long, so b + 17 starts right after the equals sign and 14
        // characters are taken. For the next key, 9 characters are taken.
        b = subjectName.indexOf("1.2.860.3.16.1.2=");
        if (b > 0) {
            eImzoMainResponse.setPersonalPnfl(subjectName.substring(b + 17, b + 31));
        }

        b = subjectName.indexOf("1.2.860.3.16.1.1=");
        if (b > 0) {
            eImzoMainResponse.setJuridicInn(subjectName.substring(b + 17, b + 26));
        }

        b = subjectName.indexOf("1.2.860.3.16.1.1=");
        if (b > 0) {
            eImzoMainResponse.setJuridicInn(subjectName.substring(b + 17, b + 26));
        }


        // Name and surname are read between neighbouring keys. For a subject containing
        // ",Name=ABC,SURNAME=", b + 5 skips "Name=", and end - 1 drops the comma before SURNAME,
        // which gives ABC.
        b = subjectName.indexOf("Name");
        end = subjectName.indexOf("SURNAME");
        if (b > 0) {
            eImzoMainResponse.setName(subjectName.substring(b + 5, end - 1));
        }

        // b + 8 skips SURNAME and the character after it, and the value runs up to one character
        // before L=.
        b = subjectName.indexOf("SURNAME");
        end = subjectName.indexOf("L=");
        if (b > 0) {
            eImzoMainResponse.setSurname(subjectName.substring(b + 8, end - 1));
        }

        return eImzoMainResponse;
    }

}
