/*
 * Role row of table roles that serves directly as a Spring Security authority, its name, and
 * belongs to one client.
 */
package uz.alva.oneidoauth.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.security.core.GrantedAuthority;

@Entity
@Table(name = "roles")
public class RoleEntity implements GrantedAuthority {
    /**
     * Id on the field makes JPA use field access, so name and client are filled without setters.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private String client;

    public String getClient() {
        return client;
    }

    @Override
    public String getAuthority() {
        return name;
    }
}
