/*
 * Checks under Robolectric that the R fields this package compiles against name the resources in
 * the built resource table. It looks them up both ways, name to id and id to entry name. One
 * string id is also pinned to a literal number, and a raw resource must open and yield data.
 */
package com.lanvitor.android.sai.aar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/** The hand-written R classes of the first commit resolve against the resources aapt builds. */
@RunWith(RobolectricTestRunner.class)
public class PinnedResourcesTest {

    @Test
    public void handWrittenIdsResolve() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        // getIdentifier resolves by name at run time, so equality shows that the compiled
        // R.string.app_name matches the table.
        assertEquals(res.getIdentifier("app_name", "string", context.getPackageName()), R.string.app_name);
        // This is compared with a literal rather than an R field, so the string must keep exactly
        // this id in the built table.
        assertEquals(2131755097, res.getIdentifier("scs_sign_illegal_message", "string", context.getPackageName()));
        assertEquals("scs_ca_pem", res.getResourceEntryName(R.raw.scs_ca_pem));
        // read() returns -1 at end of stream, so a value above 0 shows the raw file is present,
        // not empty, and starts with a nonzero byte.
        try (InputStream in = res.openRawResource(R.raw.scs_ca_pem)) {
            assertTrue(in.read() > 0);
        }
        // Id to name for the XML resource, the reverse direction of the getIdentifier checks.
        assertEquals("sai_network_security_config", res.getResourceEntryName(R.xml.sai_network_security_config));
    }
}
