/*
 * Jackson target for the top of a DSVS reply: success plus pkcs7Info kept as an untyped tree;
 * other keys, such as the reason DsvsStub adds on failure, are ignored.
 */
package uz.alva.oneidoauth.service.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EImzoResponse {
    private Boolean success;
    private JsonNode pkcs7Info;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public JsonNode getPkcs7Info() {
        return pkcs7Info;
    }

    public void setPkcs7Info(JsonNode pkcs7Info) {
        this.pkcs7Info = pkcs7Info;
    }
}
