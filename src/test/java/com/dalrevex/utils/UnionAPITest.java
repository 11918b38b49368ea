/*
 * Tests UnionAPI's call cycle (start, field setters, send, field getters, end) against one stub
 * server that a temp config file names. The file's path is put in the JVM system property before
 * any test creates a UnionAPI. Setters and send return 0 on success and the parameter error's code
 * on bad arguments, and reply fields are read back by name.
 */
package com.dalrevex.utils;

import com.dalrevex.TestSupport;
import com.dalrevex.error.UnionError;
import com.dalrevex.stub.StubPlatformServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * UnionAPI as a caller's program uses it: serverList.conf named by the JVM property.
 */
public class UnionAPITest {

    private static StubPlatformServer server;

    @BeforeClass
    public static void loadServerList() throws Exception {
        server = TestSupport.stub(2);
        File conf = File.createTempFile("serverList", ".conf");
        conf.deleteOnExit();
        // The leading # line shows that a comment line in the file is accepted.
        String text = "# a comment\n" + TestSupport.group("CSSP", 2, 0) + "{CSSP}\n[127.0.0.1][" + server.getPort() + "]\n";
        Files.write(conf.toPath(), text.getBytes(StandardCharsets.UTF_8));
        System.setProperty("cn.keyou.platform.api3.config.file", conf.getPath());
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    @Test
    public void sendsTheFieldsAndReadsTheReply() {
        UnionAPI api = new UnionAPI();
        assertEquals(0, api.start("E140", "user-1", "", ""));
        assertEquals(0, api.setString("accNo", "6222020200112233445"));
        assertEquals(0, api.setInteger("count", 42));
        assertEquals(0, api.setByte("pinBlock", new byte[]{1, 0, (byte) 0x80}, 3));
        assertEquals(0, api.send());
        // Without useV002 the message goes out as V001.
        assertEquals("V001", server.getLastVersion());
        assertEquals("success", api.getResponseRemark());
        // The stub returns the fields sent, so each getter reads back its own value; a field that
        // is absent reads as an empty string, not null.
        assertEquals("6222020200112233445", api.getString("accNo"));
        assertEquals(Integer.valueOf(42), api.getInteger("count"));
        assertArrayEquals(new byte[]{1, 0, (byte) 0x80}, api.getByte("pinBlock"));
        assertEquals("", api.getString("missing"));
        assertEquals(0, api.end());
    }

    @Test
    public void useV002SendsAV002Message() {
        UnionAPI api = new UnionAPI();
        api.start("E150", "", "", "");
        // Called between start and send; the stub then records V002 while the field still comes
        // back unchanged.
        api.useV002();
        api.setString("data", "abc");
        assertEquals(0, api.send());
        assertEquals("V002", server.getLastVersion());
        assertEquals("abc", api.getString("data"));
    }

    @Test
    public void parameterErrorsReturnTheParameterErrorCode() {
        int code = UnionError.ERRCODEAPIPARAMETER.getCode();
        UnionAPI api = new UnionAPI();
        // A blank code, an empty or null field name, and a byte length of 3 for a 4-byte array
        // each return ERRCODEAPIPARAMETER's code; the valid start in between makes the setter
        // checks run on a started call.
        assertEquals(code, api.start(" ", "", "", ""));
        api.start("E140", "", "", "");
        assertEquals(code, api.setString("", "value"));
        assertEquals(code, api.setInteger(null, 1));
        assertEquals(code, api.setByte("pinBlock", new byte[4], 3));
    }
}
