/*
 * Checks the key that AssetComparatorUtility picks to identify an asset. The test removes
 * candidates one at a time and expects the order _id, macAddress, identification.address. It
 * expects the result as a pair of the field's path and its text, or null when every candidate is
 * blank or missing.
 */
package com.valtarex.taf.plugin.discovery.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.Test;

public class AssetComparatorUtilityTest {

    @Test
    public void firstNonBlankOfIdMacAddressAndIdentificationAddressWins() {
        ObjectNode asset = JsonNodeFactory.instance.objectNode()
                .put("_id", "a1").put("macAddress", "00:11:22:33:44:55");
        asset.putObject("identification").put("address", "127.0.0.1");

        // All three fields are set, so _id is expected to win.
        assertEquals(ImmutablePair.of("_id", "a1"), AssetComparatorUtility.getComparatorForAsset(asset));
        // An _id made only of whitespace counts as blank, so macAddress is expected next.
        asset.put("_id", " ");
        assertEquals(ImmutablePair.of("macAddress", "00:11:22:33:44:55"),
                AssetComparatorUtility.getComparatorForAsset(asset));
        asset.remove("macAddress");
        assertEquals(ImmutablePair.of("identification.address", "127.0.0.1"),
                AssetComparatorUtility.getComparatorForAsset(asset));
        // An empty address leaves no usable field, so the expected result is null rather than a
        // pair with an empty value.
        asset.with("identification").put("address", "");
        assertNull(AssetComparatorUtility.getComparatorForAsset(asset));
    }
}
