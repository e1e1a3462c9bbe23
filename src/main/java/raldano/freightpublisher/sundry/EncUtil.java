package raldano.freightpublisher.sundry;

import android.util.Base64;

import java.nio.charset.Charset;

public class EncUtil {

    /**
     * Decodes Base64 text to UTF-8 text; null, empty or invalid input gives "".
     */
    public static String decodeBase64(String s) {
        if (CharacterCheck.isNull(s)) {
            return "";
        }
        try {
            return new String(Base64.decode(s, Base64.DEFAULT), Charset.forName("UTF-8"));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
