// Stand-in for the host platform's API (not the host's own code): links a value's name in an asset
// to the name of the constraint field that it is matched against.
package com.valtarex.mtp.commons.json;

public class MatchingPair {

    final String valueName;
    final String constraintName;

    public MatchingPair(String valueName, String constraintName) {
        this.valueName = valueName;
        this.constraintName = constraintName;
    }
}
