/*
 * Declares user lookups by id, id array or phone, plus listing, insert and delete.
 */
package entities.roomDao;

import entities.User;

import java.util.List;

public interface UserDao {
    List<User> getAll();

    List<User> loadAllByIds(int[] userIds);

    void insert (User user);

    void delete (User user);

    User findById(String uid);

    User findByPhone(String phone);

}
