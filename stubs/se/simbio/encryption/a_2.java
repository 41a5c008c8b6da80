// Stand-in for the se.simbio.encryption cipher library (own code, only what utils/Logger calls): it decrypts nothing.
package se.simbio.encryption;

import java.security.NoSuchAlgorithmException;

public class a_2 {

    public String d(String text) {
        return "";
    }

    public static class a_3 {

        public static a_3 a(String key, String salt, byte[] iv) {
            return new a_3();
        }

        public a_3 c(int iterations) {
            return this;
        }

        public a_2 a() throws NoSuchAlgorithmException {
            return new a_2();
        }
    }
}
