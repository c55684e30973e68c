package com.cyrelor.base.asset;

import com.cyrelor.reader.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

/** Decrypting a page image as the content server encrypts it, and refusing an unknown container. */
@RunWith(RobolectricTestRunner.class)
public class AssetDecryptorTest {

    @Test
    public void decryptsServerPageAndRefusesUnknownVersion() throws Exception {
        byte[] encrypted;
        try (InputStream in = new URL(TestSupport.startServer() + "content/w-0a01/1/p1.png").openStream()) {
            encrypted = in.readAllBytes();
        }
        byte[] png = AssetDecryptor.decrypt(new ByteArrayInputStream(encrypted)).readAllBytes();
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));

        encrypted[0] = '-';
        try {
            AssetDecryptor.decrypt(new ByteArrayInputStream(encrypted));
            fail("unknown container version accepted");
        } catch (IOException expected) {
        }
    }
}
