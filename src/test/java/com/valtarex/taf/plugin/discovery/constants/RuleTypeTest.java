/*
 * Checks that RuleType.getRuleType returns each constant, by identity, for its display string, and
 * throws IllegalArgumentException for a constant name, other letter case, an unknown string or
 * null.
 */
package com.valtarex.taf.plugin.discovery.constants;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class RuleTypeTest {

    @Test
    public void ruleTypeIsFoundByItsDisplayString() {
        assertSame(RuleType.REGISTRY_EXISTS, RuleType.getRuleType("RegistryExists"));
        assertSame(RuleType.REGISTRY_DOES_NOT_EXIST, RuleType.getRuleType("RegistryDoesNotExist"));
        assertSame(RuleType.MATCH_REGEX, RuleType.getRuleType("MatchRegex"));
    }

    @Test
    public void constantNameOtherCaseUnknownOrNullIsRejected() {
        for (String rule : new String[] {"MATCH_REGEX", "matchregex", "Contains", null}) {
            // String.valueOf turns null into "null", so each failing case names its input.
            assertThrows(String.valueOf(rule), IllegalArgumentException.class, () -> RuleType.getRuleType(rule));
        }
    }
}
