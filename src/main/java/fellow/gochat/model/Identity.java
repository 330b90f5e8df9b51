/*
 * Base for identities with a uid and type; builds the xs, s and n icon URLs by appending
 * "_xs.jpg", "_s.jpg" or "_n.jpg" to getIcon() and passing the result through Util.ensureUrl. A
 * null icon gives null.
 */
package fellow.gochat.model;

import fellow.gochat.helper.Util;

import java.io.Serializable;

public abstract class Identity implements IconName, Serializable {
    abstract long getUid();

    abstract String getType();

    @Override
    public String xs() {
        return this.getIcon() == null ? null : Util.ensureUrl(this.getIcon() + "_xs.jpg");
    }

    //small
    @Override
    public String s() {
        return this.getIcon() == null ? null : Util.ensureUrl(this.getIcon() + "_s.jpg");
    }

    //normal
    @Override
    public String n() {
        return this.getIcon() == null ? null : Util.ensureUrl(this.getIcon() + "_n.jpg");
    }

}
