/*
 * Spring Security user built from a UserEntity, whose authorities come from a list set after
 * construction rather than the one handed to User.
 */
package uz.alva.oneidoauth.service;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

import uz.alva.oneidoauth.entity.UserEntity;

public class UserDetailsImpl extends User {
    private final UserEntity userEntity;
    private final Boolean eimzo;
    private Collection<GrantedAuthority> grantedAuthorities = new ArrayList<>();

    public UserDetailsImpl(UserEntity userEntity, Boolean eimzo) {
        // User receives an empty authority list; getAuthorities is overridden to return
        // grantedAuthorities instead, which stays empty until setGrantedAuthorities copies in,
        // say, one client's roles.
        super(userEntity.getUsername(), userEntity.getPassword(), new ArrayList<>());
        this.userEntity = userEntity;
        this.eimzo = eimzo;
    }

    public UserEntity getUserEntity() {
        return userEntity;
    }

    public void setGrantedAuthorities(Collection<? extends GrantedAuthority> grantedAuthorities) {
        this.grantedAuthorities = new ArrayList<>(grantedAuthorities);
    }

    @Override
    public Collection<GrantedAuthority> getAuthorities() {
        return grantedAuthorities;
    }
}
