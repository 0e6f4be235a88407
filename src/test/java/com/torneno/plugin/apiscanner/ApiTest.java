/*
 * Checks that an Api serializes with Jackson to exactly a signature property followed by a
 * deprecated property, and that reading that JSON back gives an Api equal to the first.
 */
package com.torneno.plugin.apiscanner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

class ApiTest {

    @Test
    void roundTripsThroughJson() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        Api api = new Api("com.appian.api.Service.find(int)", true);
        String json = mapper.writeValueAsString(api);
        assertEquals("{\"signature\":\"com.appian.api.Service.find(int)\",\"deprecated\":true}", json);
        assertEquals(api, mapper.readValue(json, Api.class));
    }
}
