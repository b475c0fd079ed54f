package id.co.zenlabex.config;

/**
 * Raw bytes held in a message map; getValue gives them as ISO-8859-1 text.
 */
public class BinaryValue {

    protected final byte[] value;

    public BinaryValue(byte[] value) {
        this.value = value;
    }

    public String getValue() {
        return Util.getString(value);
    }

    public byte[] toByteArray() {
        return value;
    }

    public String toString() {
        return Util.dump(value, 0, value.length);
    }
}
