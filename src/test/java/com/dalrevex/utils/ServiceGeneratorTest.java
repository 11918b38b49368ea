/*
 * Checks that ServiceGenerator, given a service code with its description and request and response
 * fields as flat type, name, description triples, writes source text for a servE160 method, Recv
 * accessors and a test method. Each expected fragment is matched with contains, so only its
 * presence is checked, not where it sits or in what order.
 */
package com.dalrevex.utils;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class ServiceGeneratorTest {

    @Test
    public void writesTheServiceMethodAccessorsAndTest() {
        // Three triples on each side, one each of String, int and byte[].
        String code = new ServiceGenerator(new String[]{"E160", "offline encrypt"}).getGeneratorCode(
                new String[]{"String", "keyName", "key name", "int", "mode", "mode", "byte[]", "data", "data"},
                new String[]{"String", "result", "result", "int", "length", "length", "byte[]", "mac", "mac"});
        // The fragments require that a nonzero return from api.start or setByte is stored in recv
        // and returned at once, that byte[] fields also pass their length, and that response
        // accessors keep values in one name-keyed map per type, with int exposed as Integer and
        // String reads given "" as their default.
        String[] expected = {
                "public Recv servE160(String keyName, int mode, byte[] data) {",
                "api.start(\"E160\", userInfo, sysID, appID)) != 0) {\n\t\t\t\trecv.setResponseCode(ret);\n\t\t\t\treturn recv;\n\t\t\t}",
                "api.setString(\"keyName\", keyName)",
                "api.setInteger(\"mode\", mode)",
                "api.setByte(\"data\", data, data.length)) != 0) {\n\t\t\t\trecv.setResponseCode(ret);\n\t\t\t\treturn recv;\n\t\t\t}",
                "recv.setResult(api.getString(\"result\", \"\"));",
                "recv.setLength(api.getInteger(\"length\"));",
                "recv.setMac(api.getByte(\"mac\"));",
                "\tpublic String getResult() {\n\t\treturn strings.get(\"result\");\n\t}\n\n"
                        + "\tpublic void setResult(String result) {\n\t\tstrings.put(\"result\", result);\n\t}\n",
                "\tpublic Integer getLength() {\n\t\treturn integers.get(\"length\");\n\t}\n\n"
                        + "\tpublic void setLength(Integer length) {\n\t\tintegers.put(\"length\", length);\n\t}\n",
                "\tpublic byte[] getMac() {\n\t\treturn bytes.get(\"mac\");\n\t}\n\n"
                        + "\tpublic void setMac(byte[] mac) {\n\t\tbytes.put(\"mac\", mac);\n\t}\n",
                "public void testServE160() {",
                "Recv recv = cssp.servE160(keyName, mode, data);",
                "System.out.println(\"mac:: \" + recv.getMac());",
        };
        for (String part : expected) {
            assertTrue(part + "\nnot in:\n" + code, code.contains(part));
        }
    }
}
