/*
 * Feeds AssetDecryptor.decrypt 64 zero bytes, a container with no known version, and passes only
 * if decrypt throws IOException; returning normally reaches fail.
 */
package com.cyrelor.base.asset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import static org.junit.Assert.fail;

/** A container of an unknown version is refused. */
@RunWith(RobolectricTestRunner.class)
public class AssetDecryptorTest {

    @Test
    public void refusesUnknownVersion() throws Exception {
        try {
            AssetDecryptor.decrypt(new ByteArrayInputStream(new byte[64]));
            fail("unknown container version accepted");
        } catch (IOException expected) {
        }
    }
}
