/*
 * Exposes two HTTP endpoints under /oauth2/util: one returns the value of EimzoService.getUUID
 * wrapped in a DataResponse, and the other sends the posted data to the E-IMZO verify service and
 * returns both the raw SOAP reply and the parsed result.
 */
package uz.alva.oneidoauth.controller.oauth2;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import uz.alva.oneidoauth.dto.oauth2.DataResponse;
import uz.alva.oneidoauth.service.EimzoService;
import uz.alva.oneidoauth.service.client.EImzoClient;

@RestController
@RequestMapping("/oauth2/util")
public class NoOauthController {
    private static final Logger logger = LogManager.getLogger(NoOauthController.class);
    private final EimzoService eimzoService;
    private final EImzoClient eImzoClient;

    public NoOauthController(EimzoService eimzoService, EImzoClient eImzoClient) {
        this.eimzoService = eimzoService;
        this.eImzoClient = eImzoClient;
    }

    @GetMapping("uuid")
    public DataResponse randomUUID(){
        return new DataResponse(eimzoService.getUUID());
    }

    @PostMapping("eimzotest")
    public List<DataResponse> check(@RequestBody DataResponse dataResponse){
        // Entries are added in order: the raw response body first, then the pretty-printed parsed
        // result. A failure appends a "verification failed" entry after whatever was already
        // added, so if only the second call fails the list holds two entries.
        List<DataResponse> dataResponses = new ArrayList<>();
        try {
            dataResponses.add(new DataResponse(eImzoClient.doCallVerify(dataResponse.getData()).getBody()));
            ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
            // verify posts the same text again, so the remote service is called twice per request.
            // The codehaus Jackson writer turns the returned EImzoMainResponse into indented JSON
            // text.
            dataResponses.add(new DataResponse(ow.writeValueAsString(eImzoClient.verify(dataResponse.getData()))));
        }catch (Throwable e) {
            logger.error(e.getMessage(), e);
            dataResponses.add(new DataResponse("verification failed"));
        }

        return dataResponses;

    }
}
