package raldano.freightpublisher.sundry;

public class CharacterCheck {

    public static boolean isNull(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True when the confirmation repeats the password.
     */
    public static boolean passwordCheck(String password, String confirm) {
        return password != null && password.equals(confirm);
    }
}
