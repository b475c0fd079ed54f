package id.co.zenlabex.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A secret value and its mask. The mask's first character stands for every character of the
 * value (an empty mask gives '*'), so the masked form keeps the value's width and can be encoded
 * in its place. Only the masked form is ever printed; encrypt carries value and mask between
 * processes, under the key named by the masked.key system property.
 */
public class MaskedString {

    protected final String value;
    protected final String mask;

    public MaskedString(String value, String mask) {
        this.value = value;
        this.mask = mask != null ? mask : "";
    }

    public String getValue() {
        return value;
    }

    static Cipher cipher(int mode) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(
                Util.getProperty("masked.key", MaskedString.class.getName()).getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
        return c;
    }

    public String encrypt() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeUTF(mask);
            out.writeUTF(value != null ? value : "");
            out.close();
            return Util.base64Encode(cipher(Cipher.ENCRYPT_MODE).doFinal(bos.toByteArray()));
        } catch (Exception ex) {
            throw new RuntimeException("Error encrypt " + ex.getMessage(), ex);
        }
    }

    public static MaskedString decrypt(String text) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    cipher(Cipher.DECRYPT_MODE).doFinal(Util.base64Decode(text))));
            String mask = in.readUTF();
            return new MaskedString(in.readUTF(), mask);
        } catch (Exception ex) {
            throw new RuntimeException("Error decrypt " + ex.getMessage(), ex);
        }
    }

    public String toString() {
        if (value == null) {
            return "";
        }
        char[] c = new char[value.length()];
        Arrays.fill(c, mask.length() > 0 ? mask.charAt(0) : '*');
        return new String(c);
    }
}
