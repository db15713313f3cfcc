/*
 * Spring Data derives both finders from their names; each gives an empty Optional when no row
 * matches.
 */
package uz.alva.oneidoauth.repository;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

import uz.alva.oneidoauth.entity.UserEntity;

public interface UserRepository extends JpaRepository<UserEntity, Long> {

    Optional<UserEntity> findByUsername(String username);

    Optional<UserEntity> findByPnfl(String pnfl);
}
