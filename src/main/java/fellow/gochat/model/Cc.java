/*
 * Plain holder of generic numeric, text and boolean fields with no behaviour of its own.
 */
package fellow.gochat.model;

public class Cc {
    public long id;
    public long ts;
    public long long1;
    public long long2;
    public int int1;
    public int int2;
    public String extra1;
    public String extra2;
    public String extra3;
    public String extra4;
    public boolean b1;
    public boolean b2;
}
