/*
 * Declares eMessage insert, update and delete, plus per-user reads: the emergency-number message,
 * the others, enabled messages, and lookup by id.
 */
package entities.roomDao;

import entities.eMessage;

import java.util.List;

public interface eMessageDao {

    void inser(eMessage eMessage);

    void update(eMessage eMessage);

    void delete(eMessage eMessage);

    List<eMessage> getAll();

    eMessage getUsereMessageEmergencyNumber(String userId);

    List<eMessage> getAllUsereMessageNotEmergencyNumber(String userId);

    List<eMessage> getEnableMessages(String userId);

    eMessage geteMessage(String id);

    public void deleteUsersEMessages(String usereId);
}
