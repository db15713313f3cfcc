/*
 * Turns an E-IMZO signed text into a stored user: EImzoClient.verify checks the signature, then
 * the signer's PNFL selects the user; it also issues random UUIDs.
 */
package uz.alva.oneidoauth.service;

import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

import uz.alva.oneidoauth.entity.UserEntity;
import uz.alva.oneidoauth.exceptions.ExceptionWithHttpStatusCode;
import uz.alva.oneidoauth.repository.UserRepository;
import uz.alva.oneidoauth.service.client.EImzoClient;
import uz.alva.oneidoauth.service.client.EImzoMainResponse;

@Service
public class EimzoService {
    private final EImzoClient eImzoClient;
    private final UserRepository userRepository;

    public EimzoService(EImzoClient eImzoClient, UserRepository userRepository) {
        this.eImzoClient = eImzoClient;
        this.userRepository = userRepository;
    }

    /**
     * A random UUID as 36 characters: 32 hex digits in groups 8-4-4-4-12 joined by hyphens.
     */
    public String getUUID() {
        return UUID.randomUUID().toString();
    }

    public UserEntity verifyLogin(String eimzoText) {
        EImzoMainResponse response = eImzoClient.verify(eimzoText);
        // All four flags must be Boolean.TRUE, and a null flag fails as well, since
        // TRUE.equals(null) is false; a good signature from a certificate not valid at signing
        // time is refused too.
        if (!Stream.of(response.getSuccess(), response.getVerified(), response.getCertificateVerified(),
                response.getCertificateValidAtSigningTime()).allMatch(Boolean.TRUE::equals)) {
            throw new ExceptionWithHttpStatusCode("eimzo.not.verified");
        }
        // null would match users without a PNFL
        return Optional.ofNullable(response.getPersonalPnfl()).flatMap(userRepository::findByPnfl)
                .orElseThrow(() -> new ExceptionWithHttpStatusCode("user.not.found"));
    }
}
