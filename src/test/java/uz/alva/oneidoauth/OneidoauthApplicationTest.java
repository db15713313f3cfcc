/*
 * Boots the whole application on an embedded database with a local DsvsStub as signature server,
 * then drives it through MockMvc and the UserDetailsService. pkcs7 builds real signed PKCS#7 data
 * on a throwaway self-signed RSA certificate, optionally signed by a second key so the signature
 * check fails. eimzoLogin relies on the shared mock request, whose parameters must be set before
 * loadUserByUsername runs.
 */
package uz.alva.oneidoauth;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.matchesPattern;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import com.jayway.jsonpath.JsonPath;

import dsvs.DsvsStub;
import uz.alva.oneidoauth.exceptions.ExceptionWithHttpStatusCode;

/**
 * Deferred datasource initialization runs SQL scripts after Hibernate has created the tables;
 * AutoConfigureTestDatabase swaps in an embedded database.
 */
@SpringBootTest(properties = "spring.jpa.defer-datasource-initialization=true")
@AutoConfigureTestDatabase
@AutoConfigureMockMvc
class OneidoauthApplicationTest {
    private static final String PNFL = "12345678901234";

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private UserDetailsService userDetailsService;
    @Autowired
    private MockHttpServletRequest request;

    @DynamicPropertySource
    static void eimzoVerifyUrl(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the OS pick a free port; the server starts before the context, so
        // eimzo.verify-url can point at its /dsvs/pkcs7/v1 path.
        int port = DsvsStub.start(0).getAddress().getPort();
        registry.add("eimzo.verify-url", () -> "http://127.0.0.1:" + port + "/dsvs/pkcs7/v1");
    }

    private static String pkcs7(String pnfl, boolean otherKey) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        KeyPair keyPair = generator.generateKeyPair();
        // The subject holds what the eimzotest test expects back: UID as personalInn, the
        // attribute given pnfl as personalPnfl, the other numeric one as juridicInn, Name and
        // SURNAME as name and surname.
        X500Name subject = new X500Name("CN=IVANOV IVAN,Name=IVAN,SURNAME=IVANOV,L=TOSHKENT,C=UZ,UID=123456789,"
                + "1.2.860.3.16.1.2=" + pnfl + ",1.2.860.3.16.1.1=987654321");
        long now = System.currentTimeMillis();
        // Self-signed, so DsvsStub finds the issuer among the carried certificates; validity runs
        // from one minute before to one minute after now, covering the signing time BouncyCastle
        // adds as a signed attribute.
        X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
                new Date(now - 60000), new Date(now + 60000), subject, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
        CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
        // With otherKey the signature comes from a fresh key found in no certificate, so the
        // signer check fails while the certificate still verifies.
        cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA")
                        .build((otherKey ? generator.generateKeyPair() : keyPair).getPrivate()), certificate));
        cms.addCertificate(certificate);
        // true embeds the content hello; Base64 output has only letters, digits, +, / and =, so it
        // fits the JSON string eimzotest builds.
        return Base64.getEncoder().encodeToString(
                cms.generate(new CMSProcessableByteArray("hello".getBytes()), true).getEncoded());
    }

    @Test
    void uuidWithoutLogin() throws Exception {
        mockMvc.perform(get("/oauth2/util/uuid")).andExpect(jsonPath("$.data").value(matchesPattern("[-0-9a-f]{36}")));
    }

    private String eimzotest(String data) throws Exception {
        // The body is concatenated, so data must hold no quote or backslash; the reply must be a
        // two-element array whose first data is the raw SOAP text.
        return mockMvc.perform(post("/oauth2/util/eimzotest")
                        .contentType("application/json")
                        .content("{\"data\":\"" + data + "\"}"))
                .andExpect(jsonPath("$.length()").value(2))
                .andExpect(jsonPath("$[0].data").value(containsString("verifyPkcs7Response")))
                .andReturn().getResponse().getContentAsString();
    }

    @Test
    void eimzotestGivesTheRawReplyThenTheParsedSigner() throws Exception {
        String parsed = JsonPath.read(eimzotest(pkcs7(PNFL, false)), "$[1].data");
        assertEquals(Map.of("verified", true, "personalInn", "123456789", "personalPnfl", PNFL,
                        "juridicInn", "987654321", "name", "IVAN", "surname", "IVANOV"),
                JsonPath.read(parsed, "$['verified','personalInn','personalPnfl','juridicInn','name','surname']"));
        // Input that is not Base64 PKCS#7 still yields two elements, with verification failed as
        // the second data.
        assertEquals("verification failed", JsonPath.read(eimzotest("not-a-pkcs7"), "$[1].data"));
    }

    private ResultActions token(String username, String password) throws Exception {
        return mockMvc.perform(post("/oauth/token").with(httpBasic("web", "web-secret"))
                .param("grant_type", "password")
                .param("username", username)
                .param("password", password));
    }

    @Test
    void passwordLoginGivesOnlyTheCallingClientsRoles() throws Exception {
        String body = token("ivan", "secret").andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // check_token, called as the same client web, reports the user name and ROLE_USER as
        // authorities.
        mockMvc.perform(post("/oauth/check_token").with(httpBasic("web", "web-secret"))
                        .param("token", JsonPath.<String>read(body, "$.access_token")))
                .andExpect(jsonPath("$.user_name").value("ivan"))
                .andExpect(jsonPath("$.authorities").value("ROLE_USER"));
        // A known user with a wrong password gives 400 invalid_grant, while an unknown user gives
        // 401 with the Russian wrong-credentials message.
        token("ivan", "wrong").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("invalid_grant"));
        token("nobody", "secret").andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.error_description").value("Имя пользователя или пароль неверен"));
    }

    private UserDetails eimzoLogin(String eimzo, String pnfl, boolean otherKey) throws Exception {
        // The username is fixed at eimzo; the flag and the signed text travel only as request
        // parameters.
        request.setParameter("eimzo", eimzo);
        request.setParameter("eimzoText", pkcs7(pnfl, otherKey));
        return userDetailsService.loadUserByUsername("eimzo");
    }

    @Test
    @WithMockUser("web")
    void eimzoLoginGivesTheSignerByPnflWithTheClientsRolesOrRefuses() throws Exception {
        UserDetails user = eimzoLogin("true", PNFL, false);
        assertEquals("ivan", user.getUsername());
        // The returned details carry the stored BCrypt hash, not the signed text, as password.
        assertEquals("$2a$10$bA9Y6aKl69hhgvG.tcJGUOSJJKoRYvKrFFWR392xG5O.iMPiEKvBm", user.getPassword());
        assertEquals(Set.of("ROLE_USER"), AuthorityUtils.authorityListToSet(user.getAuthorities()));
        // the stored password is kept
        token("ivan", "secret").andExpect(status().isOk());

        // eimzo=false gives incorrect.params, a signature by another key eimzo.not.verified, and
        // an unknown PNFL user.not.found.
        assertEquals("incorrect.params", refusal("false", PNFL, false));
        assertEquals("eimzo.not.verified", refusal("true", PNFL, true));
        assertEquals("user.not.found", refusal("true", "99999999999999", false));
    }

    private String refusal(String eimzo, String pnfl, boolean otherKey) {
        // Returns the message of the ExceptionWithHttpStatusCode the login must throw; any other
        // outcome fails the test.
        return assertThrows(ExceptionWithHttpStatusCode.class, () -> eimzoLogin(eimzo, pnfl, otherKey)).getMessage();
    }
}
