import PellaRo.util.brivira.sign_verify_vimass;
import PellaRo.util.kySoBaoMatSpyrus.VimassMPKIFunc;
import com.brivira.provider.BriviraProvider;

import java.security.Security;

/** The library in short: sign and verify on the HSM through the Brivira provider, then read the
 * PKCS#11 token's serial. */
public class Example {

    public static void main(String[] args) throws Exception {
        Security.addProvider(new BriviraProvider());
        sign_verify_vimass.runTest();
        System.out.println("token serial: " + VimassMPKIFunc.checkDevice());
    }
}
