/*
 * Plain holder pairing a list of messages with a list of users.
 */
package fellow.gochat.model;

import java.util.List;

public class SyncResponse {
    public List<Message> msgs;
    public List<User> users;
}
