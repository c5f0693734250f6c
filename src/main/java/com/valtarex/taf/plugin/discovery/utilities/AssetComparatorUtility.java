/*
 * Picks the first identifying field an asset carries, trying _id, then macAddress, then the nested
 * identification.address. It returns that field's name with its text value, or null when all three
 * are blank or absent.
 */
package com.valtarex.taf.plugin.discovery.utilities;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class AssetComparatorUtility {
    
    /**
     * List order is priority, so an asset that has both _id and macAddress is matched by _id.
     */
    private static final List<String> comparators = new LinkedList<String>();
    private static final String PATH_DELIMITER = "."; 
    
    static {
        comparators.add("_id");
        comparators.add("macAddress");
        comparators.add("identification.address");
    }

    private AssetComparatorUtility() { 
        super();
    }
    
    public static Pair<String, String> getComparatorForAsset(JsonNode asset) {
        for (String comparator: comparators) {
            JsonNode currentPath = asset;
            String[] path = comparator.split(Pattern.quote(PATH_DELIMITER));
            for (String key : path) {
                // path never returns null, so a missing key yields a missing node whose text is
                // empty and counts as blank.
                currentPath = currentPath.path(key);
            }
            if (!StringUtils.isBlank(currentPath.asText())) {
                return new ImmutablePair<String, String>(comparator, currentPath.asText());
            }
        }
        return null;
    }
}
