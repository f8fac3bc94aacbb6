/*
 * Drives one certificate move in the order MagicMRSPhone needs: Init, then host and user info,
 * then GetAuthCode, and only then the transfer step. An export reads the four files and passes
 * null for any that is absent. An import asks which pairs came and writes only those. The error
 * code is printed only when done ends false, and UnInit runs after either outcome.
 */
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.soltato.mobile.MagicMRSPhone.MagicMRSPhone;

// An app's part of a certificate move, under Robolectric: -Dhost -Dport -Dtype (10001 import, 10000 export) -Dsecret -Ddir
@RunWith(RobolectricTestRunner.class)
public class MagicMRSPhoneExample
{
    private static final String[] FILES = { "signCert.der", "signPri.key", "kmCert.der", "kmPri.key" };

    @Test
    public void run() throws Exception
    {
        // Integer.getInteger falls back to the import type when -Dtype is unset or not an integer;
        // the port below falls back to 0 the same way.
        int type = Integer.getInteger("type", MagicMRSPhone.MAGICMRSPHONE_SERVICETYPE_IMPORT);
        File dir = new File(System.getProperty("dir", "phone"));
        MagicMRSPhone phone = new MagicMRSPhone();
        phone.MagicMRSPhone_Init(RuntimeEnvironment.getApplication());
        StringBuffer version = new StringBuffer();
        phone.MagicMRSPhone_GetVersion(version);
        System.out.println("version: " + version);
        phone.MagicMRSPhone_SetHostInfo(System.getProperty("host"), Integer.getInteger("port", 0));
        phone.MagicMRSPhone_SetUserInfo("user", "user-id", type, System.getProperty("secret"));

        String authCode = phone.MagicMRSPhone_GetAuthCode();
        // A null code skips the transfer with done false, so the error code is printed.
        boolean done = authCode != null;
        if (done) {
            System.out.println("auth code: " + authCode + " (type it on the PC)");
            if (type == MagicMRSPhone.MAGICMRSPHONE_SERVICETYPE_EXPORT) {
                byte[][] certs = new byte[FILES.length][];
                for (int i = 0; i < FILES.length; i++) {
                    File file = new File(dir, FILES[i]);
                    // A missing file becomes null in its slot, so the order of FILES decides which
                    // ExportCertificate argument it fills.
                    certs[i] = file.exists() ? Files.readAllBytes(file.toPath()) : null;
                }
                done = phone.MagicMRSPhone_ExportCertificate(certs[0], certs[1], certs[2], certs[3]) == MagicMRSPhone.MAGICMRSPHONE_OK;
            } else {
                // Usage is a bit set, 1 for the sign pair and 2 for the km pair, and 0 or less
                // counts as failure; with usage 2 only the km certificate and key are fetched and
                // written.
                int usage = phone.MagicMRSPhone_GetCertUsage();
                done = usage > 0;
                dir.mkdirs();
                byte[][] certs = {
                    (usage & 1) != 0 ? phone.MagicMRSPhone_GetSignCert() : null, (usage & 1) != 0 ? phone.MagicMRSPhone_GetSignPri() : null,
                    (usage & 2) != 0 ? phone.MagicMRSPhone_GetKmCert() : null, (usage & 2) != 0 ? phone.MagicMRSPhone_GetKmPri() : null };
                for (int i = 0; i < FILES.length; i++) {
                    if (certs[i] != null) {
                        Files.write(new File(dir, FILES[i]).toPath(), certs[i]);
                        System.out.println("imported " + FILES[i]);
                    }
                }
            }
        }
        System.out.println(done ? "result: done" : "error code: " + phone.MagicMRSPhone_GetErrCode());
        phone.MagicMRSPhone_UnInit();
    }
}
