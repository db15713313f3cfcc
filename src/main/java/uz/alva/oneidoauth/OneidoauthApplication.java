/*
 * Spring Boot entry point: main boots the context, scanning components in this package and its
 * subpackages.
 */
package uz.alva.oneidoauth;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class OneidoauthApplication {

    public static void main(String[] args) {
        SpringApplication.run(OneidoauthApplication.class, args);
    }
}
