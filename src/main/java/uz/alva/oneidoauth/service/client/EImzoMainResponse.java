/*
 * Flat result of an E-IMZO check: reply status, signed content, signer flags and the signer's
 * identity fields. EimzoService accepts a login only when success, verified, certificateVerified
 * and certificateValidAtSigningTime are all TRUE, then looks the user up by personalPnfl.
 */
package uz.alva.oneidoauth.service.client;

import java.util.Date;

public class EImzoMainResponse {
    /**
     * Boxed Booleans: null means the value was absent and counts as a refusal in EimzoService.
     */
    private Boolean success;
    /**
     * The DSVS reply as DsvsStub builds it nests these keys: success at the top, documentBase64
     * under pkcs7Info, signingTime and the flags in pkcs7Info.signers, subjectName in that
     * signer's certificate list.
     */
    private String documentBase64;
    /**
     * DsvsStub sends the signing time as text in yyyy.MM.dd HH.mm.ss form, while this field is a
     * Date.
     */
    private Date signingTime;
    private String subjectName;
    private Boolean verified;
    private Boolean certificateVerified;
    private Boolean certificateValidAtSigningTime;
    /**
     * These identity fields carry the keys the eimzotest test reads back, e.g. personalPnfl equals
     * the fourteen-digit PNFL put into the test certificate.
     */
    private String personalInn;
    /**
     * A null personalPnfl ends in user.not.found in EimzoService.
     */
    private String personalPnfl;
    private String juridicInn;
    private String name;
    private String surname;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getDocumentBase64() {
        return documentBase64;
    }

    public void setDocumentBase64(String documentBase64) {
        this.documentBase64 = documentBase64;
    }

    public Date getSigningTime() {
        return signingTime;
    }

    public void setSigningTime(Date signingTime) {
        this.signingTime = signingTime;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public Boolean getVerified() {
        return verified;
    }

    public void setVerified(Boolean verified) {
        this.verified = verified;
    }

    public Boolean getCertificateVerified() {
        return certificateVerified;
    }

    public void setCertificateVerified(Boolean certificateVerified) {
        this.certificateVerified = certificateVerified;
    }

    public Boolean getCertificateValidAtSigningTime() {
        return certificateValidAtSigningTime;
    }

    public void setCertificateValidAtSigningTime(Boolean certificateValidAtSigningTime) {
        this.certificateValidAtSigningTime = certificateValidAtSigningTime;
    }

    public String getPersonalInn() {
        return personalInn;
    }

    public void setPersonalInn(String personalInn) {
        this.personalInn = personalInn;
    }

    public String getPersonalPnfl() {
        return personalPnfl;
    }

    public void setPersonalPnfl(String personalPnfl) {
        this.personalPnfl = personalPnfl;
    }

    public String getJuridicInn() {
        return juridicInn;
    }

    public void setJuridicInn(String juridicInn) {
        this.juridicInn = juridicInn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }
}
