/*
 * Declares an empty class in the repository package, with no members.
 */
package fellow.gochat.repository;

public class SessionRepository {
}
