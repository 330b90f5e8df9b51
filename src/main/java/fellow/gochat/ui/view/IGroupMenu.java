/*
 * Declares a group tag and first and last flags for implementers.
 */
package fellow.gochat.ui.view;

public interface IGroupMenu {
    String getGroupTag();

    boolean isLast();

    boolean isFirst();
}
