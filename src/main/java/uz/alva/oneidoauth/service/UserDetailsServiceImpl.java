/*
 * Loads Spring Security user details in one of two ways: from the user table by username, or, when
 * the request carries an eimzo parameter, from an E-IMZO signature that EimzoService verifies.
 * Parameters come from the injected HttpServletRequest, so the outcome depends on the current HTTP
 * request as well as on the username. After either path, roles are looked up for the user together
 * with the name of the Authentication already in the SecurityContext, and they replace the user's
 * authorities when the lookup returns a collection.
 */
package uz.alva.oneidoauth.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import uz.alva.oneidoauth.entity.RoleEntity;
import uz.alva.oneidoauth.entity.UserEntity;
import uz.alva.oneidoauth.exceptions.ExceptionWithHttpStatusCode;
import uz.alva.oneidoauth.repository.UserRepository;

@Service("userDetailsService")
public class UserDetailsServiceImpl implements UserDetailsService {
    private static final Logger logger = LogManager.getLogger("ServiceLogger");

    private final UserRepository userRepository;
    private final EimzoService eimzoService;
    private final UserRoleService userRoleService;

    /**
     * Spring injects a proxy that resolves to the request being handled, which lets this singleton
     * service read per-request parameters.
     */
    @Autowired
    private HttpServletRequest httpServletRequest;


    public UserDetailsServiceImpl(UserRepository userRepository, EimzoService eimzoService, UserRoleService userRoleService) {
        this.userRepository = userRepository;
        this.eimzoService = eimzoService;
        this.userRoleService = userRoleService;
    }

    // read-only: the E-IMZO password is not saved
    @Transactional(readOnly = true)
    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        logger.debug(" username : " + username);

        if (username != null && !username.isEmpty()) {
            // The presence of eimzo, with any value, selects the signature path, and the username
            // is then not used for the lookup. eimzo() then requires the value to be exactly
            // "true".
            String withEImzo = httpServletRequest.getParameter("eimzo");
            UserDetailsImpl userDetails = null;
            if (withEImzo != null) {
                userDetails = eimzo(withEImzo);
            } else {
                Optional<UserEntity> userEntityOptional = userRepository.findByUsername(username);
                // An unknown username raises ExceptionWithHttpStatusCode rather than
                // UsernameNotFoundException.
                if (userEntityOptional.isEmpty()) {
                    throw new ExceptionWithHttpStatusCode("Имя пользователя или пароль неверен");
                }
                UserEntity userEntity = userEntityOptional.get();
                userDetails = new UserDetailsImpl(userEntity, Boolean.FALSE);
            }

            Authentication authentication = SecurityContextHolder
                    .getContext()
                    .getAuthentication();
            // With no Authentication in the context, no role lookup happens and the user keeps the
            // authorities UserDetailsImpl was built with. A null roles result does the same, while
            // an empty collection replaces them with an empty list.
            if (authentication != null) {
                Collection<RoleEntity> roles = userRoleService.getUserRolesByClient(
                        userDetails.getUserEntity().getId(),
                        authentication.getName());
                if (roles != null) {
                    userDetails.setGrantedAuthorities(new ArrayList<>(roles));
                }
            }
            return userDetails;
        } else {
            logger.debug("Username cannot be empty ");
            throw new UsernameNotFoundException("Имя пользователя не может быть пустым ");
        }
    }

    /**
     * Accepts only eimzo equal to "true" together with a non-null eimzoText. For example,
     * eimzo=TRUE, or eimzo=true with no eimzoText, throws incorrect.params. The verified entity is
     * wrapped with the TRUE flag, unlike the FALSE flag used for database users.
     */
    private UserDetailsImpl eimzo(String withEImzo) {
        String eimzoText = httpServletRequest.getParameter("eimzoText");
        if (Objects.equals(withEImzo, "true") && eimzoText != null) {
            UserEntity userEntity = eimzoService.verifyLogin(eimzoText);
            userEntity.setPassword("$2a$10$bA9Y6aKl69hhgvG.tcJGUOSJJKoRYvKrFFWR392xG5O.iMPiEKvBm");
            return new UserDetailsImpl(userEntity, Boolean.TRUE);
        } else throw new ExceptionWithHttpStatusCode("incorrect.params");
    }

}
