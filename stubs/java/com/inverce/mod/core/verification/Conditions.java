// Stand-in for the IM core library's Conditions checks.
package com.inverce.mod.core.verification;

public final class Conditions {

    private Conditions() {
    }

    public static boolean notNullOrEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
