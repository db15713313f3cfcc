insert into roles (name, client) values ('ROLE_USER', 'web'), ('ROLE_MOBILE', 'mobile');
insert into users (username, password, pnfl) values ('ivan', '$2a$10$s4OzLmbTxB0Tu.CCGVBry.iO072hevXY24UTtx6HLs3KHzr9KJTRy', '12345678901234');
insert into user_roles (user_entity_id, roles_id) values (1, 1), (1, 2);
