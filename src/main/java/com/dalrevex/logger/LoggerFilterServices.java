/*
 * Masks listed fields in a message before it is logged, using a table of service codes, each
 * paired with field names. For a matching code, getLogger resolves the message into named sections
 * and overwrites the listed fields found in "body" with six asterisks, then encodes the message
 * again. Unmatched codes get the input back untouched, and the table is filled statically but can
 * grow through addService.
 */
package com.dalrevex.logger;

import com.dalrevex.message.MessageResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class LoggerFilterServices {

    /**
     * Searched in insertion order, and the first entry whose code matches is used.
     */
    private static final List<FilterService> SERVICES;

    static {
        SERVICES = new ArrayList<FilterService>();
        //####=======01====脱机报文字段隐藏===================================
        SERVICES.add(new FilterService("E160", Arrays.asList("data")));
        SERVICES.add(new FilterService("E161", Arrays.asList("data")));
        SERVICES.add(new FilterService("EFN7", Arrays.asList("data")));
        SERVICES.add(new FilterService("EFN8", Arrays.asList("data")));
        //####=======02====在线报文字段隐藏===================================
        SERVICES.add(new FilterService("E150", Arrays.asList("data")));
        SERVICES.add(new FilterService("E140", Arrays.asList("plainPin", "accNo", "pinBlock")));
        SERVICES.add(new FilterService("E142", Arrays.asList("pinBlock", "accNo1", "accNo2")));
        SERVICES.add(new FilterService("EFN9", Arrays.asList("data")));
        SERVICES.add(new FilterService("EFNA", Arrays.asList("data")));
        //####=======03====UAC服务字段隐藏===================================
        SERVICES.add(new FilterService("D101", Arrays.asList("PIN")));
        SERVICES.add(new FilterService("D10E", Arrays.asList("oldPIN", "newPIN")));
        SERVICES.add(new FilterService("D10F", Arrays.asList("PIN")));
        SERVICES.add(new FilterService("D4A1", Arrays.asList("userPassword", "plainPassword")));
        SERVICES.add(new FilterService("D4A2", Arrays.asList("userPassword")));
        SERVICES.add(new FilterService("D4A3", Arrays.asList("oldPassword", "newPassword")));
        SERVICES.add(new FilterService("D4A5", Arrays.asList("PIN")));
        SERVICES.add(new FilterService("D4A7", Arrays.asList("oldPIN", "newPIN")));
    }

    public static class FilterService {
        private final String service;
        private final List<String> fields;

        public FilterService(String service, List<String> fields) {
            this.service = service;
            this.fields = fields;
        }

        public String getService() {
            return service;
        }

        public List<String> getFields() {
            return fields;
        }
    }

    /**
     * Appends to the end, so an entry for a code that is already listed is never reached by
     * getLogger.
     */
    public static void addService(FilterService service) {
        SERVICES.add(service);
    }

    /**
     * Parsing uses the static MessageResolver.resolver, and re-encoding uses the instance passed
     * in.
     */
    public static byte[] getLogger(String serviceCode, byte[] unionMessage, MessageResolver messageResolver) {
        FilterService currentService = null;
        for (FilterService service : LoggerFilterServices.SERVICES) {
            if (service.getService().equals(serviceCode)) {
                currentService = service;
                break;
            }
        }
        // Returns the same array without parsing or re-encoding it.
        if (currentService == null) {
            return unionMessage;
        }
        Map<String, Map<String, byte[]>> message = MessageResolver.resolver(unionMessage);
        Map<String, byte[]> body = message.get("body");
        // With no body section, the message is still re-encoded, but unchanged.
        if (body != null) {
            List<String> fields = currentService.getFields();
            for (String field : fields) {
                // Only fields present are replaced, and absent ones are not added; for example,
                // for E140 a body holding accNo gets "******" there, while plainPin stays absent.
                if (body.containsKey(field)) {
                    body.put(field, "******".getBytes());
                }
            }
            // put to original
            message.put("body", body);
        }
        // re-encode
        return messageResolver.encode(message);
    }


}
