/*
 * Picks the roles of a user that belong to one client.
 */
package uz.alva.oneidoauth.service;

import java.util.Collection;

import org.springframework.stereotype.Service;

import uz.alva.oneidoauth.entity.RoleEntity;
import uz.alva.oneidoauth.repository.UserRepository;

@Service
public class UserRoleService {
    private final UserRepository userRepository;

    public UserRoleService(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    /**
     * Gives null when no user has userId, else an unmodifiable list of roles whose client equals
     * the argument; client must be non-null, and a role with a null client never matches.
     */
    public Collection<RoleEntity> getUserRolesByClient(Long userId, String client) {
        return userRepository.findById(userId)
                .map(user -> user.getRoles().stream()
                        .filter(role -> client.equals(role.getClient()))
                        .toList())
                .orElse(null);
    }
}
