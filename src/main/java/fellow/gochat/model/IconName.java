/*
 * Items offering an icon URL, a name and three sized icon URLs.
 */
package fellow.gochat.model;

public interface IconName {
    String getIcon();

    String getName();

    String xs();

    //small
    String s();

    //normal
    String n();
}
