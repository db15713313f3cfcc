/*
 * One-string JSON wrapper under the key data; the no-arg constructor and setter let Jackson read
 * it.
 */
package uz.alva.oneidoauth.dto.oauth2;

public class DataResponse {
    private String data;

    public DataResponse() {
    }

    public DataResponse(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
