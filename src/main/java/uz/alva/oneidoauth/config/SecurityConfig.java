/*
 * Sets up web security and an OAuth2 authorization server, with BCrypt as the password encoder;
 * apart from the util endpoints and the error page, every web request needs an authenticated user.
 */
package uz.alva.oneidoauth.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;

@Configuration
@EnableAuthorizationServer
public class SecurityConfig extends WebSecurityConfigurerAdapter {

    @Bean
    public BCryptPasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // CSRF is off, so plain POSTs such as the eimzotest call in the tests need no token; the
        // util paths and /error are open to anyone.
        http.csrf().disable()
                .authorizeRequests()
                .antMatchers("/oauth2/util/**", "/error").permitAll()
                .anyRequest().authenticated();
    }
}
