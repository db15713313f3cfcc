/*
 * User row of table users; UserRepository finds it by username or by pnfl, the latter for E-IMZO
 * logins in EimzoService, and its roles span every client until filtered per client.
 */
package uz.alva.oneidoauth.entity;

import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

@Entity
@Table(name = "users")
public class UserEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String username;
    private String password;
    private String pnfl;
    /**
     * Join table user_roles links users to roles; many-to-many is loaded lazily by default.
     */
    @ManyToMany
    @JoinTable(name = "user_roles")
    private Set<RoleEntity> roles;

    public Long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Set<RoleEntity> getRoles() {
        return roles;
    }
}
